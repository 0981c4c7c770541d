package com.fenlavex.candy.desktop;

import com.badlogic.gdx.Gdx;
import com.fenlavex.candy.Communicator;

/**
 * Stand-in for the phone's services: Google Play Games sign-in and leaderboard, sharing,
 * interstitial ads and toasts are not rebuilt on the desktop. It keeps the sign-in, best score and
 * record here and says on the console what the real services would show; links go to Gdx.net.
 */
public class DesktopCommunicator implements Communicator {
	boolean signedIn;
	int best, record;

	@Override
	public boolean isSignedInGPGS() {
		System.out.println(signedIn ? "Signed in" : "Signed out");
		return signedIn;
	}

	@Override
	public void loginGPGS() {
		signedIn = true;
		System.out.println("Signed in to the leaderboard");
	}

	@Override
	public void getLeaderboardGPGS() {
		System.out.println("Leaderboard: best score " + best);
	}

	@Override
	public void submitScoreGPGS(int score) {
		best = Math.max(best, score);
		System.out.println("Submitted score " + score);
	}

	@Override
	public void setRecord(int record) {
		this.record = record;
	}

	@Override
	public void share(int record) {
		System.out.println("Share: My record in Candy is " + record + "!");
	}

	@Override
	public void showInterstitial() {
		System.out.println("Interstitial ad");
	}

	@Override
	public void showToast(String text) {
		System.out.println("Toast: " + text);
	}

	@Override
	public void openURL(String url) {
		System.out.println("Open " + url + ": " + (Gdx.net.openURI(url) ? "opened" : "not opened"));
	}

	@Override
	public String getPackage() {
		return "com.fenlavex.candy.android";
	}
}
