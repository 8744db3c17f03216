/*
 * Runnable carrying a label string and its value, both stored by the constructor.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

class LabelTask implements Runnable {
    String label, value;
    public LabelTask(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public void run() {

    }
}
