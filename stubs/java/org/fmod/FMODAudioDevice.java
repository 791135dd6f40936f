// Stand-in for FMOD's Java audio device: the native library `example` plays through libsox, so
// there is no device to open (a(Context)) or close (a()).
package org.fmod;

import android.content.Context;

public class FMODAudioDevice {
    public static void a(Context context) {
    }

    public static void a() {
    }
}
