/*
 * Stand-in for the old AdMob SDK's CustomEventBannerListener, which no registry here serves: the
 * six callbacks that DrawingActivity implements.
 */
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

    void onReceivedAd(View view);

    void onFailedToReceiveAd();

    void onClick();

    void onPresentScreen();

    void onDismissScreen();

    void onLeaveApplication();
}
