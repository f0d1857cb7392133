// Stand-in for the Google Mobile Ads SDK's ad request, which is not served here and is not rebuilt:
// an empty request, with only what ConfigManager calls.
package com.google.android.gms.ads;

public class AdRequest
{
    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
