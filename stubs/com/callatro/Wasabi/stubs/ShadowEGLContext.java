package com.callatro.Wasabi.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.egl.EGLContext;

/**
 * Stand-in for the device's EGL entry point: EGLContext no longer reaches the native EGL when it
 * loads, and getEGL() returns the stand-in driver of StandInGL.
 */
@Implements(value = EGLContext.class, isInAndroidSdk = false)
public class ShadowEGLContext {
    /**
     * Android creates its native EGL implementation here; this stub creates nothing.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static EGL getEGL() {
        return StandInGL.EGL;
    }
}
