/*
 * Drives one whole wallpaper session through WallpaperHost and reports it from StandInGL's record.
 * The steps are: create and show on a portrait surface, let it draw for two seconds, scroll to the
 * middle page, touch, hide, then tear down. Every host call returns before the engine's own thread
 * acts on it, so the sleeps give that thread time. Counts taken before and after a pause show
 * whether drawing went on.
 */
package com.callatro.Wasabi;

import android.view.MotionEvent;

import com.callatro.Wasabi.stubs.StandInGL;
import com.callatro.Wasabi.stubs.WallpaperHost;
import com.callatro.Wasabi.stubs.WasabiTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The wallpaper run once as the Android system runs it on a 1080x1920 home screen, with the
 * stand-ins of stubs/. Prints the engine's log and what the stand-in GL received. Started by
 * `mvn -q -Pexample test`; not part of the test run.
 */
@RunWith(WasabiTestRunner.class)
public class WallpaperExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        WallpaperHost host = new WallpaperHost(false);
        host.createSurface(1080, 1920);
        host.setVisible(true);
        Thread.sleep(2000);

        System.out.println("projection: " + StandInGL.calls("glOrthof"));
        StringBuilder sizes = new StringBuilder();
        for (StandInGL.Call upload : StandInGL.calls("glTexImage2D")) {
            // Arguments 3 and 4 of glTexImage2D are the texture's width and height.
            sizes.append(' ').append(upload.args()[3]).append('x').append(upload.args()[4]);
        }
        System.out.println("textures uploaded: the background through GLUtils, then" + sizes);
        System.out.println("frames swapped: " + StandInGL.calls("eglSwapBuffers").size());
        printFrame("before the scroll");

        host.scroll(0.5f, 0.25f);
        Thread.sleep(500);
        printFrame("after scrolling to the middle page (xOffset 0.5)");

        host.touch(MotionEvent.ACTION_DOWN, 540, 960);
        host.touch(MotionEvent.ACTION_MOVE, 600, 900);
        host.touch(MotionEvent.ACTION_UP, 600, 900);
        host.setVisible(false);
        Thread.sleep(200);
        // The count is taken after a 200 ms settle, so a frame already under way when the
        // wallpaper was hidden is not counted as drawing while hidden.
        int swapped = StandInGL.calls("eglSwapBuffers").size();
        Thread.sleep(500);
        System.out.println("frames swapped: " + swapped + ", hidden for half a second: "
                + (StandInGL.calls("eglSwapBuffers").size() - swapped) + " more");

        host.destroySurface();
        host.destroy();
        Thread.sleep(200);
        System.out.println("EGL teardown: " + StandInGL.calls("eglDestroySurface",
                "eglDestroyContext", "eglTerminate").size() + " calls");
    }

    private static void printFrame(String when) {
        List<StandInGL.Call> translates = StandInGL.lastFrame("glTranslatef");
        // This throws if the last frame has fewer than four translates. It also throws when fewer
        // than two swaps were recorded, because lastFrame then returns an empty list.
        System.out.println("last frame " + when + ": background at " + translates.get(0)
                + ", " + (translates.size() - 1) + " particles, the first at "
                + translates.subList(1, 4));
    }
}
