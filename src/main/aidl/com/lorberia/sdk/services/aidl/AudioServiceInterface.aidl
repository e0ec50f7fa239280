package com.lorberia.sdk.services.aidl;

/**
 * Binder interface of AudioService. Keep the order: it fixes the transaction codes.
 */
interface AudioServiceInterface
{
	void playFile(int position);
	void addSongPlaylist(String song, String path, String posKey, long size, long lastModified);
	void clearPlaylist();
	void skipBack(boolean force);
	void skipForward();
	void play();
	void pause();
	void stop();
	void kill();
	boolean isPlaying();
	boolean isFinished();
	int getShuffledIndex();
	int getUnShuffledIndex();
	int getNextUnShuffledIndex();
	int getPrevUnShuffledIndex();
	void doNext();
	void doPrevious(boolean force);
	int getDuration();
	int getCurrentPosition();
	void seek(int pos);
	void preSeek(int pos);
	String getCurrentSongPath();
	void setRepeatOnce(boolean value);
	void setRepeatAll(boolean value);
	void setShuffle(boolean value);
	boolean getRepeatOnce();
	boolean getRepeatAll();
	boolean getShuffle();
}
