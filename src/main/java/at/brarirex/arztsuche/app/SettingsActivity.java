package at.brarirex.arztsuche.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the app's settings: the base URL of the pages.
 */
public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
