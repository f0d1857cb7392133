/*
 * Tests loadAds on its own, with no config fetch, so the manager works from its default
 * preferences. Each test gets a fully set-up Activity, a fresh ConfigManager and bare WebView and
 * AdView targets. The tests check three behaviours: with no network both views stay hidden and
 * nothing loads; the ViewAdmobBanner preference picks AdView or WebView, and a null URL hides
 * both; and the touch listener put on the WebView consumes move events only.
 */
package in.solsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadAdsTest
{
    Activity      activity;
    ConfigManager configManager;
    WebView       webView;
    AdView        adView;

    @Before
    public void setUp()
    {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric resets application state between tests, so the preferences start empty and
        // the getters return their defaults.
        configManager = Configs.createConfigManager(activity);
        webView = new WebView(activity);
        adView = new AdView(activity);
    }

    @Test
    public void offlineShowsNoAd()
    {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to anything that queries the
        // connectivity service.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // The URL is valid, yet nothing is loaded, so the connectivity check decides before the
        // URL is used.
        configManager.loadAds("http://ads.example/a", webView, adView);

        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, adView.getVisibility());
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void bannerSettingChoosesTheView()
    {
        // An empty URL still shows AdView, because ViewAdmobBanner defaults to true.
        configManager.loadAds("", webView, adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // commit() writes synchronously, so the next loadAds already reads false.
        configManager.sharedPreferences.edit().putBoolean("ViewAdmobBanner", false).commit();
        configManager.loadAds("http://ads.example/a", webView, adView);
        assertEquals(View.GONE, adView.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("http://ads.example/a", shadowOf(webView).getLastLoadedUrl());

        // A null URL with the banner off hides both views, and AdView is GONE again after being
        // shown above, so each call sets both views' visibility.
        configManager.loadAds(null, webView, adView);
        assertEquals(View.GONE, adView.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void adSwallowsMovesOnly()
    {
        // With the defaults AdView is chosen, yet the listener is still installed on the WebView.
        configManager.loadAds("", webView, adView);
        View.OnTouchListener listener = shadowOf(webView).getOnTouchListener();

        // Returning true consumes the move, while a down event returns false and passes on to the
        // view.
        assertTrue(listener.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));
        assertFalse(listener.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
    }
}
