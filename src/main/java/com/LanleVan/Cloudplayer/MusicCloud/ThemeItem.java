/*
 * Stores the three ints passed to the constructor and returns each through its getter unchanged;
 * nothing is validated, and the fields can still be set from the same package.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

/**
 * One cell of the Themes grids: its background drawable, its preview drawable and its theme code.
 */
public class ThemeItem {
    int background;
    int preview;
    int code;

    public ThemeItem(int background, int preview, int code) {
        this.background = background;
        this.preview = preview;
        this.code = code;
    }

    public int getBackground() {
        return background;
    }

    public int getPreview() {
        return preview;
    }

    public int getCode() {
        return code;
    }
}
