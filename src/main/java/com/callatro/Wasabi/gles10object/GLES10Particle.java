/*
 * Runs one particle's life frame by frame. start picks a random place, drift speed, scale and life
 * length. init calls start on reset and then jumps to a random frame of that life.
 * setAnimationData moves the particle and derives mOpacity from how far it is into the life.
 * mFrame and mLifeFrames together set the phase, and the particle restarts on the first call after
 * its life has run out.
 */
package com.callatro.Wasabi.gles10object;

import android.content.Context;

import com.callatro.Wasabi.gles10renderer.GLES10Renderer;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Dot that drifts over the stage in front of the background. It fades in, lives, fades out and
 * starts again at a new place.
 */
public class GLES10Particle extends GLES10Item {
    private static final int FADE_IN_FRAMES = 10;
    private static final int FADE_OUT_FRAMES = 30;
    private static final Random RANDOM = new Random();

    /**
     * The background is drawn at -100, so -50 lies in front of it.
     */
    public float mDepth = -50f;

    private float mSpeedX;
    private float mSpeedY;
    private int mFrame;
    private int mLifeFrames;

    public GLES10Particle(Context context, float width, float height, int index) {
        super(context, width, height);
    }

    /**
     * Builds the quad. With reset the particle starts afresh, at a random point of its life so that
     * the particles do not blink together.
     */
    public void init(GL10 gl, boolean isPreview, boolean horizontalMode, float scaleWidth, float scaleHeight, boolean reset) {
        super.init(gl, isPreview, horizontalMode, scaleWidth, scaleHeight);
        if (reset) {
            start();
            // nextInt needs a positive bound, which holds because start always leaves mLifeFrames
            // at 40 or more.
            mFrame = RANDOM.nextInt(mLifeFrames);
        }
    }

    /**
     * Moves the particle one frame and sets its opacity for the part of its life it is in.
     */
    public void setAnimationData() {
        // The restart happens before the move, so the new life's first frame already drifts, and
        // it draws at opacity 0 as fade-in frame 0.
        if (mFrame >= mLifeFrames) {
            start();
        }
        mX += mSpeedX;
        mY += mSpeedY;

        // This counts frames into the fade-out and stays negative until it begins. A 100-frame
        // life starts fading at frame 70, so at frame 85 fadeOutFrame is 15 and the opacity is (30
        // - 15) / 30 = 0.5.
        int fadeOutFrame = mFrame - (mLifeFrames - FADE_OUT_FRAMES);
        if (mFrame < FADE_IN_FRAMES) {
            mOpacity = fadeInOpacity(1f / FADE_IN_FRAMES, mFrame);
        } else if (fadeOutFrame < 0) {
            mOpacity = 1f;
        } else {
            mOpacity = fadeOutOpacity(1f, FADE_OUT_FRAMES, fadeOutFrame);
        }
        mFrame++;
    }

    private void start() {
        mX = RANDOM.nextFloat() * GLES10Renderer.STAGE_W;
        mY = RANDOM.nextFloat() * GLES10Renderer.STAGE_H;
        // Y is up, so the particles rise slowly while they wander sideways.
        mSpeedX = RANDOM.nextFloat() - 0.5f;
        mSpeedY = 0.2f + RANDOM.nextFloat() * 0.8f;
        mScale = 0.5f + RANDOM.nextFloat();
        // A life runs from 40 to 189 frames, so the 10-frame fade-in and the 30-frame fade-out
        // never overlap.
        mLifeFrames = FADE_IN_FRAMES + FADE_OUT_FRAMES + RANDOM.nextInt(150);
        mFrame = 0;
    }

    /**
     * Opacity at a frame of a fade-in: step 0.1 over frames 0 to 9 rises from 0 to 0.9.
     */
    public static float fadeInOpacity(float step, int frame) {
        return step * frame;
    }

    /**
     * Opacity at a frame of a fade-out over frames: (1, 100) at frames 10 to 99 falls from 0.9 to
     * 0.01.
     */
    public static float fadeOutOpacity(float from, int frames, int frame) {
        return from * (frames - frame) / frames;
    }
}
