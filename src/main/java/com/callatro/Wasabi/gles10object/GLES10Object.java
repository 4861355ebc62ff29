/*
 * An abstract base that stores the Android context, a width and height, and optionally a resource
 * id for the GL objects in this package.
 */
package com.callatro.Wasabi.gles10object;

import android.content.Context;

abstract class GLES10Object {
    protected static String T = "GLES10Object";

    protected Context mContext;
    protected float mWidth;
    protected float mHeight;
    protected int mId;

    protected GLES10Object(Context context, float width, float height, int iResId) {
        this.mContext = context;
        this.mWidth = width;
        this.mHeight = height;
        this.mId = iResId;
    }

    /**
     * Leaves mId at its default of 0.
     */
    protected GLES10Object(Context context, float width, float height) {
        this.mContext = context;
        this.mWidth = width;
        this.mHeight = height;
    }

    protected GLES10Object() {
    }
}
