/*
 * Builds a GalleryManager from the activity passed to execute and runs processGalleryData on the
 * background thread. onPostExecute then hands the manager to the handler's gallaryItems. There is
 * no failure callback.
 */
package com.lorberia.sdk.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.data.gallery.GalleryManager;

public class GalleryTask extends AsyncTask<Activity, Void, GalleryManager> {
	private IGalleryTaskHandler _handler = null;

	public GalleryTask(IGalleryTaskHandler handler) {
		if (handler == null) {
			throw new IllegalArgumentException("handler");
		}

		_handler = handler;
	}

	@Override
	protected void onPostExecute(GalleryManager galleryManager) {
		if (_handler != null) {
			_handler.gallaryItems(galleryManager);
		}
	}

	@Override
	protected GalleryManager doInBackground(Activity... params) {
		// Only the first activity passed to execute is used.
		Activity act = params[0];
		
		Log.d("Wearable", "GalleryTask::doInBackground() - Loading device gallery");
		GalleryManager mgr = new GalleryManager(act);
		mgr.processGalleryData();
		
		return mgr;
	}
}
