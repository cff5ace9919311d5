package com.calvotra.data;

import com.calvotra.models.EffectItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class EffectParser {

    /**
     * Reads a JSON array of effects, one object each with its name and settings; an absent setting
     * leaves the sound unchanged. Missing or bad data gives an empty list.
     */
    public static ArrayList<EffectItem> parseEffects(String json) {
        ArrayList<EffectItem> effects = new ArrayList<>();
        if (json == null) {
            return effects;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject effect = array.getJSONObject(i);
                effects.add(new EffectItem(effect.getString("name"), effect.optBoolean("reverse"),
                        (float) effect.optDouble("pitch", 0), (float) effect.optDouble("rate", 1),
                        (float) effect.optDouble("echo", 0), (float) effect.optDouble("reverb", 0),
                        (float) effect.optDouble("flanger", 0), (float) effect.optDouble("equalizer", 0)));
            }
        } catch (JSONException e) {
            effects.clear();
        }
        return effects;
    }
}
