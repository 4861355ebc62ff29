/*
 * Runs a live wallpaper whose engine drives an OpenGL ES 1.0 renderer through EGL. Every EGL and
 * GL call from the surface callbacks and the draw loop runs as a task on the engine's
 * single-thread executor, inside the shared glLock, so the tasks run one at a time and in the
 * order they were queued. Surface creation builds the display, context and window surface; a
 * change to visible starts a draw loop that queues itself again after each frame; surface
 * destruction tears the EGL objects down. Offset and touch events go straight to the renderer from
 * the calling thread once a GL handle exists.
 */
package com.callatro.Wasabi;

import android.content.Context;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.callatro.Wasabi.gles10renderer.GLES10Renderer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class Wallpaper extends WallpaperService {
    /**
     * An empty class whose only use is as the monitor object for glLock.
     */
    private static class DummySynchronized {
    }

    /**
     * Static, so one lock is shared by every engine in the process, such as a preview engine and
     * the home-screen engine, even though each engine has its own executor.
     */
    private static DummySynchronized glLock = new DummySynchronized();

    @Override
    public void onCreate() {
        Log.i("LiveWallpaper", "particles_WXGA_KH23");
        Log.i("LiveWallpaper", "onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i("LiveWallpaper", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        Log.i("LiveWallpaper", "onCreateEngine()");
        return new MyEngine(this);
    }

    private class MyEngine extends Engine {
        private Context mContext;
        private SurfaceHolder surfaceHolder;
        private EGL10 egl;
        private EGLDisplay glDisplay;
        private EGLSurface glSurface;
        private EGLContext glc;
        private GLES10Renderer glRenderer;
        private GL10 gl;
        private ExecutorService executor;
        /**
         * Set at the start of each frame so that drawingTime can be measured against it.
         */
        private long startTime = 0;
        private long drawingTime = 0;
        private long previousPeriodStartTime = 0;
        private int drawCount = 0;
        /**
         * Read and written only under glLock. It is true from the moment the loop is queued until
         * a run finds nothing to draw and returns.
         */
        private boolean drawLoopRunning = false;

        MyEngine(Context context) {
            super();
            mContext = context;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            Log.i("LiveWallpaper", "Engine.onCreate()");
            super.onCreate(surfaceHolder);
            this.surfaceHolder = surfaceHolder;
            this.surfaceHolder.setFormat(PixelFormat.RGBX_8888);
            glRenderer = new GLES10Renderer(mContext, this.isPreview());
            // A single thread, so EGL setup, resize, teardown and frames never overlap and run in
            // the order they are queued.
            executor = Executors.newSingleThreadExecutor();
            this.setTouchEventsEnabled(true);
        }

        @Override
        public void onSurfaceCreated(final SurfaceHolder surfaceHolder) {
            //
            // EGL env
            //
            Log.i("LiveWallpaper", "Engine.onSurfaceCreated()");

            this.surfaceHolder = surfaceHolder;

            Runnable createCommand = new Runnable() {
                public void run() {
                    // Holding the lock keeps a draw or resize task on another engine from touching
                    // GL while this context is being made current.
                    synchronized (glLock) {
                        Log.i("LiveWallpaper", "Engine.onSurfaceCreated() - run()");
                        egl = (EGL10) EGLContext.getEGL();

                        glDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

                        int[] version = new int[2];
                        egl.eglInitialize(glDisplay, version);

                        EGLConfig[] configs = new EGLConfig[1];
                        int[] numConfig = new int[1];
                        int[] configSpec = new int[]{
                                EGL10.EGL_RED_SIZE, 8,
                                EGL10.EGL_GREEN_SIZE, 8,
                                EGL10.EGL_BLUE_SIZE, 8,
                                EGL10.EGL_ALPHA_SIZE, 8,
                                EGL10.EGL_NONE,
                        };
                        // At most one config is requested, and the first match is used for both
                        // the context and the window surface.
                        egl.eglChooseConfig(glDisplay, configSpec, configs, 1, numConfig);
                        EGLConfig config = configs[0];

                        // On failure the handles are reset to the EGL "no" values and the renderer
                        // is dropped. Resize, draw, touch and offset handling then skip all work,
                        // and the destroy task skips freeing those handles.
                        try {
                            glc = egl.eglCreateContext(glDisplay, config, EGL10.EGL_NO_CONTEXT,
                                    null);
                            glSurface = egl.eglCreateWindowSurface(glDisplay, config,
                                    surfaceHolder, null);
                            egl.eglMakeCurrent(glDisplay, glSurface, glSurface, glc);
                        } catch (Exception e) {
                            e.printStackTrace();
                            glSurface = EGL10.EGL_NO_SURFACE;
                            glc = EGL10.EGL_NO_CONTEXT;
                            glRenderer = null;
                        }

                        if (null == glRenderer) {
                            return;
                        }

                        // The GL handle is only set once the context is current. The null checks
                        // on gl elsewhere use it as the sign that setup finished.
                        gl = (GL10) glc.getGL();
                        glRenderer.onSurfaceCreated(gl, config);
                    }
                    // Sleeps outside the lock but on the executor thread, so every task queued
                    // after this one, including the first frame, waits about a second.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };

            executor.execute(createCommand);

            super.onSurfaceCreated(surfaceHolder);
        }

        @Override
        public void onSurfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
            Log.i("LiveWallpaper", "Engine.onSurfaceChanged()");
            this.surfaceHolder = surfaceHolder;

            Runnable changeCommand = new Runnable() {
                public void run() {
                    synchronized (glLock) {
                        Log.i("LiveWallpaper", "Engine.onSurfaceChanged() - run()");
                        if ((null != gl) && (null != glRenderer)) {
                            glRenderer.onSurfaceChanged(gl, width, height);
                        }
                    }
                }
            };

            executor.execute(changeCommand);
            super.onSurfaceChanged(surfaceHolder, format, width, height);
        }


        @Override
        public void onSurfaceDestroyed(final SurfaceHolder surfaceHolder) {
            Log.i("LiveWallpaper", "Engine.onSurfaceDestroyed()");
            this.surfaceHolder = surfaceHolder;

            // Called right away on the calling thread, before the queued teardown below runs.
            if (null != glRenderer) {
                glRenderer.cancel();
            }

            Runnable destroyCommand = new Runnable() {
                public void run() {
                    synchronized (glLock) {
                        Log.i("LiveWallpaper", "Engine.onSurfaceDestroyed() - run()");
                        // Unbinds the context first so that the surface and context are no longer
                        // current when they are destroyed.
                        egl.eglMakeCurrent(glDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                                EGL10.EGL_NO_CONTEXT);
                        if (EGL10.EGL_NO_SURFACE != glSurface) {
                            egl.eglDestroySurface(glDisplay, glSurface);
                        }

                        if (EGL10.EGL_NO_CONTEXT != glc) {
                            egl.eglDestroyContext(glDisplay, glc);
                        }

                        egl.eglTerminate(glDisplay);
                    }

                    // When the renderer is already gone, because the engine was destroyed or
                    // context setup failed, this last task also stops the executor and drops it.
                    if (null == glRenderer) {
                        executor.shutdownNow();
                        executor = null;
                    }
                }
            };

            executor.execute(destroyCommand);
            super.onSurfaceDestroyed(surfaceHolder);
        }

        @Override
        public void onDestroy() {
            Log.i("LiveWallpaper", "Engine.onDestroy()");
            // Taking the lock here makes this thread wait for any GL task that is running before
            // the renderer frees its GL objects.
            synchronized (glLock) {
                if (null != glRenderer) {
                    glRenderer.GLDestroy(gl);
                    // Queued tasks, such as the surface teardown, still run; then the thread ends.
                    executor.shutdown();
                    glRenderer = null;
                }
            }
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            Log.i("LiveWallpaper", "Engine.onVisibilityChanged() - " + this.isVisible());
            synchronized (glLock) {
                if (visible && !drawLoopRunning) {
                    // A change to visible starts the draw loop unless it still runs. The loop
                    // ends itself once the engine is hidden.
                    drawLoopRunning = true;
                    executor.execute(drawCommand);
                }
            }
            super.onVisibilityChanged(visible);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep,
                float yStep, int xPix, int yPix) {
            if ((null != gl) && (null != glRenderer)) {
                // Parallax is updated only when the host reports a non-zero page step. A zero
                // xStep leaves the previous parallax in place.
                if (0 != xStep) {
                    glRenderer.setParallax(xOffset, yOffset);
                }
            }
            super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPix, yPix);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            if ((null != gl) && (null != glRenderer)) {
                glRenderer.onTouchEvent(event);
            }
            super.onTouchEvent(event);
        }

        //
        // Draw scene
        //
        private Runnable drawCommand = new Runnable() {
            public void run() {
                synchronized (glLock) {

                    // The loop ends when there is no GL handle or renderer, when the engine is
                    // hidden, or when EGL reports a lost context. Clearing drawLoopRunning lets
                    // the next change to visible start a new loop.
                    if ((null == gl) || (null == glRenderer) || (!isVisible())
                            || (egl.eglGetError() == EGL11.EGL_CONTEXT_LOST)) {
                        drawLoopRunning = false;
                        return;
                    }

                    startTime = System.currentTimeMillis();
                    // The surface is checked before drawing and again before swapping, because it
                    // can become invalid while the frame is being drawn on this thread.
                    if (checkSurface()) {
                        glRenderer.onDrawFrame(gl);
                        if (checkSurface()) {
                            egl.eglSwapBuffers(glDisplay, glSurface);
                        }
                    }
                    drawingTime = System.currentTimeMillis() - startTime;

                    // Caps the measured time so the sleep below is between 23 and 33 ms. A 4 ms
                    // frame sleeps 29 ms, about 33 ms per frame; a 25 ms frame is capped to 10 and
                    // sleeps 23 ms, about 48 ms in all.
                    if (drawingTime > 10) {
                        drawingTime = 10;
                    }

                    try {
                        Thread.sleep(33 - drawingTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Queues the next frame behind any pending surface tasks. Once the executor
                    // has been shut down, this throws and is caught here, which ends the loop.
                    try {
                        executor.execute(drawCommand);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        /**
         * Returns false when the holder's surface is not valid or reading it throws, so a frame
         * whose surface goes away is neither drawn nor swapped.
         */
        private boolean checkSurface() {
            boolean ret = false;

            try {
                ret = surfaceHolder.getSurface().isValid();
            } catch (final Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

    }
}
