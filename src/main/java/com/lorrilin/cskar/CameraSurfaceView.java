/*
 * A GLSurfaceView that asks for an OpenGL ES 3 context with 8-bit RGBA colour, a 24-bit depth
 * buffer and no stencil buffer.
 */
package com.lorrilin.cskar;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class CameraSurfaceView extends GLSurfaceView {

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(3);
        setEGLConfigChooser(8, 8, 8, 8, 24, 0);
    }
}
