/*
 * Wraps a Context to ask whether location services are on and, when they are off, to show a dialog
 * offering to open the system location source settings or to cancel. The same context builds the
 * dialog and starts the settings screen, so it has to be one that can show dialogs, such as an
 * activity.
 */
package at.brarirex.arztsuche.app.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import at.brarirex.arztsuche.app.R;

import pepper.android.location.LocationModule;

/**
 * Tells whether the location services are on, and offers to open their settings when they are
 * not.
 */
public class LocationService
{
	private final Context mContext;

	public LocationService(Context context)
	{
		mContext = context;
	}

	public boolean canGetLocation()
	{
		return LocationModule.areLocationServicesEnabled(mContext);
	}

	public void showSettingsAlert()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

		alertDialog.setTitle(R.string.location_settings_title);
		alertDialog.setMessage(R.string.location_settings_message);
		alertDialog.setPositiveButton(R.string.location_settings_open, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Only starts the settings screen; whether location is actually turned on is not
				// checked again here.
				mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.setNegativeButton(R.string.location_settings_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		// Returns at once; the user's choice arrives later through the two listeners.
		alertDialog.show();
	}
}
