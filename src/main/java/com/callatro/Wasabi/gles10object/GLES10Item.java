/*
 * Builds and draws a textured, axis-aligned quad centred on the origin for GLES 1.0 fixed-function
 * rendering. init must run before draw, because it fills the vertex, texture-coordinate and index
 * buffers that draw hands to GL. The position, opacity, angle and scale fields are public state
 * that is not read by this class.
 */
package com.callatro.Wasabi.gles10object;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLES10Item extends GLES10Object {
    public float mX = 0;
    public float mY = 0;
    public float mOpacity = 0;
    public float mAngle = 0;
    public float mScale = 0;

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexBuffer;
    private ByteBuffer mIndexBuffer;

    /**
     * These fields hide the base class fields of the same names. The constructor sets the base
     * copies, while init sets these ones.
     */
    private float mWidth;
    private float mHeight;

    public GLES10Item(Context context, float width, float height) {
        super(context, width, height);
    }

    public void initData(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public void init(GL10 gl, boolean isPreview, boolean horizontalMode, float scaleWidth, float scaleHeight) {
        this.initData(scaleWidth, scaleHeight);

        // With scaleWidth 100 and scaleHeight 50, the corners run from -50 to 50 in x and from -25
        // to 25 in y.
        float x1 = -mWidth / 2.0f;
        float x2 = mWidth / 2.0f;
        float y1 = -mHeight / 2.0f;
        float y2 = mHeight / 2.0f;

        float vertices[] = {
                x1, y1, 0, // v0
                x2, y1, 0, // v1
                x1, y2, 0, // v2
                x2, y2, 0, // v3
        };

        // v is 1 at the lower vertices and 0 at the upper ones, so the first row of texture data
        // lands on the top edge.
        float uv[] = {
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f
        };

        // Two triangles, (0,1,2) and (3,2,1). Both wind counterclockwise with y pointing up, which
        // matches the GL_CCW front face set in draw.
        byte indices[] = { 0, 1, 2, 3, 2, 1 };

        // A direct buffer in native byte order is used because GL reads it outside the Java heap.
        // The size is 12 floats times 4 bytes, or 48 bytes.
        ByteBuffer vbbVtx = ByteBuffer.allocateDirect(vertices.length * 4);
        vbbVtx.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbbVtx.asFloatBuffer();
        mVertexBuffer.put(vertices);
        // Rewinds after the put so that GL reads from the first element.
        mVertexBuffer.position(0);

        ByteBuffer vbbTex = ByteBuffer.allocateDirect(uv.length * 4);
        vbbTex.order(ByteOrder.nativeOrder());
        mTexBuffer = vbbTex.asFloatBuffer();
        mTexBuffer.put(uv);
        mTexBuffer.position(0);

        mIndexBuffer = ByteBuffer.allocateDirect(indices.length);
        mIndexBuffer.put(indices);
        mIndexBuffer.position(0);
    }

    public void draw(GL10 gl, int texture) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glFrontFace(GL10.GL_CCW);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
        // Six indices form the two triangles. The texture is a GL name supplied by the caller.
        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE,
                mIndexBuffer);

        // Turns the client arrays back off so later draws by other code do not inherit them.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    public void release(GL10 gl, boolean isPreview) {

    }
}
