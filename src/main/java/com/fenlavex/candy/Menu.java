/*
 * Runs the main menu: it loads the sound setting, handles the back key and taps in update, and
 * draws the buttons. Taps are tested against circles in virtual coordinates. Play sets the tween
 * targets to fade the menu out and the game in and resets the game's vitals, while other buttons
 * call the Communicator. activate switches Main to the menu, restarts the intro tween in alpha[2],
 * and may show an interstitial, which adTimer limits; Main lowers adTimer every frame.
 */
package com.fenlavex.candy;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

public class Menu {
	Assets assets;
	Main main;
	SpriteBatch batch;
	int record;
	boolean soundOn;
	float backDelay;
	/**
	 * The first interstitial can show only after 40 s; each one shown resets the timer to AD_CD,
	 * 180 s.
	 */
	float adTimer = 40;
	protected final static float AD_CD = 180;
	
	//Eye Candy
	float deg, pulsePlay;
	Random gen = new Random();
	/**
	 * Hit circles as centre x, centre y and radius, e.g. play is centred at (240, 333) with radius
	 * 70.
	 */
	Circle rateBound = new Circle(99, 177, 45), soundBound = new Circle(381, 177,
			45),  leaderboardBound = new Circle(
			240, 177, 45), playBound = new Circle(240, 333, 70), shareBound = new Circle(
			240, 57, 45);
	Array<Bling> bling = new Array<Bling>();
	float delta;

	Menu(Main main) {
		this.main = main;
		assets = main.assets;
		batch = main.batch;
		load();
		// Five sparkles, each with a random start angle from 0 to 359 and its own scale.
		bling.add(new Bling(this, 451, 572, gen.nextInt(360), 1));
		bling.add(new Bling(this, 326, 508, gen.nextInt(360), 0.5f));
		bling.add(new Bling(this, 194, 459, gen.nextInt(360), 0.4f));
		bling.add(new Bling(this, 61, 497, gen.nextInt(360), 0.8f));
		bling.add(new Bling(this, 131, 613, gen.nextInt(360), 0.5f));
	}

	void load() {
		// Sound defaults to on when no setting has been saved yet.
		if (!main.prefs.contains("soundOn")) {
			soundOn = true;
		} else {
			soundOn = main.prefs.getBoolean("soundOn");
		}
	}

	void update(float delta) {
		this.delta = delta;
		updateEyeCandy();
		backDelay -= delta;
		// backDelay falls every frame; the back key exits only once it is below zero.
		if(Gdx.input.isKeyPressed(Keys.BACK) && backDelay < 0){
			backDelay = 0.5f;
			Gdx.app.exit();
		}
		for(Bling item: bling){
			item.update(delta);
		}
		// The else-if chain means one tap triggers at most one button, tested in this order.
		if (main.justTouched) {
			if (playBound.contains(main.x, main.y)) {
				main.tweens.targetAlpha[0] = 0;
				main.tweens.targetAlpha[1] = 1;
				main.game.resetVitals();
				if (soundOn) {
					assets.buttonS.play();
				}
			}
			else if(leaderboardBound.contains(main.x, main.y)){
				if(!main.communicator.isSignedInGPGS()){main.communicator.loginGPGS();}
				else{main.communicator.getLeaderboardGPGS();}
				if (soundOn) {
					assets.buttonS.play();
				}
			}
			else if (shareBound.contains(main.x, main.y)) {
				main.communicator.share(main.game.record);
				if (soundOn) {
					assets.buttonS.play();
				}
			}
			else if (rateBound.contains(main.x, main.y)) {
				main.communicator.openURL("market://details?id=com.fenlavex.candy.android");
			}
			else if (soundBound.contains(main.x, main.y)) {
				// The click is played only when sound is being turned on.
				soundOn = !soundOn;
				if (soundOn) {
					assets.buttonS.play();
				}
			}
		}
	}

	void updateEyeCandy() {
		// Turns at 170 degrees per second; pulsePlay swings between 0.93 and 0.97 and scales the
		// play button.
		deg += delta * 170;
		pulsePlay = .95f + MathUtils.sinDeg(deg) * .02f;
	}

	/**
	 * This only writes into prefs; Main.pause flushes them.
	 */
	void save() {
		main.prefs.putBoolean("soundOn", soundOn);
	}

	void activate() {
		main.screen = Main.MENU;
		deg = 90;
		pulsePlay = 1;
		// Setting alpha[2] to 0 restarts the intro animation, and the sparkles appear only once it
		// is back at 1.
		main.tweens.alpha[2] = 0;
		main.tweens.targetAlpha[0] = 1;
		showInterstitial();
	}

	/**
	 * The score goes to the leaderboard only when signed in, but setRecord is called every time.
	 */
	void submitScore(int score) {
		if (main.communicator.isSignedInGPGS()) {
			main.communicator.submitScoreGPGS(score);
		}
		main.communicator.setRecord(score);
	}

	void showInterstitial() {
		if (adTimer < 0) {
		adTimer = AD_CD;
			main.communicator.showInterstitial();
		}
	}

	void draw() {
		// Both values come from alpha[2]; the logo's bottom is 777 - 300*twDrop, which is 477 when
		// twDrop is 1.
		float tw = main.tweens.computeBack(main.tweens.alpha[2], 1);
		float twDrop = main.tweens.compute(main.tweens.alpha[2], 1);
		batch.begin();
		batch.setColor(1, 1, 1, main.tweens.alpha[0]);
		// Blending is turned off only when the menu is fully opaque; while it fades it must blend.
		if(main.tweens.alpha[0] == 1){
			batch.disableBlending();
		}
		batch.draw(assets.menuR, 0, 0);
		if(main.tweens.alpha[0] == 1){
			batch.enableBlending();
		}
		drawTexture(assets.logoR, 234, 777 - 300 * twDrop, 1);
		drawTexture(assets.playR, 240, 240, pulsePlay * tw);
		drawTexture(assets.rateR, 100, 140, tw);
		drawTexture(assets.leaderboardR, 240, 140, tw);
		drawTexture(assets.matchR, 245, 455, tw);
		// The sound icon is dimmed only above 0.4 alpha, so it never shows brighter than the
		// fading menu. The setColor after it restores the colour.
		if (main.tweens.alpha[0] > 0.4f) {
			if (!soundOn) {
				batch.setColor(1, 1, 1, 0.4f);
			}
		}
		drawTexture(assets.soundR, 380, 140, tw);
		batch.setColor(1, 1, 1, main.tweens.alpha[0]);
		drawTexture(assets.shareR, 240, 20, tw);
		if (main.tweens.alpha[2] == 1) {
			for(Bling item: bling){
				item.draw();
			}
		}
		batch.end();
	}
	
	/**
	 * centX is the horizontal centre and bottomY the bottom edge. The scale applies around the
	 * region's centre.
	 */
	void drawTexture(TextureRegion region, float centX, float bottomY, float scale){
		batch.draw(region, centX - assets.w(region) / 2, bottomY, assets.w(region) / 2,
				assets.h(region) / 2, assets.w(region), assets.h(region), scale,
				scale, 0);
	}
}
