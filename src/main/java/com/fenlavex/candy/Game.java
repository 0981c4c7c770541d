/*
 * Runs one timed round of a match-three candy game on an 8x8 board: update reads input, advances
 * timers and animations, and draw renders the board, scores, timer bar and effects. A touch-down
 * arms a swap, and a drag into a neighbouring cell tweens two candies past each other. Once both
 * stop, checkSwappedCandy either swaps them back or hands the match to removeCandy. removeCandy
 * gathers the run, turns long runs into special candies and fires their line or colour clears;
 * adjustCandy then drops candies down and replaceCandy spawns new ones above the board. Every
 * moved or new candy goes into candyToCheck, which checkFallingCandy tests once the candy stops,
 * so cascades chain.
 */
package com.fenlavex.candy;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Bounce;
import aurelienribon.tweenengine.equations.Cubic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.Random;

public class Game {
	
	/**
	 * Size of one board cell in world pixels; a candy's pixel position is its tile index times
	 * these, e.g. tile column 3 sits at x = 171 relative to the board.
	 */
	static final float TILE_W = 57;
	static final float TILE_H = 57.5f;

	/**
	 * World position of the board's lower-left corner under the 480x800 y-up camera; candy x/y are
	 * stored relative to this point.
	 */
	static final float X_OFFSET = 10;
	static final float Y_OFFSET = 148;
	
	static final float GRAVITY = 9;
	
	/**
	 * Round length in seconds; it also scales the timer bar in draw.
	 */
	static final float TOTAL_TIME = 90.0f;

	/**
	 * Colour value given to colour-bomb candies; checkGem treats it as a wildcard, while ordinary
	 * candies get colours 0 to 4 from nextInt(5).
	 */
	final protected static int ALL_COLORS = 6;
	/**
	 * Candy type codes; draw picks the sprite set from these, and removeCandy picks which clear to
	 * fire.
	 */
	final protected static int NO_COMBO = 0;
	final protected static int HORIZONTAL_COMBO = 1;
	final protected static int VERTICAL_COMBO = 2;
	final protected static int X_COMBO = 3;
	final protected static int COLOR_COMBO = 4;
	final protected static int GRID_TOP = 16;
	final protected static int GRID_WIDTH = 8;
	final protected static int GRID_HEIGHT = 8;
	
	/**
	 * Input snapshot copied from main at the start of every update, so all methods in one frame
	 * see the same touch.
	 */
	float x, y;
	boolean isTouched;
	boolean justTouched;
	float delta;
	
	/**
	 * Zero while the round is running; set to 1 when time runs out and counted down to leave the
	 * screen one second later.
	 */
	float gameOverT;
	
	Random gen = new Random();
	private String text;
	/**
	 * Hit areas of the instructions panel; they only respond once the panel is almost fully faded
	 * in.
	 */
	Circle playCirc = new Circle(328, 247, 50);
	Circle closeCirc = new Circle(140, 247, 50);
	boolean instructions;
	float instrAlpha;
	
	/**
	 * Fade and upward drift of the combo indicator, started by removeCandy when combo exceeds 1
	 * and decayed in uiAnimations.
	 */
	float combo_alpha;
	float combo_y;

	Circle exitCirc = new Circle(443, 658, 34);

	/**
	 * Seconds since the last touch-down or hint; after 3 idle seconds with the board at rest a
	 * hint is shown.
	 */
	float user_t;

	float time_remaining = TOTAL_TIME;
	/**
	 * Best score, persisted under "candyRecord" and updated only when a round ends above it.
	 */
	public int record;
	final protected static float[] COLOR_CHOCOLATE = {0.470588f, 0.266666f, 0.129411f};
	final protected static float[] COLOR_SUN = {1, 0.964705f, 0.835294f};
	/**
	 * Tints for the floating score text, indexed by candy colour 0 to 4.
	 */
	final protected static float COLOR0[] = {.26666667f, .7254902f, .95294118f};
	final protected static float COLOR1[] = {.80784314f, .2745098f, .88235294f};
	final protected static float COLOR2[] = {.45490196f, .94509804f, .03529412f};
	final protected static float COLOR3[] = {1f, .6627451f, .08627451f};
	final protected static float COLOR4[] = {.99607843f, .31372549f, .31372549f};
	final protected static float[][] COLORS = {COLOR0, COLOR1, COLOR2, COLOR3, COLOR4};
	
	static final int STRIPE_VERT = 0;
	static final int STRIPE_HORIZ = 1;
	static final int PARTICLE = 2;

	public int score;

	public Candy[][] grid;
	
	/**
	 * Every candy that is drawn and updated, including deactivated ones still shrinking; update
	 * drops a candy once its scale reaches 0.
	 */
	ArrayList<Candy> candy = new ArrayList<Candy>();
	/**
	 * Candies to test for a streak once they stop moving; filled by adjustCandy, replaceCandy and
	 * special-candy conversion.
	 */
	ArrayList<Candy> candyToCheck = new ArrayList<Candy>();
	/**
	 * Scratch set for one removeCandy call; the clear methods skip its members so they are not
	 * scored twice, and it is emptied before the board refills.
	 */
	ArrayList<Candy> candyToRemove = new ArrayList<Candy>();
	/**
	 * Flattened pairs of candies: entries 2k and 2k+1 are the two sides of one useful swap.
	 */
	ArrayList<Candy> hintArray = new ArrayList<Candy>();
	ArrayList<ScoreText> scoreTexts = new ArrayList<ScoreText>();
	
	Array<Particle> particles = new Array<Particle>();
	
