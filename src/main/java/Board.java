/*
 * Runs a colour-connecting puzzle on an 11 by 11 grid whose cells hold a colour from 0 to 4 or
 * ERASED. The direction field doubles as a state machine. Each tick moves the cursor, selects a
 * cell, walks a coloured cell along a found path, or scores matches, and then may drop a random
 * cell. searchPath tests reachability, tracePath records the route, and advancePath walks it one
 * step per tick.
 */
import java.util.Random;

public final class Board {

	private static int height = 11;

	private static int width = 11;

	private static int colorCount = 5;

	/**
	 * Row-major, index x + y * width. It briefly also holds -2 for search-visited cells and colour
	 * + 10 for the selected cell, both undone by clearHighlights.
	 */
	private int[] cells;

	private int[] pathX;

	private int[] pathY;

	private int pathLength;

	private int pathIndex;

	private int cursorX;

	private int cursorY;

	private int targetX;

	private int targetY;

	private int selectedColor;

	/**
	 * Values 1 to 4 move the cursor, 10 is a fire press, 11 and 12 are the path walk and scoring
	 * steps, and 0 does nothing.
	 */
	private int direction;

	public static final int DOWN = 3;

	public static final int UP = 1;

	public static final int RIGHT = 2;

	public static final int LEFT = 4;

	public static final int CONNECTING_OK = 10;

	public static final int CONNECTING_PATH = 11;

	private static final int CONNECTING_CONFIRM = 12;

	private static final int CONNECTING_NONE = 0;

	private static final int ERASED = -1;

	private boolean dirty;

	private boolean connecting = false;

	private Random random;

	private boolean complete = false;

	private boolean idle = true;

	private int score = 0;

	private int chain = 0;

	private int delay = 250;

	public Board() {
		random = new Random();
		cells = new int[Board.height * Board.width];
		pathX = new int[Board.height * Board.width];
		pathY = new int[Board.height * Board.width];
		reset();
	}

