/*
 * Stand-in for the old AdMob SDK's AdSize, which no registry here serves. Only what DrawingActivity
 * uses: a width and a height in dp, where -1 fills the parent and -2 takes the banner's own height.
 */
package com.google.ads;

public class AdSize {

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
