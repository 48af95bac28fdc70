/*
 * Builds the launcher intent, has Robolectric create and resume HomeActivity, and runs the main
 * looper so start-up work has run before the screen is read. It then prints each non-empty text of
 * the home screen's shown TextViews. Finally it draws the decor view into an ARGB bitmap and
 * writes it out as a PNG. The server is stopped in finally, so it is stopped even when a step
 * fails.
 */
package com.dorletia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorletia.stubs.DealsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: serves the deals data (stubs/server/deals.json, or -Ddeals.data=FILE), opens the app
 * as a phone's launcher does, prints what the home screen shows and saves it to target/home.png.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The deals.data system property, when set, replaces the default data file.
        DealsServer server = new DealsServer(new File(System.getProperty("deals.data", DealsServer.DEFAULT_DATA.getPath())));
        server.useAsProxy();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
            // Runs the tasks already due on the main looper; delayed posts stay queued.
            shadowOf(home.getMainLooper()).idle();

            View screen = home.findViewById(R.id.home_screen);
            System.out.println("Home screen shows:");
            for (String text : AppTest.texts(screen)) {
                if (!text.isEmpty()) {
                    System.out.println("  " + text);
                }
            }

            View root = home.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and createBitmap rejects a zero
            // width or height. NATIVE graphics mode makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, and the target directory
            // must already exist or the stream cannot be opened.
            File png = new File("target/home.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture saved to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
