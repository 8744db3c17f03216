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

    public int getPrimaryColor() {
        return background;
    }

    public int getImageResource() {
        return preview;
    }

    public int getBackgroundColor() {
        return code;
    }
}
