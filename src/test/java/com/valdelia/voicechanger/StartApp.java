/*
 * Starts MainActivity under Robolectric, draws its laid-out decor view into an ARGB_8888 bitmap
 * and writes it as PNG to target/screen.png, relative to the working directory.
 */
package com.valdelia.voicechanger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.FileOutputStream;

/** Starts the app under Robolectric and writes its screen to target/screen.png (README). */
public class StartApp extends VoiceChangerTestBase {
    @Test
    public void writeScreen() throws Exception {
        View screen = start().getWindow().getDecorView();
        // createBitmap throws if setup left the view with zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
