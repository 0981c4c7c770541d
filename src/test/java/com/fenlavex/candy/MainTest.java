/*
 * Each test gets a new Main built through create(). The setup then renders frames until the assets
 * finish loading, plus 1.5 s more. Tests steer the game only through the fields that the input
 * answers read on each call, advancing time with run() or press(). board() and paint() rewrite
 * candy fields by reflection to lay out a known grid. The tests then check the screen, alphas,
 * score, preferences and Communicator calls.
 */
package com.fenlavex.candy;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.lang.reflect.Field;
import java.nio.IntBuffer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.stubbing.Answer;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;

/**
 * Drives Main as create() joins it, with no window: a HeadlessApplication supplies files, audio
 * and preferences, GL, graphics and input are mocks, and each frame is 0.04 s.
 */
public class MainTest {
	/**
	 * Created once for the class; each test wraps it in a fresh spy as Gdx.app.
	 */
	static HeadlessApplication app;
	Main main;
	Game game;
	/**
	 * JUnit builds a new instance per test, so every test verifies calls on its own mock starting
	 * from zero.
	 */
	Communicator communicator = mock(Communicator.class);
	float touchX, touchY;
	boolean touched, justTouched, back;

	@BeforeClass
	public static void startHeadless() {
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		// A negative interval stops the headless loop from rendering, so frames run only when a
		// test calls main.render().
		config.renderInterval = -1;
		app = new HeadlessApplication(new ApplicationAdapter() {}, config);
	}

	@Before
	public void create() {
		GL20 gl = mock(GL20.class);
		// Nonzero handles, so shader and program creation are not treated as failures.
		when(gl.glCreateShader(anyInt())).thenReturn(1);
		when(gl.glCreateProgram()).thenReturn(1);
		// Argument 1 is the queried parameter and 2 the output buffer: compile and link status
		// report success (1), and any other query reads 0.
		Answer<Void> status = i -> {
			int name = i.getArgument(1);
			((IntBuffer) i.getArgument(2)).put(0, name == GL20.GL_COMPILE_STATUS || name == GL20.GL_LINK_STATUS ? 1 : 0);
			return null;
		};
		doAnswer(status).when(gl).glGetShaderiv(anyInt(), anyInt(), any(IntBuffer.class));
		doAnswer(status).when(gl).glGetProgramiv(anyInt(), anyInt(), any(IntBuffer.class));
		Gdx.gl = Gdx.gl20 = gl;
		Gdx.graphics = mock(Graphics.class);
		when(Gdx.graphics.getWidth()).thenReturn(480);
		when(Gdx.graphics.getHeight()).thenReturn(800);
		when(Gdx.graphics.getDeltaTime()).thenReturn(.04f);
		Gdx.input = mock(Input.class);
		when(Gdx.input.getX()).thenAnswer(i -> (int) touchX);
		// Input y counts from the top, so tests give y from the bottom: touchY 333 becomes getY
		// 467.
		when(Gdx.input.getY()).thenAnswer(i -> 800 - (int) touchY);
		when(Gdx.input.isTouched()).thenAnswer(i -> touched);
		when(Gdx.input.justTouched()).thenAnswer(i -> justTouched);
		when(Gdx.input.isKeyPressed(Keys.BACK)).thenAnswer(i -> back);
		// A spy, so backOnTheMenuCloses can verify exit().
		Gdx.app = spy(app);
		// Clears the "candy" preferences so a record or sound setting from an earlier test cannot
		// leak in.
		Gdx.app.getPreferences("candy").clear();
		main = new Main(communicator);
		main.create();
		game = main.game;
		// the AssetManager loads on its own thread, so frames run until it is done
		while (!main.assets.done) {
			main.render();
		}
		// At SPEED 2, a fade from 0 to 1 takes 0.5 s, so 1.5 s lets the menu fade and the intro
		// finish.
		run(1.5f);
	}

	void run(float seconds) {
		// run(2) renders Math.round(2 / .04) = 50 frames.
		for (int i = 0; i < Math.round(seconds / .04f); i++) {
			main.render();
		}
	}

	void press(float x, float y, boolean first) {
		touchX = x;
		touchY = y;
		touched = true;
		// Only the first press of a gesture is a new touch; drag's second press continues it.
		justTouched = first;
		main.render();
		// Released after the frame, so the next render sees no touch.
		touched = justTouched = false;
	}

	void click(float x, float y) {
		press(x, y, true);
	}