	public final void reset() {
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				cells[i + Board.height * j] = ERASED;
			}
		}

		for (int i = 0; i < 7; i++) {
			int x = Math.abs(random.nextInt()) % width;
			int y = Math.abs(random.nextInt()) % height;

			int color = Math.abs(random.nextInt()) % colorCount;
			cells[x + Board.height * y] = color;
		}
		// Score, delay and completion are left to newGame. With direction RIGHT, a first tick
		// without a key moves the cursor one cell right.
		cursorX = width / 2;
		cursorY = height / 2;
		direction = RIGHT;
		dirty = false;
		connecting = false;
		chain = 0;
	}

	public final void newGame() {
		complete = false;
		score = 0;
		delay = 250;
	}

	public final void tick() {
		idle = false;
		switch (direction) {
			case UP :
				cursorY--;
				break;
			case DOWN :
				cursorY++;
				break;
			case LEFT :
				cursorX--;
				break;

			case RIGHT :
				cursorX++;
				break;
			case CONNECTING_OK :
				if(!connecting) { // enter connecting
					if(getCell(cursorX, cursorY) != ERASED) {
						int color = getCell(cursorX, cursorY);
						connecting = true;
						// values of 10 and above mark the selected cell
						setCell(cursorX, cursorY, color + 10);
						targetX = cursorX;
						targetY = cursorY;
						selectedColor = color;
					}
				} else {
					if(getCell(cursorX, cursorY) == ERASED) {
						// Both searches mark visited cells -2, so clearHighlights must run between
						// them and again after tracePath. It also drops the +10 selection and
						// clears connecting, so every outcome of this second press ends the
						// selection.
						if(searchPath(cursorX, cursorY, targetX, targetY)) {
							clearHighlights();
							pathLength = 0;
							if(tracePath(cursorX, cursorY, targetX, targetY)) {
								clearHighlights();
								pathIndex = 0;
								advancePath();
							} else {
								clearHighlights();
							}
						} else {
							clearHighlights();

						}
					} else {
						clearHighlights();
					}

				}
				break;

			case CONNECTING_PATH :

				advancePath();
				break;

			case CONNECTING_CONFIRM :
				// clear matching cells above and below the cursor
				int oldScore = score;
				chain = 0;
				// Only the cursor's column is scanned, and each scan stops at the first cell of
				// another colour or at the grid edge.
				for (int i = cursorY - 1; i >= 0; i--) {

					if(getCell(cursorX, i) == selectedColor) {
						setCell(cursorX, i, ERASED);
						chain++;
					} else {
						break;
					}

				}
				for (int i = cursorY + 1; i < height; i++) {
					if(getCell(cursorX, i) == selectedColor) {
						setCell(cursorX, i, ERASED);
						chain++;
					} else {
						break;
					}

				}
				setDirection(CONNECTING_NONE);
				int added = 0;
				// With no match the moved cell stays. Otherwise it is erased too and the bonus
				// grows fast: two matches give chain 12 and 12 * 13 = 156 points.
				if(chain > 0) {
					setCell(cursorX, cursorY, ERASED);
					chain += 10;
					added = chain * (chain + 1);

				}
				score = oldScore + added;
				chain = 0;

				break;

			case CONNECTING_NONE :
			default :
			// just stay here
		}
		// Moves and fire presses last one tick each, while 11 and 12 persist until advancePath or
		// the scoring step changes them.
		if(direction < CONNECTING_PATH) {
			direction = CONNECTING_NONE;
		}
		if(direction == CONNECTING_NONE && Math.abs(random.nextInt()) % 4 == 3) {
			// add a new cell at a random empty position
			int empty = 2;
			// Starting from two, this counts empty cells, so selected is 0 up to the empty count.
			// A k from 1 stops the next loop at the k-th empty cell, while 0 never returns to zero
			// and places nothing. Three empty cells give empty 5 and selected 0 to 3.
			for (int i = 0; i < width * height; i++) {
				if(cells[i] == ERASED) {
					empty++;
				}
			}

			int selected = Math.abs(random.nextInt()) % (empty - 1);
			int i = 0;

			for (i = 0; i < width * height; i++) {
				if(cells[i] == ERASED) {
					selected--;
					if(selected == 0) {
						break;
					}
				}
			}
			if(i < width * height && cells[i] == ERASED) {

				cells[i] = Math.abs(random.nextInt()) % colorCount;
			}
		}

		if(cursorY < 0) {
			cursorY = 0;
		}
		if(cursorY >= width) {
			cursorY = width - 1;
		}
		if(cursorX < 0) {
			cursorX = 0;
		}
		if(cursorX >= height) {
			cursorX = height - 1;
		}

		// check complete
		complete = true;
		for (int i = 0; i < width; i++) {

			for (int j = 0; j < height; j++) {
				if(getCell(i, j) == ERASED) {
					complete = false;
					break;

				}
			}
		}

	}

	public final boolean isGameOver() {
		return false;

	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	public final void setDirection(int d) {
		direction = d;
	}

	public final int getCell(int x, int y) {
		if(x < 0 || x >= width || y < 0 || y >= height) {
			return ERASED;
		}
		return cells[x + y * width];
	}

	private void setCell(int x, int y, int value) {
		if(x < 0 || x >= width || y < 0 || y >= height) {
			return;
		}
		cells[x + y * width] = value;

	}

	public final boolean isComplete() {
		return complete;
	}

	public final int getScore() {
		return score;
	}

	public final int getDelay() {
		return delay;
	}

	public final boolean isIdle() {
		return idle;
	}

	public final int getCursorX() {
		return cursorX;
	}

	public final int getCursorY() {
		return cursorY;
	}

	public final int getDirection() {
		return direction;
	}

	private void clearHighlights() {
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				if(getCell(i, j) >= 10) {
					setCell(i, j, getCell(i, j) - 10);

				}
				if(getCell(i, j) == -2) {
					setCell(i, j, ERASED);
				}
			}
		}
		connecting = false;
		chain = 0;
	}

	/**
	 * Depth-first flood from the cursor over empty cells, trying left, down, right, then up. It
	 * only answers whether the target is reachable and leaves its -2 marks for the caller to
	 * clear.
	 */
	private boolean searchPath(int x, int y, int targetx, int targety) {
		if(targetx == x && targety == y) {
			return true;
		}

		// Needed because getCell reports outside cells as ERASED, which would otherwise let the
		// search wander off the grid.
		if(x < 0 || x >= width || y < 0 || y >= height) {
			return false;

		}

		if(getCell(x, y) != ERASED) {
			return false;
		}
		// -2 marks a visited cell
		setCell(x, y, -2);

		// handle left
		if(searchPath(x - 1, y, targetx, targety)) {
			return true;
		}

		// handle down
		if(searchPath(x, y + 1, targetx, targety)) {
			return true;
		}
		// handle right
		if(searchPath(x + 1, y, targetx, targety)) {
			return true;
		}
		// up
		if(searchPath(x, y - 1, targetx, targety)) {
			return true;
		}

		return false;

	}

	/**
	 * Same walk as searchPath, but the four directions are ordered toward the target, and a cell
	 * is reset to ERASED when no direction from it succeeds, so other branches may pass through
	 * it. For cursor (2,5) and target (6,5) the rows match and x is smaller, so it tries right,
	 * left, up, down.
	 */
	private boolean tracePath(int x, int y, int targetx, int targety) {
		int[] check = new int[4];
		if(x < 0 || x >= width || y < 0 || y >= height) {
			return false;

		}
		if(x == targetx && y == targety) {
			return true;
		}

		if(getCell(x, y) != ERASED) {
			return false;
		}
		setCell(x, y, -2);

		if(x == targetx) { // axis x, move vert
			if(y < targety) { // down
				check[0] = Board.DOWN;
				check[1] = Board.UP;
				check[2] = Board.RIGHT;
				check[3] = Board.LEFT;
			} else {
				check[0] = Board.UP;
				check[1] = Board.DOWN;
				check[2] = Board.LEFT;
				check[3] = Board.RIGHT;
			}
		} else if(y == targety) { // axis y, move horizontaly
			if(x < targetx) {// go right
				check[0] = Board.RIGHT;
				check[1] = Board.LEFT;
				check[2] = Board.UP;
				check[3] = Board.DOWN;
			} else {
				check[0] = Board.LEFT;
				check[1] = Board.RIGHT;
				check[2] = Board.DOWN;
				check[3] = Board.UP;
			}

		} else {
			if(x < targetx) {// go right
				check[0] = Board.RIGHT;
				check[1] = Board.LEFT;

			} else {
				check[0] = Board.LEFT;
				check[1] = Board.RIGHT;
			}
			if(y < targety) { // down
				check[2] = Board.DOWN;
				check[3] = Board.UP;
			} else {
				check[2] = Board.UP;
				check[3] = Board.DOWN;
			}

		}

		// the path is recorded from the target back to the start
		for (int i = 0; i < 4; i++) {

			switch (check[i]) {
				case LEFT :
					if(tracePath(x - 1, y, targetx, targety)) {
						// The neighbour is stored after the deeper call returns, so index 0 holds
						// the target and the last entry holds the cell next to the cursor. The
						// cursor cell itself is never stored.
						pathX[pathLength] = x - 1;
						pathY[pathLength] = y;
						pathLength++;
						return true;

					}
					break;
				case RIGHT :
					if(tracePath(x + 1, y, targetx, targety)) {
						pathX[pathLength] = x + 1;
						pathY[pathLength] = y;
						pathLength++;
						return true;

					}
					break;
				case UP :
					if(tracePath(x, y - 1, targetx, targety)) {
						pathX[pathLength] = x;
						pathY[pathLength] = y - 1;
						pathLength++;
						return true;

					}
					break;
				case DOWN :
					if(tracePath(x, y + 1, targetx, targety)) {
						pathX[pathLength] = x;
						pathY[pathLength] = y + 1;
						pathLength++;
						return true;

					}
					break;
			}
		}
		setCell(x, y, ERASED);
		return false;
	}

	public final int getChain() {
		return chain;
	}

	/**
	 * Erases the current path cell and paints the colour on the next one, so the coloured cell
	 * advances one step per tick. After the last step it lands on the cursor cell and scoring
	 * follows.
	 */
	private void advancePath() {
		setDirection(CONNECTING_PATH);
		setCell(pathX[pathIndex], pathY[pathIndex], ERASED);
		pathIndex++;
		if(pathIndex == pathLength) {
			setCell(cursorX, cursorY, selectedColor);
			setDirection(CONNECTING_CONFIRM);
		} else {
			setCell(pathX[pathIndex], pathY[pathIndex], selectedColor);
		}

	}
}
