package com.callatro.Wasabi.stubs;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;

import com.callatro.Wasabi.Wallpaper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the Android wallpaper host: it starts the Wallpaper service, asks it for an engine
 * and calls the engine's callbacks as the system does, with a surface of its own.
 */
public class WallpaperHost {
    public final WallpaperService.Engine engine;
    private final ServiceController<Wallpaper> service;
    private final ShadowEngine answers;
    private final Surface surface = new Surface(new SurfaceTexture(0));
    private final ShadowSurfaceView.FakeSurfaceHolder holder =
            new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Surface getSurface() {
                    return surface;
                }
            };

    /** Starts the service and creates an engine, for a preview or for the home screen. */
    public WallpaperHost(boolean preview) {
        service = Robolectric.buildService(Wallpaper.class).create();
        engine = service.get().onCreateEngine();
        answers = Shadow.extract(engine);
        answers.setPreview(preview);
        engine.onCreate(holder);
    }

    public void createSurface(int width, int height) {
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, holder.getRequestedFormat(), width, height);
    }

    public void changeSurface(int width, int height) {
        engine.onSurfaceChanged(holder, holder.getRequestedFormat(), width, height);
    }

    public void setVisible(boolean visible) {
        answers.setVisible(visible);
        engine.onVisibilityChanged(visible);
    }

    /** The home screen scrolled to xOffset, in pages of xStep. */
    public void scroll(float xOffset, float xStep) {
        // yOffset stays 0.5, and yStep and both pixel offsets stay 0, whereas the system passes
        // the home screen's real values for these.
        engine.onOffsetsChanged(xOffset, 0.5f, xStep, 0, 0, 0);
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        engine.onTouchEvent(event);
        event.recycle();
    }

    public void destroySurface() {
        // The surface is released before onSurfaceDestroyed runs. Android calls surfaceDestroyed
        // first, and the surface stays valid until that callback returns.
        surface.release();
        engine.onSurfaceDestroyed(holder);
    }

    /** The engine goes away, then the service; the surface must be gone already. */
    public void destroy() {
        engine.onDestroy();
        service.destroy();
    }

    /** Waits up to ten seconds for the engine's thread to have made count calls of the name. */
    public static boolean await(int count, String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (StandInGL.calls(name).size() < count) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
