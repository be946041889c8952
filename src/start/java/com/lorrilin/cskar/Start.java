package com.lorrilin.cskar;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorrilin.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on its host, Robolectric, as a user opens it from the launcher: the host's part
 * is the device (cameras, gravity sensor, permissions), the GL surface and a few preview frames.
 * Writes a screenshot of the camera screen to target/. Not a test: the README's start command runs
 * it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.device();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.renderer.onSurfaceCreated(null, null);
        shadowOf(getMainLooper()).idle();
        Host.gl(activity.glSurfaceView);
        for (int i = 0; i < 3; i++) {
            shadowOf(activity.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        }
        Host.gl(activity.glSurfaceView);

        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        File file = new File("target", "screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The camera screen is open; its screenshot went to " + file);
    }
}
