/*
 * Ignores both fragment callbacks; a base for hooks needing just one.
 */
package pepper.android.app;

public class NoopFragmentLifecycleHook implements FragmentLifecycleHook {
	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}
}
