package at.brarirex.arztsuche.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): Robolectric stands in for Android and starts the app from the
 * manifest's launcher activity, lets the splash's 2 s pass, follows the activity that it starts,
 * and prints which activity shows and the URL that its search tab loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = launch(launch);
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Activity shown = launch(shadowOf(splash).getNextStartedActivity());
		System.out.println("Showing: " + shown.getClass().getSimpleName());
		WebView search = ((BrarirexWebViewFragment) ((FragmentActivity) shown).getSupportFragmentManager()
			.findFragmentByTag(BrarirexWebViewFragmentType.SEARCH.name())).getWebView();
		System.out.println("Search tab loaded: " + shadowOf(search).getLastLoadedUrl());
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException
	{
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
