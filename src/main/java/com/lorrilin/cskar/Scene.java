/*
 * Declares the native scene entry points. Renderer calls initAssetManager once, then selectScene,
 * init and setSource on each switch, setDest and render each frame, and releaseScene before
 * switching or closing.
 */
package com.lorrilin.cskar;

import android.content.res.AssetManager;

import java.nio.ByteBuffer;

public class Scene {
	public static native void initAssetManager(AssetManager assetManager);
	public static native void selectScene(String sceneName);
	public static native void init(int cntxt, int session, int numFeaturePoints);
	public static native void setSource(ByteBuffer yBuffer, ByteBuffer vuBuffer, int imageWidth, int imageHeight, int positionType);
	public static native void setDest(int viewWidth, int viewHeight, int positionType, int flipHorizontally);
	public static native void render();
	public static native void releaseScene();
}
