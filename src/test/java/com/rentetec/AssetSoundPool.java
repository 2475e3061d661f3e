package com.rentetec;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Robolectric's SoundPool with the asset loads that the app makes: each asset loads as a path
 * named after its place in the apk, and the volume last set on each stream and the sounds unloaded
 * are kept.
 */
@Implements(SoundPool.class)
public class AssetSoundPool extends ShadowSoundPool {
    public final Map<Integer, Float> volumes = new HashMap<>();
    public final Set<Integer> unloaded = new HashSet<>();

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
        return load(path(afd), priority);
    }

    @Implementation
    protected void setVolume(int streamId, float leftVolume, float rightVolume) {
        volumes.put(streamId, leftVolume);
    }

    @Implementation
    protected boolean unload(int soundID) {
        return unloaded.add(soundID);
    }

    public static String asset(String name) throws IOException {
        return path(RuntimeEnvironment.getApplication().getAssets().openFd(name));
    }

    private static String path(AssetFileDescriptor afd) {
        return "asset@" + afd.getStartOffset();
    }
}
