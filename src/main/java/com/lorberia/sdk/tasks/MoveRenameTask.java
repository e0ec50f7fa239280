package com.lorberia.sdk.tasks;

import android.os.AsyncTask;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;

import java.io.File;

/** Move or rename the file on a background thread */
public class MoveRenameTask extends AsyncTask<IHardwareManager, Void, Boolean> 
{
	//
	// Member variables
	//
	private IMoveRenameTaskHandler _handler = null;
	private FileEntry _entry = null;
	private String _newName = null;
	private boolean _isMove = false;

	
	/** Constructor.
	 * @param handler The callback handler for this task.
	 * @param entry The FileEntry that will be moved.
	 * @param newName The new desired name of the path within the FileEntry.
	 * @param isMove True if it's a move, false if it's a rename only. 
	 */
	public MoveRenameTask( IMoveRenameTaskHandler handler, FileEntry entry, String newName, boolean isMove )
	{
		// All three arguments are required; nulls are rejected here, before any background work
		// starts.
		if( handler == null )
			throw new IllegalArgumentException( "handler" );
		if( entry == null )
			throw new IllegalArgumentException( "entry" );
		if( newName == null )
			throw new IllegalArgumentException( "newName" );
		_handler = handler;
		_entry = entry;
		_newName = newName;
		_isMove = isMove;
	}
	
	
	//
	// Overrides
	//

	@Override
	protected void onPostExecute( Boolean result )
	{
		if( result )
			fireSuccess();
		else
			fireFail();
	}


	//
	// Internal methods
	//
	
	/** Fire the success event. */
	private synchronized void fireSuccess()
	{
		if( _handler != null )
			_handler.moveRenameSuccessful( _entry, _isMove );
	}


	/** Fire the fail event */
	private synchronized void fireFail()
	{
		if( _handler != null )
			_handler.moveRenameFailed( _entry, _isMove );
	}


	@Override
	protected Boolean doInBackground( IHardwareManager... params )
	{
		String destUrl;
		final IHardwareManager mgr = params[ 0 ];
		final String url = _entry.getFullUrl( false, false );
		// Name plus extension as it ends the URL; a rename cuts this many characters off the end.
		final String displayName = _entry.getDisplayName() + _entry.getExtension();
		if( _isMove )	
		{
			// Local files cannot be moved.
			if( url.startsWith( "/" ) )
				return false;
			// Transform the URL such as:
			//  https://192.168.240.5:8080/files/musics/artist/album/track.mp3
			// to be something like:
			//  https://192.168.240.5:8080/files/videos/0001.mp4
			//   (after converting _newName = "videos/")
			final int cutPoint = url.indexOf( "/files/" );
			// _newName is appended right after "/files", so it needs a leading and a trailing
			// slash: "/videos/" gives .../files/videos/track.mp3.
			destUrl = url.substring( 0, cutPoint );
			destUrl += "/files" + _newName + displayName;
		}
		else
		{
			// Keep everything except the new name
			//  Such as turning:
			//     https://192.168.240.5:8080/files/x/y/z/0001.mp4
			//  into
			//     https://192.168.240.5:8080/files/x/y/z/mynewfile.mp4
			final int cutPoint = url.length() - displayName.length();
			// The prefix before displayName is the parent path, which the new name joins.
			destUrl = url.substring( 0, cutPoint );
			destUrl += _newName;
			if( url.startsWith( "/" ) )
			{
				// Do a local file rename operation.
				final File fx = new File( url );
				if( !fx.exists() )
					return false;
				// Local renames finish here, touching neither the manager nor the image cache.
				return fx.renameTo( new File( destUrl ) );
			}
		}

		// Do a renaming operation
		if( mgr == null )
			return false;
		final boolean success = mgr.doMove( url, _entry.isDirectory(), destUrl );

		// Success?
		if( !success )
			return false;
		// Adding 6 skips "/files" but keeps the slash after it, e.g. .../files/musics/cool.mp3
		// becomes /musics/cool.mp3.
		destUrl = destUrl.substring( destUrl.indexOf( "/files/" ) + 6 ); // Make destUrl relative (e.g. /musics/cool.mp3)
		// Cached images are rekeyed only after the device reports success.
		switchImage( destUrl );
		return true;
	}

	
	/** Move the image(s) in the local file cache
	 * @param dest Relative path (not full URL - starting with a /) of the destination file or directory move
	 */
	private void switchImage( String dest )
	{
		// Cache keys are the path, "?q=" and the modification time; both the plain key and the
		// 148x148 thumbnail key are moved.
		final String cacheUrlSize = "&H=148&W=148";
		String cacheUrl = _entry.getPath() + "?q=" + ( _entry.getLastModifiedDate().getTime() );
		final String oldUrl = cacheUrl;
		cacheUrl = dest + "?q=" + ( _entry.getLastModifiedDate().getTime() );
		final String newUrl = cacheUrl;
		ImageCache.getInstance().switchImage( oldUrl, newUrl );
		ImageCache.getInstance().switchImage( oldUrl + cacheUrlSize, newUrl + cacheUrlSize );
	}
}
