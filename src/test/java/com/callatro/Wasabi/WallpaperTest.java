/*
 * Each test gets a fresh host that has created a 1080x1920 surface, been shown and swapped three
 * frames. stop tears that host down afterwards unless the test already did so, as flagged by
 * destroyed. The assertions read StandInGL's record of the calls made on the engine's thread.
 * awaitFrames waits for new swaps, so each check sees frames drawn after the host call it follows.
 * The record is global, so reset in start keeps one test's calls out of the next.
 */
package com.callatro.Wasabi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.callatro.Wasabi.stubs.StandInGL;
import com.callatro.Wasabi.stubs.WallpaperHost;
import com.callatro.Wasabi.stubs.WasabiTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;

/** The wallpaper's jobs, run by the host stand-in on a 1080x1920 home screen. */
@RunWith(WasabiTestRunner.class)
public class WallpaperTest {
    private WallpaperHost host;
    private boolean destroyed;

    @Before
    public void start() throws Exception {
        StandInGL.reset();
        host = new WallpaperHost(false);
        host.createSurface(1080, 1920);
        host.setVisible(true);
        // Three swaps show that EGL is up and drawing has started. await gives up after ten
        // seconds.
        assertTrue(WallpaperHost.await(3, "eglSwapBuffers"));
    }

    @After
    public void stop() throws Exception {
        if (!destroyed) {
            host.setVisible(false);
            host.destroySurface();
            host.destroy();
            // Waiting for eglTerminate lets the engine thread's last calls land before the next
            // test resets the record.
            WallpaperHost.await(1, "eglTerminate");
        }
    }

    @Test
    public void setsUpEglUploadsTexturesAndDrawsUntilHidden() throws Exception {
        assertTrue(ShadowLog.getLogsForTag("LiveWallpaper").stream()
                .anyMatch(item -> item.msg.equals("onCreateEngine()")));
        assertEquals(Arrays.asList("eglGetDisplay", "eglInitialize", "eglChooseConfig",
                "eglCreateContext", "eglCreateWindowSurface", "eglMakeCurrent"),
                names(StandInGL.calls().subList(0, 6)));
        // Background and particle first, then the nine jelly textures after the first frame.
        List<StandInGL.Call> generated = StandInGL.calls("glGenTextures", "eglSwapBuffers");
        // calls returns matches in recorded order, so this order shows that the jelly textures are
        // generated only after a frame has been swapped.
        assertEquals(2, generated.get(0).args()[0]);
        assertEquals("eglSwapBuffers", generated.get(1).name());
        assertEquals(9, generated.get(2).args()[0]);
        // Eleven names are generated, but only ten glTexImage2D uploads are recorded.
        assertEquals(10, StandInGL.calls("glTexImage2D").size());

        List<StandInGL.Call> frame = StandInGL.lastFrame("glTranslatef", "glDrawElements");
        // Each of the 129 objects drawn in a frame makes one glTranslatef and one glDrawElements.
        // Argument 2 of a translate is z: -100 for the first object and -50 for the last.
        assertEquals(2 * 129, frame.size());
        assertEquals(-100f, frame.get(0).floatArg(2), 0);
        assertEquals(-50f, frame.get(frame.size() - 2).floatArg(2), 0);

        host.setVisible(false);
        Thread.sleep(200);
        int swapped = StandInGL.calls("eglSwapBuffers").size();
        Thread.sleep(300);
        // Equal counts across 300 ms mean the draw loop has paused. The 200 ms before lets a frame
        // already in flight finish.
        assertEquals(swapped, StandInGL.calls("eglSwapBuffers").size());
    }

    @Test
    public void scrollMovesTheBackgroundOnlyWithAStep() throws Exception {
        host.scroll(0.5f, 0);
        awaitFrames(2);
        // With xStep 0 the offset is ignored, so the background stays centred at 640, half of the
        // 1280 stage width.
        assertEquals(640f, StandInGL.lastFrame("glTranslatef").get(0).floatArg(0), 0);

        host.scroll(0.5f, 0.25f);
        awaitFrames(2);
        // Portrait: -xOffset * (STAGE_W - PROJECTION_W) = -0.5 * (1280 - 800) from the centre.
        assertEquals(640f - 240f, StandInGL.lastFrame("glTranslatef").get(0).floatArg(0), 0);
    }