	/**
	 * Cell where the current touch started; a later drag into an adjacent cell swaps with it.
	 */
	public int firstX;
	public int firstY;
	/**
	 * Armed on touch-down and consumed by the first swap, so one drag performs at most one swap.
	 */
	boolean swappingGem;
	boolean gemsToCheck;
	/**
	 * Target and first cell of the last swap, kept until both candies stop so the match test sees
	 * the board after the swap.
	 */
	public int toCheckTx;
	public int toCheckTy;
	public int toCheckFx;
	public int toCheckFy;
	
	Candy hintCandy1;
	Candy hintCandy2;
	
	boolean showingHint;
	boolean hint_enlarge;

	Main main;
	SpriteBatch batch;
	Assets assets;
	OrthographicCamera cam;
	/**
	 * Number of matches cleared since the last touch-down; addScore uses it as the multiplier.
	 */
	public int combo;
	public int pulses;
	ParticleEffectPool particlePool;	
	
	/**
	 * Allocates the grid, sets up a 480x800 y-up camera and a pool of particle effects holding 5
	 * at first and at most 30. The stored record defaults to 0 when no value has been saved.
	 */
	Game(Main main) {
		grid = new Candy[GRID_WIDTH][GRID_TOP];
		this.main = main;
		batch = main.batch;
		assets = main.assets;
		
		cam = new OrthographicCamera();
		cam.setToOrtho(false, 480, 800);
		
		ParticleEffect fx = new ParticleEffect();
		fx.load(Gdx.files.internal("particles/candyParticle"), Gdx.files.internal("particles"));
		particlePool = new ParticleEffectPool(fx, 5, 30);
		
		record = main.prefs.getInteger("candyRecord");
	}

	/**
	 * Fades the instructions panel toward shown or hidden at 2 units per second, so a full fade
	 * takes half a second; taps are ignored until alpha reaches 0.95.
	 */
	void updateInstructions() {
		float instrAlphSpd = 2.0f;
		if(instructions && instrAlpha < 1) {
			instrAlpha += delta*instrAlphSpd;
			if(instrAlpha > 1) instrAlpha = 1;
		}
		if(!instructions && instrAlpha > 0) {
			instrAlpha -= delta*instrAlphSpd;
			if(instrAlpha < 0) instrAlpha = 0;
		}
		if(justTouched && instrAlpha >= 0.95f) {
			if(playCirc.contains(x, y)) {
				instructions = false;
			}
			else if(closeCirc.contains(x, y)) {
				leave();
			}
		}
	}
	
	void leave() {
		leaveGame();
	}

	/**
	 * Empties the board and all work lists and builds a fresh board; score and remaining time are
	 * left alone and reset by resetVitals.
	 */
	void reset() {
		gameOverT = 0;
		combo_alpha = 0;
		combo = 0;
		user_t = 0;
		hintArray.clear();
		scoreTexts.clear();
		for(int x = 0; x < GRID_WIDTH; x++)
			for(int y = 0; y < GRID_HEIGHT; y++)
				grid[x][y] = null;
		candy.clear();
		candyToCheck.clear();
		candyToRemove.clear();
		swappingGem = false;
		gemsToCheck = false;
		populateGrid();
	}
	
	/**
	 * The order of steps matters: timers and animations run first, the game-over branch returns
	 * before any input handling, and no swap or match test happens while any candy is still
	 * tweening.
	 */
	void update(float delta) {
		this.delta = delta;
		x = main.x;
		y = main.y;
		justTouched = main.justTouched;
		isTouched = main.isTouched;
		
		updateInstructions();
		uiAnimations();
		
		if(justTouched) {
			if(exitCirc.contains(x, y)) leave();
		}
		
		
		time_remaining -= delta;
		// Runs once when time first hits zero: every candy is deactivated so it shrinks away
		// during the one-second game-over delay.
		if(time_remaining <= 0 && gameOverT == 0) {
			gameOverT = 1.0f;
			for(int i = 0; i < candy.size(); i++) {
				Candy c = candy.get(i);
				c.active = false;
			}
		}
		
		// Walks backwards so removing an entry does not skip the one after it.
		for(int i = scoreTexts.size()-1; i >= 0; i--) {
			ScoreText s = scoreTexts.get(i);
			s.update(delta);
			if(s.alpha <= 0) {
				scoreTexts.remove(i);
			}
		}
		
		if(showingHint) {
			
			showHint();
		}
		
		// Deactivated candies shrink at 3 per second, so a removed candy leaves this list about a
		// third of a second after being cleared.
		for(int i = candy.size()-1; i >= 0; i--) {
			Candy c = candy.get(i);
			if(c.scale == 0) {
				candy.remove(i);
			}
		}
		
		for(Candy c : candy) {
			c.update(delta);
		}
		
		if(gameOverT > 0) {
			gameOverT -= delta;
			if(gameOverT <= 0) {
				if(score > record) {
					record = score;
					main.prefs.putInteger("candyRecord", record);
					main.menu.submitScore(score);
				}
				leaveGame();
			}
			return;
		}
		
		// no input while any candy is still moving
		for(Candy c : candy) {
			if(c.tweening) return;
		}
		
		user_t += delta;
		// Picks a hint pair and starts the pulse; showHint then runs every frame until its pulses
		// are done.
		if(user_t > 3) {
			getHint();
			user_t = 0;
			showingHint = true;
			hint_enlarge = true;
			pulses = 0;
		}
		
		// Accepts touches only over the board: x from 10 to 470 and y from 148 to 608, where 148 +
		// 8 * 57.5 = 608 is the board's top edge.
		if(x >= X_OFFSET && x <= 480 - X_OFFSET && y >= Y_OFFSET && y <= 800-192 && !instructions) {
			swapping(x, y, justTouched);
		}

		// The swap is resolved before falling candies are checked; either step can start new
		// tweens, which hold back input and further checks on later frames.
		if(gemsToCheck) checkSwappedCandy();
		if(candyToCheck.size() > 0) checkFallingCandy();
	}
	/**
	 * Sets the fade target of tween slot 1, which draw reads as its alpha, to 0 and hands control
	 * to the menu.
	 */
	void leaveGame() {
		main.tweens.targetAlpha[1] = 0;
		main.menu.activate();
		main.screen = Main.MENU;
	}
	
