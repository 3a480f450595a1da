/*
 * Keeps a set of ServiceLifecyleHook objects registered through getHookConnector and passes each
 * start command, bind and destruction to every non-null hook in the set. Hooks hear of a start
 * command before the superclass produces its result, and of destruction before the superclass
 * tears the service down. A hook registered twice is stored once, and the set has no fixed order.
 */
package pepper.android.app;

import android.content.Intent;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands its start commands, binds and destruction to the hooks registered through its
 * HookConnector, as Activity does.
 */
public abstract class Service extends android.app.Service {

	private Set<ServiceLifecyleHook> mLifecycleHooks = new HashSet<ServiceLifecyleHook>();
	private HookConnector mHookConnector = new HookConnector() {
		@Override
		public void register(final ServiceLifecyleHook pHook) {
			Service.this.mLifecycleHooks.add(pHook);
		}
	};

	protected HookConnector getHookConnector() {
		return this.mHookConnector;
	}

	@Override
	public int onStartCommand(final Intent pIntent, final int pFlags, final int pStartId) {
		for (ServiceLifecyleHook observer : this.mLifecycleHooks) {
			if (observer != null) {
				observer.onStartCommand(pIntent, pFlags, pStartId);
			}
		}
		// The result is the superclass default; hooks have no way to change it.
		return super.onStartCommand(pIntent, pFlags, pStartId);
	}

	@Override
	public IBinder onBind(final Intent pIntent) {
		for (ServiceLifecyleHook observer : this.mLifecycleHooks) {
			if (observer != null) {
				observer.onBind(pIntent);
			}
		}
		// Hooks are told of each bind, but a binding client receives a null binder.
		return null;
	}

	@Override
	public void onDestroy() {
		for (ServiceLifecyleHook observer : this.mLifecycleHooks) {
			if (observer != null) {
				observer.onDestroy();
			}
		}
		super.onDestroy();
	}

	public static interface HookConnector {
		void register(final ServiceLifecyleHook pHook);
	}
}
