/*
 * An activity that runs a camera preview through a face-tracking Renderer and lets the user pick
 * which effect scene the renderer shows. Preview frames reach onPreviewFrame, which queues them on
 * the GL thread for renderer.processFrame and then returns each buffer to the camera it came from.
 * Every renderer call goes through glSurfaceView.queueEvent, so session start, scene switches,
 * rotation changes and frames run in the order they were queued. The BinaryFace context is loaded
 * from an asset in onCreate and is passed to the renderer when startCamera opens a session. The
 * gravity sensor sets the device rotation, and a side drawer opens web pages.
 */
package com.lorrilin.cskar;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;
import com.lorrilin.adapters.EffectsDataAdapter;
import com.lorrilin.adapters.EffectsModel;
import com.lorrilin.api.BinaryFace;
import com.lorrilin.aws.AWSProvider;
import com.lorrilin.gallery.GalleryActivity;
import com.lorrilin.share.DirectoryFileObserver;
import com.lorrilin.share.ShareActivity;
import com.lorrilin.utils.ApplicationInfo;
import com.lorrilin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.joml.Vector3f;

public class MainActivity extends AppCompatActivity
        implements Camera.PreviewCallback, SensorEventListener {
    /**
     * Scene names passed to renderer.switchScene. Index i pairs with drawableid[i] and with the
     * adapter item at position 1000+i, so both arrays must keep the same length and order.
     */
    final static String[] effectNames = {"lion","french","ss2","ss3","ss4","ss5","ss6","ss7","ss8","ss9",
                    "ss10","dhoni", "dhoni_mask", "jadeja", "jadeja_mask", "raina", "raina_mask", "kang", "mas"};

    final static String[] noStrings = {};
    /**
     * Filled in onCreate, one thumbnail per effect name.
     */
    public static int[] drawableid = new int[effectNames.length];

    private RecyclerView recyclerView;
    private List<EffectsModel> data;

    private ProgressBar progressBar;
    ApplicationInfo appInfo = new ApplicationInfo();
    /**
     * drawerTitles and drawerUrls are parallel arrays indexed by drawer position. Entry 0 is only
     * a label, because the click handler acts only on positions above 0.
     */
    final String[] drawerTitles = {"Version "+appInfo.AppVersion(), "Terms & conditions", "Privacy policy", "About Us"};
    final String[] drawerUrls = {"version", "http://company.example/app/terms.html","http://company.example/app/privacy.html", "http://www.company.example"};

    DrawerLayout drawerLayout;
    ListView drawerList;
    RelativeLayout drawerContainer;

    SensorManager sensorManager;
    Sensor gravitySensor;

    boolean evaluationPopupShown;

    DirectoryFileObserver fileObserver;
    CameraSurfaceView glSurfaceView;

    Camera camera;
    Renderer renderer;
    /**
     * Device rotation in degrees: 0, 90, 180 or 270, set from the gravity sensor on the main
     * thread and read inside a queued GL event.
     */
    int displayRotation = 0;

    static {
        // Loads both native libraries once, in this order, when the class is first used and before
        // any BinaryFace call.
        System.loadLibrary("binaryface");
        System.loadLibrary("binaryface-jni");
    }

    SurfaceTexture previewTexture;

    boolean useFrontCamera = true;
    /**
     * permissionsGranted is set in onResume or onRequestPermissionsResult and is never cleared; it
     * gates only restartCameraIfGranted.
     */
    boolean permissionsGranted = false;
    boolean permissionsRequested = false;

    /**
     * An id above 0 marks an open native context. closeFaceContext resets it to 0, so a second
     * close never reaches the native layer.
     */
    BinaryFace.Context faceContext = new BinaryFace.Context();
    BinaryFace.ContextInfo faceContextInfo = new BinaryFace.ContextInfo();

    /**
     * Adapter position of the chosen effect: 1000 plus the effect index once an item is picked.
     * The initial 0 is rejected by changeEffect.
     */
    int selectedPosition = 0;
    /**
     * Rolling windows of the last 10 tracking times and per-face times in nanoseconds. They are
     * changed only by runnables that onPreviewFrame posts to the main looper.
     */
    LinkedList<Long> frameTimes = new LinkedList<>();
    LinkedList<Long> faceTimes = new LinkedList<>();
    /**
     * Set to true in capture() and flipped back by the capture callback in onCreate.
     */
    protected boolean capturing = false;
    /**
     * Builds one item per drawable with position 1000+i, the offset changeEffect subtracts. The
     * progress bar is hidden once the list is set.
     */
    private void loadAdapter() {
        data = new ArrayList<>();
        for (int i = 0; i < drawableid.length; i++) {
            data.add(new EffectsModel(1000 + i, drawableid[i], effectNames[i]));
        }

        recyclerView.setAdapter(new EffectsDataAdapter(getApplicationContext(),
                data, new EffectsDataAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final EffectsModel model) {
                // The click is re-posted to the UI thread before it changes selectedPosition and
                // queues the scene switch.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectedPosition = model.getPosition();
                        HashMap<String, String> event = new HashMap<>();
                        event.put(Utils.eventCapture, model.getName());
                        changeEffect(selectedPosition);
                    }
                });
            }
        }));
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reads the whole asset into memory in 8 KB chunks and opens a BinaryFace context from those
     * bytes. Any context already open is closed first, so only one is held. A read failure becomes
     * a RuntimeException, so a missing asset aborts onCreate. Afterwards it logs the name of each
     * action trigger the model defines, using one-element arrays as out parameters.
     */
    protected void loadModel(final String path) {
        if (faceContext.id > 0) {
            closeFaceContext();
        }

        // Read models file
        try (InputStream modelStream = getAssets().open(path)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            int readcount = 0;
            do {
                readcount = modelStream.read(bytes, 0, bytes.length);
                // read returns -1 at end of stream; any other count, including 0, is appended as
                // is.
                if (readcount == -1) break;
                buffer.write(bytes, 0, readcount);
            } while (true);
            buffer.flush();
            byte[] model = buffer.toByteArray();
            // The return code is only logged, not checked; later code tests faceContext.id
            // instead.
            int ret = BinaryFace.OpenContextInMemory(model, "YOUR_BINARYFACE_LICENSE_KEY",faceContext, faceContextInfo);
            Log.i("MainActivity", "OpenContext Ret:"+ret);
        } catch (IOException e) {
            throw new RuntimeException("Cannot open the BinaryFace model.");
        }

        // Enumerate action triggers
        int [] ret = new int[1];
        String[] actionTriggerName = new String[1];
        // ret[0] receives the trigger count. A count of 0 skips the loop.
        BinaryFace.GetNumActionTriggers(faceContext, ret);
        int numActionTriggers = ret[0];
        Log.i("MainActivity", "Num Action Triggers: "+numActionTriggers);
        for (int i = 0 ; i < numActionTriggers ; i++) {
            BinaryFace.GetActionTriggerName(faceContext, i, actionTriggerName);
            Log.i("MainActivity", "Action trigger "+i+" : "+actionTriggerName[0]);
        }
    }

    /**
     * Picks the screen direction closest to gravity by taking the dot product of gravity with +Y,
     * -X, -Y and +X, which map to 0, 90, 180 and 270 degrees. Example: held upright, gravity is
     * near (0, 9.8, 0), so score 0 wins and rotation is 0. Tipped so gravity is near (-9.8, 0, 0),
     * score 1 wins and rotation becomes 90. On a tie the lower index wins, because only a strictly
     * larger score replaces the maximum.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_GRAVITY) return;

        Vector3f v = new Vector3f(event.values[0], event.values[1], event.values[2]);

        float[] scores = new float[4];
        scores[0] = v.dot(0, 1, 0);
        scores[1] = v.dot(-1, 0, 0);
        scores[2] = v.dot(0, -1, 0);
        scores[3] = v.dot(1, 0, 0);
        float maxScore = scores[0];
        int maxIndex = 0;
        for (int i = 1 ; i < 4 ; i++) {
            if (maxScore < scores[i]) {
                maxScore = scores[i];
                maxIndex = i;
            }
        }

        // The renderer is told only when the quarter turn changes, so steady readings queue no GL
        // work.
        if (displayRotation != maxIndex*90) {
            displayRotation = maxIndex*90;
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.setDeviceRotation(displayRotation);
                }
            });
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Opens the first camera facing the requested way, or else the first camera facing the other
     * way, after releasing any camera already open. It sets NV21 preview, continuous-video focus
     * when offered, and a 1280x720 or else 640x480 preview size. It then queues a renderer session
     * with that size, the vertical field of view, the sensor orientation and the frame rate. If
     * the device has no camera, it logs and returns without starting a session.
     */
    protected void startCamera(boolean front) {
        if (camera != null) {
            releaseCamera();
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        int num = Camera.getNumberOfCameras();
        int frontId = -1;
        int backId = -1;
        int cameraId = -1;
        // Any camera that is not front-facing counts as back. Only the first camera of each kind
        // is kept.
        for (int i = 0 ; i < num ; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (frontId < 0) {
                    frontId = i;
                }
            } else {
                if (backId < 0) {
                    backId = i;
                }
            }
        }

        if (front) {
            if (frontId >= 0) {
                cameraId = frontId;
            } else if (backId >= 0) {
                cameraId = backId;
            }
        } else {
            if (backId >= 0) {
                cameraId = backId;
            } else if (frontId >= 0) {
                cameraId = frontId;
            }
        }

        if (cameraId >= 0) {
            // Re-read so that info holds the chosen camera's orientation for the session start
            // below.
            Camera.getCameraInfo(cameraId, info);
            camera = Camera.open(cameraId);
        }

        // cameraId stays -1 when no camera is found, so camera stays null.
        if (camera == null) {
            Log.e("MainActivity", "Cannot initialize camera");
            return;
        }
        Camera.Parameters params = camera.getParameters();
        params.setPreviewFormat(ImageFormat.NV21);
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        for (String supportedFocusMode : supportedFocusModes) {
            if (supportedFocusMode.equals("continuous-video")) {
                params.setFocusMode("continuous-video");
            }
        }

        boolean findPreviewSize = false;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (size.height == 720 && size.width == 1280) {
                params.setPreviewSize(size.width, size.height);
                findPreviewSize = true;
                break;
            }
        }
        // If neither size is supported, the camera's default preview size stays, and
        // getPreviewSize below reports it.
        if (!findPreviewSize) {
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                if (size.height == 480 && size.width == 640) {
                    params.setPreviewSize(size.width, size.height);
                    break;
                }
            }
        }

        final int previewWidth = params.getPreviewSize().width;
        final int previewHeight = params.getPreviewSize().height;
        final float verticalFov = params.getVerticalViewAngle();
        Log.i("MainActivity", String.format("Horizontal FOV:%.2f", verticalFov));
        // frontId is -1 when there is no front camera, so this is true only when a front camera
        // was actually chosen.
        final boolean frontCamera = cameraId == frontId;

        int[] fpsRange = new int[2];
        params.getPreviewFpsRange(fpsRange);
        // The FPS range is given in thousandths of a frame per second; for example, an upper bound
        // of 30000 gives 30.0.
        final float fps = fpsRange[1] / 1000.0f;
        Log.i("MainActivity", String.format("FPS:%.2f", fps));
        camera.setParameters(params);

        try {
            // A preview target has to be set before startPreview. If setting it fails, the error
            // is only logged and setup continues.
            previewTexture = new SurfaceTexture(100);
            camera.setPreviewTexture(previewTexture);
        } catch (IOException e) {
            Log.e("MainActivity", "setPreviewTexture failed");
        }

        Log.i("MainActivity", String.format("Rotation:%d", getWindowManager().getDefaultDisplay().getRotation()));
        // Queued before the preview starts, so the session opens on the GL thread ahead of the
        // first frame that onPreviewFrame queues.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.startSession(faceContext, faceContextInfo, previewWidth, previewHeight, verticalFov, 0.0f, info.orientation, frontCamera, fps);
            }
        });

        camera.setPreviewCallbackWithBuffer(this);
        // Three NV21 buffers of width*height*3/2 bytes let up to three frames be in flight. For
        // 1280x720, each buffer is 1,382,400 bytes. When no buffer has been returned yet, the
        // camera drops frames.
        for (int i = 0 ; i < 3 ; i++) {
            byte[] buffer = new byte[previewWidth * previewHeight * 3 / 2];
            camera.addCallbackBuffer(buffer);
        }
        camera.startPreview();

        // Cleared on each camera start, so the evaluation popup can show again once per start.
        evaluationPopupShown = false;
    }

    protected void closeFaceContext() {
        if (faceContext.id > 0) {
            BinaryFace.CloseContext(faceContext);
            faceContext.id = 0;
        }
    }

    /**
     * Reopens the camera facing the other way. Because the GL queue runs in order, the selected
     * effect is re-queued after the new session start. A selectedPosition below 1000 queues
     * nothing.
     */
    public void camSwitch(View view) {
        releaseCamera();
        useFrontCamera = !useFrontCamera;
        startCamera(useFrontCamera);
        changeEffect(selectedPosition);
    }

    /**
     * Toggles capturing. When it turns on, it recycles the last captured bitmap and sets the
     * static Renderer.printOptionEnable flag. The onImageCaptured callback flips capturing back.
     */
    public void capture(View view)
    {
        Log.v("MainActivity","Cam button clicked");

        capturing = !capturing;

        if (capturing) {
            if(Utils.capturedBitmap != null)
                Utils.capturedBitmap.recycle();

            Renderer.printOptionEnable = capturing;
        }
    }

    /**
     * Subtracts 1000 from the adapter position to get the effect index and queues the scene switch
     * on the GL thread. It returns false without queuing when the position is below 1000 or past
     * the last name. Example: 1003 switches to "ss3", while 999 and 1019 both return false.
     */
    public boolean changeEffect(int position)
    {
        if (position>= 1000) {
            final int index = position - 1000;
            if(index < effectNames.length)
            {
                glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.switchScene(effectNames[index]);
                }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * The callback is cleared before the preview stops, so no more frames reach this activity.
     * Nulling camera lets queued frames see that their camera was released.
     */
    protected void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    protected void restartCameraIfGranted() {
        if (permissionsGranted) {
            startCamera(useFrontCamera);
        }
    }

    /**
     * Permission is marked granted only when every requested one is granted; a single denial, or
     * an empty result from an interrupted request, leaves permissionsGranted false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) return;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        permissionsGranted = true;
    }

    /**
     * Recycles the shared captured bitmap before the gallery opens.
     */
    public void galleryView(View view){
        if(Utils.capturedBitmap != null)
            Utils.capturedBitmap.recycle();

        Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
        startActivity(intent);
    }

    public void menuSwitch(View view) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Builds the full-screen UI, creates the renderer with its capture callback, loads the face
     * model and fills the effect strip. drawableid must be filled before loadAdapter reads it, and
     * loadModel runs here so the context is open before any camera session can start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // FLAG_SECURE blocks screenshots and shows the window blank in the recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_main);

        final ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, drawerTitles);
        drawableid[ 0]=R.drawable.lion;
        drawableid[ 1]=R.drawable.french;
        drawableid[2]=R.drawable.ss2;
        drawableid[3]=R.drawable.ss3;
        drawableid[4]=R.drawable.ss4;
        drawableid[5]=R.drawable.ss5;
        drawableid[6]=R.drawable.ss6;
        drawableid[7]=R.drawable.ss7;
        drawableid[8]=R.drawable.ss8;
        drawableid[9]=R.drawable.ss9;
        drawableid[10]=R.drawable.ss10;
        drawableid[11]=R.drawable.dhoni;
        drawableid[12]=R.drawable.dhoni_mask;
        drawableid[13]=R.drawable.jadeja;
        drawableid[14]=R.drawable.jadeja_mask;
        drawableid[15]=R.drawable.raina;
        drawableid[16]=R.drawable.raina_mask;
        drawableid[17]=R.drawable.lip;
        drawableid[18]=R.drawable.mas;

        recyclerView = findViewById(R.id.effectsHSV);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(),
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        progressBar = findViewById(R.id.progressBar);

        glSurfaceView = findViewById(R.id.gl_surface_view);
        // The work is posted to the UI thread because it touches views and starts an activity. On
        // success the bitmap replaces the shared Utils.capturedBitmap and ShareActivity opens with
        // "uri" set to false. In every case the progress bar is hidden and capturing is flipped
        // back.
        renderer = new Renderer(this, glSurfaceView, new Renderer.OnImageCapturedListener() {
            @Override
            public void onImageCaptured(final boolean ret, final Bitmap bmp) {
                Log.v("MainActivity", "onImageCaptured : "+ret);
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret && bmp != null) {

                            if(Utils.capturedBitmap != null)
                                Utils.capturedBitmap.recycle();

                            Utils.capturedBitmap = bmp;

                            Intent intent = new Intent(MainActivity.this, ShareActivity.class);
                            intent.putExtra("uri",false);
                            startActivity(intent);
                        } else{
                            if(Utils.capturedBitmap != null)
                                Utils.capturedBitmap.recycle();
                        }

                        progressBar.setVisibility(View.INVISIBLE);
                        capturing = !capturing;
                    }
                });
            }
        });
        glSurfaceView.setRenderer(renderer);
        // Frames are drawn only when a render is requested, not in a continuous loop.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // The EGL context may be lost across pause, so GL resources must be rebuilt after resume.
        glSurfaceView.setPreserveEGLContextOnPause(false);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loadModel("model.bf2");
        loadAdapter();

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawerList);
        drawerContainer = findViewById(R.id.drawerRelativeLayout);

        drawerList.setAdapter(arrayAdapter);
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> event = new HashMap<>();
                event.put(Utils.eventCapture, drawerTitles[position]);

                // Position 0 is the version label and does nothing. Other positions open the URL
                // at the same index and then close the drawer.
                if (position > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(drawerUrls[position]));
                    startActivity (intent);

                    drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                        public void onDrawerClosed(View view) {
                            super.onDrawerClosed(view);
                        }
                    });

                    drawerLayout.closeDrawer(drawerContainer);
                }
            }
        });
    }

    /**
     * Releases the camera, then closes the native face context and recycles the shared bitmap.
     */
    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "MainActivity::onDestroy called");
        releaseCamera();
        closeFaceContext();
        renderer = null;
        glSurfaceView = null;
        if(Utils.capturedBitmap != null)
            Utils.capturedBitmap.recycle();
        super.onDestroy();
    }

    /**
     * fileObserver is created in onResume, so this depends on a resume having run first. The
     * camera is released before closeSession is queued, so no new frames follow it. Frames already
     * queued still run first, and closeSession is queued ahead of glSurfaceView.onPause.
     */
    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        fileObserver.stopWatching();

        Log.d("MainActivity", "MainActivity::onPause called");
        releaseCamera();
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.closeSession();
            }
        });
        glSurfaceView.onPause();
        super.onPause();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        // The restored position is applied at once; changeEffect ignores it if it is below 1000.
        selectedPosition = savedInstanceState.getInt("selectedPosition");
        Log.v("MainActivity","selectedPosition : "+selectedPosition);
        changeEffect(selectedPosition);
    }
    /**
     * Records an analytics screen event carrying the device ID and starts watching the storage
     * directory. It then checks four permissions, and sets permissionsGranted here only when all
     * are held. It resumes the GL view, registers the gravity listener, and rebuilds the effect
     * list when selectedPosition is above 1.
     */
    @Override
    protected void onResume() {
        Log.d("MainActivity", "MainActivity::onResume called");

        // Find the Android ID
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.v("MainActivity", "android_id : " + (android_id != null ? android_id : "null"));

        //Fetch analytics client
        AnalyticsClient eventClient = AWSProvider.getInstance().getPinpointManager().getAnalyticsClient();

        //Record the screen event
        eventClient.recordEvent(eventClient.createEvent("MainActivity").withAttribute("name", "MainActivity")
                .withAttribute("android_id", android_id == null ? "null":android_id));

        //Submit accumulated events
        eventClient.submitEvents();

        // A new observer is made on each resume to replace the one stopped in onPause.
        fileObserver = new DirectoryFileObserver(Utils.storageDirectoryPath);
        fileObserver.startWatching();

        super.onResume();

        Log.v("MainActivity","selectedPosition : "+selectedPosition);
        BinaryFace.SetLogLevel(0);
        // All four permissions must be held before permissionsGranted is set here; otherwise it is
        // set in the request result. They are asked for on the first resume only.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionsRequested)
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            permissionsRequested = true;
        } else {
            permissionsGranted = true;
        }

        glSurfaceView.onResume();

        // Registered on each resume and unregistered in onPause, so rotation updates arrive only
        // while the activity is in the foreground.
        sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        // selectedPosition is 1000 or more once an effect has been picked or restored, so after
        // that every resume rebuilds both the data list and the adapter.
        if(selectedPosition > 1) runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loadAdapter();
            }
        });
    }

    protected  void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the selected effect position
        outState.putInt("selectedPosition", selectedPosition);
    }

    /**
     * The frame is processed on the GL thread, and only then is its buffer returned to the camera,
     * so the camera does not refill the array while the renderer reads it. After that, the
     * runnable either posts the action-trigger message as the window title or posts timing
     * statistics to the main thread.
     */
    @Override
    public void onPreviewFrame(final byte[] frame, final Camera camera) {
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.processFrame(frame);

                // A frame of a camera that has since been released is not handed back to it.
                if (camera == MainActivity.this.camera)
                    camera.addCallbackBuffer(frame);
                // In action-trigger mode the renderer's message becomes the window title. setTitle
                // must run on the main thread, hence the Handler.
                if (renderer.isCheckingActionTrigger()) {
                    final String str = renderer.getActionTriggerMessage();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.setTitle(str);
                        }
                    });
                } else {
                    final long trackingTime = renderer.getTrackingTimeNanos();
                    final long timePerFace = renderer.getTimePerFace();
                    // A tracking time of 0 or less adds nothing to the windows.
                    if (trackingTime > 0) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                long sum;
                                frameTimes.addLast(trackingTime);
                                faceTimes.addLast(timePerFace);
                                // Both lists grow and are trimmed together, so each keeps at most
                                // the last 10 samples.
                                while (frameTimes.size() > 10) {
                                    frameTimes.removeFirst();
                                    faceTimes.removeFirst();
                                }

                                sum = 0;
                                int frameCount = 0;
                                for (long i : frameTimes) {
                                    sum += i;
                                    ++frameCount;
                                }
                                // frameCount is at least 1 because a sample was just added.
                                // Example: 10 samples summing to 330,000,000 ns give 33.0 ms,
                                // about 30.3 FPS, which rounds to 30.
                                float frameTimeMS = sum / 1000000.0f / frameCount;
                                float frameFPS = 1000.0f / frameTimeMS;

                                sum = 0;
                                int faceCount = 0;
                                for (long i : faceTimes) {
                                    sum += i;
                                    ++faceCount;
                                }
                                float faceTimeMS = sum / 1000000.0f / faceCount;

                                String text = String.format(Locale.US, "%3d FPS %.1fms %.1fms/face", (int) (frameFPS + 0.5f), frameTimeMS, faceTimeMS);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Adds an existing JPEG path to the media store, with the current time as the date taken, so
     * gallery apps can list it. Any exception is only logged.
     */
    public void saveImage(String path)
    {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.DATA, path);
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } catch (Exception e) {
            Log.e("MainActivity", "Exception : " + e.getMessage());
        }
    }
    /**
     * Shows the alert at most once until startCamera clears the flag. The OK button only dismisses
     * it.
     */
    public void showEvaluationOverPopup() {
        if (evaluationPopupShown) return;
        evaluationPopupShown = true;
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage("")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

}
