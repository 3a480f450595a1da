/*
 * Robolectric tests that drive MainActivity through an ActivityController, starting each test from
 * a freshly set up, resumed activity. Helpers find the two tab fragments by tag, reach each
 * WebView and its Robolectric shadow to read loaded URLs and history, call the page bridge by
 * reflection as page script would, and hand links to the tab's WebViewClient. The tests cover
 * splash timing, tab switching and recreation, favorites kept by the bridge, link routing, the
 * navigation header, load errors, geolocation prompts, settings, splash on return and back
 * handling.
 */
package at.brarirex.arztsuche.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Every tab URL the tests expect is built from this base plus a mode query, for example the
	 * search tab's start page is the base followed by "?mode=mobile-app-docsearch".
	 */
	private static final String BASE = "https://www.brarirex.at/arztsuche";
	private static final BrarirexWebViewFragmentType SEARCH = BrarirexWebViewFragmentType.SEARCH;
	private static final BrarirexWebViewFragmentType FAVORITE = BrarirexWebViewFragmentType.FAVORITE;

	/**
	 * Kept so tests can pause, stop, restart or recreate the same activity.
	 */
	private ActivityController<MainActivity> mController;
	/**
	 * Must be read again from the controller after recreate or a new build, since those produce a
	 * new activity instance.
	 */
	private MainActivity mActivity;

	@Before
	public void setUp()
	{
		// setup() runs create, start, resume and makes the activity visible, so each test begins
		// with both tab fragments attached.
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
	}

	private BrarirexWebViewFragment fragment(BrarirexWebViewFragmentType type)
	{
		// Relies on MainActivity tagging each tab fragment with its enum constant's name; a
		// missing tag yields null and the later calls fail.
		return (BrarirexWebViewFragment) mActivity.getSupportFragmentManager().findFragmentByTag(type.name());
	}

	private WebView webView(BrarirexWebViewFragmentType type)
	{
		return fragment(type).getWebView();
	}

	private ShadowWebView shadowWebView(BrarirexWebViewFragmentType type)
	{
		return shadowOf(webView(type));
	}

	private <T extends View> T view(BrarirexWebViewFragmentType type, int id)
	{
		// Looks inside the fragment's own view, so an id present in both tabs, such as the
		// previous button, resolves to this tab's copy.
		return fragment(type).getView().findViewById(id);
	}

	/** Calls the brarirexBridge object as page JavaScript would. */
	private Object bridge(BrarirexWebViewFragmentType type, String name, Object... args) throws Exception
	{
		// The shadow records objects added with addJavascriptInterface, so this is the same object
		// page script would see.
		Object bridge = shadowWebView(type).getJavascriptInterface("brarirexBridge");
		for (Method method : bridge.getClass().getMethods())
		{
			// The first public method with that name is called; overloads are not told apart, and
			// arguments such as the int 3 are unboxed by Method.invoke to match.
			if (method.getName().equals(name))
			{
				return method.invoke(bridge, args);
			}
		}
		// Reached only when no public method carries that name, so a renamed bridge method fails
		// the test here.
		throw new NoSuchMethodException(name);
	}

	private boolean followLink(BrarirexWebViewFragmentType type, String url)
	{
		// True means the app handled the URL itself; false lets the WebView load it in place.
		return shadowWebView(type).getWebViewClient().shouldOverrideUrlLoading(webView(type), url);
	}

	private Intent nextStarted()
	{
		// Each call removes the intent it returns, so a second call gives null unless something
		// else was started.
		return shadowOf(mActivity).getNextStartedActivity();
	}

	private static int drawable(android.graphics.drawable.Drawable drawable)
	{
		// Gives the resource id the drawable was loaded from, so icons and backgrounds can be
		// compared with R.drawable ids.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private void resumeAgain()
	{
		// A full leave-and-return cycle including onRestart, as when the user comes back to the
		// app.
		mController.pause().stop().restart().start().resume();
	}

	@Test
	public void splashOpensMainActivityAfterTwoSeconds()
	{
		// A separate controller, since the splash is its own activity and not the one built in
		// setUp.
		ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		SplashScreenActivity splash = controller.get();
		assertTrue(splash.findViewById(R.id.splashscreen__imageview).isShown());
		// Left and reopened after 1 s: the two seconds start again, and only one launch follows.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// Leaving and returning after one second restarts the wait from the resume.
		controller.pause().stop().restart().resume();
		// 1999 ms after the resume the wait has not yet run out, so nothing has started.
		ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());

		// One more millisecond reaches the full 2000 ms after the resume, and the main activity
		// starts.
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// This extra is what tells MainActivity it came from the splash; the resume test relies on
		// it.
		assertTrue(intent.getBooleanExtra(SplashScreenActivity.INTENT_KEY__STARTED_FROM_SPLASH__BOOLEAN, false));
		assertTrue(splash.isFinishing());
		// Only one launch follows, so the wait from before leaving did not also fire.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void tabsSwitchSwapTheirLooksAndSurviveRecreation()
	{
		ImageButton search = mActivity.findViewById(R.id.mainSearchButton);
		ImageButton favorites = mActivity.findViewById(R.id.mainFavoritesButton);
		// On first launch the search tab shows and favorites is hidden.
		assertFalse(fragment(SEARCH).isHidden());
		assertTrue(fragment(FAVORITE).isHidden());
		assertEquals(R.drawable.selected_tab_button, drawable(search.getBackground()));
		// An unselected tab shows the blue icon; the selected one shows the plain icon, as the
		// later asserts confirm.
		assertEquals(R.drawable.icon_tableiste_merkliste_blue, drawable(favorites.getDrawable()));

		favorites.performClick();
		// Fragment transactions are posted to the main looper, so idling it lets the switch take
		// effect.
		ShadowLooper.idleMainLooper();
		assertTrue(fragment(SEARCH).isHidden());
		assertFalse(fragment(FAVORITE).isHidden());
		assertEquals(R.drawable.unselected_tab_button, drawable(search.getBackground()));
		assertEquals(R.drawable.selected_tab_button, drawable(favorites.getBackground()));
		assertEquals(R.drawable.icon_tableiste_suche_blue, drawable(search.getDrawable()));
		assertEquals(R.drawable.icon_tableiste_merkliste, drawable(favorites.getDrawable()));

		// Recreation must keep the chosen tab rather than falling back to search.
		mController.recreate();
		mActivity = mController.get();
		assertFalse(fragment(FAVORITE).isHidden());
		assertTrue(fragment(SEARCH).isHidden());
		// The recreated activity also restores the selected tab's icon, not just the fragment
		// visibility.
		assertEquals(R.drawable.icon_tableiste_merkliste, drawable(((ImageButton) mActivity.findViewById(R.id.mainFavoritesButton)).getDrawable()));
	}

	@Test
	public void searchTabLoadsItsPageWithTheAppUserAgent()
	{
		// The search tab loads the base URL with the mobile mode query.
		assertEquals(BASE + "?mode=mobile-app-docsearch", shadowWebView(SEARCH).getLastLoadedUrl());
		// The app appends its own marker to the WebView's default user agent rather than replacing
		// it.
		assertTrue(webView(SEARCH).getSettings().getUserAgentString().endsWith(" brarirex_app_android/1"));
	}

	@Test
	public void favoritesTabLoadsStoredFavoritesUnderItsTitle() throws Exception
	{
		// With no favorites stored, the favorites tab loads the bookmarked page without any id
		// parameters.
		assertEquals(BASE + "/bookmarked?mode=mobile-app-docsearch", shadowWebView(FAVORITE).getLastLoadedUrl());
		// The title appears only on the favorites tab, which also hides its previous button.
		assertEquals(View.VISIBLE, view(FAVORITE, R.id.favoritesTitleTextView).getVisibility());
		assertEquals(View.GONE, view(FAVORITE, R.id.previousButton).getVisibility());
		assertEquals(View.GONE, view(SEARCH, R.id.favoritesTitleTextView).getVisibility());

		// Favorites are added through the search tab's bridge, yet the favorites tab reloads with
		// the new ids.
		bridge(SEARCH, "addFavorite", 3);
		bridge(SEARCH, "addFavorite", 17);
		String url = shadowWebView(FAVORITE).getLastLoadedUrl();
		assertTrue(url, url.startsWith(BASE + "/bookmarked?mode=mobile-app-docsearch&id[]="));
		// Each id becomes its own "&id[]=" parameter; their order is not checked, only that both 3
		// and 17 appear.
		assertTrue(url, url.contains("&id[]=3") && url.contains("&id[]=17"));
	}

	@Test
	public void bridgeKeepsFavoritesAndRefreshesTheOtherTab() throws Exception
	{
		assertEquals("pong", bridge(SEARCH, "ping"));
		// Without favorites, allFavorites returns null rather than an empty string.
		assertNull(bridge(SEARCH, "allFavorites"));

		bridge(FAVORITE, "addFavorite", 5);
		// Adding from the favorites tab reloads the search tab exactly once.
		assertEquals(1, shadowWebView(SEARCH).getReloadInvocations());
		assertEquals(true, bridge(SEARCH, "isFavorite", 5));
		// With one favorite the list is just "5"; the format for several ids is not checked.
		assertEquals("5", bridge(SEARCH, "allFavorites"));

		mController.pause().stop().destroy();
		// A brand new activity after destroy must still see the favorite, so favorites outlive the
		// activity.
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		assertEquals(true, bridge(FAVORITE, "isFavorite", 5));
		assertTrue(shadowWebView(FAVORITE).getLastLoadedUrl().endsWith("&id[]=5"));

		bridge(SEARCH, "removeFavorite", 5);
		assertEquals(false, bridge(FAVORITE, "isFavorite", 5));
		assertNull(bridge(FAVORITE, "allFavorites"));
		// Removing the last favorite takes the favorites tab back to the bookmarked URL with no
		// ids.
		assertEquals(BASE + "/bookmarked?mode=mobile-app-docsearch", shadowWebView(FAVORITE).getLastLoadedUrl());

		bridge(SEARCH, "openPOI", 48.2f, 16.37f, "Praxis");
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Latitude 48.2, longitude 16.37 and the label "Praxis" become
		// "geo:0,0?q=48.2,16.37(Praxis)", which a maps app opens as a search.
		assertEquals("geo:0,0?q=48.2,16.37(Praxis)", intent.getDataString());
	}

	@Test
	public void linksGoToDialerMailBrowserOrTheRightTab()
	{
		// Phone links are handled by the app and open the dialer with the same number.
		assertTrue(followLink(SEARCH, "tel:0123"));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0123", dial.getDataString());
		// Returning from an app the activity itself opened shows no splash, unlike the plain
		// return tested below.
		resumeAgain();
		assertNull(nextStarted());

		// The space after "mailto:" is dropped before the address goes into EXTRA_EMAIL.
		assertTrue(followLink(SEARCH, "mailto: praxis@example.at"));
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("praxis@example.at", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		resumeAgain();
		assertNull(nextStarted());

		// A page under the base path loads in place inside the WebView.
		assertFalse(followLink(SEARCH, BASE + "/arzt/1"));
		// The same host outside the base path opens in the browser straight away, without a
		// dialog.
		assertTrue(followLink(SEARCH, "https://www.brarirex.at/impressum"));
		assertEquals("https://www.brarirex.at/impressum", nextStarted().getDataString());
		// A foreign host stays foreign even when the base URL appears in its query string.
		assertTrue(followLink(SEARCH, "https://example.com/?from=" + BASE));
		// The favorites tab loads its own bookmarked pages in place.
		assertFalse(followLink(FAVORITE, BASE + "/bookmarked?id[]=1"));

		((ImageButton) mActivity.findViewById(R.id.mainFavoritesButton)).performClick();
		ShadowLooper.idleMainLooper();
		// The favorites tab does not load a base page itself; it hands the page to the search tab.
		assertTrue(followLink(FAVORITE, BASE + "/arzt/2"));
		ShadowLooper.idleMainLooper();
		// After idling, the search tab has loaded that page and is the visible tab.
		assertEquals(BASE + "/arzt/2", shadowWebView(SEARCH).getLastLoadedUrl());
		assertFalse(fragment(SEARCH).isHidden());
	}

	@Test
	public void externalLinkAsksFirstAndYesOpensTheBrowser()
	{
		// A foreign host whose path contains "bookmarked" must still be treated as foreign.
		String url = "https://example.com/bookmarked";
		assertTrue(followLink(SEARCH, url));
		// Nothing starts until the user confirms the dialog.
		assertNull(nextStarted());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Externer Link", shadowOf(dialog).getTitle().toString());
		// Both the title and the negative button use the app's German strings.
		assertEquals("Nein", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The positive button opens the browser with the exact URL.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());

		// From favorites too, a foreign page asks first and never loads in a WebView.
		assertTrue(followLink(FAVORITE, url));
		ShadowLooper.idleMainLooper();
		// The search tab's URL is still its start page, so the foreign page was not handed over to
		// it.
		assertEquals(BASE + "?mode=mobile-app-docsearch", shadowWebView(SEARCH).getLastLoadedUrl());
		// Instead the confirmation dialog appears, as on the search tab.
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void headerWalksHistoryScrollsUpAndShowsProgress()
	{
		WebView webView = webView(SEARCH);
		ImageButton previous = view(SEARCH, R.id.previousButton);
		ImageButton forward = view(SEARCH, R.id.forwardButton);
		ImageButton up = view(SEARCH, R.id.upButton);
		assertFalse(previous.isEnabled());
		// With no history, previous is disabled and shows its disabled icon.
		assertEquals(R.drawable.icon_zurueck_disabled, drawable(previous.getDrawable()));

		shadowWebView(SEARCH).pushEntryToHistory(BASE);
		shadowWebView(SEARCH).pushEntryToHistory(BASE + "/arzt/1");
		// Button state is refreshed when a page finishes; with two entries, going back becomes
		// possible.
		shadowWebView(SEARCH).getWebViewClient().onPageFinished(webView, BASE + "/arzt/1");
		assertTrue(previous.isEnabled());
		assertEquals(R.drawable.icon_zurueck, drawable(previous.getDrawable()));

		previous.performClick();
		// After one goBack the shadow's history sits on its first entry, so refreshing on page
		// start disables previous and enables forward.
		shadowWebView(SEARCH).getWebViewClient().onPageStarted(webView, BASE, null);
		assertEquals(1, shadowWebView(SEARCH).getGoBackInvocations());
		assertFalse(previous.isEnabled());
		assertTrue(forward.isEnabled());
		assertEquals(R.drawable.icon_vor, drawable(forward.getDrawable()));
		forward.performClick();
		assertEquals(1, shadowWebView(SEARCH).getGoForwardInvocations());

		// Scrolling down makes the up button active.
		webView.scrollTo(0, 300);
		assertEquals(R.drawable.icon_top, drawable(up.getDrawable()));
		// Pressing up scrolls back to the top and greys the icon again.
		up.performClick();
		assertEquals(0, webView.getScrollY());
		assertEquals(R.drawable.icon_top_disabled, drawable(up.getDrawable()));

		View progress = view(SEARCH, R.id.webViewProgressBar);
		// Progress below 100 keeps the bar visible.
		shadowWebView(SEARCH).getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Reaching 100 hides it.
		shadowWebView(SEARCH).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void headerControlsShowWholeAndApartOnPhoneWidths()
	{
		// Two narrow phone widths where the header must still fit.
		for (String width : new String[] { "w320dp", "w360dp" })
		{
			// The qualifier applies to activities built after this line, hence the new build for
			// each width.
			RuntimeEnvironment.setQualifiers(width);
			mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
			for (BrarirexWebViewFragmentType type : BrarirexWebViewFragmentType.values())
			{
				View root = fragment(type).getView();
				// Measures at the screen's width in pixels and a fixed 800 px height, then lays
				// out, so child positions are real before checking.
				root.measure(View.MeasureSpec.makeMeasureSpec(mActivity.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				root.layout(0, 0, root.getMeasuredWidth(), 800);
				ViewGroup header = view(type, R.id.webViewNavigationHeader);
				// Every visible header child must have a positive width, lie inside the header,
				// and not overlap any later visible child.
				for (int i = 0; i < header.getChildCount(); i++)
				{
					View a = header.getChildAt(i);
					if (a.getVisibility() != View.VISIBLE)
					{
						continue;
					}
					assertTrue(width + " " + type + " " + i, a.getWidth() > 0 && a.getLeft() >= 0 && a.getRight() <= header.getWidth());
					for (int j = i + 1; j < header.getChildCount(); j++)
					{
						View b = header.getChildAt(j);
						// Touching edges pass: children at 0 to 48 and 48 to 96 do not overlap,
						// since the first's right equals the second's left.
						assertTrue(width + " " + type + " " + i + "/" + j,
								b.getVisibility() != View.VISIBLE || a.getRight() <= b.getLeft() || b.getRight() <= a.getLeft());
					}
				}
			}
		}
	}

	@Test
	public void loadErrorShowsItsViewAndReloadBringsThePageBack()
	{
		WebView webView = webView(SEARCH);
		webView.loadUrl(BASE + "/arzt/1");
		// Reports a failure with error code -2 and its description, as a failed host lookup would.
		shadowWebView(SEARCH).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", BASE);
		// The message shows a German prefix followed by the WebView's error description.
		assertEquals("Die Seite konnte nicht geladen werden: net::ERR_NAME_NOT_RESOLVED", ((TextView) view(SEARCH, R.id.errorTextView)).getText().toString());
		assertEquals(View.VISIBLE, view(SEARCH, R.id.couldNotLoadSiteView).getVisibility());
		// The error view replaces the WebView instead of showing beside it.
		assertEquals(View.GONE, webView.getVisibility());

		// Reload goes back to the tab's start URL, not to the page that failed.
		view(SEARCH, R.id.reloadWebViewButton).performClick();
		assertEquals(BASE + "?mode=mobile-app-docsearch", shadowWebView(SEARCH).getLastLoadedUrl());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.VISIBLE, view(SEARCH, R.id.webViewNavigationHeader).getVisibility());
		// After reload the WebView and header return and the error view is hidden again.
		assertEquals(View.GONE, view(SEARCH, R.id.couldNotLoadSiteView).getVisibility());
	}

	private Boolean geolocationAnswer(String origin)
	{
		// A one-element array, because the anonymous callback can only write to an effectively
		// final variable; it stays null if the callback never runs.
		final Boolean[] answer = new Boolean[1];
		shadowWebView(SEARCH).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, new GeolocationPermissions.Callback()
		{
			@Override
			public void invoke(String o, boolean allow, boolean retain)
			{
				answer[0] = allow;
			}
		});
		return answer[0];
	}

	@Test
	public void geolocationIsGrantedToTheBaseHostOnlyAndAsksForLocationServices()
	{
		// A foreign origin is denied location access.
		assertEquals(false, geolocationAnswer("https://example.com"));
		// The base host is granted, and no dialog appears while location services are on.
		assertEquals(true, geolocationAnswer("https://www.brarirex.at"));
		assertNull(ShadowAlertDialog.getLatestDialog());

		LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		// With location services off, access is still granted but the settings dialog is shown.
		shadowOf(locationManager).setLocationEnabled(false);
		assertEquals(true, geolocationAnswer("https://www.brarirex.at/arztsuche"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The dialog's positive button opens the system location source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void settingsButtonOpensSettingsWhoseBaseUrlIsUsed()
	{
		view(SEARCH, R.id.settingsButton).performClick();
		// The header's settings button opens SettingsActivity.
		assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

		Context context = RuntimeEnvironment.getApplication();
		// commit() writes at once, so the activity built next reads the new base URL.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.pref_key_brarirex_base_url), "https://www.brarirex.at/test").commit();
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		// The stored base URL replaces the default, and the mode query is still appended.
		assertEquals("https://www.brarirex.at/test?mode=mobile-app-docsearch", shadowWebView(SEARCH).getLastLoadedUrl());
	}

	@Test
	public void everyResumeShowsTheSplashButTheOneAfterIt()
	{
		// The first launch in setUp starts no splash.
		assertNull(nextStarted());
		resumeAgain();
		// A later return to the app shows the splash first.
		assertEquals(SplashScreenActivity.class.getName(), nextStarted().getComponent().getClassName());

		mController.pause().stop();
		// An intent carrying the splash flag marks this return as coming from the splash.
		mController.newIntent(new Intent(mActivity, MainActivity.class).putExtra(SplashScreenActivity.INTENT_KEY__STARTED_FROM_SPLASH__BOOLEAN, true));
		mController.restart().start().resume();
		// So this resume starts no second splash.
		assertNull(nextStarted());
	}

	@Test
	public void backLeavesFavoritesThenWalksSearchHistoryThenLeaves()
	{
		((ImageButton) mActivity.findViewById(R.id.mainFavoritesButton)).performClick();
		ShadowLooper.idleMainLooper();
		// Back on the favorites tab switches to search rather than leaving.
		mActivity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertFalse(fragment(SEARCH).isHidden());
		assertFalse(mActivity.isFinishing());

		shadowWebView(SEARCH).pushEntryToHistory(BASE);
		shadowWebView(SEARCH).pushEntryToHistory(BASE + "/arzt/1");
		// With history, back goes back in the search WebView.
		mActivity.onBackPressed();
		assertEquals(1, shadowWebView(SEARCH).getGoBackInvocations());
		assertFalse(mActivity.isFinishing());

		// With no history left, back finishes the activity.
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
	}
}