	/**
	 * The combo indicator fades at 0.8 per second, so it lasts 1.25 seconds while rising 50 pixels
	 * per second.
	 */
	void uiAnimations() {
		if(combo_alpha > 0) {
			combo_alpha -= delta*0.8f;
			combo_y += 50*delta;
			if(combo_alpha < 0) combo_alpha = 0;
		}
	}

	/**
	 * The base value is multiplied by the current combo; removeCandy raises combo before scoring,
	 * so the first match after a touch gives 20 per candy and the next cascade 40.
	 */
	public void addScore(int s) {
		int multiplier = combo;
		
		score+= (s*multiplier);
	}

	/**
	 * Grows both hinted candies by 1 per second past 1.3, then shrinks them back to 1; each turn
	 * counts a pulse and the check at the end of a shrink stops after 4, giving two full pulses.
	 * Needs getHint to have set both candies.
	 */
	void showHint() {
		if (hint_enlarge) {
			hintCandy1.scale += delta;
			hintCandy2.scale += delta;
			if (hintCandy1.scale > 1.3) {
				hint_enlarge = false;
				pulses++;
			}
		} else {
			hintCandy1.scale -= delta;
			hintCandy2.scale -= delta;
			if (hintCandy1.scale <= 1) {
				hintCandy1.scale = 1;
				hintCandy2.scale = 1;
				hint_enlarge = true;
				pulses++;
				if(pulses >= 4) {
					showingHint = false;
				}
			}
		}
	}

	public void activate() {
		main.screen = Main.GAME;
		reset();
	}

	/**
	 * Draws in layers: background, board, candies, the sky strip that hides candies above the
	 * board, scores, timer bar, overlay, then particles.
	 */
	void draw() {
		batch.setProjectionMatrix(cam.combined);
		
		batch.begin();
		batch.setColor(1,1,1, main.tweens.alpha[1]);
		assets.font.setColor(1,1,1, main.tweens.alpha[1]);
		// Blending is off for the opaque background only when the screen is fully faded in, and
		// turned back on for everything drawn after it.
		if(main.tweens.alpha[1] == 1) batch.disableBlending();
		batch.draw(assets.backgroundR, 0, 0, 480, 608);
		if(main.tweens.alpha[1] == 1) batch.enableBlending();
		
		batch.draw(assets.scoreR, 480/2-assets.w(assets.scoreR)/2, 94);
		batch.draw(assets.gridR, 480/2-assets.w(assets.gridR)/2, Y_OFFSET);

		// Each candy is drawn centred in its cell at half the region's size times its own scale,
		// with the origin at the region's centre so shrinking and hint pulses scale about the
		// middle.
		for (Candy c : candy) {
			if (c.type == NO_COMBO) batch.draw(assets.candyR[c.color], X_OFFSET + c.x + TILE_W / 2
					- assets.w(assets.candyR[c.color]) / 2,
					Y_OFFSET + c.y + TILE_H/2
							- assets.h(assets.candyR[c.color]) / 2, assets.w(assets.candyR[c.color]) / 2,
					assets.h(assets.candyR[c.color]) / 2, assets.w(assets.candyR[c.color]), assets.h(assets.candyR[c.color]),
					0.5f * c.scale, 0.5f * c.scale, 0);
			else if (c.type >= HORIZONTAL_COMBO && c.type <= VERTICAL_COMBO) batch.draw(assets.candySpecialR[c.color], X_OFFSET + c.x + TILE_W / 2
					- assets.w(assets.candySpecialR[c.color]) / 2,
					Y_OFFSET + c.y + TILE_H/2
							- assets.h(assets.candySpecialR[c.color]) / 2, assets.w(assets.candySpecialR[c.color]) / 2,
					assets.h(assets.candySpecialR[c.color]) / 2, assets.w(assets.candySpecialR[c.color]), assets.h(assets.candySpecialR[c.color]),
					0.5f * c.scale, 0.5f * c.scale, 0);
			else if (c.type == X_COMBO) batch.draw(assets.candySuperR[c.color], X_OFFSET + c.x + TILE_W / 2
					- assets.w(assets.candySuperR[c.color]) / 2,
					Y_OFFSET + c.y + TILE_H/2
							- assets.h(assets.candySuperR[c.color]) / 2, assets.w(assets.candySuperR[c.color]) / 2,
					assets.h(assets.candySuperR[c.color]) / 2, assets.w(assets.candySuperR[c.color]), assets.h(assets.candySuperR[c.color]),
					0.5f * c.scale, 0.5f * c.scale, 0);
			else if(c.type == COLOR_COMBO) batch.draw(assets.candyR[5], X_OFFSET + c.x + TILE_W / 2
					- assets.w(assets.candyR[5]) / 2,
					Y_OFFSET + c.y + TILE_H/2
							- assets.h(assets.candyR[5]) / 2, assets.w(assets.candyR[5]) / 2,
					assets.h(assets.candyR[5]) / 2, assets.w(assets.candyR[5]), assets.h(assets.candyR[5]),
					0.5f * c.scale, 0.5f * c.scale, 0);
			
		}
		
		// Drawn after the candies at y = 608 so new candies stay hidden until they fall in; a
		// candy spawned at row 10 starts at 148 + 575 = 723.
		batch.draw(assets.candySkyR, 0, 800-192);
		
		for(ScoreText s : scoreTexts) {
			if(s.alpha > 0)	s.draw();
		}
		
		assets.font.setScale(.7f);
		assets.font.setColor(1,1,1,main.tweens.alpha[1]);
		// Current score is drawn on the left of the panel and the record on the right.
		assets.font.drawWrapped(batch, Integer.toString(score), 48, 202-62,
				160, BitmapFont.HAlignment.CENTER);

		assets.font.drawWrapped(batch, Integer.toString(record), 480/2-160/2+75, 202-62,
				160, BitmapFont.HAlignment.CENTER);

		batch.draw(assets.candyBkR, 0,0);
		// The bar slides left by 400 pixels over the round: x = 27 at the start, -173 with 45
		// seconds left and -373 at the end.
		batch.draw(assets.candyBarR, -(400*(1-(time_remaining/TOTAL_TIME)))+27, 12);
		
		batch.draw(assets.candyOverlayR, -4, 0);
		
		// Particles are advanced here rather than in update, so their timing follows draw calls;
		// walking backwards keeps removal from skipping entries.
		for(int i = particles.size-1; i >= 0; i--) {
			Particle p = particles.get(i);
			
			p.update();
			p.draw();
			if(p.type == PARTICLE && p.fx.isComplete()) {
				// Returns the finished effect to the pool so it can be reused.
				p.fx.free();
				particles.removeIndex(i);
			}
			if((p.type == STRIPE_HORIZ || p.type == STRIPE_VERT) && p.alpha == 0) particles.removeIndex(i);
		}
		
		batch.end();
	}

