/*
 * Shows a splash image, then opens MainActivity two seconds after each start, flagging it as
 * launched from the splash, and finishes. The pending launch is posted on the image view and
 * removed in onStop, so leaving before the delay ends cancels it.
 */
package at.brarirex.arztsuche.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

public class SplashScreenActivity extends ActionBarActivity
{
	/**
	 * Extra set to true on the intent that opens MainActivity.
	 */
	public static final String INTENT_KEY__STARTED_FROM_SPLASH__BOOLEAN = "INTENT_KEY__STARTED_FROM_SPLASH__BOOLEAN";

	private ImageView vImageView;

	private Runnable mContinueToMainActivityRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash_screen);

		vImageView = (ImageView) findViewById(R.id.splashscreen__imageview);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Scheduled again on every onStart; onStop cancels it, so one launch at most is pending.
		continueToMainActivityIn2Seconds();
	}

	@Override
	protected void onStop()
	{
		vImageView.removeCallbacks(mContinueToMainActivityRunnable);
		super.onStop();
	}

	private void continueToMainActivityIn2Seconds()
	{
		mContinueToMainActivityRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
				i.putExtra(INTENT_KEY__STARTED_FROM_SPLASH__BOOLEAN, true);
				startActivity(i);
				finish();
			}
		};
		// Posted on the image view so that onStop can remove it from the same view.
		vImageView.postDelayed(mContinueToMainActivityRunnable, 2000);
	}
}
