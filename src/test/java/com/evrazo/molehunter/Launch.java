/*
 * Starts GameActivity through Robolectric's full lifecycle and hands its GameView a fake surface
 * whose canvas draws into a bitmap the size of the scaled field. The view's own drawing then runs
 * for three seconds of wall time, the bitmap is written to target/screen.png, and the surface and
 * activity are torn down in that order.
 */
package com.evrazo.molehunter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;

/**
 * Starts the game as Android would, under Robolectric: `mvn -q test -Dtest=Launch`. It plays the
 * system's part only (media, a surface to draw on) and writes what the game drew to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Every media source gets an empty MediaInfo, so the activity's players can be prepared
        // with no real audio data behind them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        // Pixel size is the field size times scale, truncated; for a 96x166 field at scale 4.8
        // that is 460x796.
        Bitmap screen = Bitmap.createBitmap((int) (activity.scale * activity.w), (int) (activity.scale * activity.h),
                Bitmap.Config.ARGB_8888);
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                // Each lock wraps the same bitmap in a new Canvas, so every frame lands in screen
                // and the last one drawn is what gets saved.
                return new Canvas(screen);
            }
        };
        activity.view.surfaceCreated(holder);
        // A plain wait for frames from the drawing started by surfaceCreated; nothing checks how
        // many frames were drawn.
        Thread.sleep(3000);
        // The holder's monitor is held while writing, so no drawing that locks on the same holder
        // can run during the write.
        synchronized (holder) {
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The surface goes first so drawing stops before the activity is paused, stopped and
        // destroyed.
        activity.view.surfaceDestroyed(holder);
        controller.pause().stop().destroy();
    }
}