	void resetVitals() {
		score = 0;
		time_remaining = TOTAL_TIME;
	}

	/**
	 * Tests stopped candies and stops at the first streak, since removeCandy changes the grid and
	 * this list; the rest wait for a later frame. Candies still tweening stay in the list.
	 */
	public void checkFallingCandy() {
		for (int i = 0; i < candyToCheck.size(); i++) {
			Candy c = candyToCheck.get(i);
			if (!c.tweening) {
				if (isStreak(c.tileX, c.tileY)) {
					removeCandy(c.tileX, c.tileY);
					candyToCheck.remove(i);
					return;
				}
				candyToCheck.remove(i);
			}
		}

	}

	/**
	 * Clears the match through cell (x, y). The streak counts include the candy itself, and
	 * neighbours are gathered only in a direction with more than 2. A run of exactly 4 turns the
	 * candy into a striped one that stays on the board; 5 or more makes an X candy or a colour
	 * bomb. Checks later in the code overwrite earlier ones, so 5 wins over 4 and horizontal over
	 * vertical. Example: a row of 4 at x = 2 to 5 with the current candy at x = 3 keeps it as
	 * HORIZONTAL_COMBO and removes x = 2, 4 and 5.
	 */
	public void removeCandy(int x, int y) {
		Candy currCandy = grid[x][y];
		candyToRemove.add(currCandy);
		int color = grid[x][y].color;

		int vStreak = verticalStreak(x, y);
		int hStreak = horizontalStreak(x, y);

		if (vStreak >= 2 || hStreak >= 2) {
			// long streaks turn the current candy into a special one instead of removing it
			if(currCandy.type == NO_COMBO) {
				if (vStreak == 4) {
					if (currCandy.y > 608) System.out.println("yeee dis be wrong mon VSTREAK CONV");
					particles.add(new Particle(PARTICLE, currCandy.x + TILE_W / 2, currCandy.y + TILE_H/2));
					// A converted candy leaves the removal set and is queued for re-checking, so
					// it stays in its cell and can match again.
					candyToRemove.remove(currCandy);
					candyToCheck.add(currCandy);
					currCandy.type = VERTICAL_COMBO;
				}
				if (hStreak == 4) {
					if (currCandy.y > 608) System.out.println("yeee dis be wrong mon HSTREAK CONV");
					candyToRemove.remove(currCandy);
					candyToCheck.add(currCandy);
					particles.add(new Particle(PARTICLE, currCandy.x + TILE_W / 2, currCandy.y + TILE_H/2));
					currCandy.type = HORIZONTAL_COMBO;
				}
				if (hStreak >= 5 || vStreak >= 5) {
					if (currCandy.y > 608) System.out.println("yeee dis be wrong mon SUPERSTREAK CONV");
					candyToRemove.remove(currCandy);
					candyToCheck.add(currCandy);
					particles.add(new Particle(PARTICLE, currCandy.x + TILE_W / 2, currCandy.y + TILE_H/2));
					// Gives X_COMBO or COLOR_COMBO with equal odds; COLOR_COMBO takes ALL_COLORS,
					// which checkGem matches against any colour.
					int t = gen.nextInt(2) + X_COMBO;
					currCandy.type = t;
					if(t == COLOR_COMBO) currCandy.color = ALL_COLORS;
				}
			}

			int tmp = y;
			if (vStreak > 2) {
				while (checkGem(color, x, tmp - 1)) {
					tmp = tmp - 1;
					candyToRemove.add(grid[x][tmp]);
				}
				tmp = y;
				while (checkGem(color, x, tmp + 1)) {
					tmp = tmp + 1;
					candyToRemove.add(grid[x][tmp]);
				}
			}

			tmp = x;
			if (hStreak > 2) {
				while (checkGem(color, tmp - 1, y)) {
					tmp = tmp - 1;
					candyToRemove.add(grid[tmp][y]);
				}
				tmp = x;
				while (checkGem(color, tmp + 1, y)) {
					tmp = tmp + 1;
					candyToRemove.add(grid[tmp][y]);
				}
			}
			
			combo++;
			if(combo > 1) {
				combo_alpha = 1.0f;
				combo_y = 0;
			}
			
			boolean playNormalSound = true;
			
			// Special candies caught in the run fire their clears; a colour bomb clears the colour
			// recorded in hiddenColor when it was matched. Each removed candy scores, frees its
			// cell and starts shrinking.
			for (Candy c : candyToRemove) {
				
				int candy_color = c.color;
				
				if (c.type == HORIZONTAL_COMBO) {
					playSound(assets.candyClearS, 1.0f);
					clearHorizontal(c.tileY);
					playNormalSound = false;
				}
				if (c.type == VERTICAL_COMBO) {
					playSound(assets.candyClearS, 1.0f);
					clearVertical(c.tileX);
					playNormalSound = false;
				}
				if(c.type == X_COMBO) {
					playSound(assets.candyClearS, 1.0f);
					clearHorizontal(c.tileY);
					clearVertical(c.tileX);
					playNormalSound = false;
				}
				if(c.type == COLOR_COMBO) {
					playSound(assets.candyClearS, 1.0f);
					candy_color = c.hiddenColor;
					clearColor(candy_color);
					playNormalSound = false;
				}
				addScore(20);
				if(c.y > 608) System.out.println("yeee dis be wrong mon");
				particles.add(new Particle(PARTICLE, c.x + TILE_W / 2, c.y + TILE_H/2));
				scoreTexts.add(new ScoreText(c.x, c.y, candy_color));
				grid[c.tileX][c.tileY] = null;
				candyToCheck.remove(c);
				c.deActivate();
			}
			
			// A random combo sound is played only when no special clear made its own sound.
			if(playNormalSound) {
				playSound(assets.candyComboS[gen.nextInt(3)], 1.0f);
			}
			
			// The removal set is emptied before the board refills; adjustCandy must run before
			// replaceCandy so that empty cells are at the top of each column when new candies
			// spawn.
			candyToRemove.clear();
			adjustCandy();
			replaceCandy();
		} else {
			System.out.println("WTF HAPPENANG SOMETHING WRONG WE GOT A CANDY W/O STREAK!");
			candyToRemove.remove(currCandy);
		}
	}
	
