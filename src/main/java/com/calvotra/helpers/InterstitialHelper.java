package com.calvotra.helpers;

import com.calvotra.AdManager;
import com.calvotra.models.EffectItem;

import java.util.ArrayList;

/**
 * App-wide helper: shows the shared interstitial and keeps the effects list once it has been read.
 */
public class InterstitialHelper {

    private static InterstitialHelper instance;

    private ArrayList<EffectItem> effects;

    public static synchronized InterstitialHelper getInstance() {
        if (instance == null) {
            instance = new InterstitialHelper();
        }
        return instance;
    }

    public void show() {
        AdManager.showInterstitial(null);
    }

    public void setEffects(ArrayList<EffectItem> effects) {
        this.effects = effects;
    }

    public ArrayList<EffectItem> getEffects() {
        return effects;
    }

    /**
     * Marks every effect as not playing.
     */
    public void resetPlayingState() {
        if (effects != null) {
            for (EffectItem item : effects) {
                item.setPlaying(false);
            }
        }
    }
}
