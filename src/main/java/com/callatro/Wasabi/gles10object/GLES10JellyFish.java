/*
 * Holds one jelly's look and motion from frame to frame. The constructor fixes its image, blur
 * level, depth, scale and opacity from an index. init places it at random on the stage when asked
 * to reset. setAnimationData then advances it one frame and leaves a displacement in mPosition and
 * a tilt in mRotate for callers to read. The rise builds up in mRise across frames and wraps, so
 * the jelly comes back in below the stage after it leaves the top.
 */
package com.callatro.Wasabi.gles10object;

import android.content.Context;

import com.callatro.Wasabi.gles10renderer.GLES10Renderer;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Jelly that rises over the stage and sways. Its index picks the image: mResourceId 1 to 3 are
 * bubble_1 and its two blurs, 4 to 6 bubble_4 and its two blurs. A blurrier jelly lies farther
 * back, smaller and fainter, and its glow takes the blur of the same level.
 */
public class GLES10JellyFish extends GLES10Item {
    private static final Random RANDOM = new Random();

    public float mDepth;
    public float mRotate;
    public int mResourceId;

    private final int mBlur;
    private final float mSize;
    private final Position mPosition = new Position();
    private boolean mGlow;
    private int mFrame;
    private float mRise;
    private float mParallax;

    /**
     * Displacement of a jelly from its place, in projection units.
     */
    public static class Position {
        private float mX;
        private float mY;

        public float getX() {
            return mX;
        }

        public float getY() {
            return mY;
        }
    }

    public GLES10JellyFish(Context context, float width, float height, int index) {
        super(context, width, height);
        mSize = height;
        // Indexes cycle through six images and three blur levels. Index 7 gives mResourceId 2 with
        // mBlur 1, and index 4 gives mResourceId 5, also with mBlur 1.
        mResourceId = index % 6 + 1;
        mBlur = index % 3;
        // -10, -40 and -70, all in front of the background at -100.
        mDepth = -10f - 30f * mBlur;
        // Blur 2 gives scale 0.5 and opacity 0.6. The scale is also the rise per frame in
        // setAnimationData.
        mScale = 1f - 0.25f * mBlur;
        mOpacity = 1f - 0.2f * mBlur;
    }

    /**
     * Builds the quad. With reset the jelly takes a new place on the stage.
     */
    public void init(GL10 gl, boolean isPreview, boolean horizontalMode, float scaleWidth, float scaleHeight, boolean reset) {
        super.init(gl, isPreview, horizontalMode, scaleWidth, scaleHeight);
        if (reset) {
            mX = RANDOM.nextFloat() * GLES10Renderer.STAGE_W;
            mY = RANDOM.nextFloat() * GLES10Renderer.STAGE_H;
            mRise = 0;
            // A random start phase keeps the jellies from swaying in step.
            mFrame = RANDOM.nextInt(360);
        }
    }

    /**
     * Moves the jelly one frame from its place (x, y): it rises, slower the farther back it is, and
     * sways. The parallax offset is taken only when it has changed.
     */
    public void setAnimationData(float jellyOffset, float x, float y, boolean horizontalMode, boolean offsetChanged) {
        if (offsetChanged) {
            mParallax = jellyOffset;
        }
        mFrame++;
        // The rise per frame equals the scale, so a blur 0 jelly climbs 1 unit a frame and a blur
        // 2 jelly only 0.5.
        mRise += mScale;
        // Once it has left the top of the stage it comes back in below the bottom.
        if (y + mRise > GLES10Renderer.STAGE_H + mSize) {
            // This puts y + mRise at -mSize, one jelly height below the bottom edge. For example,
            // with y 100 and size 50, mRise becomes -150.
            mRise = -y - mSize;
        }

        // One full sway takes 2π/0.05 frames, about 126. The tilt swings ±10 and x swings ±20
        // around the parallax offset.
        double sway = Math.sin(mFrame * 0.05);
        mRotate = (float) (10 * sway);
        mPosition.mX = mParallax + (float) (20 * sway);
        mPosition.mY = mRise;
    }

    public Position getPosition() {
        return mPosition;
    }

    public boolean getGlow() {
        return mGlow;
    }

    public void setGlow(boolean glow) {
        mGlow = glow;
    }

    /**
     * 0 to 2: bubble_press and its two blurs, following this jelly's blur level.
     */
    public int getGlowId() {
        return mBlur;
    }
}
