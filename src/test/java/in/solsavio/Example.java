/*
 * Runs a config fetch end to end under Robolectric. App's onCreate builds a ConfigManager and
 * calls update(), and the test then runs the main looper through awaitConfig until the reply is
 * stored in the manager's shared preferences. Only after that does it resume the activity, so
 * loadAds in onResume works from the fetched values. UpdateTest also calls awaitConfig to wait for
 * its fetches. Results are printed rather than asserted, so a missing config gives a message, not
 * a failure.
 */
package in.solsavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import configserver.ConfigServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The library on its host: starts the stand-in config server with the file given by -Dconfig, points
 * Configs.CONFIG_URL at it, runs an app's Activity, and prints what the fetched config set.
 * Run: mvn -B test -Dtest=Example -Dconfig=stubs/configserver/config.json
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /** What an app does: fetch the config when created, show an ad when resumed. */
    public static class App extends Activity
    {
        /**
         * Set in onCreate and read by onResume and by the test, so the activity must be created
         * before either of those reads it.
         */
        ConfigManager configManager;
        WebView       webView;
        AdView        adView;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Neither view is added to the content view here; they exist only as targets for
            // loadAds.
            webView = new WebView(this);
            adView = new AdView(this);
            configManager = Configs.createConfigManager(this);
            // update() only starts the fetch; awaitConfig runs the looper while the reply is being
            // stored.
            configManager.update();
        }

        @Override
        protected void onResume()
        {
            super.onResume();
            // The URL is read at resume time, after the test has waited for the fetch, so it is
            // the stored value.
            configManager.loadAds(configManager.getAdUrl(), webView, adView);
        }
    }

    /** Runs the main looper until the config's reply is stored, for at most the given time. */
    static boolean awaitConfig(ConfigManager configManager, long millis) throws InterruptedException
    {
        // The deadline is fixed once, so with 10000 the loop gives up about ten seconds after the
        // call.
        long end = System.currentTimeMillis() + millis;
        // The presence of the "VersionList" key, not its value, marks a stored reply.
        while (!configManager.sharedPreferences.contains("VersionList"))
        {
            // The deadline is checked before sleeping, so a reply stored during the last sleep is
            // still seen by the next contains check.
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            // With 1000 ms this loop runs roughly 50 passes of 20 ms each.
            Thread.sleep(20);
            // Tasks posted to the main looper stay queued under Robolectric until idle() runs
            // them, so without this call anything the fetch posts there would never run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    @Test
    public void run() throws Exception
    {
        // Port 0 lets the system pick a free port, and url() reports the one chosen; without
        // -Dconfig the bundled file is served.
        ConfigServer server = new ConfigServer(Paths.get(System.getProperty("config", "stubs/configserver/config.json")), 0);
        // CONFIG_URL is static and is read when onCreate creates the manager, so it must be set
        // before create().
        Configs.CONFIG_URL = server.url();
        // Only create() runs here, so onResume and its loadAds wait until after the config
        // arrives.
        ActivityController<App> controller = Robolectric.buildActivity(App.class).create();
        App app = controller.get();
        // A timeout is only reported; the run still goes on with whatever the preferences hold.
        if (!awaitConfig(app.configManager, 10000))
        {
            System.out.println("no config arrived from " + Configs.CONFIG_URL);
        }
        // resume() triggers loadAds, and the server is stopped only after this.
        controller.start().resume();
        server.stop();

        System.out.println("ad URL: " + app.configManager.getAdUrl());
        System.out.println("ViewAdmob: " + app.configManager.isViewAdmob());
        System.out.println("ViewAdmobBanner: " + app.configManager.isViewAdmobBanner());
        // The latest dialog is null when none was ever shown, which the check below prints as
        // "none".
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("update dialog: " + (dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() : "none"));
        // AdView is checked first, so if both views were visible only AdView would be reported.
        System.out.println("ad shown: " + (app.adView.getVisibility() == View.VISIBLE ? "AdView"
                : app.webView.getVisibility() == View.VISIBLE ? "WebView " + shadowOf(app.webView).getLastLoadedUrl() : "none"));
    }
}