	/**
	 * Clears every resting candy of the given colour that is not already in the removal set;
	 * candies still tweening are passed over.
	 */
	public void clearColor(int color) {
		for(int i = 0; i < candy.size(); i++) {
			Candy c = candy.get(i);
			if(!candyToRemove.contains(c) && !(c.tweening) && c.color == color) {
				if(c.y > 608) System.out.println("yeee dis be wrong mon CLEAR COLOR");
				particles.add(new Particle(PARTICLE, c.x + TILE_W / 2, c.y + TILE_H/2));
				scoreTexts.add(new ScoreText(c.x, c.y, c.color));
				addScore(20);
				grid[c.tileX][c.tileY] = null;
				c.deActivate();
			}
		}
	}
	
	void playSound(Sound sound, float volume) {
		if(main.menu.soundOn) sound.play(volume);
	}

	/**
	 * The stripe effect gets world coordinates because Particle adds the board offset only for
	 * PARTICLE type: row 2 gives y = 148 + 28.75 + 115 = 291.75, centred at x = 240.
	 */
	public void clearHorizontal(int y) {
		particles.add(new Particle(STRIPE_HORIZ, 480/2, Y_OFFSET + TILE_H/2 + TILE_H*y));

		for (int x = 0; x < GRID_WIDTH; x++) { 
			if(grid[x][y]!= null) {
				Candy c = grid[x][y];
				if (!candyToRemove.contains(c)) {
					if (c.y > 608) System.out.println("yeee dis be wrong mon HORIZONTAL");
					particles.add(new Particle(PARTICLE, c.x + TILE_W / 2, c.y + TILE_H/2));
					scoreTexts.add(new ScoreText(c.x, c.y, c.color));
					addScore(20);
					grid[x][y] = null;
					c.deActivate();
				}
			}
		}
	}

	/**
	 * The stripe's y of 378 is the board's vertical centre, 148 + 460 / 2; x is the centre of
	 * column x.
	 */
	public void clearVertical(int x) {
		particles.add(new Particle(STRIPE_VERT, X_OFFSET + TILE_W/2 + TILE_W*x, 378));
		for (int y = 0; y < GRID_HEIGHT; y++) { 
			if(grid[x][y] != null) { 
				Candy c = grid[x][y];
				if (!candyToRemove.contains(c)) {
					if (c.y > 608) System.out.println("yeee dis be wrong mon VERTICAL");
					particles.add(new Particle(PARTICLE, c.x + TILE_W / 2, c.y + TILE_H/2));
					scoreTexts.add(new ScoreText(c.x, c.y, c.color));
					addScore(20);
					grid[x][y] = null;
					c.deActivate();
				}
			}
		}
	}

	/**
	 * Fills every empty cell with a new random ordinary candy that starts above the board and
	 * bounces into place. grid_y stacks the new candies of one column in rows 10, 11 and up so
	 * they arrive in order. The Candy constructor stores itself in grid[x][y], so the next line
	 * queues the new candy.
	 */
	public void replaceCandy() {
		for (int x = 0; x < GRID_WIDTH; x++) {
			int grid_y = GRID_HEIGHT;
			for (int y = 0; y < GRID_HEIGHT; y++) {
				if (grid[x][y] == null) {
					candy.add(new Candy(x, grid_y + 2, x, y, gen.nextInt(5), NO_COMBO));

					grid_y = grid_y + 1;
					candyToCheck.add(grid[x][y]);
				}
			}
		}
	}

	/**
	 * Puts both hinted candies back to normal size; touching while a hint pulses calls this first.
	 */
	public void cancelHint() {
		showingHint = false;
		hintCandy1.scale = 1;
		hintCandy2.scale = 1;
	}

