package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.AudioMetadataTag;

/** A callback interface for the audio metadata task. */
public interface IAudioMetadataTaskHandler
{
	/** Call back after the metadata was read.
	 * @param tag The metadata tag.
	 */
	public void audioMetadataSuccessful(AudioMetadataTag tag);

	/** Call back if the metadata could not be read.
	 * @param tag The metadata tag that was requested.
	 */
	public void audioMetadataFailed(AudioMetadataTag tag);
}
