/*
 * Calls GLES10Renderer's methods directly on StandInGL.GL, with no engine or thread, and checks
 * the recorded calls. It covers the orthographic projection for each orientation, how an alpha
 * texture is repacked into RGBA bytes, and when textures are generated again.
 */
package com.callatro.Wasabi.gles10renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.callatro.Wasabi.R;
import com.callatro.Wasabi.stubs.StandInGL;
import com.callatro.Wasabi.stubs.WasabiTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.List;

/** The renderer's rules, driven directly with the stand-in GL. */
@RunWith(WasabiTestRunner.class)
public class GLES10RendererTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        StandInGL.reset();
    }

    @Test
    public void projectionFitsPortraitAndLandscape() {
        GLES10Renderer renderer = new GLES10Renderer(context, false);
        renderer.onSurfaceChanged(StandInGL.GL, 1080, 1920);
        renderer.onSurfaceChanged(StandInGL.GL, 1920, 1080);
        List<StandInGL.Call> ortho = StandInGL.calls("glOrthof");
        // glOrthof takes left, right, bottom, top, near and far. Portrait and landscape swap the
        // view's width and height but keep the same depth range.
        assertArrayEquals(new Object[]{0f, 720f, 0f, 1280f, -10f, 10000f}, ortho.get(0).args());
        assertArrayEquals(new Object[]{0f, 1280f, 0f, 720f, -10f, 10000f}, ortho.get(1).args());
    }

    @Test
    public void alphaTexturesAreRepackedAsRgba() {
        GLES10Renderer.setTexImage2D(StandInGL.GL, context, true, R.raw.particle);
        StandInGL.Call upload = StandInGL.calls("glTexImage2D").get(0);
        // Argument 3 is the uploaded width: the particle image is 16 pixels wide.
        assertEquals(16, upload.args()[3]);
        ByteBuffer pixels = (ByteBuffer) upload.args()[8];
        byte[] centre = new byte[4];
        // This is the byte offset of pixel (8, 8) in a row-major RGBA buffer 16 pixels wide: (8 *
        // 16 + 8) * 4 = 544.
        pixels.position((8 * 16 + 8) * 4);
        pixels.get(centre);
        // The placeholder particle is (200, 230, 255), opaque, on a transparent ground.
        assertArrayEquals(new byte[]{(byte) 200, (byte) 230, (byte) 255, (byte) 255}, centre);
        // The four bytes of corner pixel (0, 0) are all zero.
        assertEquals(0, pixels.getInt(0));
    }

    @Test
    public void onlyAPreviewUploadsItsTexturesOnEverySurfaceChange() {
        GLES10Renderer home = new GLES10Renderer(context, false);
        home.onSurfaceChanged(StandInGL.GL, 1080, 1920);
        home.onSurfaceChanged(StandInGL.GL, 1920, 1080);
        // The home-screen renderer makes only one glGenTextures call across both surface changes.
        assertEquals(1, StandInGL.calls("glGenTextures").size());

        GLES10Renderer preview = new GLES10Renderer(context, true);
        preview.onSurfaceChanged(StandInGL.GL, 1080, 1920);
        preview.onSurfaceChanged(StandInGL.GL, 1920, 1080);
        // The preview generates textures on each of its two changes, adding two calls to the home
        // renderer's one.
        assertEquals(3, StandInGL.calls("glGenTextures").size());
    }
}