	/**
	 * Maps the touch to a cell and clamps it to the board, e.g. (200, 300) gives column floor(190
	 * / 57) = 3 and row floor(152 / 57.5) = 2. A touch-down records the start cell and resets the
	 * combo and idle timer; while still held, the first move into an adjacent cell performs the
	 * swap and queues its check.
	 */
	public void swapping(float x, float y, boolean justTouched) {
		
		int tx = (int)Math.floor((x-X_OFFSET)/TILE_W);
		int ty = (int)Math.floor((y-Y_OFFSET)/TILE_H);
		if(tx < 0) tx = 0;
		if(ty < 0) ty = 0;
		if(ty > GRID_HEIGHT-1) ty = GRID_HEIGHT-1;
		if(tx > GRID_WIDTH-1) tx = GRID_WIDTH-1;
		
		if (isTouched) {
			if (justTouched) {
				if (showingHint) {
					cancelHint();
				}
				combo = 0;
				user_t = 0;
				firstX = tx;
				firstY = ty;
				swappingGem = true;
			} else if (isAdjacent(tx, ty, firstX, firstY) && swappingGem) {
				swappingGem = false;
				swapGem(tx, ty, firstX, firstY);
				gemsToBeChecked(tx, ty, firstX, firstY);
			}
		}
	}

	/**
	 * Swaps are tried only in the grid array, so no candy moves. After swapGrid, grid[x][y] holds
	 * the other candy, and the pair added is still both candies of the swap. The second swapGrid
	 * restores the board before the next test.
	 */
	public void getHint() {
		hintArray.clear();
		// try every horizontal and vertical swap and collect the pairs that give a streak
		for (int y = GRID_HEIGHT-1; y >= 0; y--) {
			for (int x = 0; x < GRID_WIDTH; x++) {
				if (x < GRID_WIDTH-1) {
					swapGrid(x, y, x + 1, y);
					if ((isStreak(x, y)) || (isStreak(x + 1, y))) {
						hintArray.add(grid[x][y]);
						hintArray.add(grid[x + 1][y]);
					}
					swapGrid(x, y, x + 1, y);
				}
				if (y > 0) {
					swapGrid(x, y, x, y - 1);
					if (isStreak(x, y) || (isStreak(x, y - 1))) {
						hintArray.add(grid[x][y]);
						hintArray.add(grid[x][y - 1]);
					}
					swapGrid(x, y, x, y - 1);
				}
			}
		}
		int size = hintArray.size();
		if (size == 0) {
			// With no possible move, the whole board is rebuilt and the hint taken from it.
			rePopulateGrid();
			getHint();
		} else {
			// Pairs sit at even and odd positions, so any random index maps back to its pair, e.g.
			// n = 5 picks entries 4 and 5.
			int n = gen.nextInt(size);
			if (n % 2 == 0) {
				hintCandy1 = hintArray.get(n);
				hintCandy2 = hintArray.get(n + 1);
			} else {
				hintCandy1 = hintArray.get(n - 1);
				hintCandy2 = hintArray.get(n);
			}
		}
	}

	/**
	 * Rebuilds the board like reset but keeps combo and score; getHint calls it when no swap can
	 * make a streak, then looks again on the new board.
	 */
	public void rePopulateGrid() {
		scoreTexts.clear();
		for(int x = 0; x < GRID_WIDTH; x++)
			for(int y = 0; y < GRID_HEIGHT; y++)
				grid[x][y] = null;
		candy.clear();
		user_t = 0;
		candyToCheck.clear();
		candyToRemove.clear();
		swappingGem = false;
		gemsToCheck = false;
		populateGrid();
	}

	/**
	 * Swaps only the grid references; tile coordinates and pixel positions are untouched, so
	 * calling it twice with the same cells restores the board.
	 */
	public void swapGrid(int x, int y, int tx, int ty) {
		Candy tmp = grid[x][y];
		grid[x][y] = grid[tx][ty];
		grid[tx][ty] = tmp;
	}

	/**
	 * The check is deferred because the grid changes only when the swap tweens end;
	 * checkSwappedCandy runs each frame until both candies have stopped.
	 */
	public void gemsToBeChecked(int tx, int ty, int fx, int fy) {
		toCheckTx = tx;
		toCheckTy = ty;
		toCheckFx = fx;
		toCheckFy = fy;
		gemsToCheck = true;
	}

	/**
	 * Both streaks are evaluated before any removal. With no streak the candies tween back, and
	 * gemsToCheck is already false, so the swap back is not tested again.
	 */
	public void checkSwappedCandy() {
		if(grid[toCheckTx][toCheckTy].tweening || grid[toCheckFx][toCheckFy].tweening) return;
		gemsToCheck = false;
		boolean tarStreak = isStreak(toCheckTx, toCheckTy);
		boolean firstStreak = isStreak(toCheckFx, toCheckFy);
		if (!tarStreak && !firstStreak) {
			swapGem(toCheckTx, toCheckTy, toCheckFx, toCheckFy);
		} else {
			if (tarStreak) removeCandy(toCheckTx, toCheckTy);
			if (firstStreak) removeCandy(toCheckFx, toCheckFy);
		}
	}

	/**
	 * Each candy tweens to the other's tile over half a second; tile fields and grid cells change
	 * only when each tween ends in Candy.update.
	 */
	public void swapGem(int x1, int y1, int x2, int y2) {
		int tmp_x = grid[x1][y1].tileX;
		int tmp_y = grid[x1][y1].tileY;
		
		grid[x1][y1].tweenTo(grid[x2][y2].tileX, grid[x2][y2].tileY, Cubic.INOUT, 0.5f);
		grid[x2][y2].tweenTo(tmp_x, tmp_y, Cubic.INOUT, 0.5f);
	}

	/**
	 * True only for the four orthogonal neighbours, not for diagonals or the same cell.
	 */
	public boolean isAdjacent(int x1, int y1, int x2, int y2) {
		return (((x1 - 1 == x2) || (x1 + 1 == x2)) && (y1 == y2))
				|| (((y1 - 1 == y2) || (y1 + 1 == y2)) && (x1 == x2));
	}

