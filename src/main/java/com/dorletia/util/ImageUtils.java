/*
 * Wraps one shared image loader, configured lazily on first use, and loads URLs into ImageViews
 * through it. Each public load call picks display options from whether the image is already in the
 * memory cache, then hands off to loadRetrying. loadRetrying attaches a listener that re-posts
 * failed loads on the main thread with growing delays, and, for a thumbnail load, starts the full
 * image once the thumbnail completes. Retries stop when the view has been given another image or
 * has left its window.
 */
package com.dorletia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.List;

public class ImageUtils {
    /**
     * Gates both log helpers and, once at init, the loader library's own logging.
     */
    private static boolean debugMode = false;
    /**
     * With this value a failed load is retried for as long as it keeps failing, while its view
     * stays in its window and is given no other image.
     */
    private static int maxRetries = Integer.MAX_VALUE;

    /**
     * Used when the bitmap is already in memory: shown without a fade, clearing the view first.
     */
    private static DisplayImageOptions defaultOptions = getBaseOptionsBuilder().build();
    /**
     * Keeps the current bitmap, typically a thumbnail, visible while its replacement loads.
     */
    private static DisplayImageOptions replaceOptions = getBaseOptionsBuilder()
            .resetViewBeforeLoading(false)
            .build();
    /**
     * Images not yet in memory fade in over 600 ms.
     */
    private static DisplayImageOptions fadeInOptions = getFadeInOptionsBuilder(600).build();

