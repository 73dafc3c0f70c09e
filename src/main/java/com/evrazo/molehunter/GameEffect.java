/*
 * A one-shot animation on a sheet of square frames whose side is the bitmap height; each step
 * shows the next frame, and step returns false once the frame count reaches five, telling the
 * caller to drop it.
 */
package com.evrazo.molehunter;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class GameEffect {
	private boolean gone = false;
	private final GameActivity act;
	private final int c;
	private final int LIVE = 5;
	private int f;
	public Bitmap bitmap;
	public Rect r_source;
	public Rect r_dest;

	GameEffect(int x, int y, Bitmap b) {
		act = (GameActivity) GameActivity.act;
		c = b.getHeight();
		bitmap = b;
		f = 0;
		r_source = new Rect(f * c, 0, f * c + c, c);
		r_dest = new Rect(x, y, x + c, y + c);
	}

	boolean step() {
		f++;
		refresh();
		if (f >= LIVE) {
			gone();
			return false;
		}
		return true;
	}

	void refresh() {
		r_source.set(f * c, 0, f * c + c, c);
	}

	int getFrame() {
		return f;
	}

	void gone() {
		if (!gone) {
			gone = true;
		}
	}

}