	/**
	 * Fills the board row by row from the bottom-left and rerolls each new candy's colour until it
	 * completes no streak. A rerolled candy is first taken out of the list and grid. Each candy
	 * starts 10 rows above its cell and falls in.
	 */
	public void populateGrid() {
		for (int y = 0; y < GRID_HEIGHT; y++) {
			for (int x = 0; x < GRID_WIDTH; x++) {
				do {
					int col = gen.nextInt(5);
					if(grid[x][y] != null) {
						candy.remove(grid[x][y]);
						grid[x][y] = null;
					}
					candy.add(new Candy(x, y + GRID_HEIGHT + 2, x, y, col, NO_COMBO));
				} while (isStreak(x, y));
		
			}
		}
	}

	/**
	 * False outside the board or on an empty cell. Probing a colour bomb with a colour also stores
	 * that colour in its hiddenColor, so streak tests have this side effect; e.g. probing a bomb
	 * with colour 2 sets hiddenColor to 2 and matches.
	 */
	public boolean checkGem(int color, int x, int y) {
		boolean matches = false;
		if (x < GRID_WIDTH && x >= 0 && y < GRID_HEIGHT && y >= 0) {
			if (grid[x][y] != null) {
				if(grid[x][y].color == ALL_COLORS) grid[x][y].hiddenColor = color;
				if ((grid[x][y].color == color) || (grid[x][y].color == ALL_COLORS) || (color == ALL_COLORS))
					matches = true;
			}
		}
		return matches;
	}

	/**
	 * Counts the run through (x, y) including itself: with colours 1, 1, 1, 1, 0 and the candy at
	 * x = 2, the left walk adds 2 and the right walk 1, giving 4. A bomb is counted by
	 * horizontalAllColors.
	 */
	public int horizontalStreak(int x, int y) {
		int streak = 1;
		int color = grid[x][y].color;
		if (color == ALL_COLORS) {
			return horizontalAllColors(x, y);
		}
		int tmp = x;
		while (checkGem(color, tmp - 1, y)) {
			tmp = tmp - 1;
			streak = streak + 1;
		}
		tmp = x;
		while (checkGem(color, tmp + 1, y)) {
			tmp = tmp + 1;
			streak = streak + 1;
		}
		return streak;
	}

	/**
	 * A bomb takes its left neighbour's colour for the left walk and its right neighbour's colour
	 * for the right walk, and the two counts are added even when those colours differ. hiddenColor
	 * ends as the last side's colour once the total exceeds 2. At column 0 the left colour stays
	 * ALL_COLORS and the walk stops at the edge.
	 */
	public int horizontalAllColors(int x, int y) {
		int streak = 1;
		int tmp = x;
		int color = ALL_COLORS;
		if(x > 0) color = grid[x-1][y].color;
		while (checkGem(color, tmp-1, y)) {
				tmp = tmp - 1;
				streak = streak + 1;
			}
		if(streak > 2) {
			grid[x][y].hiddenColor = color;
		}
		
		tmp = x;
		
		if(x < GRID_WIDTH-1) color = grid[x+1][y].color;
		while (checkGem(color, tmp + 1, y)) {
			tmp = tmp + 1;
			streak = streak + 1;
		}
		if(streak > 2) {
			grid[x][y].hiddenColor = color;
		}
		return streak;
	}

	/**
	 * Same as horizontalAllColors along the column, using the colours of the cells below and
	 * above.
	 */
	public int verticalAllColors(int x, int y) {
		int streak = 1;
		int tmp = y;
		int color = ALL_COLORS;
		if(y > 0) color = grid[x][y-1].color;
		while (checkGem(color, x, tmp - 1)) {
				tmp = tmp - 1;
				streak = streak + 1;
			}
		if(streak > 2) {
			grid[x][y].hiddenColor = color;
		}
		
		tmp = y;
		if(y < GRID_HEIGHT-1) color = grid[x][y+1].color;
		while (checkGem(color, x, tmp + 1)) {
			tmp = tmp + 1;
			streak = streak + 1;
		}
		if(streak > 2) {
			grid[x][y].hiddenColor = color;
		}
		return streak;
	}

	public int verticalStreak(int x, int y) {
		
		int streak = 1;
		
		int color = grid[x][y].color;
		
		if (color == ALL_COLORS) {
			return verticalAllColors(x, y);
		}
		int tmp = y;
		while (checkGem(color, x, tmp - 1)) {
			tmp = tmp - 1;
			streak = streak + 1;
		}
		tmp = y;
		while (checkGem(color, x, tmp + 1)) {
			tmp = tmp + 1;
			streak = streak + 1;
		}
		return streak;
	}

	/**
	 * A streak is three or more in a row in either direction.
	 */
	public boolean isStreak(int x, int y) {
		return ((horizontalStreak(x, y) > 2) || (verticalStreak(x, y) > 2));
	}

