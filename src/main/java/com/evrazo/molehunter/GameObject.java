/*
 * A mole, bomb or coin in a grid cell, animated on a strip of square frames of side act.c and in
 * one of three states: alive, gone (left by itself) or dead (clicked). step advances the frame and
 * life timer and returns false when an exit animation ends, so the caller can remove it. click and
 * gone update the view's counters; get and set save and restore frame and timer.
 */
package com.evrazo.molehunter;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class GameObject {
	private boolean dead = false;
	private boolean gone = false;
	private final int START = 3;
	private final int GONE = 7;
	private final int KILL = 9;
	private final int END = 12;
	private final GameActivity act;
	private final int LIVE = 40;
	private final int c;
	private int f;
	private int t;
	public Bitmap bitmap;
	public Rect r_source;
	public Rect r_dest;

	GameObject(int x, int y, Bitmap b) {
		act = (GameActivity) GameActivity.act;
		c = act.c;
		bitmap = b;
		f = 0;
		r_source = new Rect(f * c, 0, f * c + c, c);
		r_dest = new Rect(x, y, x + c, y + c);
	}

	boolean step() {
		// While the view is frozen, a living object's frame and timer stop, except during its
		// first three emerging frames; dead or gone objects keep animating.
		if ((act.view.froze == 0) || dead || gone || (f <= 2)) {
			f++;
			t++;
		}
		refresh();
		if (dead) {
			if (f >= END) {
				return false;
			}
		} else if (gone) {
			if (f >= KILL) {
				return false;
			}
		} else {
			// loop the idle animation frames while alive
			if (f >= START + 3) {
				f = START - 1;
			}
			// After 40 timer steps a living object leaves by itself.
			if (t >= LIVE) {
				gone();
			}
		}
		return true;
	}

	void refresh() {
		r_source.set(f * c, 0, f * c + c, c);
	}

	boolean isDead() {
		return dead;
	}

	boolean isGone() {
		return gone;
	}

	/**
	 * Index within the current phase: a dead object starts at frame 8, giving 0 there and 2 at
	 * frame 10; a gone object starts at frame 6, giving 0 there.
	 */
	int getFrame() {
		if (f >= END) {
			return 0;
		}
		if (dead) {
			return f - KILL + 1;
		}
		if (gone) {
			return f - GONE + 1;
		}
		if (f >= START) {
			return f - START;
		}
		return f;
	}

	float getTime() {
		return ((float)t / LIVE);
	}

	void click() {
		// An object can't be hit in its first two frames unless the game is over; after game over
		// a hit only plays the death animation and changes no counters.
		if (!dead && !gone && ((f > 1) || (act.view.game_over > 0))) {
			dead = true;
			f = START + 5;
			if (act.view.game_over == 0) {
				if (bitmap == act.view.mole) {
					act.view.moles--;
					act.view.addBonus(false);
				}
				if (bitmap == act.view.bomb) {
					act.view.bombs--;
					act.view.gameOver();
				}
				if (bitmap == act.view.coin) {
					act.view.addBonus(true);
				}
			}
		}
	}

	void gone() {
		if (!dead && !gone) {
			gone = true;
			f = START + 3;
			if ((act.view.game_over == 0) && act.view.game_started) {
				if (bitmap == act.view.mole) {
					act.view.moles--;
					act.view.addHole(r_dest.left, r_dest.top);
				}
				if (bitmap == act.view.bomb) {
					act.view.bombs--;
				}
			}
		}
	}

	String get() {
		String res = "?";
		if (bitmap == act.view.mole) {res = "M";}
		if (bitmap == act.view.bomb) {res = "B";}
		if (bitmap == act.view.coin) {res = "C";}
		// Column is (left - c/2) / c and row is (top - 2c) / c: with c = 100 and left = 250 the
		// column is 2.
		return "@" + res + "x" + String.valueOf((r_dest.left - c / 2)  / c) + "y" + String.valueOf((r_dest.top - c * 2)  / c) + "f" + String.valueOf(f) + "t" + String.valueOf(t);
	}

	void set(int f0, int t0) {
		f = f0;
		t = t0;
	}

}
