package com.callatro.Wasabi.stubs;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Android wallpaper host's answers to an engine: isPreview() and isVisible()
 * return what the host side set with setPreview and setVisible.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowEngine {
    private volatile boolean preview;
    private volatile boolean visible;

    @Implementation
    protected boolean isPreview() {
        return preview;
    }

    /**
     * Android derives visibility from host reports; here only setVisible changes it.
     */
    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