    @Test
    public void touchIsTakenWhileDrawing() throws Exception {
        host.touch(MotionEvent.ACTION_DOWN, 540, 960);
        host.touch(MotionEvent.ACTION_MOVE, 600, 900);
        host.touch(MotionEvent.ACTION_UP, 600, 900);
        awaitFrames(2);
        // There are still 129 draws per frame after the touches, so touch handling neither stops
        // the loop nor adds objects.
        assertEquals(129, StandInGL.lastFrame("glDrawElements").size());
    }

    @Test
    public void destroyTearsDownEglAndStopsDrawing() throws Exception {
        // This is set first so that stop() does not tear down a second time.
        destroyed = true;
        host.destroySurface();
        host.destroy();
        assertTrue(WallpaperHost.await(1, "eglTerminate"));
        List<StandInGL.Call> teardown = StandInGL.calls("eglMakeCurrent", "eglDestroySurface",
                "eglDestroyContext", "eglTerminate");
        // Only the last four calls count, since eglMakeCurrent also ran during setup.
        teardown = teardown.subList(teardown.size() - 4, teardown.size());
        assertEquals(Arrays.asList("eglMakeCurrent", "eglDestroySurface", "eglDestroyContext",
                "eglTerminate"), names(teardown));
        // The context is released by making EGL_NO_SURFACE current before the surface and context
        // are destroyed.
        assertSame(EGL10.EGL_NO_SURFACE, teardown.get(0).args()[1]);
        // Still visible, but the draw loop has ended: it asks eglGetError on every pass.
        int passes = StandInGL.calls("eglGetError").size();
        Thread.sleep(300);
        assertEquals(passes, StandInGL.calls("eglGetError").size());
    }

    @Test
    public void destroyAfterTheTeardownEndsTheEngineThread() throws Exception {
        destroyed = true;
        // Hidden first, as the system does: the idle engine thread tears the surface down before
        // the engine goes.
        host.setVisible(false);
        host.destroySurface();
        assertTrue(WallpaperHost.await(1, "eglTerminate"));
        Thread.sleep(100);
        host.destroy();
        // The thread that called eglTerminate is the engine's worker. join returns with the thread
        // ended only if destroy let it finish.
        Thread worker = StandInGL.calls("eglTerminate").get(0).thread();
        worker.join(1000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void showingAgainBeforeTheFirstFrameKeepsOneDrawLoop() throws Exception {
        // Tears down the host that start built, so this test begins from a surface that has not
        // yet been shown.
        stop();
        host = new WallpaperHost(false);
        host.createSurface(1080, 1920);
        // Within the second that the engine's thread pauses after setting up EGL.
        for (int toggle = 0; toggle < 20; toggle++) {
            host.setVisible(true);
            host.setVisible(false);
        }
        host.setVisible(true);
        awaitFrames(3);
        // A rotation waits in the engine's queue behind each draw loop's next pass.
        long start = System.currentTimeMillis();
        host.changeSurface(1920, 1080);
        // That makes three glOrthof calls in all: start's surface, this host's first surface and
        // the rotation.
        assertTrue(WallpaperHost.await(3, "glOrthof"));
        assertTrue(System.currentTimeMillis() - start < 300);
    }

    private static void awaitFrames(int frames) throws InterruptedException {
        // Counts the swaps now and waits for that many plus frames, so only frames drawn after the
        // call count.
        assertTrue(WallpaperHost.await(StandInGL.calls("eglSwapBuffers").size() + frames,
                "eglSwapBuffers"));
    }

    private static List<String> names(List<StandInGL.Call> calls) {
        List<String> names = new ArrayList<>();
        for (StandInGL.Call call : calls) {
            names.add(call.name());
        }
        return names;
    }
}
