/*
 * Watches one directory for CREATE events only and logs each event that carries a file name.
 */
package com.lorrilin.share;

import android.os.FileObserver;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lorrilin.utils.Utils;

public class DirectoryFileObserver extends FileObserver {

    /**
     * The constructor always replaces this storage-path default with its argument.
     */
    String path = Utils.storageDirectoryPath;

    public DirectoryFileObserver(String path) {
        super(path, FileObserver.CREATE);
        this.path = path;
    }

    @Override
    public void onEvent(int event, @Nullable String path) {
        if (path != null) {
            Log.e("FileObserver: ", "File Created");
        }
    }
}