	void drag(int fromX, int fromY, int toX, int toY) {
		// Touches cell centres. Cell 2 lies at X_OFFSET + 2.5 * TILE_W.
		press(Game.X_OFFSET + (fromX + .5f) * Game.TILE_W, Game.Y_OFFSET + (fromY + .5f) * Game.TILE_H, true);
		press(Game.X_OFFSET + (toX + .5f) * Game.TILE_W, Game.Y_OFFSET + (toY + .5f) * Game.TILE_H, false);
	}

	void play() {
		// After the click, run(2) covers the 0.5 s game fade, which ends by calling
		// game.activate().
		click(240, 333);
		run(2);
	}

	static int get(Object candy, String name) throws Exception {
		// getDeclaredField looks only at the candy's own class, not at inherited fields.
		Field field = candy.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(candy);
	}

	static void set(Object candy, String name, int value) throws Exception {
		Field field = candy.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(candy, value);
	}

	/** Colours the board so that it holds no line and no move, and fixes what falls in next. */
	void board() throws Exception {
		for (int x = 0; x < Game.GRID_WIDTH; x++) {
			for (int y = 0; y < Game.GRID_HEIGHT; y++) {
				set(game.grid[x][y], "color", x % 2 + 2 * (y % 2));
				set(game.grid[x][y], "type", 0);
			}
		}
		// A fixed seed makes the refill candies the same on every run.
		game.gen.setSeed(1);
		// Zeroed so each assertion counts only the points earned after this call.
		game.score = game.combo = 0;
	}

	/** Gives colour 4, which the board() colours never use, to the cells x0, y0, x1, y1 ... */
	void paint(int... cells) throws Exception {
		for (int i = 0; i < cells.length; i += 2) {
			set(game.grid[cells[i]][cells[i + 1]], "color", 4);
		}
	}

	@Test
	public void startLoadsThenFadesTheMenuIn() {
		assertTrue(main.assets.done);
		assertEquals(Main.MENU, main.screen);
		assertEquals(1, main.tweens.alpha[0], 0);
		assertEquals(1, main.tweens.alpha[2], 0);
		// Back.OUT overshoots mid-way and ends on 1.
		assertTrue(main.tweens.computeBack(.6f, 1) > 1);
		assertEquals(1, main.tweens.computeBack(1, 1), 1e-6);
		assertEquals(1, main.tweens.compute(1, 1), 1e-6);
		float deg = main.menu.bling.get(0).deg;
		run(1);
		// 25 frames of 0.04 s turn the bling by 30 degrees, i.e. 30 degrees per second.
		assertEquals(deg + 30, main.menu.bling.get(0).deg, .01);
	}

	@Test
	public void playFadesIntoARoundOnABoardWithNoLine() {
		play();
		assertEquals(Main.GAME, main.screen);
		assertEquals(0, main.tweens.alpha[0], 0);
		assertEquals(64, game.candy.size());
		for (int x = 0; x < Game.GRID_WIDTH; x++) {
			for (int y = 0; y < Game.GRID_HEIGHT; y++) {
				assertFalse(game.isStreak(x, y));
			}
		}
		assertEquals(88.5f, game.time_remaining, .1f);
	}

	@Test
	public void swapThatMakesALineClearsItElseSlidesBack() throws Exception {
		play();
		board();
		// Row 0 gets colour 4 at x = 0 and 1. Dragging (2,1) up to (2,0) completes three in a row:
		// 3 * 20 = 60.
		paint(0, 0, 1, 0, 2, 1);
		drag(2, 1, 2, 0);
		run(2);
		assertEquals(60, game.score);
		board();
		Object left = game.grid[0][0], right = game.grid[1][0];
		// Neighbours in a board() row alternate colours, so this swap makes no line and both
		// candies return to their cells.
		drag(0, 0, 1, 0);
		run(2);
		assertSame(left, game.grid[0][0]);
		assertSame(right, game.grid[1][0]);
		assertEquals(0, game.score);
	}

