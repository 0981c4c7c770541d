/*
 * Loads the game's art, fonts, music and sounds through a libGDX AssetManager and shows a loading
 * screen with a progress bar while that runs. The constructor queues every managed file and sets
 * up the loading image right away. Main calls update once per frame on the loading screen. When
 * the manager reports everything loaded, createTextures copies the loaded objects into fields and
 * cuts regions from them, the loading texture is freed, and done is set. Other classes then read
 * regions, sounds and music straight from these fields, and w and h give region sizes in pixels.
 */
package com.fenlavex.candy;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class Assets {
	AssetManager manager;
	SpriteBatch batch;

	/**
	 * Set only after createTextures has filled the fields; Main polls it to switch to the menu.
	 */
	boolean done;
	Texture loadingScreenT, fontT;
	TextureRegion backgroundR, loadingScreenR, loadingProgressR, candySkyR,
			menuR, rateR, scoreR, shareR, soundR, playR, matchR, gridR,
			logoR, candyBkR, candyBarR, candyOverlayR,
			candyStripesR, blingR, leaderboardR;
	/**
	 * The array lengths fix how many atlas regions loadArray looks up: candy0 to candy5, and
	 * candySpecial0 to 4 and candySuper0 to 4.
	 */
	TextureRegion[] candyR = new TextureRegion[6], candySpecialR = new TextureRegion[5], candySuperR = new TextureRegion[5];
	Sound collisionS, candyClearS, buttonS;
	Sound[] candyComboS = new Sound[3];
	Music music;
	TextureAtlas items;
	BitmapFont font;

	Assets(SpriteBatch batch) {
		this.batch = batch;
		manager = new AssetManager();
		// Loaded outside the manager so it is usable at once; it is freed by disposeLoading, not
		// by the manager.
		loadingScreenT = new Texture(Gdx.files.internal("loadingscreen.png"));
		// The loading image fills the texture's top-left 480x800 pixels, the same size as the
		// virtual screen Main sets up; the bar strip sits below it, starting at y 824.
		loadingScreenR = new TextureRegion(loadingScreenT, 0, 0, 480, 800);
		loadingProgressR = new TextureRegion(loadingScreenT, 10, 824, 380, 30);

		manager.load("sky.png", Texture.class);
		manager.load("background.png", Texture.class);
		manager.load("menu.png", Texture.class);
		manager.load("font.png", Texture.class);
		manager.load("items.pack", TextureAtlas.class);
		manager.load("music.mp3", Music.class);
		manager.load("sounds/candyClear.mp3", Sound.class);
		manager.load("sounds/button.mp3", Sound.class);
		manager.load("sounds/collision.mp3", Sound.class);
		// These names, candyCombo0 to candyCombo2, must match the get loop in createTextures.
		for (int i = 0; i < 3; i++) {
			manager.load("sounds/candyCombo" + i + ".mp3", Sound.class);
		}

	}

	/**
	 * drawLoading runs on every call; once manager.update returns true, all assets are ready and
	 * the fields can be filled.
	 */
	void update() {
		manager.update();
		drawLoading();
		if (manager.update()) {
			createTextures();
			disposeLoading();
			done = true;
		}
	}

	void drawLoading() {
		batch.begin();
		// The full-screen image is opaque, so it is drawn without blending; blending comes back
		// for the bar.
		batch.disableBlending();
		batch.draw(loadingScreenR, 0, 0, 480, 800);
		batch.enableBlending();
		// The bar width follows progress from 0 to 1: at 0.5 it is 190 pixels wide, at 1 the full
		// 380.
		batch.draw(loadingProgressR, 50, 214, 380 * manager.getProgress(), 30);
		batch.end();
	}

	/**
	 * Must run only after loading finishes, because manager.get fails for an asset that is not
	 * loaded yet.
	 */
	void createTextures() {
		fontT = manager.get("font.png", Texture.class);
		fontT.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		TextureRegion fontR = new TextureRegion(fontT, 0, 0, 1024, 512);
		// The glyph layout is read directly from font.fnt, while the page image is the managed
		// font.png limited to 1024x512; false means the glyphs are not flipped.
		font = new BitmapFont(Gdx.files.internal("font.fnt"), fontR, false);

		items = manager.get("items.pack", TextureAtlas.class);

		backgroundR = new TextureRegion(manager.get("background.png",
				Texture.class), 0, 0, 480, 608);
		menuR = new TextureRegion(manager.get("menu.png", Texture.class), 0, 0,
				480, 800);
		Texture skyT = manager.get("sky.png", Texture.class);
		candySkyR = new TextureRegion(skyT, 0, 0, 480, 192);

		// findRegion returns null for any name missing from the atlas.
		blingR = items.findRegion("bling");
		scoreR = items.findRegion("score");
		gridR = items.findRegion("grid");
		candyBkR = items.findRegion("candyBk");
		candyBarR = items.findRegion("candyBar");
		candyOverlayR = items.findRegion("candyOverlay");
		candyStripesR = items.findRegion("candyStripes");
		logoR = items.findRegion("logo");
		matchR = items.findRegion("match");
		rateR = items.findRegion("rate");
		playR = items.findRegion("play");
		shareR = items.findRegion("share");
		soundR = items.findRegion("sound");
		leaderboardR = items.findRegion("leaderboard");
		collisionS = manager.get("sounds/collision.mp3", Sound.class);
		candyClearS = manager.get("sounds/candyClear.mp3", Sound.class);
		buttonS = manager.get("sounds/button.mp3", Sound.class);
		for (int i = 0; i < 3; i++) {
			candyComboS[i] = manager.get("sounds/candyCombo" + i + ".mp3",
					Sound.class);
		}
		music = manager.get("music.mp3", Music.class);
		loadArray(candyR, "candy");
		loadArray(candySpecialR, "candySpecial");
		loadArray(candySuperR, "candySuper");
	}

	/**
	 * Fills each slot with the region named name plus its index, so "candy" with length 6 looks up
	 * candy0 to candy5.
	 */
	void loadArray(TextureRegion[] array, String name) {
		for (int i = 0; i < array.length; i++) {
			array[i] = items.findRegion(name + i);
		}
	}

	float w(TextureRegion region) {
		return region.getRegionWidth();
	}

	float h(TextureRegion region) {
		return region.getRegionHeight();
	}

	/**
	 * The manager owns and frees every asset it loaded; the loading texture is not among them.
	 */
	void dispose() {
		manager.dispose();
	}

	/**
	 * After this, loadingScreenR and loadingProgressR point at a freed texture, so drawLoading
	 * must not run again.
	 */
	void disposeLoading() {
		loadingScreenT.dispose();
	}
}
