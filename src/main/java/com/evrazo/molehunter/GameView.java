/*
 * Runs a grid game on an Android SurfaceView where moles, bombs and coins appear in cells and are
 * tapped, with an attract-mode menu, an item shop, combo scoring, score-based levels and a save
 * string. gameStep advances the simulation and gameDraw renders one frame into an off-screen
 * bitmap it returns, both driven from the GameThread the surface callbacks create and stop. The
 * two share the cell grid `matrix`, the object, effect and button lists, and many counters that
 * fade overlays or step sprite frames once per drawn frame. Touches, shop purchases and the pause
 * and game-over buttons change that state between frames. saveGame and loadGame turn the run, the
 * coin balance and the items into one delimited string and back.
 */
package com.evrazo.molehunter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registers itself as its own SurfaceHolder callback, so the surface lifecycle starts and stops
 * the game thread.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Live counts of moles and bombs on the board, compared against the per-level caps MOLES and
     * BOMBS when spawning.
     */
    public int moles = 0;
    public int bombs = 0;
    /**
     * Holes dug so far in this run; reaching HOLES ends the game in addHole.
     */
    public int holes = 0;
    public int score = 0;
    public int hiscore = 0;
    public int level = 1;
    /**
     * Number of spawn attempts per game step, raised by checkLevel from level 9 up.
     */
    public int repeat = 1;
    /**
     * Coin balance: raised by collected coins and bought packs, lowered by shop purchases.
     */
    public int count = 0;
    /**
     * `frozen`, `boom` and `retry` are owned item counts, bought in the shop and used up by frost,
     * badaboom and continueGame.
     */
    public int frozen = 0;
    public int boom = 0;
    public int retry = 0;
    /**
     * Set while a coin is on the board so at most one spawns; each level-up and each restart clear
     * it.
     */
    public boolean coin_exist = true;
    public boolean pause = false;
    /**
     * Game-over progress: 0 while playing, set to 1 by gameOver, then raised once per drawn frame
     * up to 10, when the end text appears.
     */
    public int game_over = 0;
    /**
     * Menu intro counter, 0 to 8, then 9 once the menu buttons have been added.
     */
    public int starting = 0;
    /**
     * Frames of frost overlay left, counted down in gameDraw only while not paused.
     */
    public int froze = 0;
    public boolean game_started = false;
    public boolean open_shop = false;
    /**
     * True while a paid purchase is pending; touches are ignored and a white veil is drawn until
     * buyCoins or buyError clears it.
     */
    public boolean waiting = false;

    /**
     * Shop prices in coins, and the coin amounts granted by the two paid packs.
     */
    public final int COST_FROZEN = 8;
    public final int COST_BOOM = 5;
    public final int COST_RETRY = 20;
    public final int ONE_BUCKS = 30;
    public final int FIVE_BUCKS = 200;

    private GameThread game_thread;

    /**
     * Per-level caps on moles and bombs, and the hole count that ends the game; checkLevel and
     * gameRestart overwrite the first two.
     */
    private int MOLES = 3;
    private int BOMBS = 3;
    private int HOLES = 5;
    /**
     * Chance per spawn attempt that anything is placed, then the chance that the placement is a
     * bomb and the chance that it is a coin.
     */
    private float create_chance = 0.1f;
    private float bomb_chance = 0.1f;
    private float coin_chance = 0.01f;

    /**
     * Sprite-bounce counters `f` (score), `fl` (level) and `fcc` (coin count) idle at 0; setting
     * one to 1 makes gameDraw step it 1, 2, 3 and wrap to 0 at f_max.
     */
    private final int f_max = 4;
    private int f = 0;
    private int fl = 0;
    /**
     * Frames left of the combo-bonus text that replaces the score in the HUD.
     */
    private int fc = 0;
    private int fcc = 0;
    /**
     * Phase in radians of the bobbing menu logo.
     */
    private double lg = 0.0;
    /**
     * Overlay alphas for the hole, level-up, coin and explosion flashes; gameDraw lowers each
     * frame until it reaches 0.
     */
    private int hole_alpha = 0;
    private int level_alpha = 0;
    private int coin_alpha = 0;
    private int boom_alpha = 0;
    /**
     * Text of the last combo award, such as "+50", shown while fc is running.
     */
    private String c_str;
    /**
     * Combo meter: +5 per mole kill in addBonus, -1 per game step, paid out and reset once it
     * reaches 14.
     */
    private int combo = 0;

    /**
     * Vibrator patterns of alternating off/on milliseconds starting with a delay; each is played
     * with repeat index -1, so it runs once.
     */
    private final long pat_add[] = { 0, 3 };
    private final long pat_hole[] = { 0, 30, 30, 30, 30, 30 };
    private final long pat_kill[] = { 0, 5 };
    private final long pat_bomb[] = { 0, 1_000 };
    private final long pat_click[] = { 0, 2, 10, 2 };
    private final long pat_badaboom[] = { 0, 200 };
    private final long pat_frost[] = { 0, 50, 300, 30, 400, 20, 500, 10 };
    private final long pat_buy[] = { 0, 50, 100, 50 };

    private final GameActivity act;
    private Vibrator vibrator;
    /**
     * Sample IDs returned by SoundPool.load, passed to play() for each game event.
     */
    public SoundPool sounds;
    public int s_add, s_hole, s_kill, s_bomb, s_level, s_coin, s_boom, s_frost, s_retry, s_buy, s_error;

    /**
     * Logical screen width and height and cell size, all in unscaled pixels taken from the
     * activity.
     */
    private final int w, h, c;
    private final float scale;
    /**
     * Grid size in cells, leaving a half-cell margin on each side and the top bar and a half cell
     * above the grid. For example, with c = 16 and w = 160, mw = (160 - 16) / 16 = 9; with h =
     * 240, mh = (240 - 24) / 16 = 13.
     */
    private final int mw, mh;
    /**
     * Cell states: 0 empty, 1 occupied by an object, 2 dug hole. Cell (x, y) is drawn with its
     * left edge at c/2 + x*c and its top at 2c + y*c.
     */
    private byte[][] matrix;
    /**
     * Menu demo objects and in-game objects are kept in separate lists; startGame and openShop
     * clear the demo cells in matrix before dropping demostack.
     */
    private ArrayList<GameObject> demostack, stack;
    private ArrayList<GameButton> buttons;
    private ArrayList<GameEffect> effects;
    /**
     * Scratch rectangles reused for every sub-sprite blit in gameDraw, so each use must set them
     * first.
     */
    private final Rect r_source, r_dest;
    private final Typeface font;
    private final String GAME_OVER, RETRY, PAUSE, COMBO, HISCORE, MONEY;

    public final Bitmap bar, money, mole, bomb, hole, coin, coins, start, shop, tool, logo, bonus,
                                scores, vibro, sound, music, noise, shot;
    private final Paint paint;
    public final Bitmap land;
    /**
     * Off-screen frame buffer at logical resolution; gameDraw paints it through `canvas` and
     * returns it for the caller to present.
     */
    private final Bitmap bitmap;
    private final Canvas canvas;
    public boolean conf_music, conf_sound, conf_vibro;
    public String name;

    /**
     * Order matters: the grid, lists and sound samples must exist before loadGame restores
     * objects, and the config flags must be read before the switch calls apply them.
     */
    public GameView(Context context) {
        super(context);

        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        act = (GameActivity)GameActivity.act;
        vibrator = (Vibrator)act.getSystemService(Context.VIBRATOR_SERVICE);

        // Up to 10 samples may play at once on the music stream, with default quality.
        sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        s_add = sounds.load(act.getBaseContext(), R.raw.s_add, 1);
        s_hole = sounds.load(act.getBaseContext(), R.raw.s_hole, 1);
        s_kill = sounds.load(act.getBaseContext(), R.raw.s_kill, 1);
        s_bomb = sounds.load(act.getBaseContext(), R.raw.s_bomb, 1);
        s_level = sounds.load(act.getBaseContext(), R.raw.s_level, 1);
        s_coin = sounds.load(act.getBaseContext(), R.raw.s_coin, 1);
        s_boom = sounds.load(act.getBaseContext(), R.raw.s_boom, 1);
        s_frost = sounds.load(act.getBaseContext(), R.raw.s_frost, 1);
        s_retry = sounds.load(act.getBaseContext(), R.raw.s_retry, 1);
        s_buy = sounds.load(act.getBaseContext(), R.raw.s_buy, 1);
        s_error = sounds.load(act.getBaseContext(), R.raw.s_error, 1);

        w = act.w;
        h = act.h;
        c = act.c; // 16
        scale = act.scale; 
        mw = (w - c) / c;
        mh = (h - c - c / 2) / c;

        matrix = new byte[mw][mh];
        demostack = new ArrayList<GameObject>();
        stack = new ArrayList<GameObject>();
        buttons = new ArrayList<GameButton>();
        effects = new ArrayList<GameEffect>();

        // Initial source and destination for the top-right money icon; gameDraw resets both before
        // each use.
        r_source = new Rect(f * 10, 0, f * 10 + 10, 10);
        r_dest = new Rect(w - 12, 3, w - 2, 13);

        font = Typeface.createFromAsset(act.getAssets(), "font.ttf");

        Resources resources = act.getResources();

        GAME_OVER = resources.getString(R.string.game_over);
        RETRY = resources.getString(R.string.retry);
        PAUSE = resources.getString(R.string.pause);
        COMBO = resources.getString(R.string.combo);
        HISCORE = resources.getString(R.string.hi_score);
        MONEY = resources.getString(R.string.money);

        bar = BitmapFactory.decodeResource(resources, R.drawable.bar);
        money = BitmapFactory.decodeResource(resources, R.drawable.money);
        mole = BitmapFactory.decodeResource(resources, R.drawable.mole);
        bomb = BitmapFactory.decodeResource(resources, R.drawable.bomb);
        hole = BitmapFactory.decodeResource(resources, R.drawable.hole);
        coin = BitmapFactory.decodeResource(resources, R.drawable.coin);
        coins = BitmapFactory.decodeResource(resources, R.drawable.coins);
        start = BitmapFactory.decodeResource(resources, R.drawable.start);
        shop = BitmapFactory.decodeResource(resources, R.drawable.shop);
        tool = BitmapFactory.decodeResource(resources, R.drawable.tool);
        logo = BitmapFactory.decodeResource(resources, R.drawable.logo);
        bonus = BitmapFactory.decodeResource(resources, R.drawable.bonus);
        scores = BitmapFactory.decodeResource(resources, R.drawable.scores);
        vibro = BitmapFactory.decodeResource(resources, R.drawable.vibro);
        sound = BitmapFactory.decodeResource(resources, R.drawable.sound);
        music = BitmapFactory.decodeResource(resources, R.drawable.music);
        noise = BitmapFactory.decodeResource(resources, R.drawable.noise);
        shot = BitmapFactory.decodeResource(resources, R.drawable.shot);

        paint = new Paint();
        // Anti-aliasing, dithering and bitmap filtering are all off, so scaled pixel art and the
        // font stay sharp.
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setFilterBitmap(false);
        paint.setTypeface(font);
        paint.setTextSize(20);

        land = BitmapFactory.decodeResource(resources, R.drawable.land);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // Settings and the save string live in the private "savegame" preferences under the keys
        // music, sound, vibro and save_game.
        SharedPreferences preferences = act.getSharedPreferences("savegame", Context.MODE_PRIVATE);
        conf_music = preferences.getBoolean("music", true);
        conf_sound = preferences.getBoolean("sound", true);
        conf_vibro = preferences.getBoolean("vibro", true);
        // The empty default stands for "no save", which loadGame skips.
        loadGame(preferences.getString("save_game", ""));

        // Passing false applies the stored settings without toggling them: the volumes are set and
        // the sound and vibration cues play if enabled.
        switchSound(false);
        switchMusic(false);
        switchVibro(false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    /**
     * Builds and starts a game thread when none is held; surfaceDestroyed drops the reference, so
     * a re-created surface normally gets a fresh thread, and the else branch only resumes a held
     * thread whose run flag is off.
     */
    @Override 
    public void surfaceCreated(SurfaceHolder holder) {
        if (game_thread == null) {
            game_thread = new GameThread(holder);
            game_thread.setDaemon(false);
            if (game_thread.getState() == Thread.State.NEW) game_thread.start();
        } else {
            if (!game_thread.run) game_thread.runThread();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
		destroyThread();
	}

    /**
     * Clears the thread's run flag, interrupts it and forgets it, so the next surfaceCreated
     * builds a new one.
     */
    public void destroyThread() {
        if (game_thread != null){
            if (game_thread.run) game_thread.run = false;
            game_thread.interrupt();
            game_thread = null;
        }
    }

    /**
     * Advances one tick: in the menu it runs the intro counter and the demo moles unless the shop
     * is open; in a game it steps objects and effects, pays out combos and spawns, all skipped
     * while paused.
     */
    public void gameStep() {
        if (!game_started) {
            if (starting < 8) {
                starting++;
            } else if (starting == 8) {
                starting = 9;
                buttons.add(new GameButton(2, 2, 10));
                buttons.add(new GameButton(30, 90, 3));
            }
            if (!open_shop) {
                Iterator iterator = demostack.iterator();
                GameObject obj;
                while (iterator.hasNext()) {
                    obj = (GameObject)iterator.next();
                    // A finished object frees its cell, unless it dug a hole there. The iterator
                    // is rebuilt after each removal because the list was changed behind it.
                    if (!obj.step()) {
                        // Converts the sprite's pixel corner back to a cell. With c = 16 and cell
                        // (2, 3), left 40 gives (40 - 8) / 16 = 2 and top 80 gives (80 - 24) / 16
                        // = 3.
                        int x = (obj.r_dest.left - c / 2) / c;
                        int y = (obj.r_dest.top - c - c / 2) / c;
                        if (matrix[x][y] != 2) matrix[x][y] = 0;
                        demostack.remove(obj);
                        iterator = demostack.iterator();
                    }
                }
                int x = (int)(mw * Math.random());
                // Demo moles stay on rows 3 through mh - 2, away from the logo and the bottom bar;
                // with mh = 13 that is 9 * random + 3, rows 3 to 11. A free cell gets one with 2%
                // chance per tick.
                int y = (int)((mh - 4) * Math.random() + 3);
                if ((matrix[x][y] == 0) && (Math.random() < 0.02)) addObj(x, y, mole);
            }
        } else {
            if (!pause) {
                Iterator iterator = stack.iterator();
                GameObject obj;
                while (iterator.hasNext()) {
                    obj = (GameObject)iterator.next();
                    if (!obj.step()) {
                        int x = (obj.r_dest.left - c / 2) / c;
                        int y = (obj.r_dest.top - c - c / 2) / c;
                        if (matrix[x][y] != 2) matrix[x][y] = 0;
                        stack.remove(obj);
                        iterator = stack.iterator();
                    }
                }
                iterator = effects.iterator();
                GameEffect effect;
                while (iterator.hasNext()) {
                    effect = (GameEffect)iterator.next();
                    if (!effect.step()) {
                        effects.remove(effect);
                        iterator = effects.iterator();
                    }
                }

                // Tiers are checked highest first, and the first match pays and zeroes the combo.
                // With one kill between steps the meter can go at most from 13 to 18, paying +100;
                // the higher tiers need several kills within one step.
                if (combo >= 25) {
                    score += 1000;
                    combo = 0;
                    fc = 8;
                    c_str = "+1000";
                } else if (combo >= 22) {
                    score += 500;
                    combo = 0;
                    fc = 8;
                    c_str = "+500";
                } else if (combo >= 20) {
                    score += 200;
                    combo = 0;
                    fc = 8;
                    c_str = "+200";
                } else if (combo >= 17) {
                    score += 100;
                    combo = 0;
                    fc = 8;
                    c_str = "+100";
                } else if (combo >= 14) {
                    score += 50;
                    combo = 0;
                    fc = 8;
                    c_str = "+50";
                }

                // The meter drains by one per step, so kills must come at most a few steps apart
                // to build toward 14.
                if (combo > 0) combo--;
                // Each of the `repeat` attempts is gated by create_chance; values of 1.1 from
                // level 12 up make every attempt try a cell. Nothing spawns once game_over is set.
                for (int i = 0; i < repeat; i++) {
                    if ((game_over == 0) && (Math.random() < create_chance)) {
                        int x = (int)(mw * Math.random());
                        int y = (int)(mh * Math.random());
                        // A spawn needs an empty cell. A coin wins first when none exists;
                        // otherwise it is a mole with chance 1 - bomb_chance, else a bomb. An
                        // attempt that hits a full cap places nothing.
                        if (matrix[x][y] == 0) {
                            if (!coin_exist && (Math.random() < coin_chance)) {
                                coin_exist = true;
                                addObj(x, y, coin);
                            } else if (Math.random() > bomb_chance) {
                                if (moles < MOLES) {
                                    moles++;
                                    addObj(x, y, mole);
                                }
                            } else {
                                if (bombs < BOMBS) {
                                    bombs++;
                                    addObj(x, y, bomb);
                                }
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Claims the cell and places the sprite at its pixel position; for cell (2, 3) with c = 16
     * that is (40, 80). Only in-game spawns give sound and vibration cues.
     */
    private void addObj(int x, int y, Bitmap sprite) {
        matrix[x][y] = 1;
        if (game_started) {
            stack.add(new GameObject(c / 2 + x * c, c * 2 + y * c, sprite));
            if (conf_vibro) vibrator.vibrate(pat_add, -1); 
            if (conf_sound) sounds.play(s_add, 1.0f, 1.0f, 0, 0, 1.0f);
        } else {
            demostack.add(new GameObject(c / 2 + x * c, c * 2 + y * c, sprite));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            int tx = (int)(event.getX(index) / scale);
            int ty = (int)(event.getY(index) / scale);
            // While a purchase is pending, every touch is ignored.
            if (waiting) return false;

            if (action == MotionEvent.ACTION_DOWN) {
                Iterator iterator = buttons.iterator();
                GameButton button;
                while (iterator.hasNext()) {
                    button = (GameButton)iterator.next();
                    // The first button under the finger is pressed and the event ends, so the tap
                    // never reaches the board below.
                    if (button.r_dest.contains(tx, ty)) {
                        button.press();
                        if (conf_vibro) vibrator.vibrate(pat_click, -1);
                        return true;
                    }
                }
            }

            if (action == MotionEvent.ACTION_UP) {
                Iterator iterator = buttons.iterator();
                GameButton button;
                while (iterator.hasNext()) {
                    button = (GameButton)iterator.next();
                    // Each button gets the release; it counts as activated only if the finger
                    // lifts inside it while it was pressed.
                    button.release(button.r_dest.contains(tx, ty) ? button.pressed() : false);
                }
            }

            if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN)) {
                if (game_started) {
                    // While paused, any tap outside a button just resumes play.
                    if (pause) {
                        unpauseGame();
                        return true;
                    }
                    if ((game_over == 0) && game_started) {
                        Iterator iterator = stack.iterator();
                        GameObject obj;
                        while (iterator.hasNext()) {
                            obj = (GameObject)iterator.next();
                            // Only the first object under the tap is clicked, and the tap then
                            // ends with no shot effect.
                            if (obj.r_dest.contains(tx, ty)) {
                                obj.click();
                                return true;
                            }
                        }
                        // A tap in the top two cell rows (the HUD bar) pauses; such a tap still
                        // falls through to add a shot effect.
                        if (ty < c * 2) {
                            if (!pause) pauseGame();
                        }
                    }

                    // The shot sprite is offset by (-5, -8) from the touch point.
                    effects.add(new GameEffect(tx - 5, ty - 8, shot));
                } else {
                    if (open_shop) {
                        // In the shop, a tap on the top bar closes it; on the menu, the bottom bar
                        // opens the shop and the band from 2c to 80 calls the activity's
                        // gotoGoogle.
                        if (ty < c * 2) closeShop();
                    } else {
                        if (ty > h - c) openShop();
                        if ((ty > c * 2) && (ty < 80)) act.gotoGoogle();
                    }
                }

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
    }

    /**
     * Paints back to front: background and noise, then in a game the holes, objects, effects,
     * flash overlays, game-over or pause layer and HUD, or else the demo with the menu or shop;
     * buttons go on top of all. Counters and alphas it steps make this the clock for those
     * animations.
     */
    public Bitmap gameDraw() {
        paint.setAlpha(255);
        canvas.drawBitmap(land, 0, 0, paint);

        // Four noise tiles are placed around a random point, one tile left and up, so the grain
        // shifts every frame.
        short sx = (short)(w * Math.random());
        short sy = (short)(h * Math.random());
        canvas.drawBitmap(noise, sx, sy, paint);
        canvas.drawBitmap(noise, sx - noise.getWidth(), sy, paint);
        canvas.drawBitmap(noise, sx - noise.getWidth(), sy - noise.getHeight(), paint);
        canvas.drawBitmap(noise, sx, sy - noise.getHeight(), paint);

        if (game_started) {
            for (int x = 0; x < mw; x++) {
                for (int y = 0; y < mh; y++) {
                    // Holes are drawn at the same origin addObj uses: left (x + 0.5) * c and top
                    // (y + 2) * c.
                    if (matrix[x][y] == 2) canvas.drawBitmap(hole, (x + 0.5f) * c, (y + 2) * c, paint);
                }
            }

            Iterator iterator = stack.iterator();
            GameObject obj;
            while (iterator.hasNext()) {
                obj = (GameObject)iterator.next();
                canvas.drawBitmap(obj.bitmap, obj.r_source, obj.r_dest, paint);
            }

            iterator = effects.iterator();
            GameEffect effect;
            while (iterator.hasNext()) {
                effect = (GameEffect)iterator.next();
                canvas.drawBitmap(effect.bitmap, effect.r_source, effect.r_dest, paint);
            }

            // Frost tint fades from alpha 130 and green 80 at froze = 100 toward alpha 80 and
            // green 179 at froze = 1, and the countdown holds while paused.
            if (froze > 0) {
                paint.setColor(Color.argb(froze / 2 + 80, 0, 180 - froze, 255));
                canvas.drawRect(0, c, w, h, paint);
                if (!pause) froze--;
            }

            if (boom_alpha > 0) {
                // Explosion flash from badaboom: boom_alpha = 10 gives alpha 150 and green 150,
                // falling by 15 per frame to an orange-red tint before it ends.
                paint.setColor(Color.argb(15 * boom_alpha, 255, 15 * boom_alpha, 0));
                canvas.drawRect(0, c, w, h, paint);
                boom_alpha--;
            }

            iterator = stack.iterator();
            while (iterator.hasNext()) {
                obj = (GameObject)iterator.next();
                if (obj.bitmap == mole) {
                    if (obj.isDead()) {
                        // Coin sprite rising from a dead mole: height grows with the frame times
                        // (3 * time + 2), and the source column is ((frame % 3) + 2) % 4 tiles, so
                        // frame 1 uses column 30 and frame 2 column 0.
                        int z = obj.r_dest.top - (int)((obj.getFrame() * (3 * obj.getTime() + 2)));
                        int fr = ((obj.getFrame() % 3 + 2) % 4) * 10;
                        r_source.set(fr, 0, fr + 10, 10);
                        r_dest.set(obj.r_dest.left + 3, z - 10, obj.r_dest.left + 13, z);
                        canvas.drawBitmap(money, r_source, r_dest, paint);
                    }
                }
            }

            if (level_alpha > 0) {
                paint.setColor(Color.argb(level_alpha, 255, 255, 255));
                canvas.drawRect(0, c, w, h, paint);
            }

            if (hole_alpha > 0) {
                paint.setColor(Color.argb(hole_alpha, 255, 0, 0));
                canvas.drawRect(0, c, w, h, paint);
            }

            if (game_over > 0) {
                // Screen darkens by 22 alpha per step, from 22 at game_over = 1 to 220 at 10.
                paint.setColor(Color.argb(22 * game_over, 0, 0, 0));
                canvas.drawRect(0, c, w, h, paint);
                // Only when the game ended with fewer than HOLES holes, and from step 3 on, a
                // bright flash fades out: alpha 245 at step 3, 35 at step 9, 0 at step 10.
                if ((game_over > 2) && (holes < HOLES)) canvas.drawColor(Color.argb(350 - game_over * 35, 255, 255 - game_over * 10, 255 - game_over * 15));
                if (game_over < 10) {
                    game_over++;
                    // At step 9 the end buttons appear, and the continue button only when a retry
                    // item is owned.
                    if (game_over == 9) {                   
                        if (retry > 0) buttons.add(new GameButton(0, 16, 2));                      
                        buttons.add(new GameButton(27, 116, 3));                    
                        buttons.add(new GameButton(w - 26, 16, 10));
                        
                    }
                } else {
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setColor(0xFFFF0000);
                    canvas.drawText(GAME_OVER, w / 2, 76, paint);
                    paint.setColor(0xFFCCCCCC);
                    canvas.drawText(RETRY, w / 2, 106, paint);
                }
            } else if (pause) {
                paint.setColor(Color.argb(80, 0, 0, 0));
                canvas.drawRect(0, c, w, h, paint);

                paint.setTextAlign(Paint.Align.CENTER);
                // Text is drawn twice, first a bold semi-black copy one pixel lower as a shadow,
                // then the colored copy; the HUD uses the same pattern.
                paint.setColor(Color.argb(150, 0, 0, 0));
                paint.setFakeBoldText(true);
                canvas.drawText(PAUSE, w / 2, h / 2 + 9, paint);
                paint.setColor(0xFFFFFFFF);
                paint.setFakeBoldText(false);
                canvas.drawText(PAUSE, w / 2, h / 2 + 8, paint);
            }

            paint.setAlpha(255);
            canvas.drawBitmap(bar, 0, 0, paint);

            // Resets the shared destination rect to the top-right icon slot after the sprite and
            // coin blits above moved it.
            r_dest.set(w - 12, 3, w - 2, 13);

            // The top-right HUD shows, in priority: hole count in red during a hole flash, then
            // the coin balance during a coin flash or bounce, then the money icon with either the
            // combo text or the score.
            if (hole_alpha > 0) {
                r_dest.set(w - 14, 3, w, 13);
                r_source.set(1, 6, 15, 16);
                canvas.drawBitmap(hole, r_source, r_dest, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setColor(Color.argb(150, 0, 0, 0));
                paint.setFakeBoldText(true);
                canvas.drawText(holes + "/" + HOLES, w - 15, 13, paint);
                paint.setColor(Color.argb(255, 255, 0, 0));
                paint.setFakeBoldText(false);
                canvas.drawText(holes + "/" + HOLES, w - 15, 12, paint);
            } else {
                if ((fcc > 0) || (coin_alpha > 0)) {
                    paint.setColor(Color.argb(coin_alpha, 0, 255, 255));
                    canvas.drawRect(0, c, w, h, paint);
                    paint.setAlpha(255);
                    // The coin sheet frame follows fcc, and the text shifts by fcc % 2 so it
                    // bounces.
                    r_source.set(fcc * 10, 0, (fcc + 1) * 10, 10);
                    canvas.drawBitmap(coins, r_source, r_dest, paint);
                    paint.setTextAlign(Paint.Align.RIGHT);
                    paint.setColor(Color.argb(150, 0, 0, 0));
                    paint.setFakeBoldText(true);
                    canvas.drawText(String.valueOf(count), w - 14, fcc % 2 + 13, paint);
                    paint.setColor(Color.argb(255, 0, 255, 255));
                    paint.setFakeBoldText(false);
                    canvas.drawText(String.valueOf(count), w - 14, 12 - fcc % 2, paint);
                } else {
                    r_source.set(f * 10, 0, (f + 1) * 10, 10);
                    canvas.drawBitmap(money, r_source, r_dest, paint);
                    // fc is lowered before use, so it runs 7 down to 0; fc % 4 > 2 holds only at 7
                    // and 3, flashing COMBO among frames that show the amount.
                    if (fc > 0) {
                        fc--;
                        paint.setTextAlign(Paint.Align.RIGHT);
                        paint.setColor(Color.argb(150, 0, 0, 0));
                        paint.setFakeBoldText(true);
                        canvas.drawText(fc % 4 > 2 ? COMBO : c_str, w - 14, f % 2 + 13, paint);
                        paint.setColor(0xFFFFFFFF);
                        paint.setFakeBoldText(false);
                        canvas.drawText(fc % 4 > 2 ? COMBO : c_str, w - 14, 12 - f % 2, paint);
                    } else {
                        paint.setTextAlign(Paint.Align.RIGHT);
                        paint.setColor(Color.argb(150, 0, 0, 0));
                        paint.setFakeBoldText(true);
                        canvas.drawText(String.valueOf(score), w - 14, f % 2 + 13, paint);
                        // Score colour goes from yellow at combo 0 to white at combo 20 and above;
                        // at combo 10 the blue channel is 127.
                        paint.setColor(Color.argb(255, 255, 255, Math.min(255, combo * 255 / 20)));
                        paint.setFakeBoldText(false);
                        canvas.drawText(String.valueOf(score), w - 14, 12 - f % 2, paint);
                    }

                }
            }
            
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(Color.argb(150, 0, 0, 0));
            paint.setFakeBoldText(true);
            canvas.drawText(String.valueOf(level), 3, fl % 2 + 13, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setFakeBoldText(false);
            canvas.drawText(String.valueOf(level), 3, 12 - fl % 2, paint);

            // Each active bounce counter takes values 1, 2, 3 and wraps to 0 at f_max, so one
            // bounce lasts three frames after the trigger.
            if (f > 0) f++;
            if (f >= f_max) f = 0;

            if (fl > 0) fl++;
            if (fl >= f_max) fl = 0;

            if (fcc > 0) fcc++;
            if (fcc >= f_max) fcc = 0;

            // Flash alphas fade per frame, 20 for hole and level and 10 for coin, so a hole flash
            // of 100 lasts five frames.
            if (hole_alpha > 0) hole_alpha -= 20; else hole_alpha = 0;
            if (level_alpha > 0) level_alpha -= 20; else level_alpha = 0;
            if (coin_alpha > 0) coin_alpha -= 10; else coin_alpha = 0;
        } else {
            Iterator iterator = demostack.iterator();
            GameObject demo;
            while (iterator.hasNext()) {
                demo = (GameObject)iterator.next();
                canvas.drawBitmap(demo.bitmap, demo.r_source, demo.r_dest, paint);
            }

            paint.setAlpha(255);

            if (!open_shop) {
                // MENU

                canvas.drawBitmap(bar, 0, h - c, paint);

                r_dest.set(w - 12, 15, w - 2, 25);
                r_source.set(0, 0, 10, 10);
                canvas.drawBitmap(money, r_source, r_dest, paint);

                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setColor(Color.argb(150, 0, 0, 0));
                paint.setFakeBoldText(true);
                // Shows the player name with a colon when one is set, else the high-score label.
                canvas.drawText((name != null) ? (name + ":") : HISCORE, w - 2, 12, paint);
                canvas.drawText(String.valueOf(hiscore), w - 14, 25, paint);
                // Item counts sit beside their icons in the bottom bar: retry at w - 15, boom at w
                // - 46, frozen at w - 79.
                canvas.drawText(String.valueOf(retry), w - 15, h - 2, paint);
                canvas.drawText(String.valueOf(boom), w - 46, h - 2, paint);
                canvas.drawText(String.valueOf(frozen), w - 79, h - 2, paint);

                paint.setFakeBoldText(false);
                paint.setColor(Color.argb(255, 152, 222, 61));
                canvas.drawText((name != null) ? (name + ":") : HISCORE, w - 2, 11, paint);                

                paint.setColor(0xFFFFFFFF);
                canvas.drawText(String.valueOf(retry), w - 15, h - 3, paint);
                canvas.drawText(String.valueOf(boom), w - 46, h - 3, paint);
                canvas.drawText(String.valueOf(frozen), w - 79, h - 3, paint);

                paint.setColor(Color.YELLOW);
                canvas.drawText(String.valueOf(hiscore), w - 14, 24, paint);

                r_dest.set(w - 12, h - 37, w - 2, h - 27);
                // The logo phase advances 0.245 rad per frame and wraps at 2π, about 26 frames per
                // bob. The amplitude (10 - starting) * 2.5 shrinks from 25 px to 2.5 px as the
                // intro counter reaches 9.
                lg += 0.245;
                if (lg > Math.PI * 2) lg -= Math.PI * 2;
                canvas.drawBitmap(logo, 0, 30 + (int)((10 - starting) * 2.5 * Math.cos(lg)), paint);

                // The bonus sheet holds three 16-pixel icons; columns 0, 16 and 32 sit next to the
                // frozen, boom and retry counts.
                r_source.set(32, 0, 48, 16);
                r_dest.set(w - 15, h - 16, w + 1, h);
                canvas.drawBitmap(bonus, r_source, r_dest, paint);
                r_source.set(16, 0, 32, 16);
                r_dest.set(w - 46, h - 16, w - 30, h);
                canvas.drawBitmap(bonus, r_source, r_dest, paint);
                r_source.set(0, 0, 16, 16);
                r_dest.set(w - 79, h - 16, w - 63, h);
                canvas.drawBitmap(bonus, r_source, r_dest, paint);
            } else {
                // SHOP
                paint.setAlpha(255);
                // Shop layout: a bar for the balance header, three item rows at 31, 55 and 79, and
                // two pack rows at 111 and 135.
                canvas.drawBitmap(bar, 0, 0, paint);
                canvas.drawBitmap(bar, 0, 31, paint);
                canvas.drawBitmap(bar, 0, 55, paint);
                canvas.drawBitmap(bar, 0, 79, paint);

                canvas.drawBitmap(bar, 0, 111, paint);
                canvas.drawBitmap(bar, 0, 135, paint);

                paint.setColor(Color.argb(150, 0, 0, 0));
                paint.setFakeBoldText(true);

                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(MONEY, 3, 13, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(String.valueOf(count), w - 14, 13, paint);

                canvas.drawText("+" + String.valueOf(ONE_BUCKS), w / 2 - 12, 124, paint);
                canvas.drawText("+" + String.valueOf(FIVE_BUCKS), w / 2 - 12, 148, paint);

                canvas.drawText(String.valueOf(frozen), w / 2 - 21, 44, paint);
                canvas.drawText(String.valueOf(boom), w / 2 - 21, 68, paint);
                canvas.drawText(String.valueOf(retry), w / 2 - 21, 92, paint);

                canvas.drawText(String.valueOf(COST_FROZEN), w - 12, 44, paint);
                canvas.drawText(String.valueOf(COST_BOOM), w - 12, 68, paint);
                canvas.drawText(String.valueOf(COST_RETRY), w - 12, 92, paint);
                canvas.drawText("1$", w - 6, 124, paint);
                canvas.drawText("5$", w - 6, 148, paint);

                paint.setFakeBoldText(false);
                paint.setColor(0xFFFFFFFF);
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(MONEY, 3, 12, paint);
                paint.setColor(0xFF00FFFF);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(String.valueOf(count), w - 14, 12, paint);

                canvas.drawText("+" + String.valueOf(ONE_BUCKS), w / 2 - 12, 123, paint);
                canvas.drawText("+" + String.valueOf(FIVE_BUCKS), w / 2 - 12, 147, paint);
                paint.setColor(0xFFFFFFFF);
                canvas.drawText(String.valueOf(frozen), w / 2 - 21, 43, paint);
                canvas.drawText(String.valueOf(boom), w / 2 - 21, 67, paint);
                canvas.drawText(String.valueOf(retry), w / 2 - 21, 91, paint);
                // Each price is yellow when the balance covers it, red otherwise.
                if (count >= COST_FROZEN) paint.setColor(0xFFFFFF00); else paint.setColor(0xFFFF0000);
                canvas.drawText(String.valueOf(COST_FROZEN), w - 12, 43, paint);
                if (count >= COST_BOOM) paint.setColor(0xFFFFFF00); else paint.setColor(0xFFFF0000);
                canvas.drawText(String.valueOf(COST_BOOM), w - 12, 67, paint);
                if (count >= COST_RETRY) paint.setColor(0xFFFFFF00); else paint.setColor(0xFFFF0000);
                canvas.drawText(String.valueOf(COST_RETRY), w - 12, 91, paint);
                paint.setColor(0xFF00FF00);
                canvas.drawText("1$", w - 6, 123, paint);
                canvas.drawText("5$", w - 6, 147, paint);

                r_source.set(0, 0, 16, 16);
                r_dest.set(w / 2 - 20, 31, w / 2 - 5, 47);
                canvas.drawBitmap(bonus, r_source, r_dest, paint);
                r_source.set(16, 0, 32, 16);
                r_dest.set(w / 2 - 20, 55, w / 2 - 5, 71);
                canvas.drawBitmap(bonus, r_source, r_dest, paint);
                r_source.set(32, 0, 48, 16);
                r_dest.set(w / 2 - 20, 79, w / 2 - 5, 95);
                canvas.drawBitmap(bonus, r_source, r_dest, paint);

                r_source.set(0, 0, 10, 10);

                r_dest.set(w - 12, 3, w - 2, 13);
                canvas.drawBitmap(coins, r_source, r_dest, paint);
                r_dest.set(w - 11, 34, w - 1, 44);
                canvas.drawBitmap(coins, r_source, r_dest, paint);
                r_dest.set(w - 11, 58, w - 1, 68);
                canvas.drawBitmap(coins, r_source, r_dest, paint);
                r_dest.set(w - 11, 82, w - 1, 92);
                canvas.drawBitmap(coins, r_source, r_dest, paint);

                r_dest.set(w / 2 - 10, 114, w / 2, 124);
                canvas.drawBitmap(coins, r_source, r_dest, paint);
                r_dest.set(w / 2 - 10, 138, w / 2, 148);
                canvas.drawBitmap(coins, r_source, r_dest, paint);

            }
        }

        Iterator iterator = buttons.iterator();
        GameButton button;
        while (iterator.hasNext()) {
            button = (GameButton)iterator.next();
            // Buttons are stepped here during drawing, so their animation runs even while gameStep
            // does nothing. Types 0 to 2 also carry a bonus icon.
            button.step();
            canvas.drawBitmap(button.bitmap, button.r_source, button.r_dest, paint);
            if (button.type <= 2) canvas.drawBitmap(button.bonus, button.r_source2, button.r_dest2, paint);
        }

        if (waiting) canvas.drawColor(Color.argb(150, 255, 255, 255));

        return bitmap;
    }

    /**
     * With invert true, toggles the setting; either way it plays a sample when sound is enabled,
     * as feedback.
     */
    public void switchSound(boolean invert) {
        if (invert) conf_sound = !conf_sound;
        if (conf_sound) sounds.play(s_add, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    public void switchMusic(boolean invert) {
        if (invert) conf_music = !conf_music;
        // Menu music follows the setting; game music gets 0.2 volume while paused. Game music is
        // also rewound to the start.
        act.menu_music.setVolume((conf_music ? 1.0f : 0.0f), (conf_music ? 1.0f : 0.0f));
        act.music.setVolume((conf_music ? (pause ? 0.2f : 1.0f) : 0f), (conf_music ? (pause ? 0.2f : 1.0f) : 0f));
        act.music.seekTo(0);
    }

    public void switchVibro(boolean invert) {
        if (invert) conf_vibro = !conf_vibro;
        if (conf_vibro) vibrator.vibrate(pat_buy, -1);
    }

    /**
     * Rewards a kill: a coin adds one to the balance and starts the coin flash, a mole adds 10
     * points and 5 combo and may level up. Any call while the explosion flash from badaboom is
     * still fading is ignored.
     */
    public void addBonus(boolean is_coin) {
        if (boom_alpha == 0) {
            if (conf_vibro) vibrator.vibrate(pat_kill, -1);
            if (is_coin) {
                if (conf_sound) sounds.play(s_coin, 1.0f, 1.0f, 0, 0, 1.0f);
                // The bounce is started only when idle, so it is not restarted mid-animation.
                if (fcc == 0) fcc++;
                coin_alpha = 100;
                count++;
            } else {
                if (conf_sound) sounds.play(s_kill, 1.0f, 1.0f, 0, 0, 1.0f);
                combo += 5;
                score += 10;
                if (f == 0) f++;
                checkLevel(score);
            }
        }

    }

    /**
     * Finds the highest threshold the score meets and applies that level's tuning only when the
     * level changes, so repeat calls at the same level do nothing. Scores below 100 leave the
     * level as it is. For example, a score going from 990 to 1000 selects level 5 with chance 0.4
     * and caps of 8 moles and 6 bombs.
     */
    public void checkLevel(int score) {
        if (score >= 50_000) {
            if (level != 15) {
                level = 15;
                // Levels 5, 7, 9, 10, 11, 13 and 15 also report to the activity's
                // pushAccomplishments.
                act.pushAccomplishments(level);
                repeat = 10;
                create_chance = 1.1f;
                bomb_chance = 0.1f;
                coin_chance = 0.1f;
                // Each level-up clears coin_exist, so a new coin may spawn.
                coin_exist = false;
                MOLES = 30;
                BOMBS = 20;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } else if (score >= 30_000) {
            if (level != 14) {
                level = 14;
                repeat = 6;
                create_chance = 1.1f;
                bomb_chance = 0.15f;
                coin_chance = 0.03f;
                coin_exist = false;
                MOLES = 26;
                BOMBS = 18;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } else if (score >= 20_000) {
            if (level != 13) {
                level = 13;
                act.pushAccomplishments(level);
                repeat = 4;
                create_chance = 1.1f;
                bomb_chance = 0.2f;
                coin_chance = 0.02f;
                coin_exist = false;
                MOLES = 24;
                BOMBS = 18;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } else if (score >= 15_000) {
            if (level != 12) {
                level = 12;
                repeat = 3;
                create_chance = 1.1f;
                bomb_chance = 0.2f;
                coin_chance = 0.02f;
                coin_exist = false;
                MOLES = 22;
                BOMBS = 18;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } else if (score >= 10_000) {
            if (level != 11) {
                level = 11;
                act.pushAccomplishments(level);
                repeat = 2;
                create_chance = 0.9f;
                bomb_chance = 0.3f;
                coin_chance = 0.02f;
                coin_exist = false;
                MOLES = 20;
                BOMBS = 16;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } else if (score >= 7_000) {
            if (level != 10) {
                level = 10;
                act.pushAccomplishments(level);
                repeat = 2;
                create_chance = 0.8f;
                bomb_chance = 0.3f;
                coin_chance = 0.02f;
                coin_exist = false;
                MOLES = 18;
                BOMBS = 14;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } else if (score >= 5_000) {
            if (level != 9) {
                level = 9;
                act.pushAccomplishments(level);
                repeat = 2;
                create_chance = 0.7f;
                bomb_chance = 0.35f;
                coin_chance = 0.01f;
                coin_exist = false;
                MOLES = 16;
                BOMBS = 12;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } else if (score >= 4_000) {
            if (level != 8) {
                // Levels 8 and below do not set repeat and keep the value set last, which
                // gameRestart sets to 1.
                level = 8;
                create_chance = 0.6f;
                bomb_chance = 0.3f;
                coin_chance = 0.01f;
                coin_exist = false;
                MOLES = 14;
                BOMBS = 10;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } else if (score >= 3_000) {
            if (level != 7) {
                level = 7;
                act.pushAccomplishments(level);
                create_chance = 0.5f;
                bomb_chance = 0.25f;
                coin_chance = 0.01f;
                coin_exist = false;
                MOLES = 12;
                BOMBS = 10;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } else if (score >= 2_000) {
            if (level != 6) {
                level = 6;
                create_chance = 0.45f;
                bomb_chance = 0.2f;
                coin_chance = 0.01f;
                coin_exist = false;
                MOLES = 10;
                BOMBS = 8;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } else if (score >= 1_000) {
            if (level != 5) {
                level = 5;
                act.pushAccomplishments(level);
                create_chance = 0.4f;
                bomb_chance = 0.15f;
                coin_chance = 0.01f;
                coin_exist = false;
                MOLES = 8;
                BOMBS = 6;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } else if (score >= 500) {
            if (level != 4) {
                level = 4;
                create_chance = 0.35f;
                bomb_chance = 0.15f;
                coin_chance = 0.01f;
                coin_exist = false;
                MOLES = 7;
                BOMBS = 5;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } else if (score >= 300) {
            if (level != 3) {
                level = 3;
                create_chance = 0.3f;
                bomb_chance = 0.1f;
                coin_chance = 0.01f;
                coin_exist = false;
                MOLES = 6;
                BOMBS = 4;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } else if (score >= 100) {
            if (level != 2) {
                level = 2;
                create_chance = 0.2f;
                bomb_chance = 0.1f;
                coin_chance = 0.01f;
                coin_exist = false;
                MOLES = 4;
                BOMBS = 1;
                if (fl == 0) fl++;
                level_alpha = 60;
                if (conf_sound) sounds.play(s_level, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
    }

    /**
     * Takes the object's pixel corner: x = 40 and y = 80 with c = 16 mark cell (2, 3) as a hole,
     * which stays through object removal until the board is cleared. The hole that makes holes
     * reach HOLES triggers gameOver.
     */
    public void addHole(int x, int y) {
        hole_alpha = 100;
        if (conf_vibro) vibrator.vibrate(pat_hole, -1);
        if (conf_sound) sounds.play(s_hole, 1.0f, 1.0f, 0, 0, 1.0f);
        matrix[(x - c / 2) / c][(y - c - c / 2) / c] = 2;
        holes++;
        if (holes >= HOLES) gameOver();
    }

    /**
     * Uses one boom item, resumes play and clicks every object except bombs. boom_alpha is set
     * before the clicks, so addBonus calls made during them are ignored.
     */
    public void badaboom() {
        boom--;
        unpauseGame();
        if (conf_vibro) vibrator.vibrate(pat_badaboom, -1);
        if (conf_sound) sounds.play(s_boom, 1.0f, 1.0f, 0, 0, 1.0f);
        boom_alpha = 10;
        Iterator iterator = stack.iterator();
        GameObject obj;
        while (iterator.hasNext()) {
            obj = (GameObject)iterator.next();
            if (obj.bitmap != bomb) obj.click();
        }
    }

    /**
     * Uses one frost item, resumes play and starts a 100-frame frost overlay.
     */
    public void frost() {
        frozen--;
        unpauseGame();
        if (conf_vibro) vibrator.vibrate(pat_frost, -1);
        if (conf_sound) sounds.play(s_frost, 1.0f, 1.0f, 0, 0, 1.0f);
        froze = 100;
    }

    /**
     * Uses one retry item to resume a finished run: the board, holes, objects and buttons are
     * cleared but score and level are kept. Setting game_over back to 0 lets spawning resume.
     */
    public void continueGame() {
        retry--;
        buttons.clear();
        stack.clear();
        effects.clear();
        game_started = true;
        game_over = 0;
        holes = 0;
        moles = 0;
        bombs = 0;
        for (int y = 0; y < mh; y++) {
            for (int x = 0; x < mw; x++) {
                matrix[x][y] = 0;
            } 
        }
        if (!act.music.isPlaying()) act.music.start();
        if (conf_sound) sounds.play(s_retry, 1.0f, 1.0f, 0, 0, 1.0f);
        level_alpha = 200;
    }

    /**
     * Enters the game from the menu. Demo cells are cleared in the grid before the demo list goes,
     * so they do not block spawns.
     */
    public void startGame() {
        if (conf_sound) sounds.play(s_kill, 1.0f, 1.0f, 0, 0, 1.0f);
        buttons.clear();
        for (GameObject demo : demostack) matrix[(demo.r_dest.left - c / 2) / c][(demo.r_dest.top - c - c / 2) / c] = 0;
        demostack.clear();
        effects.clear();
        game_started = true;
        if (act.menu_music.isPlaying()) act.menu_music.pause();
        if (!act.music.isPlaying()) {
            act.music.seekTo(0);
            act.music.start();
        }
        // A finished run (game-over animation at 10) records the high score and starts a new run;
        // an unfinished run, such as a restored save, continues.
        if (game_over >= 10) {
            refreshHiScore();
            gameRestart();
            game_over = 0;
        }
        // Re-enters the paused state; buttons were just cleared, so this re-adds the pause
        // buttons.
        if (pause) pauseGame();
    }

    private void refreshHiScore() {
        hiscore = Math.max(score, hiscore);
        // Reports to the activity whenever the score equals the high score, ties included.
        if (hiscore == score) act.pushAccomplishments();
    }

    /**
     * Returns to the menu and keeps the running game's grid and objects so startGame can resume
     * it.
     */
    public void closeGame() {
        demostack.clear();
        effects.clear();
        game_started = false;
        closeShop();
    }

    public void openShop() {
        if (conf_sound) sounds.play(s_kill, 1.0f, 1.0f, 0, 0, 1.0f);
        // Frees the demo moles' cells before discarding them, then replaces the menu buttons with
        // the five shop buttons.
        for (GameObject demo : demostack) matrix[(demo.r_dest.left - c / 2) / c][(demo.r_dest.top - c - c / 2) / c] = 0;
        demostack.clear();
        effects.clear();
        buttons.clear();
        buttons.add(new GameButton(w / 2 - 5, 27, 5));
        buttons.add(new GameButton(w / 2 - 5, 51, 6));
        buttons.add(new GameButton(w / 2 - 5, 75, 7));
        buttons.add(new GameButton(w / 2, 107, 8));
        buttons.add(new GameButton(w / 2, 131, 9));
        open_shop = true;
    }

    /**
     * Items 0 to 2 trade coins for an item only when the balance covers the price, else error
     * feedback. Items 3 and 4 start a paid purchase and block input until the activity answers.
     */
    public void buy(int item) {
        switch (item) {
            case 0:
                if (count >= COST_FROZEN) {
                    frozen++;
                    count -= COST_FROZEN;
                    if (conf_sound) sounds.play(s_buy, 1.0f, 1.0f, 0, 0, 1.0f);
                    if (conf_vibro) vibrator.vibrate(pat_click, -1);
                } else {
                    if (conf_sound) sounds.play(s_error, 1.0f, 1.0f, 0, 0, 1.0f);
                    if (conf_vibro) vibrator.vibrate(pat_buy, -1);
                }
                break;
            case 1:
                if (count >= COST_BOOM) {
                    boom++;
                    count -= COST_BOOM;
                    if (conf_sound) sounds.play(s_buy, 1.0f, 1.0f, 0, 0, 1.0f);
                    if (conf_vibro) vibrator.vibrate(pat_click, -1);
                } else {
                    if (conf_sound) sounds.play(s_error, 1.0f, 1.0f, 0, 0, 1.0f);
                    if (conf_vibro) vibrator.vibrate(pat_buy, -1);
                }
                break;
            case 2:
                if (count >= COST_RETRY) {
                    retry++;
                    count -= COST_RETRY;
                    if (conf_sound) sounds.play(s_buy, 1.0f, 1.0f, 0, 0, 1.0f);
                    if (conf_vibro) vibrator.vibrate(pat_click, -1);
                } else {
                    if (conf_sound) sounds.play(s_error, 1.0f, 1.0f, 0, 0, 1.0f);
                    if (conf_vibro) vibrator.vibrate(pat_buy, -1);
                }
                break;
            case 3: waiting = true; act.donate(act.ONE_BUCKS_ID); break;
            case 4: waiting = true; act.donate(act.FIVE_BUCKS_ID); break;
        }
    }

    /**
     * Adds the coins of the pack whose ID matches; an unknown ID adds nothing but still gives the
     * success cues and unblocks input.
     */
    public void buyCoins(String product) {
        if (product.equals(act.ONE_BUCKS_ID)) count += ONE_BUCKS;
        if (product.equals(act.FIVE_BUCKS_ID)) count += FIVE_BUCKS;
        if (conf_sound) sounds.play(s_buy, 1.0f, 1.0f, 0, 0, 1.0f);
        if (conf_vibro) vibrator.vibrate(pat_click, -1);
        waiting = false;
    }

    public void buyError() {
        waiting = false;
        if (conf_sound) sounds.play(s_error, 1.0f, 1.0f, 0, 0, 1.0f);
        if (conf_vibro) vibrator.vibrate(pat_buy, -1);
    }

    /**
     * Clears the shop buttons and resets the intro counter and logo phase, so the menu intro and
     * its buttons come back.
     */
    public void closeShop() {
        effects.clear();
        buttons.clear();
        starting = 0;
        lg = 0;
        open_shop = false;
    }

    /**
     * Shows the pause buttons, and the frost and boom buttons only when such items are owned, and
     * lowers game music to 0.2.
     */
    public void pauseGame() {
        buttons.add(new GameButton(2, h - 40, 11));
        buttons.add(new GameButton(2, h - 27, 12));
        buttons.add(new GameButton(2, h - 14, 13));
        if (frozen > 0) buttons.add(new GameButton(0, 16, 0));
        if (boom > 0) buttons.add(new GameButton(24, 16, 1));
        pause = true;
        act.music.setVolume((conf_music ? 0.2f : 0f), (conf_music ? 0.2f : 0f));
    }

    /**
     * Removes every button, the pause menu's included.
     */
    public void unpauseGame() {
        buttons.clear();
        pause = false;
        act.music.setVolume((conf_music ? 1.0f : 0f), (conf_music ? 1.0f : 0f));
    }

    /**
     * Starts the end sequence by setting game_over to 1 and marking every object as gone. The
     * score and level bounce only when the run did not end by holes.
     */
    public void gameOver() {
        if (conf_vibro) vibrator.vibrate(pat_bomb, -1);
        act.music.pause();
        if (conf_sound) sounds.play(s_bomb, 1.0f, 1.0f, 0, 0, 1.0f);
        game_over++;
        if (holes < HOLES) {
            f = 1;
            fl = 1;
        }
        Iterator iterator = stack.iterator();
        GameObject obj;
        while (iterator.hasNext()) {
            obj = (GameObject)iterator.next();
            obj.gone();
        }

        refreshHiScore();

    }

    /**
     * Resets the per-run state to level-1 tuning. Coin balance, items and high score are kept, and
     * the object lists and game_over are left to the caller.
     */
    public void gameRestart() {
        moles = 0;
        bombs = 0;
        holes = 0;
        score = 0;
        level = 1;
        f = 0;
        fl = 0;
        pause = false;
        for (int y = 0; y < mh; y++) {
            for (int x = 0; x < mw; x++) {
                matrix[x][y] = 0;
            } 
        }
        MOLES = 3;
        BOMBS = 3;
        repeat = 1;
        create_chance = 0.1f;
        bomb_chance = 0.1f;
        coin_chance = 0.01f;
        coin_exist = false;

    }

    /**
     * Serialises as "<hiscore>h<score>s<count>c<frozen>f<boom>b<retry>r<n>" followed by n records,
     * each starting with '@', and a closing '@'. For example, hiscore 120, score 40, 3 coins,
     * items 1/0/2 and one hole at (2, 3) give "120h40s3c1f0b2r1@Hx2y3@".
     */
    public String saveGame() {
        refreshHiScore();

        // A finished run is reset to the menu before saving; its objects are all gone, so only the
        // totals and items are written.
        if ((game_over > 0) && game_started) {
            buttons.clear();
            gameRestart();
            game_started = false;
            starting = 0;
            lg = 0;
            act.menu_music.seekTo(0);
        }

        int counter = 0;
        String temp = "";

        // SAVE HOLES
        for (int x = 0; x < mw; x++) {
            for (int y = 0; y < mh; y++) {
                if (matrix[x][y] == 2) {
                    counter++;
                    // Hole record: "@H" then x and y.
                    temp += "@Hx" + String.valueOf(x) + "y" + String.valueOf(y);
                }
            } 
        }

        // SAVE MOBS
        Iterator iterator = stack.iterator();
        GameObject obj;
        while (iterator.hasNext()) {
            obj = (GameObject)iterator.next();
            // Dead and leaving mobs are left out, so a mole that is already fading or has dug its
            // hole is not restored.
            if (!obj.isDead() && !obj.isGone()) {
                counter++;
                // Object records come from the object's get() and must match what loadGame parses:
                // '@', type letter M, B or C, and x, y, f and t fields.
                temp += obj.get();
            }
        }

        temp = String.valueOf(hiscore) + "h" + String.valueOf(score) + "s" + 
        String.valueOf(count) + "c" + String.valueOf(frozen) + "f" + String.valueOf(boom) + "b" + 
        String.valueOf(retry) + "r" + String.valueOf(counter) + temp + "@";

        return temp;
    }

    /**
     * Reverses saveGame, assuming fresh counters, since moles, bombs and holes are added to, not
     * reset. Header fields are found by the first occurrence of each letter, which works because
     * the header holds only digits and comes before any record.
     */
    public void loadGame(String str) {
        if (str != "") {
            try {
                int offset = str.indexOf('h');
                hiscore = Integer.parseInt(str.substring(0, offset));
                offset++;

                int offset2 = str.indexOf('s');
                score = Integer.parseInt(str.substring(offset, offset2));
                // The level and its spawn tuning are rebuilt from the saved score, not stored.
                checkLevel(score);
                refreshHiScore();
                offset = offset2 + 1;

                offset2 = str.indexOf('c');
                count = Integer.parseInt(str.substring(offset, offset2));
                offset = offset2 + 1;

                offset2 = str.indexOf('f');
                frozen = Integer.parseInt(str.substring(offset, offset2));
                offset = offset2 + 1;

                offset2 = str.indexOf('b');
                boom = Integer.parseInt(str.substring(offset, offset2));
                offset = offset2 + 1;

                offset2 = str.indexOf('r');
                retry = Integer.parseInt(str.substring(offset, offset2));
                offset = offset2 + 1;

                int end = str.indexOf('@');                
                // The record count sits between 'r' and the first '@', which also starts the first
                // record.
                int limit = Integer.parseInt(str.substring(offset, end));               
                offset = end;

                int x = 0;
                int y = 0;
                int time = 0;
                int frame = 0;

                for (int i = 0; i < limit; i++) {
                    // Each record runs from its '@' to the next one, so the trailing '@' ends the
                    // last record. The character after '@' selects the type.
                    end = str.indexOf('@', offset + 1);
                    String ch = str.substring(offset, end);
                    switch (ch.charAt(1)) {
                        case 'M':
                            x = Integer.parseInt(ch.substring(ch.indexOf('x') + 1, ch.indexOf('y')));
                            y = Integer.parseInt(ch.substring(ch.indexOf('y') + 1, ch.indexOf('f')));
                            frame = Integer.parseInt(ch.substring(ch.indexOf('f') + 1, ch.indexOf('t')));
                            time = Integer.parseInt(ch.substring(ch.indexOf('t') + 1));
                            moles++;
                            matrix[x][y] = 1;
                            GameObject obj = new GameObject(c / 2 + x * c, c * 2 + y * c, mole);
                            stack.add(obj);
                            obj.set(frame, time);
                            break;
                        case 'B':
                            x = Integer.parseInt(ch.substring(ch.indexOf('x') + 1, ch.indexOf('y')));
                            y = Integer.parseInt(ch.substring(ch.indexOf('y') + 1, ch.indexOf('f')));
                            frame = Integer.parseInt(ch.substring(ch.indexOf('f') + 1, ch.indexOf('t')));
                            time = Integer.parseInt(ch.substring(ch.indexOf('t') + 1));
                            bombs++;
                            matrix[x][y] = 1;
                            GameObject obj2 = new GameObject(c / 2 + x * c, c * 2 + y * c, bomb);
                            stack.add(obj2);
                            obj2.set(frame, time);
                        break;
                        case 'C':
                            x = Integer.parseInt(ch.substring(ch.indexOf('x') + 1, ch.indexOf('y')));
                            y = Integer.parseInt(ch.substring(ch.indexOf('y') + 1, ch.indexOf('f')));
                            frame = Integer.parseInt(ch.substring(ch.indexOf('f') + 1, ch.indexOf('t')));
                            time = Integer.parseInt(ch.substring(ch.indexOf('t') + 1));
                            coin_exist = true;
                            matrix[x][y] = 1;
                            GameObject obj3 = new GameObject(c / 2 + x * c, c * 2 + y * c, coin);
                            stack.add(obj3);
                            obj3.set(frame, time);
                        break;
                        case 'H':
                            x = Integer.parseInt(ch.substring(ch.indexOf('x') + 1, ch.indexOf('y')));
                            y = Integer.parseInt(ch.substring(ch.indexOf('y') + 1));
                            matrix[x][y] = 2;
                            holes++;
                        break;
                    }
                    offset = end;
                }

                // A save with HOLES or more holes starts a new run instead.
                if (holes >= HOLES) gameRestart();

                Iterator iterator = stack.iterator();
                GameObject iobj;
                while (iterator.hasNext()) {
                    iobj = (GameObject)iterator.next();
                    // Each restored object gets refresh() after its saved frame and time are set.
                    iobj.refresh();
                }

                // A restored run with anything on the board starts paused.
                if (moles > 0 || holes > 0 || bombs > 0) pause = true;

            } catch (Exception e) {
                e.printStackTrace();
                // On a malformed string the error is printed and a new run starts; fields parsed
                // before the failure keep their values.
                gameRestart();

            }
            
        }
    }

}
