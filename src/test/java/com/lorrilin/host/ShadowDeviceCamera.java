package com.lorrilin.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's camera: Robolectric's, with the view angle that a real camera always reports, and
 * refusing a buffer once released, as a real camera does.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("vertical-view-angle") == null) {
            parameters.set("vertical-view-angle", "45.0");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        if (isReleased()) throw new RuntimeException("Camera is being used after Camera.release() was called");
        super.addCallbackBuffer(buffer);
    }
}
