/*
 * Base Activity that records its lifecycle stage and forwards each lifecycle callback to a set of
 * registered hooks. Hooks arrive through addActivityLifecycleHook, either directly or through the
 * HookConnector handed to modules. On create, start and resume, the state changes after super and
 * before the hooks run. On pause, stop and destroy, the hooks run first, then super, then the
 * state change. executeWhenResumed either runs work at once or queues it for an internal hook that
 * drains the queue on the next resume.
 */
package pepper.android.app;

import android.os.Bundle;

import com.android.debug.hv.ViewServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Activity extends android.app.Activity implements ActivityStateTrackable {

	/* 状態遷移 ProxyObserver */
	private ActivityState mState = ActivityState.INITIALIZER;
	/**
	 * Because this is a HashSet, adding the same hook twice has no effect, and hooks are called in
	 * no fixed order, including the queue-draining hook relative to the others.
	 */
	private Set<ActivityLifecycleHook> mLifecycleHooks = new HashSet<ActivityLifecycleHook>();
	private HookConnector mHookConnector = new HookConnector() {
		@Override
		public void register(final ActivityLifecycleHook pHook) {
			Activity.this.addActivityLifecycleHook(pHook);
		}
	};

	private List<Runnable> mExecuteWhenResumedQueue = new ArrayList<Runnable>();
	/**
	 * Runs queued work in the order it was added, then empties the queue. onResume sets RESUMED
	 * before the hooks run, so a runnable that calls executeWhenResumed runs at once and does not
	 * grow the list mid-iteration.
	 */
	private ActivityLifecycleHook mExecuteWhenResumedHook = new NoopActivityLifecycleHook() {
		@Override
		public void onResume() {
			for (Runnable runnable : Activity.this.mExecuteWhenResumedQueue) {
				runnable.run();
			}
			Activity.this.mExecuteWhenResumedQueue.clear();
		}
	};

	public Activity() {
		super();
		this.addActivityLifecycleHook(this.mExecuteWhenResumedHook);
		this.mState = ActivityState.CONSTRUCTED;
	}

	@Override
	public ActivityState getState() {
		return this.mState;
	}

	protected HookConnector getHookConnector() {
		return this.mHookConnector;
	}

	protected void addActivityLifecycleHook(final ActivityLifecycleHook pLifecycleHook) {
		this.mLifecycleHooks.add(pLifecycleHook);
	}

	/**
	 * In any other state, such as PAUSED or STOPPED, the runnable waits for the next onResume.
	 * After onDestroy no resume follows, so it stays queued.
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
		// Hooks see the state still as RESUMED here, so work passed to executeWhenResumed from an
		// onPause hook runs immediately.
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

	public static interface HookConnector {
		void register(final ActivityLifecycleHook pHook);
	}
}
