package com.elvalio.itelmobiledialer.media;

/**
 * Stands in for the native voice codec of the original app (G.729: 80 samples in, 10 bytes out).
 * A plain frame coder that keeps encode's contract: a voiced frame becomes 10 bytes (the high byte
 * of the mean of each 8 samples), the first silent frame a 2-byte silence descriptor (its peak
 * level), and further silent frames nothing.
 */
public final class AudioInterface {

    private static final AudioInterface instance = new AudioInterface();

    /** Frames whose peak stays below this are silence. */
    private static final int SILENCE = 256;

    private boolean silent;

    static AudioInterface getInstance() {
        return instance;
    }

    /**
     * Encodes 80 samples into out at offset; returns the bytes written: 10, 2 or 0.
     */
    synchronized int encode(short[] samples, byte[] out, int offset) {
        int peak = 0;
        for (int i = 0; i < 80; i++)
            peak = Math.max(peak, Math.abs(samples[i]));
        if (peak < SILENCE) {
            if (silent)
                return 0;
            silent = true;
            out[offset] = (byte) (peak >> 8);
            out[offset + 1] = (byte) peak;
            return 2;
        }
        silent = false;
        for (int i = 0; i < 10; i++) {
            int sum = 0;
            for (int j = 0; j < 8; j++)
                sum += samples[i * 8 + j];
            out[offset + i] = (byte) ((sum / 8) >> 8);
        }
        return 10;
    }
}
