/*
 * Tests the fetch path against a local HTTP server. Each test gets a temporary JSON file served by
 * ConfigServer, with Configs.CONFIG_URL pointed at it before any manager is built. Tests rewrite
 * the file to set what the next fetch returns. fetchDialog clears the manager's preferences, calls
 * update, waits through Example.awaitConfig and returns the non-cancelable dialog the fetch
 * raised; text reads one of its views by id. The cases cover stored settings and how loadAds
 * follows them, no fetch while offline, the store link built from PackageApp, and custom wording
 * with a negative button that starts nothing.
 */
package in.solsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import configserver.ConfigServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
    Path         configFile;
    ConfigServer server;

    @Before
    public void setUp() throws Exception
    {
        // The file starts empty; each test writes it before anything fetches, and the server
        // rereads it on every request.
        configFile = Files.createTempFile("config", ".json");
        server = new ConfigServer(configFile, 0);
        // Set before any activity or manager is created, since they read this static field.
        Configs.CONFIG_URL = server.url();
    }

    @After
    public void tearDown() throws Exception
    {
        // The server stops first, so no request can arrive once the file is deleted.
        server.stop();
        Files.delete(configFile);
    }

    void writeConfig(String json) throws Exception
    {
        // Files.write replaces the whole file, so old keys never linger into the next fetch.
        Files.write(configFile, json.getBytes(StandardCharsets.UTF_8));
    }

    AlertDialog fetchDialog(ConfigManager configManager) throws Exception
    {
        // Clearing removes the "VersionList" key left by a previous fetch; otherwise awaitConfig
        // would return at once on stale data.
        configManager.sharedPreferences.edit().clear().commit();
        configManager.update();
        assertTrue(Example.awaitConfig(configManager, 10000));
        // The dialog must already be up once the reply is stored, because it is read straight
        // after the wait.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A non-cancelable dialog can only be left through its buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    static String text(AlertDialog dialog, int id)
    {
        // An id with no view in the dialog gives a NullPointerException here.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void fetchedSettingsAreStoredAndLoadAdsFollowsThem() throws Exception
    {
        // The assertNull message below treats VersionApp 1 as the running version; with 2, the
        // other tests get the update dialog.
        writeConfig("{\"VersionApp\": 1, \"AdSense\": \"http://ads.example/a\", \"ViewAdmob\": false, \"ViewAdmobBanner\": false}");
        ActivityController<Example.App> controller = Robolectric.buildActivity(Example.App.class).create();
        Example.App app = controller.get();
        // Waiting before start/resume means onResume's loadAds reads the stored values, not the
        // defaults.
        assertTrue(Example.awaitConfig(app.configManager, 10000));
        controller.start().resume();

        assertEquals("http://ads.example/a", app.configManager.getAdUrl());
        assertFalse(app.configManager.isViewAdmob());
        assertFalse(app.configManager.isViewAdmobBanner());
        // With ViewAdmobBanner false and a URL stored, the WebView loads that URL and AdView stays
        // hidden.
        assertEquals("http://ads.example/a", shadowOf(app.webView).getLastLoadedUrl());
        assertEquals(View.GONE, app.adView.getVisibility());
        assertNull("no update dialog for the same version", ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineFetchesNothing() throws Exception
    {
        // The file holds non-default settings, so seeing the defaults below shows it was never
        // fetched.
        writeConfig("{\"AdSense\": \"http://ads.example/a\", \"ViewAdmob\": false, \"ViewAdmobBanner\": false}");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before the activity is built, so update() already finds no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ConfigManager configManager = Robolectric.buildActivity(Example.App.class).create().get().configManager;

        // A short 1000 ms wait is enough, since no reply is expected.
        assertFalse(Example.awaitConfig(configManager, 1000));
        // The defaults: an empty ad URL and both flags true.
        assertEquals("", configManager.getAdUrl());
        assertTrue(configManager.isViewAdmob());
        assertTrue(configManager.isViewAdmobBanner());
    }

    @Test
    public void newerVersionOffersTheStore() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigManager configManager = Configs.createConfigManager(activity);
        String[][] cases = {
                {", \"PackageApp\": \"com.other.app\"", "market://details?id=com.other.app"},
                {", \"PackageApp\": \"https://store.example/app\"", "https://store.example/app"},
                {"", "market://details?id=com.Mansour2019"},
        };
        // One manager serves every case; fetchDialog clears its preferences each time, so each
        // pass fetches afresh.
        for (String[] c : cases)
        {
            writeConfig("{\"VersionApp\": 2" + c[0] + "}");
            AlertDialog dialog = fetchDialog(configManager);
            // With no wording given, createConfigManager's default title and message are shown.
            assertEquals("تحديث جديد", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
            assertEquals("توفر تحديث جديد لتطبيق مع اضافة ميزات اخرى", text(dialog, android.R.id.message));

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling runs the click's effects queued on the main looper before the started
            // activity is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each case reads only its
            // own.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(c[1], intent.getDataString());
        }
    }

    @Test
    public void givenWordingAndNotNowOnlyCloses() throws Exception
    {
        writeConfig("{\"VersionApp\": 2}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Version 1 against the served VersionApp 2 raises the dialog, and the given title and
        // message replace the default wording.
        ConfigManager configManager = new ConfigManager(activity, Configs.CONFIG_URL, "", 1, "com.Mansour2019", "New version", "Get it now");
        AlertDialog dialog = fetchDialog(configManager);
        assertEquals("New version", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Get it now", text(dialog, android.R.id.message));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Null means the negative button started no activity, only dismissed the dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
