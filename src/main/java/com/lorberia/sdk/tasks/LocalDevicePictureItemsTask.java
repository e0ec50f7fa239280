package com.lorberia.sdk.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.PictureItem;
import com.lorberia.sdk.data.VideoMetadataTag;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/** Loads the picture items from the local device in the background */
public class LocalDevicePictureItemsTask extends AsyncTask<Activity, Void, ArrayList<PictureItem> >
{
	//
	// Member variables
	//
	private ILocalPictureItemTaskHandler _handler;
	/** 1 loads pictures, any other value loads videos. */
	private int _type = 1;
	
	
	/** Constructor
	 * @param handler The callback handler for this task
	 * @param type The type of items to load (1 for pictures, otherwise videos)
	 */
	public LocalDevicePictureItemsTask( ILocalPictureItemTaskHandler handler, int type )
	{
		if( handler == null )
			throw new IllegalArgumentException( "handler" );
		_handler = handler;
		_type = type;
	}


	//
	// Overrides
	//
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute( ArrayList<PictureItem> items )
	{
		if( _handler != null )
			_handler.pictureItems( items );
	}


	/**
	 * managedQuery is deprecated; it ties the cursor to the activity's lifecycle.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected ArrayList<PictureItem> doInBackground( Activity... params )
	{
		final Activity act = params[ 0 ];
		Log.d( "Wearable", "LocalDevicePictureItemsTask::doInBackground() - Loading device thumbnails" );
		final ArrayList<PictureItem> items = new ArrayList<PictureItem>();
		String[] columns;
		Cursor imagecursor;
		// _type 1 means pictures; every other value means videos.
		final boolean isPicture = ( _type == 1 );
		if( isPicture )
		{
			final String[] tempColumns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION };
			columns = tempColumns;
			imagecursor = act.managedQuery( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media._ID );
		}
		else
		{
			final String[] tempColumns = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID };
			columns = tempColumns;
			imagecursor = act.managedQuery( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Video.Media._ID );
		}
		final int image_column_index = imagecursor.getColumnIndex( isPicture ? MediaStore.Images.Media._ID : MediaStore.Video.Media._ID );
		// The video projection has no orientation column, so this index is -1 for videos; it is
		// read only for pictures.
		final int orientation_column_index = imagecursor.getColumnIndex( MediaStore.Images.Media.ORIENTATION );
		final int count = imagecursor.getCount();
		for( int i = 0; i < count; i++ )
		{
			// A failing row is logged and skipped, so the list can be shorter than count.
			try
			{
				imagecursor.moveToPosition( i );
				final int id = imagecursor.getInt( image_column_index );
				int ox = 0;
				if( isPicture )
					ox = imagecursor.getInt( orientation_column_index );
				final int dataColumnIndex = imagecursor.getColumnIndex( isPicture ? MediaStore.Images.Media.DATA : MediaStore.Video.Media.DATA );
				final String path = imagecursor.getString( dataColumnIndex );
				if ( isPicture )
				{
					items.add( new PictureItem( path, id, ox ) );
				}
				else 
				{
					// Bitrate and duration are set only when metadata can be read.
					final PictureItem pi = new PictureItem( path, id, 0, -1L, -1L );
					final VideoMetadataTag tag = getVideoMetadataTag( path, pi.getEntry() );
					if( tag != null )
					{
						pi.setVideoBitrate( tag.getBitrate() );
						pi.setVideoDuration( tag.getDuration() );
					}
					items.add( pi );

				}
			}
			catch( Exception e )
			{
				Log.e( "Wearable", "LocalDevicePictureItemsTask::doInBackground() - Exception loading image data from the device --> " + e );
			}
		}
		// Logs the cursor row count, not the number of items added.
		Log.d( "Wearable", "LocalDevicePictureItemsTask::doInBackground() - Found " + count + " thumbnails." );
		return items;
	}


	/** Tries to get video bit rate and duration from SDcard or internal device memory based on file path or URL
	 * @param url File path or URL of device file, local SD card or internal device memory
	 * @param entry FileEntry
	 * @return VideoMetaData entry, or null if bit rate and duration is unknown.
	 */
	@SuppressLint("NewApi")
	private VideoMetadataTag getVideoMetadataTag( String url, FileEntry entry )
	{
		if( Build.VERSION.SDK_INT < 10 )
			return null;			// API level 10 and up only.
		MediaMetadataRetriever retriever = null;
		FileInputStream stream = null;
		try
		{
			retriever = new MediaMetadataRetriever();
			final File fx = new File( url );
			if( !fx.exists() )
				return null;		// File was not found.
			stream = new FileInputStream( fx );
			retriever.setDataSource( stream.getFD() );
			long bitrate = 0;
			long duration = 0;
			String s = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION );
			if( Build.VERSION.SDK_INT >= 14 )
			{
				final String brstr = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_BITRATE ); // API 14 and up.
				if( brstr != null )
					bitrate  = Long.parseLong( brstr );
			}
			stream.close();
			if( s != null )
			{
				duration = Long.parseLong( s );
			}
			// The estimate runs only when duration is non-zero, so the division never divides by
			// zero.
			if( duration != 0 )
			{
				if( bitrate == 0 )
				{
					final long contentlen = entry.getContentLength();
					// Fallback estimate from file size and duration in bits per second, e.g.
					// 10,000,000 bytes * 8 * 1000 / 100,000 ms = 800,000.
					bitrate = ( contentlen * 8 * 1000 ) / duration;
				}
			}
			// A tag is returned only when both values are known; otherwise null.
			if( ( bitrate != 0 ) && ( duration != 0 ) )
				return new VideoMetadataTag( entry.getPath(), bitrate, duration );
			return null;
		}
		catch( Exception e )
		{
			// Any failure, including a non-numeric metadata string, yields null rather than an
			// exception.
			Log.e( "Wearable", "LocalDevicePictureItemsTask::getVideoMetadataTag() - Error extracting metadata from " + url );
			Log.e( "Wearable", "LocalDevicePictureItemsTask::getVideoMetadataTag() - Exception: " + e );
			return null;
		}
		finally
		{
			try
			{
				if( stream != null )
					stream.close();
			}
			catch( Exception ex )
			{
			}
			try
			{
				if( retriever != null )
					retriever.release();
			}
			catch( Exception ex )
			{
			}
		}
	}
}
