/*
 * Plays through the game's main paths with real touch events. Launch lands in the intro and then
 * the menu at a scale computed from the display. The tests cover a round with multi-finger hits,
 * game over and restart, and the fifth hole ending a game. They also cover the pause menu's
 * toggles, the bomb, freeze and retry items, and buying in the shop with coins. Most tests load a
 * save string first, so objects stand on known cells.
 */
package com.evrazo.molehunter;

import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest extends GameTestBase {

    @Test
    public void startsToTheMenu() {
        launch(null);
        DisplayMetrics metrics = act.getResources().getDisplayMetrics();
        // Expected scale in whole fifths, never under 1; on a 480x800 display min(2400/96=25,
        // 4000/166=24) is 24, times 0.2 gives 4.8.
        float scale = Math.max(1, Math.min(metrics.widthPixels * 5 / 96, metrics.heightPixels * 5 / 166) * 0.2f);
        assertEquals(scale, act.scale, 0.001f);
        assertEquals((int) (96 * scale), view.getLayoutParams().width);
        assertEquals((int) (166 * scale), view.getLayoutParams().height);
        assertTrue(act.menu_music.isPlaying());

        // Eight intro steps leave no buttons, so the tap misses; the ninth step brings them.
        steps(8);
        tap(48, 100);
        assertFalse("no start button during the intro", view.game_started);
        steps(1);
        tap(14, 14);
        assertTrue("the scores button asks for sign-in", view.waiting);
        // waiting is cleared by hand because no sign-in result ever comes back here.
        view.waiting = false;
        tap(48, 100);
        assertTrue(view.game_started);
    }

    @Test
    public void playsARound() {
        // A mole at cell 1,3 and a bomb at cell 3,3, with both counters at zero.
        launch("0h0s0c0f0b0r2@Mx1y3f3t0@Bx3y3f3t0@");
        play();
        resume();
        assertTrue(view.game_started);
        assertTrue(act.music.isPlaying());
        assertFalse(act.menu_music.isPlaying());

        View frame = act.findViewById(R.id.frame);
        // The first finger rests on empty field at 60,120; the second, with pointer index 1, lands
        // on 32,88, which is cell 1,3 (16+1*16, 40+3*16).
        frame.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 60, 120));
        frame.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                60, 120, 32, 88));
        assertEquals("a second finger hits the mole", 10, view.score);
        // Hitting the bomb ends the round.
        tapCell(3, 3);
        assertEquals(1, view.game_over);

        // Nine frames are drawn before the restart tap at 45,126, which the asserts expect to
        // start a fresh round at level 1.
        draws(9);
        tap(45, 126);
        assertEquals(0, view.game_over);
        assertEquals(0, view.score);
        assertEquals(1, view.level);
        // The hiscore keeps the lost round's 10 points.
        assertEquals(10, view.hiscore);
        // Spawning is not tied to a fixed step, so this steps up to 1000 times until a mole
        // appears.
        for (int i = 0; i < 1000 && view.moles == 0; i++) {
            steps(1);
        }
        assertTrue("moles spawn", view.moles > 0);
    }

    /** A touch event at the given field points, one finger each, as the activity's frame receives it. */
    private MotionEvent fingers(int action, float... points) {
        // Points come in x,y pairs, one pointer each, with pointer ids 0 to n-1.
        int n = points.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Field points become the frame's pixels: scaled, then offset by the view's place in
            // it; 32 at scale 2 with left 10 gives 74.
            coords[i].x = view.getLeft() + points[2 * i] * act.scale;
            coords[i].y = view.getTop() + points[2 * i + 1] * act.scale;
        }
        // n pointers, no meta or button state, precision 1, device 0, no edge flags, from the
        // touchscreen.
        return MotionEvent.obtain(0, 0, action, n, ids, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void fifthHoleEndsTheGame() {
        // Five moles left alone; four reach their end on the first step and the last one, a frame
        // behind, on the second.
        launch("0h0s0c0f0b0r5@Mx0y3f3t39@Mx1y3f3t39@Mx2y3f3t39@Mx3y3f3t39@Mx4y3f3t38@");
        play();
        resume();
        steps(1);
        assertEquals(4, view.holes);
        assertEquals(0, view.game_over);
        steps(1);
        assertEquals(5, view.holes);
        assertTrue(view.game_over > 0);
    }

    @Test
    public void pausesWithSettings() {
        launch(null);
        play();
        pauseByBar();
        assertTrue(view.pause);
        // The pause menu's toggles sit at x 14: sound at y 132, music at 145, vibration at 158;
        // each tap flips one.
        tap(14, 132);
        assertFalse(view.conf_sound);
        tap(14, 145);
        assertFalse(view.conf_music);
        tap(14, 158);
        assertFalse(view.conf_vibro);
        tap(14, 132);
        assertTrue(view.conf_sound);
        assertTrue(view.pause);
        // A tap on open field resumes.
        tap(60, 80);
        assertFalse(view.pause);

        // The options-menu call flips pause both ways, while back only pauses.
        act.onCreateOptionsMenu(null);
        assertTrue(view.pause);
        act.onCreateOptionsMenu(null);
        assertFalse(view.pause);
        act.onBackPressed();
        assertTrue(view.pause);
    }

    @Test
    public void usesItems() {
        // Score 40, one freeze, one bomb, one retry, moles at 0,3 and 1,3, and a bomb at 2,3.
        launch("0h40s0c1f1b1r3@Mx0y3f3t0@Mx1y3f3t0@Bx2y3f3t39@");
        play();
        resume();
        pauseByBar();
        // The bomb item at 36,28 uses up the bomb, clears both moles, leaves the field bomb and
        // resumes the game.
        tap(36, 28);
        assertEquals(0, view.boom);
        assertEquals(0, view.moles);
        assertEquals(1, view.bombs);
        assertFalse(view.pause);

        pauseByBar();
        // The freeze item sets froze to 100.
        tap(12, 28);
        assertEquals(0, view.frozen);
        assertEquals(100, view.froze);
        steps(1);
        // A frozen bomb still ends the game when tapped.
        tapCell(2, 3);
        assertEquals("the frozen bomb is still there", 1, view.game_over);

        draws(9);
        // On the game-over screen, 12,28 spends the retry; the round goes on with its 40 points
        // and an empty field.
        tap(12, 28);
        assertEquals(0, view.retry);
        assertEquals(0, view.game_over);
        assertEquals(40, view.score);
        assertEquals(0, view.moles + view.bombs + view.holes);
    }

    @Test
    public void buysInTheShop() {
        // 33 coins and nothing on the field.
        launch("0h0s33c0f0b0r0@");
        menu();
        tap(48, 160);
        assertTrue(view.open_shop);
        // The three items in the shop's rows at y 37, 61 and 85 together cost exactly 33, so a
        // second freeze cannot be afforded and changes nothing.
        tap(52, 37);
        tap(52, 61);
        tap(52, 85);
        assertEquals(1, view.frozen);
        assertEquals(1, view.boom);
        assertEquals(1, view.retry);
        assertEquals(0, view.count);
        tap(52, 37);
        assertEquals(1, view.frozen);
        assertEquals(0, view.count);

        act.onBackPressed();
        assertFalse(view.open_shop);
        assertFalse(act.isFinishing());
        tap(48, 160);
        // A tap on the top bar while in the shop leaves the shop.
        pauseByBar();
        assertFalse(view.open_shop);
    }
}
