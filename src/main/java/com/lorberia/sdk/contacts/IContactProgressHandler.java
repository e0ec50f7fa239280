package com.lorberia.sdk.contacts;

/**
 * Progress of ContactManager's fetch, backup (phase 1) and restore (phase 2); shouldContinue
 * returning false stops the work.
 */
public interface IContactProgressHandler {
	void reportContactProgress(int phase, int progress, int total);
	boolean shouldContinue();
}
