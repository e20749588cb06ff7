/*
 * Stand-in for the old AdMob SDK's AdRequest, which no registry here serves. Only what
 * DrawingActivity uses; no ad is requested from anywhere.
 */
package com.google.ads;

public class AdRequest {

    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    /**
     * Ignores the device here, while the SDK marks it to get test ads.
     */
    public AdRequest addTestDevice(String device) {
        return this;
    }
}
