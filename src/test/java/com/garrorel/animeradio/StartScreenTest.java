/*
 * Captures the launcher screen as a file. The activity is built, made visible and left to settle,
 * then its whole window is drawn into a bitmap and saved as a lossless PNG. Native graphics mode
 * and the fixed 360x640 dp xhdpi qualifiers make the picture real pixels at a set size.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see the README): launches RadioActivity, the manifest's launcher, under
 * Robolectric and writes what its screen shows to target/radio-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreenTest {

    @Before
    public void setUp() throws Exception {
        // Clears what an earlier test left in static fields, so the screen starts from the default
        // station list and a stopped player.
        TestSupport.resetStatics();
    }

    @Test
    public void writesScreenPng() throws Exception {
        // visible() attaches the window, so the decor view gets laid out with a real width and
        // height for the bitmap below.
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().visible().get();
        // Runs what was posted during setup, so the screen is drawn as it finally shows.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        File png = new File("target/radio-activity.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }
}
