// Stand-in for the Google Mobile Ads SDK's banner view, which is not served here and is not rebuilt:
// a plain view that loads nothing, with only what ConfigManager calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
    public AdView(Context context)
    {
        super(context);
    }

    /**
     * Empty here, while the real AdView fetches a banner.
     */
    public void loadAd(AdRequest request)
    {
    }
}
