/*
 * Fetches a remote JSON config, caches its values in private SharedPreferences and uses them to
 * pick and show ads and to offer an app update. The constructor opens the preferences. update()
 * checks connectivity, downloads the config asynchronously, writes each field through the private
 * commit-based setters and may show the update dialog. loadAds() and getAdUrl() read the cached
 * values later and fall back to the constructor defaults until a config has been stored.
 * isConnectingToInternet() gates both network paths.
 */
package in.solsavio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Random;

import org.json.JSONObject;

public class ConfigManager
{

    private static final String ViewAdmobBanner = "ViewAdmobBanner";
    private static final String AD_URL_KEY      = "AD_URL";
    private static final String UPDATE_URL_KEY  = "UPDATE_URL_KEY";
    String configUrl;
    String defaultAdUrl;
    int    version;
    String updateUrl;
    Activity        context;
    /**
     * Default dialog title and message; the seven-argument constructor replaces both.
     */
    public String update_title   = "تحديث جديد";
    public String update_message = "توفر تحديث جديد لتطبيق مع اضافة ميزات اخرى";
    public SharedPreferences sharedPreferences;

    /**
     * Configs uses this as its default update link, so getUpdateLink turns it into a store details
     * URI.
     */
    public static String PackageName = "com.Mansour2019";

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    public ConfigManager(Activity context, String configUrl, String defaultAdUrl, int version, String updateUrl)
    {
        this.context = context;
        this.configUrl = configUrl;
        this.defaultAdUrl = defaultAdUrl;
        this.version = version;
        this.updateUrl = updateUrl;
        // All cached config values live in this one private preferences file, so every
        // ConfigManager in the app reads and writes the same values.
        sharedPreferences = context.getSharedPreferences("CONFIG_MANAGER", Context.MODE_PRIVATE);

    }

    public ConfigManager(Activity context, String configUrl, String defaultAdUrl, int version, String updateUrl, String update_title, String update_message)
    {
        // Delegating first opens the preferences before the dialog texts are overridden.
        this(context, configUrl, defaultAdUrl, version, updateUrl);
        this.update_title = update_title;
        this.update_message = update_message;
    }

    public String getAdUrl()
    {
        // defaultAdUrl is returned only while no AD_URL has been stored; once update() has written
        // a value, even an empty string, the stored value wins.
        return sharedPreferences.getString(AD_URL_KEY, defaultAdUrl);
    }

    private String getUpdateLink()
    {
        String link = sharedPreferences.getString(UPDATE_URL_KEY, updateUrl);
        if (link != null && link.startsWith("http"))
        {
            return link;
        }
        return "market://details?id=" + link;
    }

    @SuppressLint("ApplySharedPref")
    private void updateViewAdmobBanner(boolean isViewAdmob)
    {
        // commit() writes synchronously, so the value is persisted and readable as soon as this
        // returns; the other setters rely on the same behaviour.
        sharedPreferences.edit().putBoolean(ViewAdmobBanner, isViewAdmob).commit();
    }
    @SuppressLint("ApplySharedPref")
    private void updateViewAdmob(boolean isViewAdmob)
    {
        sharedPreferences.edit().putBoolean("ViewAdmob", isViewAdmob).commit();
    }

    @SuppressLint("ApplySharedPref")
    public boolean isViewAdmobBanner()
    {
        // Defaults to true, so until a config arrives the banner counts as enabled and loadAds
        // adds ADMOB to the candidates.
        return sharedPreferences.getBoolean(ViewAdmobBanner, true);
    }
    @SuppressLint("ApplySharedPref")
    public boolean isViewAdmob()
    {
        return sharedPreferences.getBoolean("ViewAdmob", true);
    }

    @SuppressLint("ApplySharedPref")
    private void updateLink(String link)
    {
        sharedPreferences.edit().putString(UPDATE_URL_KEY, link).commit();
    }

