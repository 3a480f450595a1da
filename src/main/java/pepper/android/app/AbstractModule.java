/*
 * Base for modules that hook into an Activity, Fragment or Service lifecycle: each constructor
 * that takes a connector asks the matching getter for a hook and registers it, and by default
 * every getter returns a no-op hook.
 */
package pepper.android.app;

public abstract class AbstractModule {

	protected AbstractModule(final Activity.HookConnector pHookConnector) {
		pHookConnector.register(this.getActivityLifecycleHook());
	}

	protected AbstractModule(final Fragment.HookConnector pHookConnector) {
		pHookConnector.register(this.getFragmentLifecycleHook());
	}

	protected AbstractModule(final Service.HookConnector pHookConnector) {
		pHookConnector.register(this.getSeriveLifecycleHook());
	}

	/**
	 * Builds a module that registers no hook anywhere.
	 */
	public AbstractModule() {
	}

	protected FragmentLifecycleHook getFragmentLifecycleHook() {
		return new NoopFragmentLifecycleHook();
	}

	protected ActivityLifecycleHook getActivityLifecycleHook() {
		return new NoopActivityLifecycleHook();
	}

	protected ServiceLifecyleHook getSeriveLifecycleHook() {
		return new NoopServiceLifecycleHook();
	}
}
