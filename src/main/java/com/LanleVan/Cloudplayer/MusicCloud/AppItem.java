/*
 * Stores the three values given to the constructor and returns them through getters; nothing is
 * checked, so a null title or package name passes through as null.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

/**
 * One app of the About screen's grid: its icon (also its id), its name and its package id.
 */
public class AppItem {
    int icon;
    String title;
    String packageName;

    public AppItem(int icon, String title, String packageName) {
        this.icon = icon;
        this.title = title;
        this.packageName = packageName;
    }

    public int getId() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getPackageName() {
        return packageName;
    }
}
