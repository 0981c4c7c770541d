/*
 * Opens a 480 by 800 desktop window titled Candy and runs Main in it, with a DesktopCommunicator
 * standing in for the phone's services.
 */
package com.fenlavex.candy.desktop;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.fenlavex.candy.Main;

public class DesktopLauncher {
	public static void main(String[] arg) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "Candy";
		config.width = 480;
		config.height = 800;
		new LwjglApplication(new Main(new DesktopCommunicator()), config);
	}
}
