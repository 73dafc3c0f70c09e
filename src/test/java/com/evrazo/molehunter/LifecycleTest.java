/*
 * Checks the game across the activity lifecycle. A round is saved when the activity pauses and is
 * read back on the next launch, the settings persist, and both players end on destroy. Back steps
 * out through pause, menu and shop to finishing. The drawing thread started by surfaceCreated
 * steps and draws until the surface is destroyed, and it finishes the activity when it cannot
 * draw.
 */
package com.evrazo.molehunter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LifecycleTest extends GameTestBase {

    @Test
    public void savesAndRestoresTheRound() {
        // Hiscore 500, score 320, 7 coins, one freeze, two bombs, three retries, then three
        // objects: a hole at 1,1 and moles at 2,3 and 3,4. The level comes out as 3 because 320
        // lies between the 300 and 500 thresholds.
        launch("500h320s7c1f2b3r3@Hx1y1@Mx2y3f2t5@Mx3y4f2t5@");
        play();
        assertTrue("a restored round starts paused", view.pause);
        resume();
        // Kills the mole at 2,3, taking the score from 320 to 330, which the relaunch expects.
        tapCell(2, 3);
        pauseByBar();
        // Pause-menu toggle at 14,158 switches vibration off; sound stays on, as the prefs show.
        tap(14, 158);
        // Pausing the activity is what writes the round and the settings to prefs.
        controller.pause();
        assertFalse(prefs().getBoolean("vibro", true));
        assertTrue(prefs().getBoolean("sound", false));
        controller.stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(act.music).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(act.menu_music).getState());

        // null launches over what the first activity saved.
        launch(null);
        assertEquals(500, view.hiscore);
        assertEquals(330, view.score);
        assertEquals(3, view.level);
        assertEquals(7, view.count);
        assertEquals(1, view.frozen);
        assertEquals(2, view.boom);
        assertEquals(3, view.retry);
        assertEquals(1, view.holes);
        // Only the untouched mole at 3,4 comes back; the hole at 1,1 is restored as well.
        assertEquals("the killed mole is not restored", 1, view.moles);
        assertFalse(view.conf_vibro);
    }

    @Test
    public void backStepsOut() {
        launch(null);
        play();
        // First back pauses the running game; the second leaves to the menu and swaps game music
        // for menu music.
        act.onBackPressed();
        assertTrue(view.pause);
        act.onBackPressed();
        assertFalse(view.game_started);
        assertTrue(act.menu_music.isPlaying());
        assertFalse(act.music.isPlaying());
        menu();
        // Opens the shop; back closes it without finishing, and only back from the plain menu
        // finishes the activity.
        tap(48, 160);
        act.onBackPressed();
        assertFalse(view.open_shop);
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void threadStepsDrawsAndStops() throws Exception {
        launch(null);
        AtomicInteger frames = new AtomicInteger();
        Bitmap screen = Bitmap.createBitmap(96, 166, Bitmap.Config.ARGB_8888);
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                frames.incrementAndGet();
                return new Canvas(screen);
            }
        };
        view.surfaceCreated(holder);
        // Polls for up to five seconds until at least ten frames have been locked.
        for (int i = 0; i < 100 && frames.get() < 10; i++) {
            Thread.sleep(50);
        }
        assertTrue(frames.get() >= 10);
        // The intro counter stops at 9, the same count menu() steps by hand.
        assertEquals("the intro was stepped", 9, view.starting);
        view.surfaceDestroyed(holder);
        // Allows 200 ms for the thread to see the destroyed surface, then checks that 300 ms more
        // add no frame.
        Thread.sleep(200);
        int drawn = frames.get();
        Thread.sleep(300);
        assertEquals(drawn, frames.get());
    }

    @Test
    public void threadGivesUpWhenDrawingFails() throws Exception {
        launch(null);
        // Robolectric's default FakeSurfaceHolder gives no canvas to draw on, so every frame
        // fails.
        view.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder());
        for (int i = 0; i < 100 && !act.isFinishing(); i++) {
            Thread.sleep(50);
        }
        assertTrue(act.isFinishing());
    }
}
