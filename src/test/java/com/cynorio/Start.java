/*
 * Starts LaunchActivity with the servers and permissions from Screens.prepare, waits for the city
 * list to load, prints the shown texts and city names, then draws the whole window into a bitmap
 * and saves it as a PNG.
 */
package com.cynorio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import com.cynorio.json.City;
import com.cynorio.ui.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertTrue;

/**
 * The program's start (README): the App from the manifest and LaunchActivity under Robolectric, with
 * the stand-in servers running. Prints the screen's visible text and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Screens.prepare();
        // visible() attaches the window, so the decor view is laid out with a non-zero width and
        // height; Bitmap.createBitmap rejects zero sizes.
        LaunchActivity activity = Screens.launch().visible().get();
        Spinner cities = activity.findViewById(R.id.launch_spinner_city);
        // A count above 1 means entries past position 0 have arrived; the loop below starts at 1
        // for the same reason.
        Screens.waitUntil(() -> cities.getCount() > 1);

        System.out.println("== The screen shows ==");
        for (String text : Screens.visibleText(activity)) {
            System.out.println(text);
        }
        System.out.println("== Cities to choose from ==");
        for (int i = 1; i < cities.getCount(); i++) {
            System.out.println(((City) cities.getItemAtPosition(i)).name);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws.
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }
}
