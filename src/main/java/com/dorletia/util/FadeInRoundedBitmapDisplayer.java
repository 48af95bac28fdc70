/*
 * Lets the rounded-corner displayer set the bitmap with the given corner radius, then fades the
 * wrapped view in over the given duration. Images served from the memory cache skip the fade and
 * appear at once, while loads from disk or network animate.
 */
package com.dorletia.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the bitmap with rounded corners, fading it in unless it came from the memory cache.
 */
public class FadeInRoundedBitmapDisplayer extends RoundedBitmapDisplayer {
    private final int durationMillis;

    public FadeInRoundedBitmapDisplayer(int durationMillis, int cornerRadiusPixels) {
        super(cornerRadiusPixels);
        this.durationMillis = durationMillis;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        super.display(bitmap, imageAware, loadedFrom);
        if (loadedFrom != LoadedFrom.MEMORY_CACHE) {
            FadeInBitmapDisplayer.animate(imageAware.getWrappedView(), durationMillis);
        }
    }
}
