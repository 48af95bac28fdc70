/*
 * Checks image loading through ImageUtils against the stub server: memory and disk caching, a
 * retry after a failed load, and the cases where retries stop. It also checks that LatoTextView
 * picks a font file from its text style. Loads finish on other threads, so the image tests run the
 * main looper by hand with waitFor, awaitPost and idle. The font checks read the font file name
 * back from Robolectric's legacy typeface shadow.
 */
package com.dorletia;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.ImageView;

import com.dorletia.util.ImageUtils;
import com.dorletia.widget.LatoTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImagesAndFontsTest extends AppTest {

    @Test
    public void logosLoadThroughTheCachesNamedByTheirFile() throws Exception {
        String url = "http://api.deals-directory.example/logos/market.png";
        ImageView logo = new ImageView(RuntimeEnvironment.getApplication());
        ImageUtils.load(logo, url);
        waitFor(() -> logo.getDrawable() != null);
        assertTrue(ImageUtils.hasInMemory(logo.getContext(), url));
        // The disk cache names the file after the last segment of the URL's path.
        assertEquals("market.png", ImageLoader.getInstance().getDiskCache().get(url).getName());
    }

    private static ImageView shownLogo(ActivityController<Activity> screen) {
        // The view becomes an activity's content, attaching it to a live window whose activity a
        // test can later destroy.
        ImageView logo = new ImageView(screen.setup().get());
        screen.get().setContentView(logo);
        shadowOf(Looper.getMainLooper()).idle();
        return logo;
    }

    @Test
    public void failedLoadsAreRetried() throws Exception {
        // The server is down before the load starts, so the first attempt fails.
        server.stop();
        ImageView logo = shownLogo(Robolectric.buildActivity(Activity.class));
        // The query keeps this URL distinct from other loads of the same logo.
        ImageUtils.load(logo, "http://api.deals-directory.example/logos/cafe.png?retried");
        // The pause lets the first attempt fail before startServer brings a new server up for the
        // retry.
        Thread.sleep(500);
        startServer();
        waitFor(() -> logo.getDrawable() != null);
    }

    @Test
    public void retriesStopOnceTheViewShowsAnotherImageOrItsScreenCloses() throws Exception {
        ImageView reused = shownLogo(Robolectric.buildActivity(Activity.class));
        // This logo is missing on the server; loading another image into the same view below must
        // stop its retries.
        ImageUtils.load(reused, "http://api.deals-directory.example/logos/missing.png");
        awaitPost();
        shadowOf(Looper.getMainLooper()).idle();
        ImageUtils.load(reused, "http://api.deals-directory.example/logos/market.png");
        awaitPost();
        shadowOf(Looper.getMainLooper()).idle();

        server.stop();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class);
        ImageView closed = shownLogo(screen);
        ImageUtils.load(closed, "http://api.deals-directory.example/logos/cafe.png?closed");
        awaitPost();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the activity closes the view's screen before the server is back.
        screen.pause().stop().destroy();
        startServer();
        // Forty rounds give about one second of real time and ten seconds of looper time, enough
        // for any pending retry to run.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertNotNull(reused.getDrawable());
        // The closed view never gets an image, so no retry completed after the destroy.
        assertNull(closed.getDrawable());
    }

    static String fontFile(Typeface face) {
        // The shadow keeps the asset path as the family name, which is the font file asked for.
        return ((ShadowLegacyTypeface) Shadow.extract(face)).getFontDescription().getFamilyName();
    }

    private static LatoTextView view(int textStyle) {
        // The attribute set carries only textStyle, given as a string as a layout would.
        return new LatoTextView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.textStyle, String.valueOf(textStyle)).build());
    }

    private static String face(int textStyle) {
        return fontFile(view(textStyle).getTypeface());
    }

    @Test
    public void textStyleChoosesTheLatoFace() throws Exception {
        assertEquals("Lato-Regular.ttf", face(0));
        assertEquals("Lato-Bold.ttf", face(1));
        assertEquals("Lato-SemiboldItalic.ttf", face(7));
        assertEquals("Lato-Medium.ttf", face(8));

        LatoTextView bold = view(1);
        // setFont replaces the face chosen from the attributes.
        bold.setFont(0);
        assertEquals("Lato-Regular.ttf", fontFile(bold.getTypeface()));

        // A view made in code, before any from a layout, loads the faces too
        Field faces = LatoTextView.class.getDeclaredField("font");
        faces.setAccessible(true);
        // Nulling the static field returns the class to its state before any view loaded the
        // faces.
        faces.set(null, null);
        LatoTextView made = new LatoTextView(RuntimeEnvironment.getApplication());
        made.setFont(1);
        assertEquals("Lato-Bold.ttf", fontFile(made.getTypeface()));
    }
}
