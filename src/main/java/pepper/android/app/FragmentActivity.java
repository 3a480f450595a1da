/*
 * Support-library FragmentActivity base that mirrors the plain Activity base. It keeps its own
 * lifecycle state and passes every callback to a set of hooks. It uses the Activity.HookConnector
 * type, so modules built for the plain base can register here too. During create, start and resume
 * the state is updated before the hooks run; during pause, stop and destroy the hooks run before
 * super and the state update. Work given to executeWhenResumed runs now if resumed, otherwise it
 * is deferred to the next onResume.
 */
package pepper.android.app;

import android.os.Bundle;

import com.android.debug.hv.ViewServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class FragmentActivity extends android.support.v4.app.FragmentActivity implements ActivityStateTrackable {


	/* 状態遷移 ProxyObserver */
	private ActivityState mState = ActivityState.INITIALIZER;
	/**
	 * Hooks are de-duplicated by the set and run in unspecified order. A null hook is skipped by
	 * the null checks in each callback.
	 */
	private Set<ActivityLifecycleHook> mLifecycleHooks = new HashSet<ActivityLifecycleHook>();
	/**
	 * Passed to modules through getHookConnector, so they add hooks without access to the
	 * protected method.
	 */
	private Activity.HookConnector mHookConnector = new Activity.HookConnector() {
		@Override
		public void register(final ActivityLifecycleHook pHook) {
			FragmentActivity.this.addActivityLifecycleHook(pHook);
		}
	};

	private List<Runnable> mExecuteWhenResumedQueue = new ArrayList<Runnable>();
	/**
	 * Drains deferred runnables in insertion order and clears the list. Re-entrant calls run
	 * directly because the state is already RESUMED.
	 */
	private ActivityLifecycleHook mExecuteWhenResumedHook = new NoopActivityLifecycleHook() {
		@Override
		public void onResume() {
			for (Runnable runnable : FragmentActivity.this.mExecuteWhenResumedQueue) {
				runnable.run();
			}
			FragmentActivity.this.mExecuteWhenResumedQueue.clear();
		}
	};

	public FragmentActivity() {
		super();

		this.addActivityLifecycleHook(this.mExecuteWhenResumedHook);
		this.mState = ActivityState.CONSTRUCTED;
	}

	@Override
	public ActivityState getState() {
		return this.mState;
	}

	protected Activity.HookConnector getHookConnector() {
		return this.mHookConnector;
	}

	protected void addActivityLifecycleHook(final ActivityLifecycleHook pLifecycleHook) {
		this.mLifecycleHooks.add(pLifecycleHook);
	}

	/**
	 * Deferred work in PAUSED or STOPPED runs on the next onResume. Work deferred after onDestroy
	 * is never run.
	 */
	protected void executeWhenResumed(final Runnable pRunnable) {
		if (this.getState() == ActivityState.RESUMED) {
			pRunnable.run();
		} else {
			this.mExecuteWhenResumedQueue.add(pRunnable);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mState = ActivityState.CREATED;
		for (ActivityLifecycleHook observer : this.mLifecycleHooks) {
			if (observer != null) {
				observer.onCreate(savedInstanceState);
			}
		}

		if (Application.DEBUG()) {
			ViewServer.get(this).addWindow(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.mState = ActivityState.STARTED;
		for (ActivityLifecycleHook observer : this.mLifecycleHooks) {
			if (observer != null) {
				observer.onStart();
			}
		}
	}

	@Override
	protected void onRestart() {
		// No state change here; the state stays STOPPED until onStart sets STARTED.
		super.onRestart();
		for (ActivityLifecycleHook observer : this.mLifecycleHooks) {
			if (observer != null) {
				observer.onRestart();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.mState = ActivityState.RESUMED;
		for (ActivityLifecycleHook observer : this.mLifecycleHooks) {
			if (observer != null) {
				observer.onResume();
			}
		}

		if (Application.DEBUG()) {
			ViewServer.get(this).setFocusedWindow(this);
		}
	}

	@Override
	protected void onPause() {
		for (ActivityLifecycleHook observer : this.mLifecycleHooks) {
			if (observer != null) {
				observer.onPause();
			}
		}
		super.onPause();
		this.mState = ActivityState.PAUSED;
	}

	@Override
	protected void onStop() {
		for (ActivityLifecycleHook observer : this.mLifecycleHooks) {
			if (observer != null) {
				observer.onStop();
			}
		}
		super.onStop();
		this.mState = ActivityState.STOPPED;
	}

	@Override
	protected void onDestroy() {
		for (ActivityLifecycleHook observer : this.mLifecycleHooks) {
			if (observer != null) {
				observer.onDestroy();
			}
		}
		super.onDestroy();
		this.mState = ActivityState.DESTROYED;

		if (Application.DEBUG()) {
			ViewServer.get(this).removeWindow(this);
		}
	}
}
