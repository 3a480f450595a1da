/*
 * Hosts a WebView that shows either the site's search page or a bookmarks page built from favorite
 * ids stored in preferences, depending on the type passed to newInstance. Page JavaScript reads
 * and edits those favorites through a bridge object. Each bridge call first rereads the set from
 * preferences, and each change writes it back and notifies the delegate. A WebViewClient decides
 * which links stay in the view and which go to other apps, the browser or the search view, and it
 * refreshes the back and forward buttons as pages load. A chrome client drives the progress bar
 * and grants location only to the base URL's host.
 */
package at.brarirex.arztsuche.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.brarirex.arztsuche.app.location.LocationService;

import java.util.Arrays;
import java.util.HashSet;

import pepper.android.content.SharedPreferences;

public class BrarirexWebViewFragment extends Fragment
{
	private static String TAG = "BrarirexWebViewFragment";

	/**
	 * Preference key holding the favorite ids as an integer array. The key is removed, not stored
	 * empty, once no favorites remain.
	 */
	private static final String PREF_KEY__FAVORITES__INT_ARRAY = "PREF_KEY__FAVORITES__INT_ARRAY";

	private static final String ARG_TYPE = "type";

	private BrarirexWebViewFragmentType     mType;
	/**
	 * Working copy of the favorite ids. loadFavorites replaces it with a new set read from
	 * preferences, so the stored array is what counts.
	 */
	private HashSet<Integer>                 mFavorites                        = new HashSet<>();
	private SharedPreferences                mPreferences;
	private BrarirexWebView                 mWebView;
	private ProgressBar                      mProgressBar;
	private TextView                         mErrorTextView;
	private Button                           mReloadButton;
	private RelativeLayout                   mCouldNotLoadSiteView;
	private RelativeLayout                   mWebViewNavigationHeader;
	private TextView                         mFavoritesTitleTextView;
	private ImageButton                      mForwardButton;
	private ImageButton                      mPreviousButton;
	private ImageButton                      mUpButton;
	private Button                           mSettingsButton;
	private BrarirexWebViewFragmentDelegate mBrarirexWebViewFragmentDelegate;
	private LocationService                  mLocationService;

	/**
	 * The type goes into the arguments bundle, which Android keeps when it recreates the fragment,
	 * and onAttach reads it back into mType.
	 */
	public static BrarirexWebViewFragment newInstance(BrarirexWebViewFragmentType type)
	{
		BrarirexWebViewFragment fragment = new BrarirexWebViewFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_TYPE, type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.brarirex_web_view_fragment, container, false);

