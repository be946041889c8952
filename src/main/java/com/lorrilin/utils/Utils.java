package com.lorrilin.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

/**
 * Values shared by the screens: the bitmap handed from the camera or the gallery to the share
 * screen, the app folder and the names of the files saved in it.
 */
public class Utils {
    public static Bitmap capturedBitmap;
    public static final String eventCapture = "capture";
    public static final String storageDirectory = "CSKAR";
    public static final String storageDirectoryPath = Environment.getExternalStorageDirectory()
            + File.separator + storageDirectory + File.separator;
    public static final String storagePrefix = "CSK_";
    public static final String storageFormat = ".jpg";
    public static long storageTime;
    public static final String cskPackage = "com.lorrilin.csk";
}
