/*
 * Hosts a search tab and a favorites tab, each a web-view fragment in one container, and switches
 * between them with two image buttons. onCreate finds or adds each fragment by its type name as
 * tag, makes itself their delegate, then shows the search tab or the tab saved in the bundle. The
 * three fragment fields are shared by tab switching, back handling and the delegate callbacks, so
 * both create methods must run before any switch. A resume that neither the splash screen nor a
 * fragment has flagged starts the splash screen again.
 */
package at.brarirex.arztsuche.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import pepper.android.app.FragmentActivity;

public class MainActivity extends FragmentActivity implements BrarirexWebViewFragmentDelegate
{
	private ImageButton mainSearchButton;
	private ImageButton mainFavoritesButton;
	private BrarirexWebViewFragment searchWebViewFragment;
	private BrarirexWebViewFragment favoritesWebViewFragment;
	private BrarirexWebViewFragment currentWebViewFragment;
	/**
	 * Starts true so the first onResume after creation is consumed without relaunching the splash
	 * screen; onNewIntent with the splash extra and dontShowSplashForNextResume set it again.
	 */
	private boolean mStartedFromSplashScreen = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mainSearchButton = (ImageButton) findViewById(R.id.mainSearchButton);
		mainSearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				switchToSearch();
			}
		});
		
		mainFavoritesButton = (ImageButton) findViewById(R.id.mainFavoritesButton);
		mainFavoritesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				switchToFavorites();
			}
		});
		
		// Both fragments must exist before the first switch, because switchToFragment shows one
		// and hides the other in the same call.
		createSearchFragment();
		createFavoritesFragment();
		
		if (savedInstanceState != null)
		{
			// The mode is stored as an enum ordinal, so reordering BrarirexWebViewFragmentType
			// changes which tab is restored. A value outside the enum's range throws in
			// values()[ordinal].
			int ordinal = savedInstanceState.getInt("currentMode");
			BrarirexWebViewFragmentType mode = BrarirexWebViewFragmentType.values()[ordinal];
			
			if (mode == BrarirexWebViewFragmentType.FAVORITE)
				switchToFavorites();
			else
				switchToSearch();
		}
		else
			switchToSearch();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The flag is one-shot: once cleared here, a later resume, such as coming back from the
		// background, takes the else branch and launches SplashScreenActivity.
		if (mStartedFromSplashScreen)
			mStartedFromSplashScreen = false;
		else
		{
			Intent i = new Intent(this, SplashScreenActivity.class);
			startActivity(i);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Non-null here because every path through onCreate ends in a switch that sets
		// currentWebViewFragment.
		savedInstanceState.putInt("currentMode", currentWebViewFragment.getType().ordinal());
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		if (intent.hasExtra(SplashScreenActivity.INTENT_KEY__STARTED_FROM_SPLASH__BOOLEAN))
			mStartedFromSplashScreen = true;
	}
	
	@Override
	public void onBackPressed()
	{
		if (currentWebViewFragment != null)
		{
			// Back on the favorites tab returns to the search tab; on the search tab it first
			// walks the web view's history, and only with no history left does the default back
			// handling run.
			if (currentWebViewFragment.getType() == BrarirexWebViewFragmentType.FAVORITE)
				switchToSearch();
			else
			{
				WebView webView = currentWebViewFragment.getWebView();
				if (webView != null && webView.canGoBack())
					webView.goBack();
				else
					super.onBackPressed();
			}
		}
		else
			super.onBackPressed();
	}
	
	private void switchToFragment(BrarirexWebViewFragment fragment)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// Compares by identity, so any other argument, null included, takes the favorites branch.
		// Each commit is scheduled rather than run at once, while currentWebViewFragment changes
		// immediately.
		if (fragment == searchWebViewFragment)
		{
			fragmentManager.beginTransaction().show(searchWebViewFragment).commit();
			fragmentManager.beginTransaction().hide(favoritesWebViewFragment).commit();
		}
		else
		{
			fragmentManager.beginTransaction().hide(searchWebViewFragment).commit();
			fragmentManager.beginTransaction().show(favoritesWebViewFragment).commit();
		}
		
		currentWebViewFragment = fragment;
	}
	
	private void createSearchFragment()
	{
		// find the retained fragment on activity restarts
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The tag is the enum name, so after a configuration change the existing fragment is found
		// and no duplicate is added to R.id.container.
		searchWebViewFragment = (BrarirexWebViewFragment) fragmentManager.findFragmentByTag(BrarirexWebViewFragmentType.SEARCH.name());
		if (searchWebViewFragment == null)
		{
			searchWebViewFragment = BrarirexWebViewFragment.newInstance(BrarirexWebViewFragmentType.SEARCH);
			
			// add the fragment
			fragmentManager.beginTransaction().add(R.id.container, searchWebViewFragment, BrarirexWebViewFragmentType.SEARCH.name()).commit();
		}
		// Set even for a found fragment so its callbacks reach this activity instance rather than
		// the one it replaced.
		searchWebViewFragment.setBrarirexWebViewFragmentDelegate(this);
	}
	
	private void createFavoritesFragment()
	{
		// find the retained fragment on activity restarts
		FragmentManager fragmentManager = getSupportFragmentManager();
		favoritesWebViewFragment = (BrarirexWebViewFragment) fragmentManager.findFragmentByTag(BrarirexWebViewFragmentType.FAVORITE.name());
		if (favoritesWebViewFragment == null)
		{
			favoritesWebViewFragment = BrarirexWebViewFragment.newInstance(BrarirexWebViewFragmentType.FAVORITE);
			
			// add the fragment
			fragmentManager.beginTransaction().add(R.id.container, favoritesWebViewFragment, BrarirexWebViewFragmentType.FAVORITE.name()).commit();
		}
		favoritesWebViewFragment.setBrarirexWebViewFragmentDelegate(this);
	}
	
	private void switchToSearch()
	{
		switchToFragment(searchWebViewFragment);
		// change button look
		mainSearchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_tab_button));
		mainFavoritesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselected_tab_button));
		mainSearchButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_tableiste_suche));
		mainFavoritesButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_tableiste_merkliste_blue));
	}
	
	private void switchToFavorites()
	{
		switchToFragment(favoritesWebViewFragment);
		// change button look
		mainSearchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselected_tab_button));
		mainFavoritesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_tab_button));
		mainSearchButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_tableiste_suche_blue));
		mainFavoritesButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_tableiste_merkliste));
	}
	
	@Override
	public void onPageStartsLoading()
	{
		// do nothing
	}
	
	@Override
	public void onFavoritesChanged(BrarirexWebViewFragment webViewFragment)
	{
		// A change in one tab refreshes the other: a favorites change reloads the search tab's
		// current page, and a search change reloads the favorites tab from its start URL. A
		// fragment matching neither field is ignored.
		if (webViewFragment == favoritesWebViewFragment)
		{
			if (searchWebViewFragment != null)
				searchWebViewFragment.reloadCurrentURL();
		}
		else if (webViewFragment == searchWebViewFragment)
		{
			if (favoritesWebViewFragment != null)
				favoritesWebViewFragment.reloadStartURL();
		}
	}
	
	@Override
	public void onRequestToOpenSearchFragment(String url)
	{
		if (searchWebViewFragment != null)
		{
			// The URL is loaded before switching so the search tab appears already navigating;
			// with no search fragment nothing happens.
			searchWebViewFragment.gotoUrl(url);
			switchToSearch();
		}
	}
	
	@Override
	public void dontShowSplashForNextResume()
	{
		// Lets a fragment suppress the splash relaunch for the next onResume only, since onResume
		// clears the flag again.
		mStartedFromSplashScreen = true;
	}
}
