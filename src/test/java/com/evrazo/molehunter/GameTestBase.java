package com.evrazo.molehunter;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Builds GameActivity as Android does and drives its GameView the way a player and GameThread do:
 * touches in the field's 96x166 coordinates times the scale, gameStep and gameDraw per frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase {

    protected ActivityController<GameActivity> controller;
    protected GameActivity act;
    protected GameView view;

    @Before
    public void host() {
        // Robolectric's MediaPlayer fails on a source it has no media info for; an empty one lets
        // the game's music play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Sign-in, achievements and scores are static and outlive a test, so each test starts
        // signed out with none unlocked or submitted.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        AchievementsClient.unlocked.clear();
        LeaderboardsClient.best.clear();
    }

    /** Starts the activity over the given saved round, or over whatever is saved when null. */
    protected void launch(String save) {
        if (save != null) {
            // Written before the activity is built, since the round is read back as it starts.
            prefs().edit().putString("save_game", save).commit();
        }
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        act = controller.get();
        view = act.view;
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("savegame", 0);
    }

    protected void touch(int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * act.scale, y * act.scale, 0));
    }

    protected void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Taps the middle of the field cell that a restored object stands on. */
    protected void tapCell(int x, int y) {
        // Cells are 16 units apart from (16, 40); cell (2, 3) is tapped at (48, 88).
        tap(16 + x * 16, 40 + y * 16);
    }

    protected void steps(int n) {
        for (int i = 0; i < n; i++) {
            view.gameStep();
        }
    }

    protected void draws(int n) {
        for (int i = 0; i < n; i++) {
            view.gameDraw();
        }
    }

    /** Runs the intro until the menu's buttons are there. */
    protected void menu() {
        // Nine steps: after eight the start button is not there yet.
        steps(9);
    }

    /** Presses the menu's start button. */
    protected void play() {
        menu();
        tap(48, 100);
    }

    /** Touches the field clear of objects and buttons, which ends the pause a restored round starts in. */
    protected void resume() {
        tap(90, 150);
    }

    /** Taps the top bar, which pauses a running game. */
    protected void pauseByBar() {
        tap(48, 8);
    }
}
