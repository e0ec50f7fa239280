package com.ValtaLix.AirCruzer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.ValtaLix.AirCruzer.R;

/**
 * Full-screen picture gallery: a fling moves exactly one picture. Touches also go to the
 * selected PinchToZoomImageView, and while it is zoomed the gallery neither scrolls nor flings,
 * so drags pan the picture instead.
 */
public class AirCruzerGallery extends Gallery
{
	/**
	 * Selected position when the current touch went down.
	 */
	private int _downPosition = INVALID_POSITION;

	public AirCruzerGallery(Context context)
	{
		super(context);
	}

	public AirCruzerGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AirCruzerGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		View item = getSelectedView();
		PinchToZoomImageView image = getSelectedImage();
		if (image != null)
		{
			// The picture view fills its item, so gallery coordinates only need the item's and
			// the picture's offsets.
			MotionEvent imageEvent = MotionEvent.obtain(event);
			imageEvent.offsetLocation(-(item.getLeft() + image.getLeft()), -(item.getTop() + image.getTop()));
			image.handleZoomTouch(imageEvent);
			imageEvent.recycle();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		_downPosition = getSelectedItemPosition();
		return super.onDown(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if (isSelectedImageZoomed())
		{
			return true;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// One picture per fling, as the arrow keys move it. If the drag already carried the
		// selection to the next picture, the gallery settles on it when the finger lifts.
		if (!isSelectedImageZoomed() && (getSelectedItemPosition() == _downPosition))
		{
			onKeyDown((velocityX > 0) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		return true;
	}

	private boolean isSelectedImageZoomed()
	{
		PinchToZoomImageView image = getSelectedImage();
		return (image != null) && image.isZoomed();
	}

	private PinchToZoomImageView getSelectedImage()
	{
		View item = getSelectedView();
		View image = (item != null) ? item.findViewById(R.id.image) : null;
		return (image instanceof PinchToZoomImageView) ? (PinchToZoomImageView)image : null;
	}
}
