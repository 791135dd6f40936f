// Stand-in for FMOD's Java audio device: the native library `example` plays through libsox, so
// there is no device to open (init) or close (close).
package org.fmod;

import android.content.Context;

public class FMODAudioDevice {
    public static void init(Context context) {
    }

    public static void close() {
    }
}
