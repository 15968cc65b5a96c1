/**
 * Drives the game on its own thread: each unpaused pass polls keys into the board's direction,
 * ticks the board, repaints and sleeps for the board's delay. The first togglePause starts the
 * thread and later calls flip paused. A completed board reports any score above the midlet's last
 * score, then restarts paused.
 */
public final class GameLoop extends Thread {

	volatile boolean paused;

	private static boolean running;

	private boolean started;

	private GameScreen screen;

	private static VerticalineMIDlet midlet;

	GameLoop(GameScreen screen, VerticalineMIDlet midlet) {
		super();
		this.screen = screen;
		this.midlet = midlet;
	}

	final void togglePause() {
		if(!started) {
			started = true;
			start();
		} else {
			paused = !paused;
		}
	}

	final void restartGame() {
		screen.board.reset();
		screen.board.newGame();
		paused = true;
	}

	public final void run() {
		running = false;
		paused = false;
		for (;;) {

			if(screen.board.isComplete()) {
				if(midlet.getLastScore() < screen.board.getScore())
					midlet.showNewHighscore(screen.board.getScore());
				restartGame();
			}
			if(!paused) {

				// only update if not complete
				if(!screen.board.isComplete()) {
					// poll keys
					int keyStates;
					keyStates = screen.getKeyStates();
					// Keys are ignored while a path walk or scoring is under way. When several are
					// held, the last test wins, so fire beats down, up, right and left.
					if(screen.board.getDirection() < Board.CONNECTING_PATH) {
						if((keyStates & screen.LEFT_PRESSED) != 0)
							screen.board.setDirection(Board.LEFT);
						if((keyStates & screen.RIGHT_PRESSED) != 0)
							screen.board.setDirection(Board.RIGHT);
						if((keyStates & screen.UP_PRESSED) != 0)
							screen.board.setDirection(Board.UP);
						if((keyStates & screen.DOWN_PRESSED) != 0)
							screen.board.setDirection(Board.DOWN);

						if((keyStates & screen.FIRE_PRESSED) != 0)
							screen.board.setDirection(Board.CONNECTING_OK);
					}
				}

				// update and check if complete

				screen.board.tick();
				if(screen.board.isGameOver()) {
					screen.board.reset();
				}

				screen.repaint();

				try {
					sleep(screen.board.getDelay());
				} catch (InterruptedException ex) {
				}

			}
		}
	}

}
