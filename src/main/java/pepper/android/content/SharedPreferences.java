/*
 * Wraps an Android SharedPreferences, taken either from an activity's own file or from the app's
 * default file, and adds int arrays saved as comma-joined text. Reads go through contains and
 * getIntArray; writes go through the Editor that edit returns, and nothing is saved until that
 * editor's apply runs.
 */
package pepper.android.content;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Android's preferences with int arrays beside the plain values; an array is stored as its
 * comma-joined numbers.
 */
public class SharedPreferences {

	private final android.content.SharedPreferences mPreferences;

	private SharedPreferences(final android.content.SharedPreferences pPreferences) {
		this.mPreferences = pPreferences;
	}

	/**
	 * Preferences private to that activity, opened with the given mode.
	 */
	public static SharedPreferences getActivityPreferences(final Activity pActivity, final int pMode) {
		return new SharedPreferences(pActivity.getPreferences(pMode));
	}

	/**
	 * The app-wide default preferences, the same file a PreferenceActivity edits.
	 */
	public static SharedPreferences getApplicationPreferences(final Context pContext) {
		return new SharedPreferences(PreferenceManager.getDefaultSharedPreferences(pContext));
	}

	public boolean contains(final String pKey) {
		return this.mPreferences.contains(pKey);
	}

	public Integer[] getIntArray(final String pKey, final Integer[] pDefaultValue) {
		final String value = this.mPreferences.getString(pKey, null);
		// A missing key gives the caller's default back unchanged, which may itself be null.
		if (value == null) {
			return pDefaultValue;
		}
		// A stored "3,17" splits into "3" and "17" and becomes {3, 17}; an empty stored string
		// gives an empty array, and a part that is not a number makes Integer.valueOf throw
		// NumberFormatException.
		final String[] parts = TextUtils.split(value, ",");
		final Integer[] result = new Integer[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Integer.valueOf(parts[i]);
		}
		return result;
	}

	/**
	 * Each call opens a new editor; changes queued on one are not seen by another until applied.
	 */
	public Editor edit() {
		return new Editor(this.mPreferences.edit());
	}

	public static class Editor {

		private final android.content.SharedPreferences.Editor mEditor;

		private Editor(final android.content.SharedPreferences.Editor pEditor) {
			this.mEditor = pEditor;
		}

		/**
		 * Uses the same comma format getIntArray splits, so {3, 17} is stored as "3,17" and an
		 * empty array as an empty string.
		 */
		public Editor putIntArray(final String pKey, final Integer[] pValues) {
			this.mEditor.putString(pKey, TextUtils.join(",", pValues));
			return this;
		}

		public Editor putString(final String pKey, final String pValue) {
			this.mEditor.putString(pKey, pValue);
			return this;
		}

		public Editor remove(final String pKey) {
			this.mEditor.remove(pKey);
			return this;
		}

		/**
		 * Commits every queued change at once; apply writes to disk in the background and reports
		 * no failure.
		 */
		public void apply() {
			this.mEditor.apply();
		}
	}
}
