/*
 * Callbacks an activity passes on to its registered hooks, one per lifecycle step.
 */
package pepper.android.app;

import android.os.Bundle;

public interface ActivityLifecycleHook {
	void onCreate(final Bundle pSavedInstanceState);

	void onStart();

	void onRestart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();
}
