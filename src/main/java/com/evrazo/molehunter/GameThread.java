/*
 * Render loop on its own thread: each pass advances the game, draws the view's frame bitmap scaled
 * over the whole surface, then sleeps to hold about 12 frames a second.
 */
package com.evrazo.molehunter;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

class GameThread extends Thread {
	private final SurfaceHolder surfaceHolder;
	private final GameActivity act;
	public boolean run = true;
	private long next;
	private byte errors;
	private final int FPS = 12;
	private final int skip = 1000/FPS;

	GameThread(SurfaceHolder holder) {
		surfaceHolder = holder;
		act = (GameActivity) GameActivity.act;
		runThread();
	}

	public void runThread() {
		next = System.currentTimeMillis();
		run = true;
	}

	@Override
	public void run() {
		Rect dest = new Rect(0,0, (int) (act.scale * act.w), (int) (act.scale * act.h));
		long time;
		while (run) {
			try {
				synchronized (surfaceHolder) {
					act.view.gameStep();
					Canvas c = surfaceHolder.lockCanvas(null);
					try {
						c.drawBitmap(act.view.gameDraw(), null, dest, null);
					} finally {
						surfaceHolder.unlockCanvasAndPost(c);
					}
					time = System.currentTimeMillis();
					// next is an absolute deadline moving 83 ms per frame; if drawing overran it,
					// the deadline resets to now instead of catching up.
					next += skip;
					long wait = next - time;
					if (wait > 0) {
						sleep(wait);
					} else {
						next = time;
					}
					errors = 0;
				}
			} catch (Exception e) {
				// Only consecutive failures count, since a good frame clears the counter; past 50,
				// the view's destroyThread is called and the activity finishes.
				errors++;
				if (errors > 50) {
					act.view.destroyThread();
					act.finish();
				}
			}
		}
	}

}
