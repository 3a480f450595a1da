/*
 * Does nothing on any activity callback, so a subclass overrides only the steps it cares about.
 */
package pepper.android.app;

import android.os.Bundle;

public class NoopActivityLifecycleHook implements ActivityLifecycleHook {
	@Override
	public void onCreate(final Bundle pSavedInstanceState) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}
}
