/*
 * Start and stop callbacks that Fragment passes to its registered hooks.
 */
package pepper.android.app;

public interface FragmentLifecycleHook {
	void onStart();

	void onStop();
}
