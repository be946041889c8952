/*
 * Drives per-frame face tracking and drawing for a camera preview on a GLSurfaceView. startSession
 * opens a tracking session and loads a scene. processFrame takes each camera frame, copies it into
 * direct Y and chroma buffers that the native Scene reads, runs tracking with an orientation code,
 * updates action-trigger text and timing, then requests a render. onDrawFrame renders and reopens
 * the readyForFrame gate, so frames that arrive while a render is pending are dropped. A static
 * flag makes the next draw read the surface back into a Bitmap for the listener.
 */
package com.lorrilin.cskar;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorrilin.api.BinaryFace;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer {
	private final static String TAG = "Renderer";

	MainActivity activity;
	GLSurfaceView glView;
	/**
	 * One-shot request: when true, the next onDrawFrame clears it and captures the surface at
	 * width_surface by height_surface, which onSurfaceChanged keeps current.
	 */
	public static boolean printOptionEnable;
	public static int width_surface;
	public static int height_surface;
	int viewWidth = 0;
	int viewHeight = 0;
	int imageWidth = 0;
	int imageHeight = 0;

	boolean idleMode = false;
	boolean actionTriggerMode = false;
	String actionTriggerMessage = "";

	/**
	 * Time in milliseconds until which actionTriggerMessage is kept; each detected trigger pushes
	 * it 2000 ms ahead.
	 */
	long triggerDeadline = System.currentTimeMillis();

	ArrayList<String> actionTriggerNames = new ArrayList<>();


	int sensorOrientation;
	boolean mirrored;
	int deviceRotation = 0;

	boolean readyForFrame = true;
	long trackingTimeNanos = 0;
	long timePerFace = 0;

	long getTrackingTimeNanos() { return trackingTimeNanos;}

	BinaryFace.Context context = new BinaryFace.Context();
	BinaryFace.Session session = new BinaryFace.Session();
	BinaryFace.NumFaces numFaces = new BinaryFace.NumFaces();
	OnImageCapturedListener listener;
	ByteBuffer yBuffer;
	ByteBuffer uvBuffer;
	int numFeaturePoints;

	public static final int DEFAULT_P_TO_P     = 0;
	public static final int MIRRORED_P_TO_Q    = 1;
	public static final int POSITION_PLUS_Y_UP = 0;
	public static final int POSITION_MINUS_Y_UP= 1;


	/**
	 * Orientation codes passed to RunTracking; processFrame maps a rotation of 0, 90, 180 or 270
	 * degrees to codes 0 through 3.
	 */
	public static final int FIRST_ROW_UP    = 0;
	public static final int FIRST_COLUMN_UP = 1;
	public static final int LAST_ROW_UP     = 2;
	public static final int LAST_COLUMN_UP  = 3;

	public Renderer(MainActivity activity, GLSurfaceView glView, OnImageCapturedListener listener) {
		this.activity = activity;
		this.glView = glView;
		this.listener = listener;
		Scene.initAssetManager(activity.getAssets());
	}

	void setDeviceRotation(int rotation) {
		deviceRotation = rotation;
	}

	/**
	 * Any open session is closed first, so calling this again restarts tracking with the new image
	 * size. Trigger names are gathered into a fresh list and swapped in with one assignment.
	 * Buffers, image size and numFeaturePoints must be set before switchScene, since Scene.init
	 * and Scene.setSource read them.
	 */
	void startSession(BinaryFace.Context cntxt, BinaryFace.ContextInfo cInfo, int imgWidth, int imgHeight, float horizontalFov, float detectionFps, int sensorOrient, boolean mirror, float frameRate) {
		if(session.id > 0)
			closeSession();

		int[] numActionTriggers = new int[1];
		String[] tmpTriggerName = new String[1];
		ArrayList<String> tmpActionTriggerNames = new ArrayList<String>();
		BinaryFace.GetNumActionTriggers(cntxt, numActionTriggers);
		int numTriggers = numActionTriggers[0];
		Log.i(TAG, "Num Action Triggers: " + numTriggers);
		for(int i = 0; i < numTriggers; i++) {
			BinaryFace.GetActionTriggerName(cntxt, i, tmpTriggerName);
			Log.i(TAG, "Action trigger " + i + " : " + tmpTriggerName[0]);
			tmpActionTriggerNames.add(tmpTriggerName[0]);
		}
		actionTriggerNames = tmpActionTriggerNames;

			context = cntxt;
			imageWidth = imgWidth;
			imageHeight = imgHeight;
			sensorOrientation = sensorOrient;
			mirrored = mirror;
			// Sized for width*height luma bytes plus half that again of chroma; for 640x480 that
			// is 307200 and 153600 bytes, which matches the length check in processFrame.
			yBuffer = ByteBuffer.allocateDirect(imageWidth * imageHeight);
			uvBuffer = ByteBuffer.allocateDirect(imageWidth * imageHeight / 2);

			BinaryFace.SessionConfig sCfg = new BinaryFace.SessionConfig();
			BinaryFace.SessionInfo sInfo = new BinaryFace.SessionInfo();
			sCfg.imageWidth = imageWidth;
			sCfg.imageHeight = imageHeight;
			sCfg.asyncFaceDetection = 10;
			sCfg.framePerSecond = frameRate;
			sCfg.maxNumFaces = 10;
			sCfg.horizontalFov = horizontalFov;
			sCfg.detectionFps = detectionFps;
			BinaryFace.OpenSession(cntxt, sCfg, session, null);
			BinaryFace.GetSessionInfo(session, sInfo);

			numFeaturePoints = cInfo.numFeaturePoints;

		switchScene("lion");
	}

	/**
	 * Idle and ActionTrigger are modes, not scene names, and both load FacialFeature. Idle makes
	 * processFrame skip tracking, while ActionTrigger turns on trigger checks and clears the old
	 * message. Every switch releases the current scene and binds the new one to the session and
	 * the source buffers.
	 */
	void switchScene(String sceneName) {
		Scene.releaseScene();
		if(sceneName.equals("Idle")) {
			idleMode = true;
			actionTriggerMode = false;
			sceneName = "FacialFeature";
		} else if(sceneName.equals("ActionTrigger")) {
			idleMode = false;
			actionTriggerMode = true;
			actionTriggerMessage = "";
			sceneName = "FacialFeature";
		} else {
			idleMode = false;
			actionTriggerMode = false;
		}
		Scene.selectScene(sceneName);
		Scene.init(context.id, session.id, numFeaturePoints);
		// The last argument is 3 for mirrored input and 1 otherwise.
		Scene.setSource(yBuffer, uvBuffer, imageWidth, imageHeight,
				mirrored ? 3 : 1);
	}

	void processFrame(byte[] data) {
		if (readyForFrame == false) {
			return;
		}

		if(session.id == 0)
			return;

		// Frames of any other length are ignored; 640x480 needs exactly 460800 bytes.
		if (data.length != imageWidth * imageHeight * 3 / 2)
			return;

		yBuffer.position(0);
		yBuffer.put(data, 0, imageWidth * imageHeight);

		uvBuffer.position(0);
		uvBuffer.put(data, imageWidth * imageHeight, imageWidth * imageHeight / 2);

		// Rewinds both buffers after put advanced them, so the tracker and the scene read from the
		// start.
		yBuffer.position(0);
		uvBuffer.position(0);

		// Mirrored cameras subtract the device rotation and others add it; the extra 360 keeps the
		// sum non-negative before the modulo. With a sensor at 270 and a device at 90,
		// 270+90+360=720 gives 0 and FIRST_ROW_UP. Mirrored, it gives 540, then 180 and
		// LAST_ROW_UP. A value that is not a multiple of 90 passes through unchanged.
		int rotation = (mirrored ?
				sensorOrientation - deviceRotation :
				sensorOrientation + deviceRotation) + 360;
		rotation = rotation % 360;
		switch (rotation) {
			case 0:
				rotation = FIRST_ROW_UP;
				break;
			case 90:
				rotation = FIRST_COLUMN_UP;
				break;
			case 180:
				rotation = LAST_ROW_UP;
				break;
			case 270:
				rotation = LAST_COLUMN_UP;
				break;
		}

		long trackingStart = System.nanoTime();

		int tracked = 0;

		// In idle mode tracked stays 0, so the face count is still read and a render is still
		// requested.
		if(!idleMode) {
			tracked = BinaryFace.RunTracking(session, yBuffer, 0, 0, rotation);
		}

		long trackingTime = System.nanoTime() - trackingStart;
		// Return code 6 is posted to the main looper because showing the popup touches the
		// activity's UI; any other non-zero code is only logged.
		if (tracked == 6) {
			new Handler(activity.getMainLooper()).post(
					new Runnable() {
						public void run() {
							activity.showEvaluationOverPopup();
						}
					});
		} else if (tracked != 0) {
			Log.e(TAG, "Fail to run tracking");
		} else {
			int ret = BinaryFace.GetNumFaces(session, numFaces);
			if (ret != 0) {
				Log.e(TAG, "Fail to retrieve the number of faces");
			} else {
				// Only triggers on the allowed list are checked, for every tracked face. The index
				// i is the trigger's position as reported by GetActionTriggerName. A hit sets the
				// message and moves the deadline, so the message stays until 2000 ms after the
				// last hit.
				if(actionTriggerMode) {
					List<String> allowedActionTriggerNames =
							Arrays.asList("OpenMouth", "Smile", "Kiss", "Wink Left", "Wink Right", "BrowUp Both");
					boolean[] tmpTriggered = new boolean[1];
					for(int i = 0; i < actionTriggerNames.size(); i++) {
						String triggerName = actionTriggerNames.get(i);
						if(allowedActionTriggerNames.contains(triggerName)) {
							for (int j = 0; j < numFaces.numFaces; j++) {
								BinaryFace.CheckActionTrigger(session, i, j, tmpTriggered);
								if (tmpTriggered[0]) {
									actionTriggerMessage = triggerName;
									triggerDeadline = System.currentTimeMillis() + 2000;
								}
							}
						}
					}
					if(triggerDeadline < System.currentTimeMillis()) {
						actionTriggerMessage = "";
					}
				}

				// Timing changes only when faces were found, so a frame with zero faces keeps the
				// previous values; 12 ms over 3 faces gives 4 ms per face.
				if (numFaces.numFaces > 0) {
					trackingTimeNanos = trackingTime;
					timePerFace = trackingTime / numFaces.numFaces;


				}
				// Closes the gate until onDrawFrame has rendered this frame; a failed tracking or
				// face-count call leaves it open.
				readyForFrame = false;
				glView.requestRender();
			}
		}
	}

	long getTimePerFace() {
		return timePerFace;
	}

	/**
	 * Releases the scene before closing. Resetting session.id to 0 makes processFrame ignore
	 * frames and skips a second close.
	 */
	void closeSession() {
		Scene.releaseScene();
		if(session.id > 0) {
			BinaryFace.CloseSession(session);
			session.id = 0;
		}
	}

	public String getActionTriggerMessage() {
		return actionTriggerMessage;
	}
	public boolean isCheckingActionTrigger() {
		return actionTriggerMode;
	}

	@Override
	public void onDrawFrame(GL10 gl10) {
		try {
			if (printOptionEnable) {
				printOptionEnable = false;
				Log.i(TAG, "printOptionEnable if condition:" + printOptionEnable);
				int w = width_surface;
				int h = height_surface;
				Log.i(TAG, "w:" + w + "-----h:" + h);
				int bitmap[] = new int[w * h];
				int swappedBitmap[] = new int[w * h];

				IntBuffer intBuf = IntBuffer.wrap(bitmap);
				intBuf.position(0);
				GLES30.glReadPixels(0, 0, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, intBuf);
				int bitmapIndex;
				int swapIndex;
				int colour;

				// glReadPixels fills rows bottom-up, so row i is written to row h-i-1 of
				// swappedBitmap. Within each int the bytes at bits 0-7 and 16-23 trade places, so
				// 0xAABBCCDD becomes 0xAADDCCBB.
				for (int i = 0; i < h; i++) {
					for (int j = 0; j < w; j++) {
						bitmapIndex = i * w + j;
						colour = bitmap[bitmapIndex];
						// changes the red and blue for swapping.
						swapIndex = (h - i - 1) * w + j;
						swappedBitmap[swapIndex] = (colour & 0xFF00FF00) | ((colour << 16) & 0x00FF0000) | ((colour >> 16) & 0x000000FF);
					}
				}

				Bitmap spareBmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				spareBmp.copyPixelsFromBuffer(intBuf);
				final Bitmap outputImage = Bitmap.createBitmap(swappedBitmap, w, h, Bitmap.Config.RGB_565);

				// The listener runs on the GL thread. Any exception during capture reports false
				// with a null bitmap instead.
				listener.onImageCaptured(true, outputImage);

			}
		}catch (Exception e) {
			e.printStackTrace();
			listener.onImageCaptured(false, null);
		}

		// == binds tighter than ^, so screenRotation is MINUS_Y_UP when exactly one of "sensor at
		// 270" and mirrored holds. invertXaxis then reduces to sensorOrientation == 270; for
		// example, 270 mirrored gives PLUS_Y_UP with flip 1.
		int screenRotation = sensorOrientation == 270 ^ mirrored ?
				POSITION_MINUS_Y_UP : POSITION_PLUS_Y_UP;
		boolean invertXaxis = mirrored ^ screenRotation == POSITION_MINUS_Y_UP;

		Scene.setDest(viewWidth, viewHeight, screenRotation, invertXaxis ? 1 : 0);
		Scene.render();
		// Reopens the gate so processFrame accepts the next camera frame.
		readyForFrame = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl10, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		width_surface = width;
		height_surface = height;
	}

	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
		// Runs when the GL context is created or recreated, so the scene is released, the gate is
		// reset, and the camera restart is posted to the main thread.
		Log.d(TAG, "Renderer::onSurfaceCreated called");
		Scene.releaseScene();
		readyForFrame = true;
		new Handler(Looper.getMainLooper()).post(
				new Runnable() {
					public void run() {
						activity.restartCameraIfGranted();
					}
				});
	}

	/**
	 * Receives the result of a capture requested through printOptionEnable.
	 */
	public interface OnImageCapturedListener {

		void onImageCaptured(boolean isSuccessful, Bitmap outputImage);
	}

}
