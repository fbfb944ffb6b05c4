/*
 * Draws a 3x3 board from the game state kept in the Registry and sends moves or a cancel through
 * ConnectionService on worker threads. A refresh runnable on the view's Handler polls the Registry
 * every 500 ms and redraws only when the board changed. The static instance and the static helpers
 * let other code check, cancel or end the game on screen, and finishGameView stops the polling.
 */
package com.teltetia.qeep.client.android.lib.gaming;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.network.PostData;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;

/**
 * Tic-tac-toe against the server, drawn inside the GameFrame. Moves go to the server as page
 * requests (/im/gameMove, /im/gameCancel with gameId, field); the answer page's props gameId,
 * gameBoard (9 of . X O), gameState and gameStatus arrive in the Registry, which the refresh task
 * reads.
 */
public class Game extends View implements View.OnTouchListener {

	private static final Logger LOGGER = new Logger(Game.class);
	static final String CONTINUE = "Weiter";

	/**
	 * finishGameView clears this and stops its refresh loop; the static helpers treat null as no
	 * running game.
	 */
	public static Game instance;

	Board board;
	/**
	 * Keeps startRefreshTask from posting twice and keeps the loop alive; once it is false, the
	 * loop ends at its next run.
	 */
	boolean refreshActive;

	private final GameFrame frame;
	private final Handler handler = new Handler();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float scale;
	private int cursor = 4;
	private int fieldLeft;
	private int fieldSize;

	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			if (refreshActive) {
				Board latest = Board.read();
				// Boards are compared by their combined key, so a change in id, cells, state or
				// status updates the frame and redraws.
				if (!latest.key.equals(board.key)) {
					board = latest;
					updateFrame();
					invalidate();
				}
				// Reposts itself every 500 ms while refreshActive is true; clearing the flag ends
				// the loop without removing callbacks.
				handler.postDelayed(this, 500);
			}
		}
	};

	public Game(GameActivity activity) {
		super(activity);
		scale = getResources().getDisplayMetrics().density;
		frame = new GameFrame(scale);
		board = Board.read();
		updateFrame();
		setFocusable(true);
	}

	public static boolean hasRunningGame() {
		return instance != null && !instance.isGameOver();
	}

	/** Gives up the running game on a worker thread. */
	public static void cancelRunningGame() {
		final Game running = instance;
		// The cancel runs on a new thread because send calls ConnectionService.load, which this
		// class always calls off the UI thread.
		if (running != null && !running.isGameOver()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					running.cancelGame();
				}
			}).start();
		}
	}

	public static void finishGameView() {
		if (instance != null) {
			instance.refreshActive = false;
			instance = null;
		}
	}

	/** Whether the server's last game page names a game still being played. */
	public static boolean isOpen() {
		return !Board.read().isGameOver();
	}

	public boolean isGameOver() {
		return board == null || board.isGameOver();
	}

	public void startRefreshTask() {
		if (!refreshActive) {
			refreshActive = true;
			handler.post(refresh);
		}
	}

	/** Tells the server the user gives up. Not on the UI thread. */
	public void cancelGame() {
		send("/im/gameCancel", -1);
	}

	void play(final int field) {
		// A move is sent only on the user's turn and only to an empty cell, checked against the
		// local board before the server is asked.
		if (board.isMyTurn() && board.cells.charAt(field) == '.') {
			new Thread(new Runnable() {
				@Override
				public void run() {
					send("/im/gameMove", field);
				}
			}).start();
		}
	}

	private void send(String url, int field) {
		LOGGER.debug("game request " + url + " " + field);
		PostData postData = new PostData();
		// A field of -1, as used by cancel, leaves out the field parameter; every request repeats
		// the url as the submit value.
		postData.put("gameId", board.id);
		if (field >= 0) {
			postData.put("field", String.valueOf(field));
		}
		postData.put("selected", "submit");
		postData.put("submit", url);
		ConnectionService.get().load(url, null, null, false, false, postData, false);
	}

	public boolean keyPressed(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Cursor moves stop at the grid edges: left from 3 stays at 3, right from 4 gives 5,
			// and up from 1 stays at 1.
			cursor = cursor % 3 == 0 ? cursor : cursor - 1;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			cursor = cursor % 3 == 2 ? cursor : cursor + 1;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			cursor = cursor < 3 ? cursor : cursor - 3;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			cursor = cursor > 5 ? cursor : cursor + 3;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// On a finished game, Enter acts like the right soft button, which leaves through
			// CONTINUE; otherwise it plays the cursor cell.
			if (isGameOver()) {
				onCommandAction(frame.getRightButtonLabel());
			} else {
				play(cursor);
			}
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}

	public GameFrame getGameFrame() {
		return frame;
	}

	/** The soft button's command: "Weiter" leaves the finished game. */
	public void onCommandAction(String label) {
		if (CONTINUE.equals(label)) {
			((Activity) getContext()).finish();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// A release in the button bar triggers the soft button, but only when the bar starts
			// below the field's end.
			if (y >= frame.getStartButtonBarY() && frame.getStartButtonBarY() > frame.getEndFieldY()) {
				onCommandAction(frame.getRightButtonLabel());
			} else if (fieldSize > 0 && x >= fieldLeft && x < fieldLeft + fieldSize
					&& y >= frame.getStartFieldY() && y < frame.getEndFieldY()) {
				// Row and column are the offsets times 3 divided by fieldSize: with fieldSize 300,
				// an x offset of 250 and a y offset of 120 give row 1 and column 2, so the cursor
				// is 5.
				cursor = (y - frame.getStartFieldY()) * 3 / fieldSize * 3 + (x - fieldLeft) * 3 / fieldSize;
				play(cursor);
				invalidate();
			}
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The square field is the view width capped at 320 dp and is centred both ways: a view 480
		// px wide and 800 px tall at density 1 gives size 320, left 80 and top 240.
		fieldSize = Math.min(w, (int) (320 * scale));
		fieldLeft = (w - fieldSize) / 2;
		frame.setStartFieldY((h - fieldSize) / 2);
		frame.setEndFieldY(frame.getStartFieldY() + fieldSize);
		// The glow strips are about 8 dp tall, plus one so the bitmap height is at least 1.
		int glowHeight = (int) (8 * scale) + 1;
		frame.setGlowTop(glow(w, glowHeight, Color.TRANSPARENT, Color.parseColor("#a0b419")));
		frame.setGlowBottom(glow(w, glowHeight, Color.parseColor("#a0b419"), Color.TRANSPARENT));
	}

	private static Bitmap glow(int w, int h, int from, int to) {
		// Width is raised to at least 1 because createBitmap rejects a zero width.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), h, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setShader(new LinearGradient(0, 0, 0, h, from, to, Shader.TileMode.CLAMP));
		new Canvas(bitmap).drawRect(0, 0, w, h, p);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		// Only black is drawn until onSizeChanged has built the glow bitmaps, which also sets the
		// field size.
		if (frame.getGlowTop() == null) {
			return;
		}
		frame.draw(canvas);
		int top = frame.getStartFieldY();
		float cell = fieldSize / 3f;
		paint.setShader(null);
		paint.clearShadowLayer();
		paint.setColor(Color.parseColor("#3c4a0a"));
		canvas.drawRect(fieldLeft + cursor % 3 * cell, top + cursor / 3 * cell, fieldLeft + (cursor % 3 + 1) * cell,
				top + (cursor / 3 + 1) * cell, paint);
		paint.setColor(Color.parseColor("#a0b419"));
		paint.setStrokeWidth(3 * scale);
		for (int i = 1; i < 3; i++) {
			canvas.drawLine(fieldLeft + i * cell, top, fieldLeft + i * cell, top + fieldSize, paint);
			canvas.drawLine(fieldLeft, top + i * cell, fieldLeft + fieldSize, top + i * cell, paint);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(cell * 0.7f);
		for (int i = 0; i < 9; i++) {
			char c = board.cells.charAt(i);
			if (c != '.') {
				paint.setColor(c == 'X' ? Color.parseColor("#CDFF3C") : Color.parseColor("#d4f18b"));
				// Each mark is centred in its column, with the baseline at three quarters of the
				// row height so the letter sits about halfway down the cell.
				canvas.drawText(String.valueOf(c), fieldLeft + (i % 3 + 0.5f) * cell, top + (i / 3 + 0.75f) * cell, paint);
			}
		}
	}

	private void updateFrame() {
		frame.setStatus(board.status);
		frame.setRightButtonLabel(board.isGameOver() ? CONTINUE : null);
	}

	/**
	 * The game as the server last reported it.
	 */
	static class Board {
		final String id;
		final String cells;
		final String state;
		final String status;
		final String key;

		private Board(String id, String cells, String state, String status) {
			this.id = id;
			// A board string that is not exactly 9 characters is replaced by an all-empty board of
			// dots.
			this.cells = cells.length() == 9 ? cells : ".........";
			this.state = state;
			this.status = status;
			this.key = id + "|" + this.cells + "|" + state + "|" + status;
		}

		static Board read() {
			Registry r = Registry.get();
			// Missing Registry values read as empty strings, which gives an empty board and a
			// state that counts as over.
			return new Board(r.get("gameId", ""), r.get("gameBoard", ""), r.get("gameState", ""), r.get("gameStatus", ""));
		}

		boolean isMyTurn() {
			return "yourTurn".equals(state);
		}

		boolean isGameOver() {
			// Any state other than yourTurn or theirTurn counts as over, including unknown values.
			return !isMyTurn() && !"theirTurn".equals(state);
		}
	}
}
