package com.dorletia;

import android.graphics.Typeface;
import android.widget.ImageView;

import com.dorletia.util.ImageUtils;
import com.dorletia.widget.LatoTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ImagesAndFontsTest extends AppTest {

    @Test
    public void logosLoadThroughTheCachesNamedByTheirFile() throws Exception {
        String url = "http://api.deals-directory.example/logos/market.png";
        ImageView logo = new ImageView(RuntimeEnvironment.getApplication());
        ImageUtils.load(logo, url);
        waitFor(() -> logo.getDrawable() != null);
        assertTrue(ImageUtils.hasInMemory(logo.getContext(), url));
        assertEquals("market.png", ImageLoader.getInstance().getDiskCache().get(url).getName());
    }

    @Test
    public void failedLoadsAreRetried() throws Exception {
        server.stop();
        ImageView logo = new ImageView(RuntimeEnvironment.getApplication());
        ImageUtils.load(logo, "http://api.deals-directory.example/logos/cafe.png?retried");
        Thread.sleep(500);
        startServer();
        waitFor(() -> logo.getDrawable() != null);
    }

    static String fontFile(Typeface face) {
        return ((ShadowLegacyTypeface) Shadow.extract(face)).getFontDescription().getFamilyName();
    }

    private static LatoTextView view(int textStyle) {
        return new LatoTextView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.textStyle, String.valueOf(textStyle)).build());
    }

    private static String face(int textStyle) {
        return fontFile(view(textStyle).getTypeface());
    }

    @Test
    public void textStyleChoosesTheLatoFace() {
        assertEquals("Lato-Regular.ttf", face(0));
        assertEquals("Lato-Bold.ttf", face(1));
        assertEquals("Lato-SemiboldItalic.ttf", face(7));
        assertEquals("Lato-Medium.ttf", face(8));

        LatoTextView bold = view(1);
        bold.setFont(0);
        assertEquals("Lato-Regular.ttf", fontFile(bold.getTypeface()));
    }
}
