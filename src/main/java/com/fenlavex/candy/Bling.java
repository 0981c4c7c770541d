/*
 * A spinning sparkle on the menu that borrows the Menu's batch and assets; update advances its
 * angle, and draw turns the angle into a flip-and-squash scale.
 */
package com.fenlavex.candy;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;

public class Bling {
	float x, y;
	float scale;
	float startDeg;
	float deg;
	Menu menu;
	SpriteBatch batch;
	Assets assets;
	
	Bling(Menu menu, float x, float y, float startDeg, float scale){
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.menu = menu;
		batch = menu.batch;
		assets = menu.assets;
		deg = startDeg;
	}
	
	void update(float delta){
		// Turns at 30 degrees per second.
		deg += 30 * delta;
	}
	
	void draw(){
		// Cos and sin of the same angle scale the width and height, so at 90 degrees the width
		// scale is 0 and the height is at full scale.
		float sclX = MathUtils.cosDeg(deg);
		float sclY = MathUtils.sinDeg(deg);
		batch.draw(assets.blingR, x - assets.w(assets.blingR) / 2, y - assets.h(assets.blingR) / 2, assets.w(assets.blingR) / 2, assets.h(assets.blingR) / 2, assets.w(assets.blingR), assets.h(assets.blingR),  scale * sclX, scale * sclY, 0);
	}
}
