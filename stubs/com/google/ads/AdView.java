/*
 * Stand-in for the old AdMob SDK's AdView, an ad service that is not rebuilt here. It is a plain
 * placeholder strip that shows where the banner goes; loadAd and destroy fetch and free nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {

    private static final int BANNER_HEIGHT_DP = 50;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        int width = adSize.width < 0 ? adSize.width : (int) (adSize.width * density);
        // Any negative height, not only -2, gives 50 dp, which is 100 px at density 2.
        int height = adSize.height < 0 ? (int) (BANNER_HEIGHT_DP * density) : (int) (adSize.height * density);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }

    public void destroy() {
    }
}
