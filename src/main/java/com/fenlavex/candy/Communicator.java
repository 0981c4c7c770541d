/*
 * Platform services the game calls: sign-in, leaderboard, score, record, sharing, ads, toasts,
 * URLs and the package name.
 */
package com.fenlavex.candy;

public interface Communicator {

	boolean isSignedInGPGS();

	void loginGPGS();

	void getLeaderboardGPGS();

	void submitScoreGPGS(int score);

	void setRecord(int record);

	void share(int record);

	void showInterstitial();

	void showToast(String text);

	void openURL(String url);

	String getPackage();

}
