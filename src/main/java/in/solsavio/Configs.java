/*
 * Holds static settings and builds a ConfigManager from them; update_link starts as the package
 * name, which getUpdateLink turns into a store link.
 */
package in.solsavio;

import android.app.Activity;

public class Configs
{
    public static String CONFIG_URL     = "https://config.example/apps/config.php";
    public static String DEFAULT_AD_URL = "";
    public static int version = 1;
    public static String update_link = ConfigManager.PackageName;

    public static ConfigManager createConfigManager(Activity activity)
    {
        return new ConfigManager(activity, CONFIG_URL, DEFAULT_AD_URL, version, update_link);
    }
}