    /**
     * Shared base for every preset: RGB_565 bitmaps, exact scaling, memory and disk caching, EXIF
     * orientation honoured.
     */
    public static DisplayImageOptions.Builder getBaseOptionsBuilder() {
        return new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true);
    }

    public static DisplayImageOptions.Builder getFadeInOptionsBuilder(int duration) {
        return getBaseOptionsBuilder()
                .displayer(new FadeInBitmapDisplayer(duration));
    }

    /**
     * Only the first call configures the loader; later calls return the same instance and ignore
     * their context.
     */
    private static ImageLoader imageLoader(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            File cacheDir = StorageUtils.getCacheDirectory(context);

            // One loader thread in FIFO order; the memory cache holds 50 × 1024 × 1024 =
            // 52,428,800 bytes.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .threadPoolSize(1)
                    .memoryCache(new LruMemoryCache(50 * 1024 * 1024))
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCache(new UnlimitedDiscCache(cacheDir, null, new ImageNameGenerator()))
                    .diskCacheSize(200 * 1024 * 1024)
                    .tasksProcessingOrder(QueueProcessingType.FIFO) // default
                    .build();
            L.writeLogs(debugMode);
            ImageLoader.getInstance().init(config);
        }
        return ImageLoader.getInstance();
    }

    /**
     * True when at least one cached bitmap of this URI exists at any size.
     */
    public static boolean hasInMemory(Context context, String imgUrl) {
        List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(imgUrl, ImageUtils.imageLoader(context).getMemoryCache());
        return bitmaps != null && !bitmaps.isEmpty();
    }

    // loads the image into ImageView
    public static void load(final ImageView imageView, final String imgUrl) {
        if (imageView == null || imgUrl == null) {
            return;
        }

        // Failures are only printed, so a bad URL leaves the view unchanged instead of crashing.
        try {
            boolean hasMemoryCache = hasInMemory(imageView.getContext(), imgUrl);

            if (hasMemoryCache) {
                loadRetrying(imageView, imgUrl, defaultOptions);
            } else {
                loadRetrying(imageView, imgUrl, fadeInOptions);
            }

        } catch (Exception e) {
            log(e, "url = " + imgUrl);
            e.printStackTrace();
        }
    }

    /**
     * Unlike the two-argument form, exceptions here reach the caller.
     */
    public static void load(final ImageView imageView, final String imgUrl, DisplayImageOptions options) {
        if (imageView == null || imgUrl == null) {
            return;
        }

        loadRetrying(imageView, imgUrl, options);
    }

    /**
     * Three cases: full image in memory shows at once; thumbnail in memory shows at once, then
     * full; neither fades the thumbnail in, then loads full.
     */
    public static void loadWithThumb(final ImageView imageView,
                                     final String thumbnail, final String full) {
        if (full == null) {
            return;
        }

        try {
            if (hasInMemory(imageView.getContext(), full)) {
                loadRetrying(imageView, full, defaultOptions);
            } else if (hasInMemory(imageView.getContext(), thumbnail)) {
                loadRetrying(imageView, thumbnail, defaultOptions, full, replaceOptions);
            } else {
                loadRetrying(imageView, thumbnail, fadeInOptions, full, replaceOptions);
            }

        } catch (Exception e) {
            log(e, "url = " + full);
            e.printStackTrace();

        }
    }

    // retries the operation on failure until maxRetries is reached
    private static void loadRetrying(final ImageView imageView, final String imgUrl,
                                     DisplayImageOptions options) {
        // Retry counting starts at 0, with no replacement chained.
        loadRetrying(imageView, imgUrl, options, null, null, 0);
    }

    private static void loadRetrying(final ImageView imageView, final String imgUrl,
                                     DisplayImageOptions options, final String replacement,
                                     DisplayImageOptions replaceOptions) {
        loadRetrying(imageView, imgUrl, options, replacement, replaceOptions, 0);
    }

    private static void loadRetrying(final ImageView imageView, final String imgUrl,
                                     final DisplayImageOptions options, final String replacement,
                                     final DisplayImageOptions replaceOptions,
                                     final int retries) {
        // Stops the chain here when a thumbnail or replacement URL is null.
        if (imgUrl == null) {
            return;
        }

        Context context = imageView.getContext();
        // Each call gets its own listener, so its retry count and replacement stay tied to this
        // load.
        ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
            // The loader's key for this view and load, so a retry can tell whether the view has
            // since been given another image.
            private String loadingKey;

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                log("onLoadingStarted - " + imgUrl);
                // Captured when loading starts so the delayed retry can compare it against the
                // view's current URI.
                loadingKey = ImageLoader.getInstance().getLoadingUriForView(imageView);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                log("onLoadingFailed - " + imgUrl);
                if (retries < maxRetries) {
                    // back off linearly, capped at 10 seconds
                    int time = Math.min((retries * 1500) + 500, 10000);
                    // Posted to the main looper so the view checks and the reload run on the UI
                    // thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A view that was given another image, or that left its window when
                            // its screen closed, is not retried.
                            if (!loadingKey.equals(ImageLoader.getInstance().getLoadingUriForView(imageView))
                                    || !ViewCompat.isAttachedToWindow(imageView)) {
                                return;
                            }
                            // The replacement is passed on, so a thumbnail that loads on retry
                            // still chains to the full image.
                            loadRetrying(imageView, imgUrl, options,
                                    replacement, replaceOptions, retries + 1);
                        }
                    }, time);
                }

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                log("onLoadingComplete - " + imgUrl);
                // The full image starts with a fresh count and no replacement, so the chain stops
                // after one step; its own failures retry only the full URL.
                if (replacement != null) {
                    loadRetrying(imageView, replacement, replaceOptions,
                            null, null, 0);
                }
            }
        };

        // Display starts asynchronously; the listener callbacks drive retries and the replacement
        // step.
        ImageUtils.imageLoader(context).displayImage(imgUrl, imageView, options, imageLoadingListener);
    }

    /**
     * Debug output only; does nothing when debugMode is false.
     */
    private static void log(String message) {
        if (debugMode) {
            Log.d(ImageUtils.class.getSimpleName(), message);
        }
    }

    /**
     * Warning-level output for caught exceptions, also gated by debugMode.
     */
    private static void log(Exception e, String specificMessage) {
        if (debugMode) {
            Log.w(ImageUtils.class.getSimpleName(), "Exception Caught: " + e.getMessage() + "; " + specificMessage);
        }
    }


}
