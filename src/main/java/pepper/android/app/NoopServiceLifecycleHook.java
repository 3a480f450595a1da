/*
 * Ignores every service callback, so a subclass overrides only the ones it needs.
 */
package pepper.android.app;

import android.content.Intent;

public class NoopServiceLifecycleHook implements ServiceLifecyleHook {
	@Override
	public void onStartCommand(final Intent pIntent, final int pFlags, final int pStartId) {
	}

	@Override
	public void onBind(final Intent pIntent) {
	}

	@Override
	public void onDestroy() {
	}
}
