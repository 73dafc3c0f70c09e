/*
 * Checks the game's use of billing and Play services through library classes whose state lives in
 * static fields. GameTestBase signs out and clears unlocked achievements and best scores before
 * each test. The tests cover coin purchases failing and succeeding, sign-in from the scores button
 * (success, cancel, and silent sign-in on resume), score submission and the leaderboard,
 * achievements unlocked at a level, and the logo's store link.
 */
package com.evrazo.molehunter;

import android.app.Activity;
import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServicesTest extends GameTestBase {

    @Test
    public void buysCoinsForMoney() {
        launch(null);
        menu();
        tap(48, 160);
        // The coin pack at 57,117; an unpaid purchase reports an error, so buy_error shows,
        // waiting ends and no coins arrive.
        tap(57, 117);
        assertEquals(act.getString(R.string.buy_error), ShadowToast.getTextOfLatestToast());
        assertFalse(view.waiting);
        assertEquals(0, view.count);

        // payNextPurchase pays only the next purchase: this pack gives 30 coins, and the next, at
        // 57,141, gives 200 more, making 230.
        BillingProcessor.payNextPurchase();
        tap(57, 117);
        assertEquals(act.getString(R.string.buy_success), ShadowToast.getTextOfLatestToast());
        assertEquals(30, view.count);
        BillingProcessor.payNextPurchase();
        tap(57, 141);
        assertEquals(230, view.count);
        assertFalse(view.waiting);
    }

    @Test
    public void signsInForTheLeaderboard() {
        launch("700h0s0c0f0b0r0@");
        menu();
        tap(14, 14);
        // The scores button starts sign-in for a result and sets waiting, which blocks the menu's
        // start button.
        ShadowActivity.IntentForResult signIn = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        assertTrue(view.waiting);
        tap(48, 100);
        assertFalse("input waits for the sign-in", view.game_started);

        // The result names an account; the name is shown, hiscore 700 is submitted, and the
        // leaderboard opens.
        shadowOf(act).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "Ann"));
        assertFalse(view.waiting);
        assertEquals("Ann", view.name);
        assertEquals(Long.valueOf(700), LeaderboardsClient.best.get(act.getString(R.string.leaderboard)));
        Intent board = shadowOf(act).getNextStartedActivity();
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, board.getAction());
    }

    @Test
    public void cancelledSignInShowsTheError() {
        launch(null);
        menu();
        tap(14, 14);
        // A cancelled sign-in with no data shows sign_error and starts no leaderboard.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(act.getString(R.string.sign_error), ShadowToast.getTextOfLatestToast());
        assertFalse(view.waiting);
        assertNull(view.name);
        assertNull(shadowOf(act).getNextStartedActivity());

        // Without an account, achievements start sign-in instead.
        act.showAchievements();
        assertEquals("achievements ask for sign-in first", GoogleSignInClient.ACTION_SIGN_IN,
                shadowOf(act).getNextStartedActivity().getAction());
    }

    @Test
    public void unlocksAchievementsWhileSignedIn() {
        // Puts an account in place before launch, so the silent sign-in on resume finds it.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "Ann"));
        // Score 2990 plus 10 for the mole is 3000, the threshold for level 7, which unlocks two
        // achievements.
        launch("0h2990s0c0f0b0r1@Mx1y3f3t0@");
        assertEquals("signed in silently on resume", "Ann", view.name);
        play();
        resume();
        tapCell(1, 3);
        assertEquals(7, view.level);
        assertEquals(2, AchievementsClient.unlocked.size());
        assertTrue(AchievementsClient.unlocked.contains("CgkI4qGowqUCEAIQBw"));
        assertTrue(AchievementsClient.unlocked.contains("CgkI4qGowqUCEAIQBg"));

        act.showAchievements();
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shadowOf(act).getNextStartedActivity().getAction());
    }

    @Test
    public void logoOpensTheStorePage() {
        launch(null);
        // The logo at 48,50 works even during the intro and opens the game's store page.
        tap(48, 50);
        Intent page = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("market://details?id=com.evrazo.molehunter", page.getDataString());
    }
}
