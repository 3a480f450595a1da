/*
 * Start command, bind and destroy callbacks that Service passes to its hooks.
 */
package pepper.android.app;

import android.content.Intent;

public interface ServiceLifecyleHook {
	void onStartCommand(final Intent pIntent, final int pFlags, final int pStartId);

	void onBind(final Intent pIntent);

	void onDestroy();
}
