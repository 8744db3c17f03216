package com.LanleVan.Cloudplayer.MusicCloud;

/**
 * Runnable that carries a label and value. run does nothing unless overridden.
 */
class LabelTask implements Runnable {
    String label, value;
    public LabelTask(String l, String v) {
        label = l;
        value = v;
    }

    @Override
    public void run() {

    }
}
