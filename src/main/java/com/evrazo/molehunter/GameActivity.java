/*
 * Hosts the game: builds a centred GameView scaled to the screen, switches between a menu music
 * loop and a gameplay loop as the view's state changes, and saves settings and the game to
 * preferences on pause. It also runs in-app purchases through a BillingProcessor and Play Games
 * sign-in, leaderboards and achievements. onCreate must run before onPostCreate, which creates the
 * view that every lifecycle, back-key and billing callback then reads. Sign-in is attempted
 * silently on each resume; an explicit sign-in starts from showLeaderboard or showAchievements and
 * ends in onActivityResult.
 */
package com.evrazo.molehunter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GameActivity extends Activity implements BillingProcessor.IBillingHandler {

    /**
     * Static handle to the running activity, set in onCreate; calculateScale reads resources
     * through it, so it must be assigned first.
     */
    protected static Activity act;

    public float scale;

    private FrameLayout frame;

    public final String ONE_BUCKS_ID = "one_bucks";
    public final String FIVE_BUCKS_ID = "five_bucks";
    /**
     * Base width and height of the game view; calculateScale fits this 96 by 166 box to the screen
     * and onPostCreate multiplies both by scale.
     */
    public final int w = 96;
    public final int h = 166;
    public final int c = 16;

    private BillingProcessor bp;
    private GoogleSignInClient mGoogleSignInClient;
    private AchievementsClient mAchievementsClient;
    private LeaderboardsClient mLeaderboardsClient;
    private EventsClient mEventsClient;
    private PlayersClient mPlayersClient;

    private static final int RC_UNUSED = 5001;
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;
    private final String PAGE_MK = "market://details?id=com.evrazo.molehunter";
    private final String PAGE_URL = "https://play.google.com/store/apps/details?id=com.evrazo.molehunter";


    /**
     * The gameplay loop plays while view.game_started is true and menu_music plays otherwise; the
     * lifecycle and back-key handlers keep only one of them running.
     */
    public MediaPlayer music;
    public MediaPlayer menu_music;

    public GameView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Toast.makeText(this, R.string.billing_error, Toast.LENGTH_LONG).show();
        }
        bp = new BillingProcessor(this, getString(R.string.billing), this);
        bp.initialize();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        menu_music = MediaPlayer.create(this, R.raw.mole_startgame);
        menu_music.setLooping(true);

        music = MediaPlayer.create(this, R.raw.mole_gameplay);
        music.setLooping(true);

        act = this;

        // Must stay after act = this, because calculateScale reads display metrics through act.
        calculateScale();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Created here rather than in onCreate, so scale is already known when the layout size is
        // computed below.
        view = new GameView(getBaseContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (w * scale), (int) (h * scale));
        params.gravity = Gravity.CENTER;
        frame = findViewById(R.id.frame);
        frame.addView(view, params);
    }

    /**
     * Multiplying by 5 before the integer division and then by 0.2 rounds the ratio down to a
     * multiple of 0.2. For a 1080 by 1920 screen: x = 5400 / 96 = 56, y = 9600 / 166 = 57, so
     * scale = 11.2 and the view is 1075 by 1859 pixels.
     */
    private void calculateScale() {
        // set scale factor from the smaller screen ratio, never below 1
        DisplayMetrics displayMetrics = act.getResources().getDisplayMetrics();
        int x = displayMetrics.widthPixels * 5 / w;
        int y = displayMetrics.heightPixels * 5 / h;
        if (x < y) {
            scale = (x) * 0.2f;
        } else {
            scale = (y) * 0.2f;
        }
        if (scale < 1) {
            scale = 1;
        }
    }

    /**
     * Synchronized so two saves cannot interleave their edits; clear() drops every other key in
     * the "savegame" file before the four values are written, and apply() commits in the
     * background.
     */
    public synchronized void saveConf() {
        // save configuration
        SharedPreferences settings = getSharedPreferences("savegame", MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();

        ed.clear();
        ed.putString("save_game", view.saveGame());
        ed.putBoolean("vibro", view.conf_vibro);
        ed.putBoolean("sound", view.conf_sound);
        ed.putBoolean("music", view.conf_music);
        ed.apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A running, unfinished game is paused only if it is not already paused; a finished game
        // keeps its state but its music still stops.
        if (view.game_started) {
            if (view.game_over == 0) {
                if (!view.pause)
                view.pauseGame();
            }
            music.pause();
        } else {
            menu_music.pause();
        }
        // Saves on every pause, so leaving the app never loses more than the current session's
        // unsaved changes.
        saveConf(); 
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bp != null) {
            bp.release();
        }
        // Each player is paused and reset before release, so neither is left playing once the
        // activity is gone.
        music.pause();
        music.reset();
        music.release();

        menu_music.pause();
        menu_music.reset();
        menu_music.release();
        view.sounds.release();
    }	

    @Override
    protected void onResume() {
        super.onResume();
        if (view.game_started) {

            // Gameplay music restarts only while the game is unfinished; after game over it stays
            // silent until the player returns to the menu.
            if (view.game_over == 0) {                
                if (!music.isPlaying()) {
                    music.start();
                }               
            }

        } else {
            if (!menu_music.isPlaying()) {
                menu_music.start();
            }

        }

        // Runs on every resume, so the Play Games clients are rebuilt whenever a previous sign-in
        // is still valid.
        signInSilently();
    }

    /**
     * Used as a pause toggle rather than a real menu: a running game flips between paused and
     * unpaused, and returning false keeps any options menu from showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (view.game_started) {
            if (view.game_over == 0) {
                if (view.pause) {
                    view.unpauseGame();
                } else {
                    view.pauseGame();
                }
            }
        }
        return false;
    }

    public void onBackPressed() {
        if (view.game_started) {
            // From a paused or finished game, back saves and returns to the menu with the menu
            // loop restarted from its start; during play it only pauses.
            if (view.pause || (view.game_over > 0)) {
                saveConf();

                view.closeGame();
                if (music.isPlaying()) {
                    music.pause();
                }
                if (!menu_music.isPlaying()) {
                    menu_music.seekTo(0);
                    menu_music.start();
                }
            } else {
                view.pauseGame();
            }
        } else {
            // In the menu, back is ignored while waiting is true, which startSignInIntent sets
            // until onActivityResult clears it; otherwise it closes the shop first and only then
            // finishes the activity.
            if (!view.waiting) {
                if (view.open_shop) {
                    view.closeShop();
                } else {
                    finish();
                }
            }
        }
    }

    public void gotoGoogle() {
        // go to google play
        try {
            // If no installed app handles the store scheme, startActivity throws
            // ActivityNotFoundException and the web page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE_MK)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE_URL)));
        }
    }

    public void onBillingInitialized() {

    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Toast.makeText(this, R.string.buy_success, Toast.LENGTH_LONG).show();
        // The purchase is consumed before coins are granted, so the same product can be bought
        // again.
        bp.consumePurchase(productId);
        view.buyCoins(productId);
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Toast.makeText(this, R.string.buy_error, Toast.LENGTH_LONG).show();
        view.buyError();
    }

    /**
     * The result arrives in onProductPurchased or onBillingError, after the billing library has
     * handled the purchase screen's result passed on from onActivityResult.
     */
    public void donate(String product_id) {
        bp.purchase(this, product_id);
    }

    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    private void signInSilently() {
        // Success goes to onConnected with the restored account; any failure clears the clients
        // through onDisconnected, so later pushes are skipped.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            // The signed in account is stored in the task's result.
                            onConnected(task.getResult());
                        } else {
                            // Player will need to sign-in explicitly using via UI.
                            onDisconnected();
                        }
                    }
                });
    }

    private void startSignInIntent() {
        view.waiting = true;
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    private void signOut() {
        if (!isSignedIn()) {
            return;
        }
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        onDisconnected();
                    }
                });
    }

    /**
     * waiting is cleared for every returning activity, and the billing processor sees each result
     * before the sign-in check below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // connect back after logging in
        view.waiting = false;
        // In BP
        bp.handleActivityResult(requestCode, resultCode, data);
        // In game
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
                // A successful explicit sign-in goes straight to the leaderboard, whether it was
                // started from showLeaderboard or showAchievements.
                showLeaderboard();
            } catch (ApiException apiException) {
                apiException.printStackTrace();
                Toast.makeText(getBaseContext(), R.string.sign_error, Toast.LENGTH_LONG).show();
                // On a failed sign-in the view is told through buyError, and the clients are
                // cleared.
                view.buyError();
                onDisconnected();
            }
        }

    }

    /**
     * Popups are shown over the game frame; the player's display name is fetched asynchronously
     * and set to an empty string if the request fails, while the high score is submitted at once
     * without waiting for it.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Games.getGamesClient(this, googleSignInAccount).setViewForPopups(findViewById(R.id.frame));
        mAchievementsClient = Games.getAchievementsClient(this, googleSignInAccount);
        mLeaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount);
        mEventsClient = Games.getEventsClient(this, googleSignInAccount);
        mPlayersClient = Games.getPlayersClient(this, googleSignInAccount);

        mPlayersClient.getCurrentPlayer()
                .addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(Task<Player> task) {
                        String displayName = "";
                        if (task.isSuccessful()) {
                            displayName = task.getResult().getDisplayName();
                        } else {
                            task.getException().printStackTrace();

                        }
                        view.name = displayName;
                    }
                });
        pushAccomplishments();
    }

    private void onDisconnected() {
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        mPlayersClient = null;
    }

    /**
     * Skipped unless signed in and onConnected has created the leaderboard client; submits
     * view.hiscore as the score.
     */
    public void pushAccomplishments() {
        if (!isSignedIn() || mLeaderboardsClient == null) {
            return;
        }
        mLeaderboardsClient.submitScore(getString(R.string.leaderboard), view.hiscore);
    }

    public void pushAccomplishments(int level) {
        if (!isSignedIn()) {
            return;
        }

        if (mAchievementsClient != null) {
            // each milestone also unlocks all lower ones
            switch (level) {
                case 15:
                    mAchievementsClient.unlockImmediate("CgkI4qGowqUCEAIQDA");
                case 13:
                    mAchievementsClient.unlockImmediate("CgkI4qGowqUCEAIQCw");
                case 11:
                    mAchievementsClient.unlockImmediate("CgkI4qGowqUCEAIQCg");
                case 10:
                    mAchievementsClient.unlockImmediate("CgkI4qGowqUCEAIQCQ");
                case 9:
                    mAchievementsClient.unlockImmediate("CgkI4qGowqUCEAIQCA");
                case 7:
                    mAchievementsClient.unlockImmediate("CgkI4qGowqUCEAIQBw");
                case 5:
                    mAchievementsClient.unlockImmediate("CgkI4qGowqUCEAIQBg");
                    break;
            }
        }
    }

    public void showLeaderboard() {
        // The click sound plays before the sign-in check, so it is heard even when the sign-in
        // screen opens instead.
        if (view.conf_sound) {
            view.sounds.play(view.s_kill, 1, 1, 0, 0, 1);
        }
        if (!isSignedIn()) {
            startSignInIntent();
            return;
        }
        // Builds a new leaderboard client from the last account instead of using
        // mLeaderboardsClient, so it works even before onConnected has run.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        Games.getLeaderboardsClient(this, account)
                .getLeaderboardIntent(getString(R.string.leaderboard))
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                });
    }

    /**
     * Like showLeaderboard without the sound: when signed out it starts sign-in and returns, and
     * onActivityResult then opens the leaderboard rather than achievements.
     */
    public void showAchievements() {
        if (!isSignedIn()) {
            startSignInIntent();
            return;
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        Games.getAchievementsClient(this, account)
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                });
    }



}
