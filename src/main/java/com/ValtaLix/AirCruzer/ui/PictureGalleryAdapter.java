/*
 * Supplies the pages of a Gallery of pictures and movies from the parent activity's item list,
 * building each page from a recycled or freshly inflated layout. getView shows a local file
 * decoded and downsampled, a movie thumbnail, or a cached remote image keyed by path and
 * modification time. Otherwise it leaves the page in a loading state with a progress bar. View
 * holders are tracked per position in a sparse array trimmed to the current position and its
 * neighbours, and getHolderAt exposes them. decodeFile opens the file up to three times: an EXIF
 * prefix for JPEG orientation, the bounds, then the sampled pixels.
 */
package com.ValtaLix.AirCruzer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.activities.PicturesActivity;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.data.gallery.GalleryImageItem;
import com.lorberia.sdk.data.images.JpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class PictureGalleryAdapter extends BaseAdapter {

	/**
	 * Caches the views of one inflated page so a recycled convertView need not be searched again.
	 */
	public class PictureViewHolder {
		public PinchToZoomImageView image;
		public TextView loadingText;
		public ProgressBar statusBar;
		public ImageView movieOverlay;
	}

	/**
	 * Source of the item list, picture entries and movie click handling; every count and item
	 * lookup goes through it, so the adapter keeps no list of its own.
	 */
	private PicturesActivity _parent;
	private LayoutInflater _inflater;
	/**
	 * Holders keyed by adapter position; cleanupHolders limits it to at most three entries around
	 * the last requested position.
	 */
	private SparseArray<PictureViewHolder> _holders;

	public PictureGalleryAdapter(PicturesActivity parent){

		_parent = parent;
		_inflater = (LayoutInflater)_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_holders = new SparseArray<PictureViewHolder>();
	}

	@Override
	public int getCount(){
		return _parent.getItems().size();
	}

	@Override
	public Object getItem(int position){
		return _parent.getItems().get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		PictureViewHolder holder = null;

		if( convertView == null ){
			// Inflated with a null parent; layout params are set explicitly further down on every
			// call.
			convertView = _inflater.inflate(R.layout.picture_loading, null);
			holder = new PictureViewHolder();
			holder.image = (PinchToZoomImageView)convertView.findViewById(R.id.image);
			holder.image.setMaxZoom( 6.0f );
			holder.image.setEnabled( true );
			holder.movieOverlay = (ImageView)convertView.findViewById(R.id.fullMovieImage);
			holder.loadingText = (TextView)convertView.findViewById(R.id.progressText);
			holder.statusBar = (ProgressBar)convertView.findViewById(R.id.progress);
			holder.movieOverlay.setEnabled(true);

			// Tapping the movie overlay hands playback to the activity.
			holder.movieOverlay.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick( View v ){
					_parent.handleMovieClick();
				}
			});
			convertView.setTag(holder);
		}else{
			holder = (PictureViewHolder) convertView.getTag();
		}

		// Reset on every call because a recycled view may still carry the text or visibility of
		// another position.
		holder.loadingText.setText(R.string.photoLoading);
		convertView.setLayoutParams( new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT) );
		holder.image.setBackgroundColor( Color.BLACK );

		convertView.setTag(holder);

		// An existing holder keeps its slot while its loading text is visible, so the page still
		// loading stays reachable through getHolderAt; otherwise the current holder replaces it.
		PictureViewHolder tmpHolder = _holders.get( position );
		if( tmpHolder == null ){
			_holders.put( position, holder );
		}else if( !tmpHolder.loadingText.isShown() ){
			_holders.put( position, holder );
		}

		//clean up holder views nobody is viewing those far away...
		cleanupHolders( position );

		FileEntry pictureEntry = _parent.getPictureEntry(position);

		// Entries without a modification date go straight to the loading state, since the remote
		// cache key needs that date.
		if(  pictureEntry != null && pictureEntry.getLastModifiedDate() != null ){

			// local picture
			if( pictureEntry.isBackedByGalleryItem() ){
				try{

					GalleryImageItem picItem = pictureEntry.getBackingGalleryItem();
					// Movies show their thumbnail with the overlay and skip decoding the file.
					if( picItem.isMovie() ){
						holder.image.setImageBitmap( picItem.getThumbnail() );
						holder.movieOverlay.setVisibility( View.VISIBLE );
						holder.loadingText.setVisibility( View.GONE );
						holder.statusBar.setVisibility( View.GONE );
						holder.image.setVisibility(View.VISIBLE);
						return convertView;
					}

					String path = picItem.getPath();
					path = path.toLowerCase(Locale.US);
					// Case-insensitive extension check, e.g. IMG.JPG becomes img.jpg and matches,
					// which enables the EXIF orientation read.
					boolean isJpeg = ( path.endsWith( "jpeg" ) || path.endsWith("jpg") );

					holder.image.setImageBitmap( decodeFile(new File( picItem.getPath() ),isJpeg) );
					holder.image.setVisibility(View.VISIBLE);
					holder.movieOverlay.setVisibility( View.GONE );
					holder.loadingText.setVisibility( View.GONE );
					holder.statusBar.setVisibility( View.GONE );
					return convertView;
				}catch( Exception e2 ){
					Log.e("Air Cruzer","GalleryPickerActivity::doNavigation() - Error loading full size image --> " + e2 );
				}catch( OutOfMemoryError e3 ){
					Log.e("Air Cruzer","GalleryPickerActivity::doNavigation() - Error loading full size image --> " + e3 );
				}
			}

			// remote picture
			else{

				// The modification time is appended as a query so a changed file gets a different
				// cache key than its older copy.
				String picUri = pictureEntry.getPath() + "?q=" + pictureEntry.getLastModifiedDate().getTime();
				if( ImageCache.getInstance().hasImage(picUri) ){
					holder.image.setImageBitmap( ImageCache.getInstance().getImage(picUri) );
					holder.loadingText.setVisibility( View.GONE );
					holder.statusBar.setVisibility( View.GONE );
					holder.image.setVisibility(View.VISIBLE);

					if( pictureEntry.isVideo() ){
						holder.movieOverlay.setVisibility( View.VISIBLE );
					}else{
						holder.movieOverlay.setVisibility( View.GONE );
					}
					return convertView;
				}
			}
		}

		// Loading state: image cleared and hidden, progress bar reset to 0 of 150.
		holder.image.setImageDrawable(null);
		holder.loadingText.setVisibility( View.VISIBLE );
		holder.statusBar.setVisibility( View.VISIBLE );
		holder.image.setVisibility(View.GONE);
		holder.movieOverlay.setVisibility( View.GONE );
		holder.statusBar.setMax(150);
		holder.statusBar.setProgress(0);

		return convertView;
	}

	/**
	 * Keeps only the holders at position, position+1 and position-1 (none below 0); the one at
	 * position was just stored by getView, and the rest are dropped so far-away pages are not
	 * retained.
	 */
	private void cleanupHolders( int position ){

		//keep the center...
		PictureViewHolder holder = _holders.get( position );
		PictureViewHolder nextHolder = _holders.get( position + 1 );
		PictureViewHolder prevHolder = position > 0 ? _holders.get( position - 1 ) : null;

		_holders.clear();
		_holders.put( position, holder );

		if( nextHolder != null ){
			_holders.put( position + 1, nextHolder );
		}

		if( prevHolder != null ){
			_holders.put( position - 1, prevHolder );
		}
	}

	/**
	 * Returns null when no holder is tracked, which holds for any position more than one step from
	 * the last getView position.
	 */
	public PictureViewHolder getHolderAt( int position ){
		return _holders.get( position );
	}

	private Bitmap decodeFile( File f, boolean jpegOrientation ){
		Bitmap outImg = null;
		// Pixel budget: 800,000 pixels on SDK 7 and older, 1,200,000 on newer versions.
		int maxSize = Build.VERSION.SDK_INT <= 7 ? 4 * 200000 : 6 * 200000;
		int scale = 1;
		try{
			int imageOrientation = 0;

			if( jpegOrientation ){
				FileInputStream exifStream = new FileInputStream( f );
				try{
					JpegUtils jpegOrientationUtil = new JpegUtils( blobForExif( exifStream ) );
					if( jpegOrientationUtil.isValid() ){
						imageOrientation = jpegOrientationUtil.getOrientation();
					}
				}finally{
					closeStream( exifStream );
				}
			}

			BitmapFactory.Options o = new BitmapFactory.Options();
			// First pass only measures the image without allocating pixels.
			o.inJustDecodeBounds = true;
			FileInputStream boundsStream = new FileInputStream( f );
			try{
				BitmapFactory.decodeStream( boundsStream, null, o );
			}finally{
				closeStream( boundsStream );
			}

			// Doubles the sample size until the sampled pixel count fits; e.g. 4000x3000 is
			// 12,000,000 pixels, 3,000,000 at scale 2 and 750,000 at scale 4, so scale 4 is used
			// on newer versions.
			while( (o.outWidth * o.outHeight * (1 / Math.pow(scale, 2))) > maxSize ){
				scale *= 2;
			}

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			opts.inPurgeable = true;
			// A new stream is opened because the bounds pass consumed the previous one.
			FileInputStream decodeStream = new FileInputStream( f );
			try{
				outImg = BitmapFactory.decodeStream( decodeStream, null, opts );
			}finally{
				closeStream( decodeStream );
			}

			// Values of 0 or 1 leave the bitmap as decoded; larger values are passed to the matrix
			// as degrees of rotation.
			if( imageOrientation > 1 ){
				Log.d("Wearable","PictureGalleryAdapter::decodeFile() - Image orientation is " + imageOrientation );
				Matrix matrix = new Matrix();
				matrix.postRotate( imageOrientation );
				if( matrix.isIdentity() ){
					return outImg;
				}

				Bitmap bmRotated = Bitmap.createBitmap( outImg, 0, 0, outImg.getWidth(), outImg.getHeight(), matrix, true );
				// The unrotated bitmap is recycled right away so only one full copy stays held.
				outImg.recycle();
				outImg = bmRotated;
			}

			System.gc();
		}catch( FileNotFoundException e ){
			return null;
		}

		return outImg;
	}

	/**
	 * Reads at most four 16,384-byte chunks, up to 65,536 bytes, as the prefix handed to
	 * JpegUtils; returns null if reading fails.
	 */
	private byte[] blobForExif( FileInputStream s ){

		try{
			ByteArrayOutputStream boStream = new ByteArrayOutputStream();
			byte[] chunk = new byte[16384];
			int res = -1;
			int chunksRead = 0;
			while( (res = s.read( chunk, 0, chunk.length )) != -1 ){
				boStream.write( chunk, 0, res );
				chunksRead++;
				if( chunksRead == 4 ){
					break; // read some chunks so we can scan for exif data
				}
			}
			boStream.flush();
			return boStream.toByteArray();
		}catch( IOException ex ){
		}

		return null;
	}

	/**
	 * Close errors are ignored so they cannot replace the result or an earlier exception in the
	 * callers' finally blocks.
	 */
	private void closeStream( FileInputStream s ){
		try{
			s.close();
		}catch( IOException ex ){
		}
	}

}