		mProgressBar = (ProgressBar) v.findViewById(R.id.webViewProgressBar);
		mErrorTextView = (TextView) v.findViewById(R.id.errorTextView);
		mReloadButton = (Button) v.findViewById(R.id.reloadWebViewButton);
		mReloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				loadUrl();
			}
		});
		mCouldNotLoadSiteView = (RelativeLayout) v.findViewById(R.id.couldNotLoadSiteView);
		mWebViewNavigationHeader = (RelativeLayout) v.findViewById(R.id.webViewNavigationHeader);
		mFavoritesTitleTextView = (TextView) v.findViewById(R.id.favoritesTitleTextView);
		mForwardButton = (ImageButton) v.findViewById(R.id.forwardButton);
		mForwardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				goForward();
			}
		});

		mPreviousButton = (ImageButton) v.findViewById(R.id.previousButton);
		mPreviousButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				goBack();
			}
		});

		// mType is already set here because onAttach runs before onCreateView. The favorites view
		// shows a title in place of the back and forward buttons.
		if (mType == BrarirexWebViewFragmentType.FAVORITE)
		{
			mForwardButton.setVisibility(View.GONE);
			mPreviousButton.setVisibility(View.GONE);
			mFavoritesTitleTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			mForwardButton.setVisibility(View.VISIBLE);
			mPreviousButton.setVisibility(View.VISIBLE);
			mFavoritesTitleTextView.setVisibility(View.GONE);
		}

		mUpButton = (ImageButton) v.findViewById(R.id.upButton);
		mUpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				goUp();
			}
		});

		mSettingsButton = (Button) v.findViewById(R.id.settingsButton);
		mSettingsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent i = new Intent(getActivity(), SettingsActivity.class);
				startActivity(i);
			}
		});

		mWebView = (BrarirexWebView) v.findViewById(R.id.webView);
		// JavaScript must be enabled for the page to call the bridge added below.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new BrarirexWebClient());
		mWebView.setWebChromeClient(new BrarirexWebChromeClient());

		setUserAgent();

		// The up button shows its disabled icon only while the page is scrolled to the very top,
		// where top is 0.
		mWebView.setOnScrollChangedCallback(new BrarirexWebView.OnScrollChangedCallback()
		{
			@Override
			public void onScroll(int l, int top)
			{
				if (top == 0)
				{
					mUpButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_top_disabled));
				}
				else
				{
					mUpButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_top));
				}
			}
		});

		// A restored WebView keeps its page and history. onViewStateRestored loads the start page
		// only when there is no saved state, so a restored page is not replaced.
		if (savedInstanceState != null)
		{
			mWebView.restoreState(savedInstanceState);
		}

		// Sets the buttons to match the restored history at once, rather than waiting for the next
		// page event.
		enableDisableNavigationButtons();

		// Exposed to page JavaScript as brarirexBridge. Bridge calls arrive on a WebView
		// background thread, so delegate notifications are posted to the UI thread.
		mWebView.addJavascriptInterface(new Object()
		{
			@JavascriptInterface
			public void addFavorite(int id)
			{
				// Every bridge method rereads preferences first, so the change is applied to the
				// stored set rather than to an older copy held by this fragment.
				loadFavorites();
				mFavorites.add(id);
				saveFavoritesToPreferences();
				callOnFavoritesChangedListener();
			}

			@JavascriptInterface
			public void removeFavorite(int id)
			{
				loadFavorites();
				// Removing an absent id, or adding one already present, leaves the set unchanged.
				// Preferences are still rewritten and the delegate is still notified.
				mFavorites.remove(id);
				saveFavoritesToPreferences();
				callOnFavoritesChangedListener();
			}

			@JavascriptInterface
			public boolean isFavorite(int id)
			{
				loadFavorites();
				return mFavorites.contains(id);
			}

			@JavascriptInterface
			public String allFavorites()
			{
				loadFavorites();
				// Joins the ids with commas in the set's iteration order, which is not guaranteed;
				// for example {3, 7} gives "3,7". An empty set returns null rather than an empty
				// string.
				StringBuilder favoritesString = new StringBuilder();
				for (Integer favorite : mFavorites)
				{
					if (favoritesString.length() > 0)
					{
						favoritesString.append(",");
					}
					favoritesString.append(favorite.toString());
				}
				return favoritesString.length() > 0 ? favoritesString.toString() : null;
			}

			@JavascriptInterface
			public void openPOI(float latitude, float longitude, String name)
			{
				// Builds a geo URI query with the coordinates and a label for a maps app. For
				// example, 48.2, 16.37 and "X" give geo:0,0?q=48.2,16.37(X).
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + latitude + "," + longitude + "(" + name + ")"));
				startActivity(intent);
			}

			@JavascriptInterface
			public String ping()
			{
				// Lets the page check that the bridge is present and answering.
				return "pong";
			}
		}, "brarirexBridge");

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mLocationService = new LocationService(getActivity());
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState == null)
		{
			loadUrl();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Set here because onCreateView and loadUrl depend on mType, and loadFavorites needs
		// mPreferences.
		mType = (BrarirexWebViewFragmentType) getArguments().getSerializable(ARG_TYPE);

		mPreferences = SharedPreferences.getActivityPreferences(activity, Context.MODE_PRIVATE);
		loadFavorites();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// WebView.onPause and onResume exist only from API 11, hence the version checks here and
		// in onResume.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mWebView.onPause();
		}
	}

	@Override
	public void onResume()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mWebView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saves the WebView's history into the bundle so that onCreateView can restore it.
		mWebView.saveState(outState);
	}

	private void goForward()
	{
		if (mWebView.canGoForward())
		{
			mWebView.goForward();
		}
	}

	private void goBack()
	{
		if (mWebView.canGoBack())
		{
			mWebView.goBack();
		}
	}

	private void goUp()
	{
		if (mWebView != null)
		{
			mWebView.scrollTo(0, 0);
		}
	}

	/**
	 * Called after state restore and on every page start and finish, the points at which the
	 * history can change.
	 */
	private void enableDisableNavigationButtons()
	{
		if (mWebView.canGoBack())
		{
			mPreviousButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_zurueck));
			mPreviousButton.setEnabled(true);
		}
		else
		{
			mPreviousButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_zurueck_disabled));
			mPreviousButton.setEnabled(false);
		}

		if (mWebView.canGoForward())
		{
			mForwardButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_vor));
			mForwardButton.setEnabled(true);
		}
		else
		{
			mForwardButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_vor_disabled));
			mForwardButton.setEnabled(false);
		}
	}

	private String getBaseUrl()
	{
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_key_brarirex_base_url), getString(R.string.pref_default_brarirex_base_url));
	}

	private boolean isBaseUrlOrigin(String origin)
	{
		if (origin == null)
		{
			return false;
		}
		String baseHost = Uri.parse(getBaseUrl()).getHost();
		String originHost = Uri.parse(origin).getHost();
		return baseHost != null && baseHost.equalsIgnoreCase(originHost);
	}

	private String getSearchUrl()
	{
		// For example, base B gives B?mode=mobile-app-docsearch.
		StringBuilder searchUrlString = new StringBuilder(getBaseUrl());
		searchUrlString.append("?mode=mobile-app-docsearch");
		return searchUrlString.toString();
	}

	private String getFavoritesUrl()
	{
		// Appends one id[] parameter per favorite, in set order. For example, ids 3 and 7 give
		// B/bookmarked?mode=mobile-app-docsearch&id[]=3&id[]=7.
		StringBuilder favoritesUrlString = new StringBuilder(getBaseUrl());
		favoritesUrlString.append("/bookmarked?mode=mobile-app-docsearch");
		loadFavorites();
		for (Integer favorite : mFavorites)
		{
			if (favorite != null)
			{
				favoritesUrlString.append("&id[]=" + favorite.toString());
			}
			else
			{
				Log.e(TAG, "A favorite should never be null!!!");
			}
		}
		return favoritesUrlString.toString();
	}

	private void loadFavorites()
	{
		// A fresh set is built on each call, so ids removed from preferences also disappear here.
		// With no stored key, the set stays empty.
		mFavorites = new HashSet<>();
		if (mPreferences.contains(PREF_KEY__FAVORITES__INT_ARRAY))
		{
			Integer[] favIds = mPreferences.getIntArray(PREF_KEY__FAVORITES__INT_ARRAY, new Integer[0]);
			mFavorites.addAll(Arrays.asList(favIds));
		}
	}

	private void loadUrl()
	{
		String url;
		// Any type other than FAVORITE falls through to the search page.
		switch (mType)
		{
			case FAVORITE:
				url = getFavoritesUrl();
				break;

			default:
			case SEARCH:
				url = getSearchUrl();
				break;
		}

		// Clears the old page before the new one loads, then drops the earlier history after the
		// load starts.
		mWebView.clearView();
		mWebView.loadUrl(url);
		mWebView.clearHistory();

		// Undoes the error state set by onReceivedError, so the reload button brings the page
		// back.
		mWebView.setVisibility(View.VISIBLE);
		mWebViewNavigationHeader.setVisibility(View.VISIBLE);
		mCouldNotLoadSiteView.setVisibility(View.GONE);
	}

	private void callOnFavoritesChangedListener()
	{
		// Does nothing when no delegate is set; the caller has already saved the favorites.
		if (mBrarirexWebViewFragmentDelegate != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mBrarirexWebViewFragmentDelegate.onFavoritesChanged(BrarirexWebViewFragment.this);
				}
			});
		}
	}

	/**
	 * Used by the favorites view to pass on links it does not keep.
	 */
	private void callOnRequestToOpenSearchFragment(final String url)
	{
		if (mBrarirexWebViewFragmentDelegate != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mBrarirexWebViewFragmentDelegate.onRequestToOpenSearchFragment(url);
				}
			});
		}
	}

	private void callOnPageStartsLoadingListener()
	{
		if (mBrarirexWebViewFragmentDelegate != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mBrarirexWebViewFragmentDelegate.onPageStartsLoading();
				}
			});
		}
	}

	private void setUserAgent()
	{
		StringBuilder newUserAgentStringBuilder = new StringBuilder(mWebView.getSettings().getUserAgentString());
		// Appends an app marker to the default user agent, so every request from this view carries
		// it.
		newUserAgentStringBuilder.append(" brarirex_app_android/1");

		mWebView.getSettings().setUserAgentString(newUserAgentStringBuilder.toString());
	}

	private void saveFavoritesToPreferences()
	{
		// An empty set removes the key instead of storing an empty array, and loadFavorites reads
		// a missing key as an empty set.
		if (mFavorites.size() > 0)
		{
			mPreferences.edit().putIntArray(BrarirexWebViewFragment.PREF_KEY__FAVORITES__INT_ARRAY, mFavorites.toArray(new Integer[0])).apply();
		}
		else
		{
			mPreferences.edit().remove(BrarirexWebViewFragment.PREF_KEY__FAVORITES__INT_ARRAY).apply();
		}
	}

	/**
	 * Loads the start page again through loadUrl, which also resets the history.
	 */
	public void reloadStartURL()
	{
		loadUrl();
	}

	/**
	 * Unlike loadUrl, this keeps the existing history. A link that the search view does not keep
	 * takes the same way as when it is tapped there, and is not loaded.
	 */
	public void gotoUrl(String url)
	{
		// Returns early when the link rules handled the link themselves; for example, a tel: link
		// opens the dialer here instead.
		if (new BrarirexWebClient().shouldOverrideUrlLoading(mWebView, url))
		{
			return;
		}
		mWebView.loadUrl(url);
		mWebView.setVisibility(View.VISIBLE);
		mWebViewNavigationHeader.setVisibility(View.VISIBLE);
		mCouldNotLoadSiteView.setVisibility(View.GONE);
	}

	public void reloadCurrentURL()
	{
		// Reloads the current page in place, keeping the history.
		mWebView.reload();
	}

	public void setBrarirexWebViewFragmentDelegate(BrarirexWebViewFragmentDelegate brarirexWebViewFragmentDelegate)
	{
		mBrarirexWebViewFragmentDelegate = brarirexWebViewFragmentDelegate;
	}

	public BrarirexWebViewFragmentDelegate getBrarirexWebViewFragmentDelegate()
	{
		return mBrarirexWebViewFragmentDelegate;
	}

	public WebView getWebView()
	{
		return mWebView;
	}

	public BrarirexWebViewFragmentType getType()
	{
		return mType;
	}

	private class BrarirexWebChromeClient extends WebChromeClient
	{
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID)
		{
			Log.d(TAG, message + " -- From line " + lineNumber + " of " + sourceID);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// we don't use any permissions manager here...
			// so we always end up here. But we still need
			// to test if device allows our app to get the
			// GPS coordinates

			if (!isBaseUrlOrigin(origin))
			{
				// Other origins are denied, and the denial is not retained.
				callback.invoke(origin, false, false);
				return;
			}

			if (!mLocationService.canGetLocation())
			{
				mLocationService.showSettingsAlert();
			}

			// there is no way to know if we have any location permission from the system
			// but as we already showed a prompt (if necessary) to get it
			// we can just say yes for our own site. Even if it's not true, we could not do anything in this situation
			callback.invoke(origin, true, true);
		}

		@Override
		public void onProgressChanged(WebView view, int progress)
		{
			// Shows the bar when a load reports less than 100 while the bar is hidden, and hides
			// it again at 100.
			if (progress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE)
			{
				mProgressBar.setVisibility(ProgressBar.VISIBLE);
			}
			mProgressBar.setProgress(progress);
			if (progress == 100)
			{
				mProgressBar.setVisibility(ProgressBar.GONE);
			}
		}
	}

	private class BrarirexWebClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true stops the WebView from loading the URL; only the branches that set
			// this to false let the load go ahead in this view.
			boolean overrideUrl = true;

			// tel: and mailto: links go to other apps. Before leaving, the delegate is told not to
			// show the splash on the next resume.
			if (url.startsWith("tel:"))
			{
				// Launch the dialer.
				mBrarirexWebViewFragmentDelegate.dontShowSplashForNextResume();
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
			}
			else if (url.startsWith("mailto:"))
			{
				mBrarirexWebViewFragmentDelegate.dontShowSplashForNextResume();
				// Only the first mailto: prefix is removed and the result trimmed, so "mailto:a@b
				// " gives "a@b" as the single recipient.
				String s = url.replaceFirst("mailto:", "").trim();
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[]{s});
				startActivity(i);
			}
			else if (mType == BrarirexWebViewFragmentType.FAVORITE)
			{
				// The favorites view keeps only bookmark pages on the base URL's host. Any other
				// link is handed to the delegate for the search view.
				if (isBaseUrlOrigin(url) && url.contains("/bookmarked"))
				{
					overrideUrl = false;
				}
				else
				{
					callOnRequestToOpenSearchFragment(url);
				}
			}
			else if (mType == BrarirexWebViewFragmentType.SEARCH)
			{
				// Search keeps links that both start with the base URL string and share its host.
				// Links containing neither site name ask for confirmation, and the remaining links
				// open in an external app.
				if (url.startsWith(getBaseUrl()) && isBaseUrlOrigin(url))
				{
					overrideUrl = false;
				}
				else if (!url.contains("brarirex.at") &&
					!url.contains("brarirex.stage.netcare.at"))
				{
					showOpenExternalUrlAlert(url);
				}
				else
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
			}
			else
			{
				// Reached only when mType is neither value; the link then loads in this view.
				overrideUrl = false;
			}
			return overrideUrl;
		}

		/**
		 * Asks before leaving the site. "Ja" opens the link in an external app, and "Nein" only
		 * closes the dialog.
		 */
		public void showOpenExternalUrlAlert(final String url)
		{
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

			alertDialog.setTitle("Externer Link");
			alertDialog.setMessage("Sie \u00f6ffnen eine Seite welche nicht von brarirex.at betreut wird, fortfahren?");
			alertDialog.setPositiveButton("Ja", new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int which)
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
			});
			alertDialog.setNegativeButton("Nein", new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int which)
				{
					dialog.cancel();
				}
			});
			alertDialog.show();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			enableDisableNavigationButtons();
			callOnPageStartsLoadingListener();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			enableDisableNavigationButtons();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Log.d(TAG, "onReceivedError: " + failingUrl);

			// Swaps the header and web view for the error panel. Its reload button calls loadUrl,
			// which shows them again.
			mErrorTextView.setText("Die Seite konnte nicht geladen werden: " + description);
			mWebViewNavigationHeader.setVisibility(View.GONE);
			mWebView.setVisibility(View.GONE);
			mCouldNotLoadSiteView.setVisibility(View.VISIBLE);
		}
	}
}
