/*
 * Stand-in for Google Mobile Ads (AdMob, com.google.android.gms:play-services-ads), which no
 * registry serves. AdView is a plain empty View and loadAd shows nothing. Only the members the
 * app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows nothing, where the library fetches and displays an ad.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
