/*
 * A screen button whose type code picks its sprite sheet, its layout and what a click does. Types
 * up to 10 use a sheet of two side-by-side frames, normal and pressed; types 11 to 13 are toggles
 * on a four-frame sheet whose frame also shows whether the setting is off. Types 0 to 2 also draw
 * a bonus icon, one third of the bonus sheet, over the button. A touch calls press, then release
 * with whether it ended inside; step makes the button bob periodically.
 */
package com.evrazo.molehunter;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class GameButton {
	private final GameActivity act;
	private int pressed;
	public int step;

	public int x;
	public int y;
	public int type;
	public Bitmap bitmap;
	public Rect r_source;
	public Rect r_dest;
	public Bitmap bonus;
	public Rect r_source2;
	public Rect r_dest2;

	GameButton(int x0, int y0, int t) {
		act = (GameActivity) GameActivity.act;
		x = x0;
		y = y0;
		type = t;
		// Starting the countdown at type + 2 staggers the bounce between buttons: type 0 starts at
		// 2, so its first step lands on count 1.
		step = type + 2;
		pressed = 0;
		switch (type) {
			case 0:
			case 1:
			case 2:
				bitmap = act.view.tool;
				bonus = act.view.bonus;
				break;
			case 3:
				bitmap = act.view.start;
				bonus = null;
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				bitmap = act.view.shop;
				bonus = null;
				break;
			case 10:
				bitmap = act.view.scores;
				bonus = null;
				break;
			case 11:
				bitmap = act.view.sound;
				bonus = null;
				break;
			case 12:
				bitmap = act.view.music;
				bonus = null;
				break;
			case 13:
				bitmap = act.view.vibro;
				bonus = null;
				break;
			default:
				bitmap = null;
				bonus = null;
				break;
		}
		// Half the sheet width is one frame, and pressed picks the left or right half.
		if (type <= 10) {
			r_source = new Rect((bitmap.getWidth() / 2) * pressed, 0, (bitmap.getWidth() / 2) * (pressed + 1), bitmap.getHeight());
			r_dest = new Rect(x, y, bitmap.getWidth() / 2 + x, bitmap.getHeight() + y);
		} else {
			r_source = new Rect();
			// Toggles use quarter-width frames, and refresh chooses which quarter.
			r_dest = new Rect(x, y, bitmap.getWidth() / 4 + x, bitmap.getHeight() + y);
			refresh();
		}
		if (type <= 2) {
			r_source2 = new Rect((bonus.getWidth() / 3) * type, 0, (bonus.getWidth() / 3) * (type + 1), bonus.getHeight());
			// Centres the bonus icon in the button frame, shifted one pixel right and down: with a
			// 100-wide frame and a 60-wide icon, left is x + 21 and right is x + 81.
			r_dest2 = new Rect(x + 1 + (bitmap.getWidth() / 2 - bonus.getWidth() / 3) / 2, y + 1 + (bitmap.getHeight() - bonus.getHeight()) / 2, x + 1 + (bitmap.getWidth() / 2 + bonus.getWidth() / 3) / 2, y + 1 + (bitmap.getHeight() + bonus.getHeight()) / 2);
		}
	}

	/**
	 * The frame index is pressed + 2 * off: an enabled, unpressed toggle shows frame 0, and a
	 * disabled, pressed one shows frame 3.
	 */
	private void refresh() {
		int i = 0;
		switch (type) {
			case 11:
				if (!act.view.conf_sound) {
					i = 1;
				}
				break;
			case 12:
				if (!act.view.conf_music) {
					i = 1;
				}
				break;
			case 13:
				if (!act.view.conf_vibro) {
					i = 1;
				}
				break;
		}
		r_source = new Rect(bitmap.getWidth() / 4 * (pressed + i * 2), 0, bitmap.getWidth() / 4 * (pressed + i * 2 + 1), bitmap.getHeight());
	}

	/**
	 * Counts down from 11 to 0 and wraps, so a bounce comes every 12 steps. At count 2 the top
	 * edge drops 2 pixels; at count 1 it drops 1 and the image widens by a pixel on each side;
	 * other counts draw at rest.
	 */
	public void step() {
		step--;
		if (step < 0) {
			step = 11;
		}
		int dx = 0;
		int dy = 0;
		switch (step) {
			case 1:
				dx = 1;
				dy = 1;
				break;
			case 2:
				dy = 2;
				break;
		}
		// The bottom edge stays at y + height, so dy squashes the image rather than moving it;
		// toggles never bounce.
		if (type <= 10) {
			r_dest.set(x - dx, y + dy, x + bitmap.getWidth() / 2 + dx, y + bitmap.getHeight());
		}
		if (type <= 2) {
			r_dest2.set(x + 1 - dx + (bitmap.getWidth() / 2 - bonus.getWidth() / 3) / 2, y + 1 + dy + (bitmap.getHeight() - bonus.getHeight()) / 2, x + 1 + dx + (bitmap.getWidth() / 2 + bonus.getWidth() / 3) / 2, y + 1 + (bitmap.getHeight() + bonus.getHeight()) / 2);
		}
	}

	public void press() {
		pressed = 1;
		if (type <= 10) {
			r_source.set((bitmap.getWidth() / 2) * pressed, 0, (bitmap.getWidth() / 2) * (pressed + 1), bitmap.getHeight());
		} else {
			refresh();
		}
	}

	public void release(boolean in) {
		// The action runs only when the touch ended over the button; the frame returns to
		// unpressed either way.
		if (in) {
			switch (type) {
				case 0:
					act.view.frost();
					break;
				case 1:
					act.view.badaboom();
					break;
				case 2:
					act.view.continueGame();
					break;
				case 3:
					act.view.startGame();
					break;
				case 4:
					act.view.openShop();
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					// Types 5 to 9 map to shop items 0 to 4.
					act.view.buy(type - 5);
					break;
				case 10:
					act.showLeaderboard();
					break;
				case 11:
					act.view.switchSound(true);
					refresh();
					break;
				case 12:
					act.view.switchMusic(true);
					refresh();
					break;
				case 13:
					act.view.switchVibro(true);
					refresh();
					break;
			}
		}
		pressed = 0;
		if ((type <= 10)) {
			r_source = new Rect((bitmap.getWidth() / 2) * pressed, 0, (bitmap.getWidth() / 2) * (pressed + 1), bitmap.getHeight());
		} else {
			refresh();
		}
	}

	public boolean pressed() {
		return (pressed == 1);
	}

}