	/**
	 * Scans rows bottom-up and pulls the nearest candy above each empty cell down into it; setTile
	 * frees the candy's old cell, which a later row then fills. Example: holes at rows 1 and 2
	 * with candies at 3 and 4 move them to 1 and 2, leaving 3 and 4 for replaceCandy.
	 */
	public void adjustCandy() {
		for (int y = 0; y < GRID_HEIGHT; y++) {
			for (int x = 0; x < GRID_WIDTH; x++) {
				if (grid[x][y] == null) {
					// drop the nearest candy above into the empty cell
					for (int k = y; k < GRID_HEIGHT; k++) {
						if (grid[x][k] != null) {
							grid[x][k].tweenTo(x, y, Bounce.OUT, 1.0f);
							grid[x][k].setTile(x, y);
							candyToCheck.add(grid[x][y]);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * A board candy whose pixel position, relative to the board, is animated by its own
	 * TweenManager. Its tile fields give the committed cell, while targetTileX/Y hold the
	 * destination of the running tween.
	 */
	class Candy implements TweenAccessor<Candy> {
		private int targetTileX;
		private int targetTileY;
		private int color, type;
		private int tileX, tileY;
		private boolean tweening;
		private int hiddenColor = -1;
		private boolean active;
		private float x, y;
		private float scale = 1;
		TweenManager manager = new TweenManager();
		
		private Candy(int x, int y, int tarX, int tarY, int color, int type) {
			// The accessor reads and writes only the target argument, so whichever instance is
			// registered serves every candy.
			Tween.registerAccessor(getClass(), this);
			this.color = color;
			this.type = type;
			tileX = tarX;
			tileY = tarY;
			
			active = true;
			this.x = x*TILE_W;
			this.y = y*TILE_H;
			
			// The candy claims its destination cell at once, even while it is still falling toward
			// it.
			grid[tarX][tarY] = this;
			
			if(x != tarX || y != tarY) {
				tweenTo(tarX, tarY, Bounce.OUT, 1.0f);
			}
		}
		
		void deActivate() {
			active = false;
		}
		
		/**
		 * Moves the candy's grid entry immediately, vacating its old cell, so adjustCandy sees the
		 * updated column within the same scan.
		 */
		private void setTile(int tX, int tY) {
			grid[tileX][tileY] = null;
			tileX = tX;
			tileY = tY;
			grid[tX][tY] = this;
		}
		
		/**
		 * Inactive candies shrink until Game.update drops them at scale 0; active ones advance
		 * their tween and commit the target cell to the grid once no tween is running.
		 */
		private void update(float delta) {
			
			if(!active) {
				scale -= 3*delta;
				if(scale < 0) scale = 0;
			}
			else {
				manager.update(delta);
				if(tweening) {
					if(manager.getRunningTweensCount() == 0) {
						tileX = targetTileX;
						tileY = targetTileY;
						grid[tileX][tileY] = this;
						tweening = false;
					}
				}
			}
		}
		
		/**
		 * Tween type 0 animates x and y to the target cell's pixel position; tileX/Y stay
		 * unchanged until the tween finishes.
		 */
		private void tweenTo(int targetTileX, int targetTileY, TweenEquation equation, float duration) {
			tweening = true;
			Tween.to(this, 0, duration).target(targetTileX*TILE_W, targetTileY*TILE_H).ease(equation).start(manager);
			this.targetTileX = targetTileX;
			this.targetTileY = targetTileY;
		}

		@Override
		public int getValues(Candy target, int tweenType, float[] returnValues) {
			returnValues[0] = target.x;
			returnValues[1] = target.y;
			return 2;
		}

		@Override
		public void setValues(Candy target, int tweenType, float[] newValues) {
			target.x = newValues[0];
			target.y = newValues[1];
		}
		
	}
	
	/**
	 * Either a pooled particle effect, given board-relative coordinates, or a stripe flash given
	 * world coordinates. A stripe stretches from scale 0.2 to 2.5 at 30 per second, then fades at
	 * 3 per second, and draw removes it once alpha reaches 0.
	 */
	class Particle {
		private float y;
		private float x;
		private int type;
		private float alpha;
		private float scale;
		ParticleEffectPool.PooledEffect fx;
		
		Particle(int type, float x, float y) {
			this.y = y;
			this.x = x;
			this.type = type;
			if (type == PARTICLE) {
				fx = particlePool.obtain();
				fx.setPosition(X_OFFSET+x, Y_OFFSET+y);
			} else {
				alpha = 1;
				scale = 0.2f;
			}
		}

		void update() {
			if (scale < 2.5f) {
				scale += delta * 30;
				if (scale > 2.5f)
					scale = 2.5f;
			}
			if (scale == 2.5f) {
				alpha -= delta * 3;
				if (alpha < 0)
					alpha = 0;
			}
		}

		void draw() {
			if(type == PARTICLE) {
				fx.draw(batch, delta);
			} else {
				float rot = 0;
				if(type == STRIPE_HORIZ) rot = 90;
				batch.setColor(1, 1, 1, alpha);
				// The stripe is stretched only along its height and turned 90 degrees for a
				// horizontal clear.
				batch.draw(assets.candyStripesR, x - assets.w(assets.candyStripesR) / 2, y
						- assets.h(assets.candyStripesR) / 2, assets.w(assets.candyStripesR) / 2,
						assets.h(assets.candyStripesR) / 2, assets.w(assets.candyStripesR),
						assets.h(assets.candyStripesR), 1, scale, rot);
				batch.setColor(1,1,1,1);
			}
		}
	}
	
	/**
	 * Floating text shown where a candy was cleared; it rises 30 pixels per second and starts
	 * fading after 0.8 seconds, and Game.update removes it once alpha reaches 0.
	 */
	class ScoreText {
		public float timeAlive;
		private float x, y;
		public float alpha = 1;
		float[] activeColor = new float[3];
		
		public ScoreText(float x, float y, int color) {
			
			this.x = x+X_OFFSET;
			this.y = y+53+Y_OFFSET;
			// Colours above 4, such as ALL_COLORS, fall back to the last tint.
			if(color > 4) color = 4;
			activeColor = COLORS[color];
		}
		
		public void update(float delta) {
			timeAlive+=delta;
			y+=30*delta;
			if(timeAlive > 0.8f) {
				alpha -= 3.1f*delta;
				if(alpha < 0) alpha = 0;
			}
		}
		
		public void draw() {
			assets.font.setScale(.7f);
			assets.font.setColor(activeColor[0],activeColor[1],activeColor[2],alpha);
			assets.font.draw(batch, "20", x + 7, y - 8);
		}
	}
}
