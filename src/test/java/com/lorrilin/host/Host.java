/*
 * Sets up the simulated device for each test and paces the GL thread. device points external
 * storage at target/external and deletes the app folder with all it holds. It then registers a
 * front camera as id 0 and a back camera as id 1, adds a gravity sensor and grants the four
 * permissions. gl waits until earlier GL work has run, then drains the main looper, and
 * nextStarted takes the next activity intent that the application recorded.
 */
package com.lorrilin.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.lorrilin.utils.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The host's part: the device the app runs on, and the GL thread's pace. */
public class Host {
    /**
     * Tests pick from this array by index (3 is storage) and pair it with result arrays in the
     * same order.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK,
            Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** A front and a back camera, a gravity sensor, the permissions and an empty app folder. */
    public static Application device() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get("target", "external").toAbsolutePath()));
        File folder = new File(Utils.storageDirectoryPath);
        if (folder.exists()) {
            // Reverse order puts children before their folders, so each folder is already empty
            // when it is deleted.
            Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        camera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        camera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        shadowOf(app).grantPermissions(PERMISSIONS);
        return app;
    }

    public static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Adds to Robolectric's static camera list; a test that needs another set calls
        // clearCameraInfo first.
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Waits until the work queued on the view's GL thread has run, then runs what it posted. */
    public static void gl(GLSurfaceView view) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task runs after everything queued before it, so once it counts down that
        // earlier work is done.
        view.queueEvent(done::countDown);
        // Fails instead of hanging if the GL thread stays blocked for 10 seconds.
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("GL thread stuck");
        // Then runs whatever that GL work posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent nextStarted() {
        // Gives null when no activity was started; each call takes one intent off the list.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