    @SuppressLint("ApplySharedPref")
    private void updateVersionList(int version)
    {
        sharedPreferences.edit().putInt("VersionList", version).commit();
    }

    @SuppressLint("ApplySharedPref")
    private void updateAdLink(String adUrl)
    {
        sharedPreferences.edit().putString(AD_URL_KEY, adUrl).commit();
    }

    private void showUpdateDialog()
    {
        // Resolved once, before the dialog is built, so the button opens the link that was stored
        // at that moment.
        final String updateLink = getUpdateLink();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(update_title);
        builder.setMessage(update_message);
        builder.setPositiveButton("تحديث", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateLink));
                context.startActivity(browserIntent);
            }
        });

        builder.setNegativeButton("ليس الان", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        // With cancelling off, back presses and outside taps cannot close the dialog; only its two
        // buttons do.
        builder.setCancelable(false);
        builder.show();
    }

    public void loadAds(String field, WebView ad, AdView adMob)
    {
        ad.setBackgroundColor(Color.TRANSPARENT);
        // Swallow move events so the ad view cannot be scrolled
        ad.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        ad.getSettings().setJavaScriptEnabled(true);
        ad.setVerticalScrollBarEnabled(false);
        ad.setHorizontalScrollBarEnabled(false);

        // Both views start hidden, so each early return below (offline, or no candidates) leaves
        // no ad showing.
        ad.setVisibility(View.GONE);
        adMob.setVisibility(View.GONE);

        if (!isConnectingToInternet())
        {
            return;
        }

        // Adds ADMOB as one more candidate, e.g. "a,b" becomes "a,b,ADMOB", and a null or empty
        // field becomes just "ADMOB".
        if (isViewAdmobBanner()){
            if (field != null && !field.isEmpty()){
                field += ",ADMOB";
            }else{
                field = "ADMOB";
            }
        }

        // Reached only when the banner flag is off and no field was given.
        if (field == null)
        {
            return;
        }

        String[] splits = field.split(",");
        // Every entry has the same chance: for "a,b,ADMOB" each one is picked with probability one
        // in three.
        String url = splits[new Random().nextInt(splits.length)];
        if (url.equalsIgnoreCase("ADMOB"))
        {
            adMob.setVisibility(View.VISIBLE);
            adMob.loadAd(new AdRequest.Builder().build());
        }
        else
        {
            ad.setVisibility(View.VISIBLE);
            ad.loadUrl(url);
        }
    }

    public void update()
    {
        if (!isConnectingToInternet())
        {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // The current time as a query parameter makes every request URL unique, so a cached
        // response is not reused.
        client.get(configUrl + "?not=" + System.currentTimeMillis(), new JsonHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                // The opt getters never throw on a missing key: optInt gives 0, optString an empty
                // string and optBoolean false, so a sparse response still overwrites the stored
                // flags and the AdSense link.
                int versionList = response.optInt("VersionList");
                updateVersionList(versionList);

                String packageApp = response.optString("PackageApp");
                // A missing PackageApp yields an empty string; this check skips it, so the stored
                // update link is kept.
                if (packageApp != null && !packageApp.isEmpty())
                {
                    updateLink(packageApp);
                }

                // Compares against the version passed to the constructor; the dialog opens before
                // the ad fields below are saved.
                if (response.optInt("VersionApp") > version)
                {
                    showUpdateDialog();
                }
                updateAdLink(response.optString("AdSense"));
                updateViewAdmob(response.optBoolean("ViewAdmob"));
                updateViewAdmobBanner(response.optBoolean("ViewAdmobBanner"));
            }
        });
    }

    public boolean isConnectingToInternet()
    {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            // Returns true as soon as any network reports CONNECTED; a missing service or network
            // array counts as offline.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
            {
                for (int i = 0; i < info.length; i++)
                {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    @SuppressLint("ApplySharedPref")
    private int getVersionList()
    {
        return sharedPreferences.getInt("VersionList", 0);
    }
}
