/*
 * Answers the Equalizer's parameter calls from in-memory state, so the equalizer screen can be
 * tested without audio hardware. Both hooks read an int code at offset 0 of param; per-band and
 * per-preset queries also read an index at offset 4. Values are read and written in native byte
 * order, matching the platform's parameter buffers. Band levels and the current preset are
 * per-instance state shared by both hooks, and unrecognised codes fall back to ShadowEqualizer.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * Stands in for a device's equalizer effect (Robolectric's own has no level range, centre
 * frequencies or presets): 5 bands of -15..15 dB at 60 Hz, 230 Hz, 910 Hz, 3.6 kHz and 14 kHz,
 * presets "Normal" and "Rock"; setting a band level makes the preset custom (-1).
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    /**
     * Centre frequencies in milliHertz: 60 Hz is 60000.
     */
    static final int[] FREQS = {60000, 230000, 910000, 3600000, 14000000};
    static final String[] PRESETS = {"Normal", "Rock"};
    /**
     * Levels in millibels per band, so Rock's 500 is +5 dB.
     */
    static final short[][] PRESET_LEVELS = {{0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}};
    short[] levels = new short[5];
    short preset = 0;

    private static ByteBuffer buf(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.nativeOrder());
    }

    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        int code = buf(param).getInt(0);
        if (code == 2) {
            // A band write stores the level and sets the preset to -1. Reading the preset
            // afterwards therefore reports no named preset.
            levels[buf(param).getInt(4)] = buf(value).getShort(0);
            preset = -1;
            return 0;
        } else if (code == 6) {
            preset = buf(value).getShort(0);
            // The preset's levels are cloned, so later band writes never alter the preset table.
            levels = PRESET_LEVELS[preset].clone();
            return 0;
        }
        return super.native_setParameter(psize, param, vsize, value);
    }

    @Implementation
    @Override
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
        int code = buf(param).getInt(0);
        ByteBuffer out = buf(value);
        switch (code) {
            case 0: out.putShort((short) FREQS.length); return 2;
            // The level range, -1500 and 1500 millibels, is written as two shorts, hence 4 bytes.
            case 1: out.putShort((short) -1500).putShort((short) 1500); return 4;
            case 2: out.putShort(levels[buf(param).getInt(4)]); return 2;
            case 3: out.putInt(FREQS[buf(param).getInt(4)]); return 4;
            case 6: out.putShort(preset); return 2;
            case 7: out.putShort((short) PRESETS.length); return 2;
            case 8:
                byte[] name = PRESETS[buf(param).getInt(4)].getBytes();
                java.util.Arrays.fill(value, (byte) 0);
                out.put(name);
                // The name is written as its bytes followed by a zero byte. The buffer is cleared
                // first so that the zero is already in place, and the returned size counts it:
                // "Rock" gives 5.
                return name.length + 1;
            default: return super.native_getParameter(psize, param, vsize, value);
        }
    }
}
