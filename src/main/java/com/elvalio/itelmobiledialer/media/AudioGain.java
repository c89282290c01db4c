package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Voice gain: scales 16-bit samples, clipped to their range. One instance per provider is handed
 * to the media receivers.
 */
public final class AudioGain {

    private static AudioGain instance;

    /** When set, the media sender halves the microphone's samples; no part of the app sets it yet. */
    static volatile boolean enabled;

    private final SIPProvider provider;

    private AudioGain(SIPProvider provider) {
        this.provider = provider;
    }

    static synchronized AudioGain getInstance(SIPProvider provider) {
        if (instance == null || instance.provider != provider)
            instance = new AudioGain(provider);
        return instance;
    }

    static boolean isEnabled() {
        return enabled;
    }

    static void apply(short[] samples, double gain) {
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i] * gain)));
    }
}
