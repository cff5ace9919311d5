/*
 * Stand-in for the native BASS audio library. The app's own player does the audio work through
 * android.media.AudioTrack; this only answers the start-up and shut-down calls: the device starts,
 * and no plug-in is available (handle 0).
 */
package com.un4seen.bass;

public class BASS {

    public static boolean BASS_Init(int device, int freq, int flags) {
        return true;
    }

    public static int BASS_PluginLoad(String file, int flags) {
        return 0;
    }

    public static boolean BASS_PluginFree(int handle) {
        return true;
    }

    public static boolean BASS_Free() {
        return true;
    }
}
