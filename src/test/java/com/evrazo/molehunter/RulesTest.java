/*
 * Checks game rules by calling GameView and GameObject directly or by driving the view. It covers
 * the score thresholds between levels, the combo bonus, the life of a mole (hit, die, freeze,
 * leave a hole), and that buttons fire only on press and release inside them. It also checks that
 * demo moles free the field when the menu closes, that a save string round-trips, and that damaged
 * saves start fresh. Private fields are read by reflection.
 */
package com.evrazo.molehunter;

import android.view.MotionEvent;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RulesTest extends GameTestBase {

    @Test
    public void levelsChangeAtTheirScores() {
        launch(null);
        // Fourteen thresholds give fifteen levels; one below threshold i is level i+1 and at it
        // level i+2, so 99 gives 1 and 100 gives 2.
        int[] thresholds = {100, 300, 500, 1_000, 2_000, 3_000, 4_000, 5_000, 7_000, 10_000, 15_000, 20_000, 30_000, 50_000};
        for (int i = 0; i < thresholds.length; i++) {
            view.checkLevel(thresholds[i] - 1);
            assertEquals(i + 1, view.level);
            // coin_exist is set each time so that only a level change can clear it.
            view.coin_exist = true;
            view.checkLevel(thresholds[i]);
            assertEquals(i + 2, view.level);
            assertFalse("a new level lets a coin appear", view.coin_exist);
            view.coin_exist = true;
            view.checkLevel(thresholds[i] + 1);
            assertTrue("nothing changes within a level", view.coin_exist);
        }
    }

    @Test
    public void fastKillsPayAComboBonus() {
        launch(null);
        play();
        // Three kills in one step pay 3*10 plus a 50 combo bonus, 80 in all.
        view.addBonus(false);
        view.addBonus(false);
        view.addBonus(false);
        steps(1);
        assertEquals(30 + 50, view.score);
        // One kill per step pays just 10 each: 80+30 = 110.
        for (int i = 0; i < 3; i++) {
            view.addBonus(false);
            steps(1);
        }
        assertEquals("a combo that decays pays nothing", 110, view.score);
    }

    @Test
    public void objectsLiveFreezeAndDie() {
        launch(null);
        play();
        // A mole at field point 8,80, which is cell 0,3 when x is 16+col*16 and y is 40+row*16
        // with the offset taken off.
        GameObject mole = new GameObject(8, 80, view.mole);
        mole.click();
        assertFalse("too early to hit", mole.isDead());
        // It cannot be hit until two steps have passed.
        mole.step();
        mole.step();
        mole.click();
        assertTrue(mole.isDead());
        assertEquals(10, view.score);
        // Three dying frames return true; the fourth returns false.
        assertTrue(mole.step());
        assertTrue(mole.step());
        assertTrue(mole.step());
        assertFalse("the dying frames end", mole.step());

        GameObject other = new GameObject(24, 80, view.mole);
        // Frozen, a mole still runs its first three frames at 1/40 each, then holds at 3/40.
        view.froze = 100;
        other.step();
        other.step();
        other.step();
        assertEquals("first frames run while frozen", 3 / 40f, other.getTime(), 0.001f);
        other.step();
        assertEquals("then it stands still", 3 / 40f, other.getTime(), 0.001f);
        view.froze = 0;
        // 36 more steps reach 39/40; the next one, the 40th, turns the mole into a hole.
        for (int i = 0; i < 36; i++) {
            other.step();
        }
        assertEquals(0, view.holes);
        other.step();
        assertEquals("a mole left alone leaves a hole", 1, view.holes);
        assertTrue(other.step());
        assertTrue(other.step());
        assertFalse(other.step());
    }

    @Test
    public void buttonFiresOnlyWhenReleasedInside() {
        launch(null);
        menu();
        // Pressing and releasing in different places fires neither button.
        touch(MotionEvent.ACTION_DOWN, 48, 100);
        touch(MotionEvent.ACTION_UP, 48, 140);
        assertFalse(view.game_started);
        touch(MotionEvent.ACTION_DOWN, 48, 140);
        touch(MotionEvent.ACTION_UP, 48, 100);
        assertFalse(view.game_started);
        tap(48, 100);
        assertTrue(view.game_started);
    }

    /**
     * Menu demo moles take cells in matrix; opening the shop or starting a game must leave every
     * cell at 0.
     */
    @Test
    public void demoMolesFreeTheirCellsWhenTheMenuCloses() throws Exception {
        launch(null);
        menu();
        awaitDemoMole();
        tap(48, 160);
        assertTrue(view.open_shop);
        assertFieldFree();

        act.onBackPressed();
        menu();
        awaitDemoMole();
        tap(48, 100);
        assertTrue(view.game_started);
        assertFieldFree();
    }

    private void awaitDemoMole() throws Exception {
        Field demostack = GameView.class.getDeclaredField("demostack");
        demostack.setAccessible(true);
        // Demo moles appear at no fixed step, so this steps up to 10000 times until one is on
        // demostack.
        for (int i = 0; i < 10_000 && ((List<?>) demostack.get(view)).isEmpty(); i++) {
            steps(1);
        }
        assertFalse(((List<?>) demostack.get(view)).isEmpty());
    }

    private void assertFieldFree() throws Exception {
        Field matrix = GameView.class.getDeclaredField("matrix");
        matrix.setAccessible(true);
        for (byte[] column : (byte[][]) matrix.get(view)) {
            for (byte cell : column) {
                assertEquals("no cell stays taken", 0, cell);
            }
        }
    }

    @Test
    public void saveIsReadBack() {
        // saveGame writes back exactly what was read, with one hole, one mole, one bomb and one
        // coin; level 3 follows from score 320.
        String save = "500h320s7c1f2b3r4@Hx1y1@Mx2y3f2t5@Bx3y4f3t6@Cx4y5f4t7@";
        launch(save);
        assertEquals(3, view.level);
        assertEquals(save, view.saveGame());

        // One mole at its last frame becomes a hole after one step.
        launch("0h0s0c0f0b0r1@Mx0y3f3t39@");
        play();
        resume();
        steps(1);
        assertEquals(1, view.holes);
        String saved = view.saveGame();
        assertTrue(saved.contains("@Hx0y3"));
        assertFalse("a mole that left is saved as its hole alone", saved.contains("@Mx0y3"));
    }

    @Test
    public void lostOrDamagedSavesStartAFreshRound() {
        // A save whose five holes already end the game is dropped, so score 200 is not restored.
        launch("0h200s0c0f0b0r5@Hx0y0@Hx1y0@Hx2y0@Hx3y0@Hx4y0@");
        assertEquals(0, view.holes);
        assertEquals(0, view.score);
        assertEquals(1, view.level);

        // With X where a number belongs, hiscore, coins and freeze are still kept, but the round
        // itself restarts.
        launch("500h320s7c1fXb3r0@");
        assertEquals(500, view.hiscore);
        assertEquals(7, view.count);
        assertEquals(1, view.frozen);
        assertEquals(0, view.score);
        assertEquals(1, view.level);
    }
}
