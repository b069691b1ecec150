/*
 * Keeps one lazily built SoundPool with up to four streams, plus a map from each raw resource id
 * to its loaded sound id.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays short raw sounds; each is loaded once, and plays as soon as its first load completes.
 */
public class SoundUtils {
    private static SoundPool soundPool;
    private static final Map<Integer, Integer> soundIds = new HashMap<>();

    public static void play(Context context, int rawId) {
        if (soundPool == null) {
            soundPool = new SoundPool.Builder().setMaxStreams(4).build();
            soundPool.setOnLoadCompleteListener((pool, soundId, status) -> {
                // Status 0 is a successful load; the listener runs for every load, and a load
                // happens only on the first play of each resource.
                if (status == 0) {
                    pool.play(soundId, 1, 1, 0, 0, 1);
                }
            });
        }
        Integer soundId = soundIds.get(rawId);
        if (soundId == null) {
            soundIds.put(rawId, soundPool.load(context.getApplicationContext(), rawId, 1));
        } else {
            // Later calls play the stored id at full volume on both sides, priority 0, no loop and
            // normal rate.
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }
}
