/*
 * Google Maps MapActivity base with the same lifecycle tracking as the other activity bases. The
 * current stage is stored, and each callback is forwarded to the registered hooks. It offers no
 * HookConnector, so hooks can only be added through the protected addActivityLifecycleHook. The
 * state moves before the hooks run on create, start and resume, and after them and super on pause,
 * stop and destroy. executeWhenResumed runs work immediately when resumed and otherwise queues it
 * for the next onResume.
 */
package pepper.android.app;

import android.os.Bundle;

import com.android.debug.hv.ViewServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public abstract class MapActivity extends com.google.android.maps.MapActivity
	implements ActivityStateTrackable {

	/* 状態遷移 ProxyObserver */
	private ActivityState mState = ActivityState.INITIALIZER;
	/**
	 * The set ignores a hook added twice and calls hooks in no guaranteed order.
	 */
	private Set<ActivityLifecycleHook> mLifecycleHooks = new HashSet<ActivityLifecycleHook>();

	private List<Runnable> mExecuteWhenResumedQueue = new ArrayList<Runnable>();
	/**
	 * Runs queued work oldest first, then clears the queue. A runnable that queues more work runs
	 * it inline, since the state is already RESUMED.
	 */
	private ActivityLifecycleHook mExecuteWhenResumedHook = new NoopActivityLifecycleHook() {
		@Override
		public void onResume() {
			for (Runnable runnable : MapActivity.this.mExecuteWhenResumedQueue) {
				runnable.run();
			}
			MapActivity.this.mExecuteWhenResumedQueue.clear();
		}
	};

	public MapActivity() {
		super();
		this.addActivityLifecycleHook(this.mExecuteWhenResumedHook);
		this.mState = ActivityState.CONSTRUCTED;
	}

	@Override
	public ActivityState getState() {
		return this.mState;
	}

	protected void addActivityLifecycleHook(final ActivityLifecycleHook pLifecycleHook) {
		this.mLifecycleHooks.add(pLifecycleHook);
	}

	/**
	 * A runnable queued after onDestroy never runs, because no further onResume arrives.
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
		// Hooks observe RESUMED here, because the state becomes PAUSED only after super.onPause
		// returns.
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
