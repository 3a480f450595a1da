/*
 * Keeps a set of FragmentLifecycleHook objects, filled only through the connector that
 * getHookConnector returns, and calls each non-null hook after the support fragment starts and
 * before it stops. Because it is a HashSet, a hook registered twice is kept once, and hooks run in
 * no fixed order.
 */
package pepper.android.app;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands its start and stop to the hooks registered through its HookConnector, as Activity does.
 */
public abstract class Fragment extends android.support.v4.app.Fragment {

	private Set<FragmentLifecycleHook> mLifecycleHooks = new HashSet<FragmentLifecycleHook>();
	private HookConnector mHookConnector = new HookConnector() {
		@Override
		public void register(final FragmentLifecycleHook pHook) {
			Fragment.this.mLifecycleHooks.add(pHook);
		}
	};

	protected HookConnector getHookConnector() {
		return this.mHookConnector;
	}

	@Override
	public void onStart() {
		super.onStart();
		for (FragmentLifecycleHook observer : this.mLifecycleHooks) {
			if (observer != null) {
				observer.onStart();
			}
		}
	}

	@Override
	public void onStop() {
		// Hooks are told first, while the fragment is still started, and only then does the
		// superclass stop it.
		for (FragmentLifecycleHook observer : this.mLifecycleHooks) {
			if (observer != null) {
				observer.onStop();
			}
		}
		super.onStop();
	}

	public static interface HookConnector {
		void register(final FragmentLifecycleHook pHook);
	}
}
