/*
 * Application base that, when created, loads AsyncTask and starts HockeyApp crash reporting with
 * an app id from the subclass and one shared listener.
 */
package pepper.android.app;

import android.util.Log;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public abstract class Application extends android.app.Application {

	/**
	 * 1000*60*60*24 = 86,400,000 ms, computed in int arithmetic, which fits before widening to
	 * long.
	 */
	public static final long MSEC_PER_DAY = 1000 * 60 * 60 * 24;

	private static CrashManagerListener sHockeyAppCrashManagerListener = null;


	@Override
	public void onCreate() {
		super.onCreate();
		try {
			/* Force AsyncTask to be initialized in the main thread */
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// A failure here is only logged; crash reporting still starts below.
			Log.w(this.getClass().getName(), "can't get class for AsyncTask: " + ignore);
		}

		CrashManager.initialize(this, getHockeyAppId(), getHockeyAppCrashManagerListener());
	}

	public static final boolean DEBUG() {
		return false;
	}

	public abstract String getHockeyAppId();

	/**
	 * Lazily creates a single listener under the class lock. Because shouldAutoUploadCrashes
	 * returns true, CrashManager sends stored reports without asking the user.
	 */
	public synchronized static CrashManagerListener getHockeyAppCrashManagerListener() {
		if (sHockeyAppCrashManagerListener == null) {
			sHockeyAppCrashManagerListener = new CrashManagerListener() {
				@Override
				public boolean shouldAutoUploadCrashes() {
					return true;
				}
			};
		}
		return sHockeyAppCrashManagerListener;
	}
}