	@Test
	public void specialCandiesComeFromLongLinesAndClearMore() throws Exception {
		play();
		board();
		// (0,6) and (1,6) form a line with the bomb at (2,6). The bomb then also takes (5,0) and
		// (7,7), giving five candies at 20 each.
		paint(0, 6, 1, 6, 5, 0, 7, 7);
		set(game.grid[2][6], "type", 4);
		set(game.grid[2][6], "color", Game.ALL_COLORS);
		game.removeCandy(0, 6);
		// the bomb takes the two other candies of the colour it was matched with
		assertEquals(5 * 20, game.score);

		board();
		// Four in a row leaves a striped candy (type 1) at the removed cell. Only the other three
		// score, 60.
		paint(0, 0, 1, 0, 2, 0, 3, 0);
		game.removeCandy(1, 0);
		assertEquals(1, get(game.grid[1][0], "type"));
		assertEquals(3 * 20, game.score);

		board();
		// Five in a row leaves type 3 or 4 in the middle.
		paint(0, 2, 1, 2, 2, 2, 3, 2, 4, 2);
		game.removeCandy(2, 2);
		int type = get(game.grid[2][2], "type");
		assertTrue(type == 3 || type == 4);

		// a striped candy clears its whole row, a colour bomb in it too
		board();
		// The line at (0..2,4) holds a striped candy, so the whole row goes. The 160 points are
		// eight candies at 20 each.
		paint(0, 4, 1, 4, 2, 4);
		set(game.grid[0][4], "type", 1);
		set(game.grid[6][4], "type", 4);
		set(game.grid[6][4], "color", Game.ALL_COLORS);
		game.removeCandy(1, 4);
		assertEquals(8 * 20, game.score);
	}

	@Test
	public void idleShowsAHintAndABoardWithNoMoveIsRebuilt() throws Exception {
		play();
		// board() leaves no move, so within 3.2 s the grid is rebuilt; grid[0][0] then holds a
		// different candy.
		board();
		Object first = game.grid[0][0];
		run(3.2f);
		assertNotSame(first, game.grid[0][0]);
		assertTrue(game.showingHint);
		// -1 stays if a hint candy is not on the grid, and isAdjacent then fails.
		int x1 = -1, y1 = -1, x2 = -1, y2 = -1;
		for (int x = 0; x < Game.GRID_WIDTH; x++) {
			for (int y = 0; y < Game.GRID_HEIGHT; y++) {
				if (game.grid[x][y] == game.hintCandy1) {
					x1 = x;
					y1 = y;
				}
				if (game.grid[x][y] == game.hintCandy2) {
					x2 = x;
					y2 = y;
				}
			}
		}
		assertTrue(game.isAdjacent(x1, y1, x2, y2));
		game.swapGrid(x1, y1, x2, y2);
		assertTrue(game.isStreak(x1, y1) || game.isStreak(x2, y2));
	}

	@Test
	public void timeUpStoresAndSubmitsABeatenRecord() {
		// Signed in, so the end of the round also submits the score.
		when(communicator.isSignedInGPGS()).thenReturn(true);
		play();
		game.score = 120;
		// 90 s runs past the end of the round.
		run(90);
		assertEquals(Main.MENU, main.screen);
		assertEquals(120, main.prefs.getInteger("candyRecord"));
		verify(communicator).submitScoreGPGS(120);
		verify(communicator).setRecord(120);
	}

	@Test
	public void exitReturnsToTheMenu() {
		play();
		// The exit button, clicked during a round.
		click(443, 658);
		run(1);
		assertEquals(Main.MENU, main.screen);
		assertEquals(1, main.tweens.alpha[0], 0);
		assertEquals(0, main.tweens.alpha[1], 0);
	}

	@Test
	public void leaderboardSignsInFirstThenShows() {
		// While signed out, the first click only starts sign-in. The board opens on the next
		// click, once signed in.
		click(240, 177);
		verify(communicator).loginGPGS();
		verify(communicator, never()).getLeaderboardGPGS();
		when(communicator.isSignedInGPGS()).thenReturn(true);
		click(240, 177);
		verify(communicator).getLeaderboardGPGS();
	}

	@Test
	public void shareSharesTheRecord() {
		game.record = 250;
		click(240, 57);
		verify(communicator).share(250);
	}

	@Test
	public void rateOpensTheStoreLink() {
		click(99, 177);
		verify(communicator).openURL("market://details?id=com.fenlavex.candy.android");
	}

	@Test
	public void soundToggleIsKeptOnPause() {
		// The toggle must be stored by pause(), since a new Menu reads it back as off.
		click(381, 177);
		assertFalse(main.menu.soundOn);
		main.pause();
		assertFalse(new Menu(main).soundOn);
	}

	@Test
	public void interstitialAfter40sThenEvery180s() {
		play();
		// 40 s into a round, exit shows an ad. The second quick round adds none, so the total
		// stays one.
		run(40);
		click(443, 658);
		verify(communicator).showInterstitial();
		play();
		click(443, 658);
		verify(communicator, times(1)).showInterstitial();
	}

	@Test
	public void backOnTheMenuCloses() {
		// Back on the menu screen exits the app.
		back = true;
		main.render();
		verify(Gdx.app).exit();
	}
}
