/*
 * Holds one voice effect as a name plus fixed settings, with a mutable playing flag beside them.
 * The settings are set once in the constructor and only read after that. Only the playing flag
 * changes later, through setPlaying; for example, InterstitialHelper.resetPlayingState clears it
 * on every item.
 */
package com.calvotra.models;

/**
 * One voice effect: its name and its settings (see AudioPlayer for what each does).
 */
public class EffectItem {

    private final String name;
    private final boolean reverse;
    /**
     * For no change, pass pitch 0, rate 1 and 0 for the others, which are the fallbacks
     * EffectParser uses when a key is absent.
     */
    private final float pitch, rate, echo, reverb, flanger, equalizer;
    private boolean playing;

    public EffectItem(String name, boolean reverse, float pitch, float rate, float echo, float reverb,
                      float flanger, float equalizer) {
        this.name = name;
        this.reverse = reverse;
        this.pitch = pitch;
        this.rate = rate;
        this.echo = echo;
        this.reverb = reverb;
        this.flanger = flanger;
        this.equalizer = equalizer;
    }

    public String getName() {
        return name;
    }

    public boolean isReverse() {
        return reverse;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRate() {
        return rate;
    }

    public float getEcho() {
        return echo;
    }

    public float getReverb() {
        return reverb;
    }

    public float getFlanger() {
        return flanger;
    }

    public float getEqualizer() {
        return equalizer;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
