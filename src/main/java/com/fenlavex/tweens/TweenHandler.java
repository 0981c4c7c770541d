package com.fenlavex.tweens;

import aurelienribon.tweenengine.equations.Back;
import aurelienribon.tweenengine.equations.Bounce;

import com.fenlavex.candy.Main;

/**
 * Fades the screens. Slot 0 is the menu's opacity, 1 the game's and 2 the menu's intro; each alpha
 * moves toward its target at SPEED per second and stops on it exactly.
 */
public class TweenHandler {
	static final float SPEED = 2;

	Main main;
	public float[] alpha = new float[3];
	public float[] targetAlpha = new float[3];

	public TweenHandler(Main main) {
		this.main = main;
		// Nothing sets the intro's target, so it always runs up to 1.
		targetAlpha[2] = 1;
	}

	public void update(float delta) {
		for (int i = 0; i < alpha.length; i++) {
			if (alpha[i] < targetAlpha[i]) {
				alpha[i] = Math.min(targetAlpha[i], alpha[i] + SPEED * delta);
				// The round starts once the game has fully faded in.
				if (i == 1 && alpha[i] == 1) {
					main.game.activate();
				}
			} else if (alpha[i] > targetAlpha[i]) {
				alpha[i] = Math.max(targetAlpha[i], alpha[i] - SPEED * delta);
			}
		}
	}

	/**
	 * Bounce.OUT over t = 0..d; it ends exactly at 1.
	 */
	public float compute(float t, float d) {
		return Bounce.OUT.compute(t / d);
	}

	/**
	 * Back.OUT over t = 0..d: it overshoots past 1 and settles on it.
	 */
	public float computeBack(float t, float d) {
		return Back.OUT.compute(t / d);
	}
}
