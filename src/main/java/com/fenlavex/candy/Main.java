/*
 * Runs the application: create builds a batch projected to a 480x800 virtual screen, then the
 * preferences, assets, tweens, menu and game. Each frame, render maps the touch into virtual
 * coordinates, advances tweens and timers, starts or pauses music to match the menu's sound
 * setting, updates the current screen, then draws the menu and the game whenever their tween alpha
 * is above zero. pause saves the sound setting and flushes preferences.
 */
package com.fenlavex.candy;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.fenlavex.tweens.TweenHandler;

public class Main extends ApplicationAdapter {
	SpriteBatch batch;
	Texture img;
	float x, y;

	Assets assets;
	public Game game;
	public Menu menu;
	TweenHandler tweens;
	Communicator communicator;
	Preferences prefs;

	boolean justTouched, isTouched;

	// Screen stuff
	int screen;
	/**
	 * screen starts at LOADING, since an int field defaults to 0.
	 */
	static final int LOADING = 0, MENU = 1, GAME = 2;

	// Cool down Periods
	float getRankT = 1, inputDelay;

	public Main(Communicator communicator) {
		this.communicator = communicator;
	}

	@Override
	public void create() {
		prefs = Gdx.app.getPreferences("candy");
		batch = new SpriteBatch();
		batch.getProjectionMatrix().setToOrtho2D(0, 0, 480, 800);
		assets = new Assets(batch);
		tweens = new TweenHandler(this);
		menu = new Menu(this);
		game = new Game(this);
		
		Gdx.input.setCatchBackKey(true);
		Gdx.input.setCatchMenuKey(true);
	}

	@Override
	public void render() {
		// Capped at 0.04 s, so one long frame advances animations by at most 40 ms.
		float delta = Math.min(.04f, Gdx.graphics.getDeltaTime());
		// Input y counts from the top, so it is flipped: on a 1080x1920 screen, a touch at (540,
		// 480) gives x 240 and y (1920-480)*800/1920 = 600.
		x = Gdx.input.getX() * 480f / Gdx.graphics.getWidth();
		y = (Gdx.graphics.getHeight() - Gdx.input.getY()) * 800f
				/ Gdx.graphics.getHeight();
		justTouched = Gdx.input.justTouched();
		isTouched = Gdx.input.isTouched();
		if (justTouched
				&& Gdx.app.getType() == Application.ApplicationType.Desktop) {
			System.out.println("x: " + x + " y: " + y);
		}
		tweens.update(delta);
		// Counts down only while non-negative, so it stops just below zero.
		if (inputDelay >= 0) {
			inputDelay -= delta;
		}
		

		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// music stays null until Assets.createTextures has run.
		if (assets.music != null) {
			if (menu.soundOn) {
				if (!assets.music.isPlaying()) {
					assets.music.play();
				}
			}
			if (!menu.soundOn) {
				if (assets.music.isPlaying()) {
					assets.music.pause();
				}
			}
		}
		menu.adTimer -= delta;
		switch (screen) {
		case LOADING:
			assets.update();
			if (assets.done) {
				menu.activate();
			}
			break;
		case MENU:
			menu.update(delta);
			break;
		case GAME:
			game.update(delta);
			break;
		}
		// During a crossfade both alphas are above zero, so the menu and the game are both drawn,
		// the menu first.
		if (tweens.alpha[0] > 0) {
			menu.draw();
		}
		if (tweens.alpha[1] > 0) {
			game.draw();
		}
	}

	@Override
	public void resume() {
		Gdx.input.setCatchBackKey(true);
		Gdx.input.setCatchMenuKey(true);
	}

	@Override
	public void pause() {
		menu.save();
		prefs.flush();
	}

	@Override
	public void dispose() {
		assets.dispose();
	}
}
