// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not served). There is
// no ad service here: initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
