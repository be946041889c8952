/*
 * Robolectric tests of the camera screen. Each test starts from open(): it sets up the simulated
 * device, builds and resumes MainActivity, calls onSurfaceCreated, drains the main looper, then
 * waits on the GL thread. watchScenes swaps in a Renderer subclass that logs each switchScene name
 * before delegating, so tests can check the order of scene changes. Frames go in through the
 * shadow camera, and Host.gl follows so that their GL work and main-thread posts are done before
 * the asserts.
 */
package com.lorrilin.cskar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.FileObserver;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.widget.ListView;

import com.lorrilin.adapters.EffectsDataAdapter;
import com.lorrilin.host.Host;
import com.lorrilin.share.ShareActivity;
import com.lorrilin.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A 640×480 frame at one and a half bytes per pixel: 307200 × 3 / 2 = 460800 bytes.
     */
    static final byte[] FRAME = new byte[640 * 480 * 3 / 2];
    /**
     * Synchronized because scene switches can be logged from the GL thread while the test thread
     * reads or clears the list.
     */
    final List<String> scenes = Collections.synchronizedList(new ArrayList<String>());
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void open() throws Exception {
        Host.device();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The renderer is swapped before onSurfaceCreated, so the first scene switch ("lion") is
        // logged.
        activity = watchScenes(controller.get());
        // The GL host's part: the surface exists, so the renderer asks for the camera.
        activity.renderer.onSurfaceCreated(null, null);
        // Runs what onSurfaceCreated posted to the main thread before the wait on the GL thread.
        shadowOf(getMainLooper()).idle();
        Host.gl(activity.glSurfaceView);
    }

    MainActivity watchScenes(MainActivity a) {
        // Reuses the old renderer's listener so that callbacks still reach the activity.
        a.renderer = new Renderer(a, a.glSurfaceView, a.renderer.listener) {
            @Override
            void switchScene(String sceneName) {
                scenes.add(sceneName);
                super.switchScene(sceneName);
            }
        };
        return a;
    }

    void tap(int index) throws Exception {
        RecyclerView strip = activity.findViewById(R.id.effectsHSV);
        // Clicks the laid-out thumbnail, which the adapter turns into selectedPosition and a
        // listener call; findViewHolderForAdapterPosition gives null if that item is not laid out.
        strip.findViewHolderForAdapterPosition(index).itemView.performClick();
        // Waits for the scene switch that the tap queued on the GL thread.
        Host.gl(activity.glSurfaceView);
    }

    @Test
    public void opensTheCameraScreen() throws Exception {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        RecyclerView strip = activity.findViewById(R.id.effectsHSV);
        assertEquals(19, strip.getAdapter().getItemCount());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        ListView rows = activity.findViewById(R.id.drawerList);
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals(Arrays.asList("Version " + version, "Terms & conditions", "Privacy policy", "About Us"),
                Arrays.asList(rows.getAdapter().getItem(0), rows.getAdapter().getItem(1), rows.getAdapter().getItem(2), rows.getAdapter().getItem(3)));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Expects the front camera (id 0 in Host.device) to be open, a tracking session with a
        // positive id and a mirrored image.
        assertTrue(activity.renderer.session.id > 0);
        assertTrue(activity.renderer.mirrored);
        assertEquals(Arrays.asList("lion"), scenes);
    }

    @Test
    public void opensTheBackCameraWhenThereIsNoFront() throws Exception {
        ShadowCamera.clearCameraInfo();
        Host.camera(0, android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
        // Two switches bring the setting back to the front; with only a back camera at id 0, the
        // test expects useFrontCamera to be true while the image is not mirrored.
        activity.camSwitch(null);
        activity.camSwitch(null);
        Host.gl(activity.glSurfaceView);
        assertTrue(activity.useFrontCamera);
        assertFalse(activity.renderer.mirrored);
    }

    @Test
    public void startsTheCameraOnlyWithEveryPermission() {
        // Index 3 of Host.PERMISSIONS is WRITE_EXTERNAL_STORAGE.
        shadowOf(activity.getApplication()).denyPermissions(Host.PERMISSIONS[3]);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity asking = screen.get();
        asking.restartCameraIfGranted();
        assertNull(asking.camera);
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        int granted = android.content.pm.PackageManager.PERMISSION_GRANTED;
        // A result with the last permission denied (-1), then a pause and resume, must not ask
        // again: the same request object is expected to be the last one.
        asking.onRequestPermissionsResult(0, Host.PERMISSIONS, new int[]{granted, granted, granted, -1});
        screen.pause().resume();
        assertSame(asked, shadowOf(asking).getLastRequestedPermission());
        asking.restartCameraIfGranted();
        assertNull(asking.camera);
        // Only after all four are granted does the next restart open a camera.
        asking.onRequestPermissionsResult(0, Host.PERMISSIONS, new int[]{granted, granted, granted, granted});
        asking.restartCameraIfGranted();
        assertTrue(asking.camera != null);
    }

    @Test
    public void tracksFramesAndShowsTheEvaluationDialogOncePerCameraStart() throws Exception {
        // The session is closed on the GL thread first, so the next full frame is handled with no
        // session and no dialog appears.
        activity.glSurfaceView.queueEvent(() -> activity.renderer.closeSession());
        shadowOf(activity.camera).invokePreviewCallback(FRAME);
        Host.gl(activity.glSurfaceView);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        activity.camSwitch(null);
        // A 307200-byte buffer is shorter than a full frame and is expected to show no dialog.
        shadowOf(activity.camera).invokePreviewCallback(new byte[640 * 480]);
        Host.gl(activity.glSurfaceView);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // After a camera switch, two full frames give exactly one dialog and a later switch gives
        // a second, so the dialog comes once per camera start.
        shadowOf(activity.camera).invokePreviewCallback(FRAME);
        shadowOf(activity.camera).invokePreviewCallback(FRAME);
        Host.gl(activity.glSurfaceView);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.camSwitch(null);
        shadowOf(activity.camera).invokePreviewCallback(FRAME);
        Host.gl(activity.glSurfaceView);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void picksAnEffectAndKeepsItAfterRecreation() throws Exception {
        tap(3);
        assertEquals(3, EffectsDataAdapter.selectedPosition);
        // Index 3 is expected to switch to "ss3", as index 4 gives "ss4" further down.
        assertEquals(Arrays.asList("lion", "ss3"), scenes);
        // changeEffect is expected to return false for both 999 and 1019.
        assertFalse(activity.changeEffect(999));
        assertFalse(activity.changeEffect(1000 + 19));

        Bundle state = new Bundle();
        // Saves the state, then pauses and stops the first screen before a new one is built from
        // that state.
        controller.saveInstanceState(state).pause().stop();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).create(state);
        // Wrapped before start so that the restored switch is logged; clear drops whatever create
        // logged.
        watchScenes(again.get());
        scenes.clear();
        again.start().restoreInstanceState(state).resume();
        Host.gl(again.get().glSurfaceView);
        // After restoring, only the saved effect is expected to be applied, with no "lion" first.
        assertEquals(Arrays.asList("ss3"), scenes);
    }

    @Test
    public void switchesCameraAndReappliesTheEffect() throws Exception {
        tap(4);
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the GL thread on a latch so that the frame and the camera switch queue up behind
        // it; once released, the queued work must still reapply the effect on the new camera.
        activity.glSurfaceView.queueEvent(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        shadowOf(activity.camera).invokePreviewCallback(FRAME);
        activity.camSwitch(null);
        busy.countDown();
        Host.gl(activity.glSurfaceView);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(activity.renderer.mirrored);
        // lion at start, ss4 from the tap, then lion and ss4 again on camera 1, the back camera,
        // which is not mirrored.
        assertEquals(Arrays.asList("lion", "ss4", "lion", "ss4"), scenes);
    }

    @Test
    public void followsDeviceRotation() throws Exception {
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        Sensor gravity = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gravity).setValues(new float[]{9.8f, 0.5f, 0}).build());
        Host.gl(activity.glSurfaceView);
        assertEquals(270, activity.renderer.deviceRotation);
    }

    @Test
    public void capturesTheNextDrawnFrame() throws Exception {
        // Arms a capture; the next frame drawn on an 8×6 surface must become a captured bitmap of
        // that size.
        activity.capture(null);
        activity.renderer.onSurfaceChanged(null, 8, 6);
        activity.renderer.onDrawFrame(null);
        // Runs the main-thread post that starts the share screen.
        shadowOf(getMainLooper()).idle();
        assertEquals(8, Utils.capturedBitmap.getWidth());
        assertEquals(6, Utils.capturedBitmap.getHeight());
        Intent share = Host.nextStarted();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The default of true makes the check fail if the "uri" extra is missing; capturing must
        // also be reset.
        assertFalse(share.getBooleanExtra("uri", true));
        assertFalse(activity.capturing);
    }

    @Test
    public void sideMenuOpensItsAddresses() throws Exception {
        activity.menuSwitch(null);
        // Lets the drawer animation time pass; computeScroll then settles the drawer at its open
        // position.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        activity.drawerLayout.computeScroll();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.drawerLayout.isDrawerOpen(activity.drawerContainer));
        shadowOf(activity.drawerList).performItemClick(0);
        // Row 0, the version, starts nothing; row 2 opens drawerUrls[2] as a VIEW intent.
        assertNull(Host.nextStarted());
        shadowOf(activity.drawerList).performItemClick(2);
        Intent browser = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.drawerUrls[2], browser.getDataString());
    }

    @Test
    public void watchesTheAppFolder() {
        // A CREATE event with a file name logs once under the tag "FileObserver: "; one with a
        // null name is expected to log nothing.
        activity.fileObserver.onEvent(FileObserver.CREATE, "CSK_1.jpg");
        activity.fileObserver.onEvent(FileObserver.CREATE, null);
        assertEquals(1, ShadowLog.getLogsForTag("FileObserver: ").size());
    }
}
