package com.ValtaLix.AirCruzer.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its picture in the centre and zooms it with a pinch, from the fitted size
 * up to the maximum zoom. A zoomed picture pans with one finger, clamped to its edges. The touch
 * events come from the AirCruzerGallery that holds the view (handleZoomTouch), so taps and flings
 * still reach the gallery.
 */
public class PinchToZoomImageView extends ImageView
{
	private Matrix _matrix = new Matrix();
	private ScaleGestureDetector _scaleDetector;
	
	/**
	 * Zoom relative to the fitted size (1 = fitted).
	 */
	private float _zoom = 1.0f;
	private float _maxZoom = 3.0f;
	private float _lastX;
	private float _lastY;

	public PinchToZoomImageView(Context context)
	{
		this(context, null);
	}

	public PinchToZoomImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PinchToZoomImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
		_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				float zoom = Math.max(1.0f, Math.min(_maxZoom, _zoom * detector.getScaleFactor()));
				float factor = zoom / _zoom;
				_zoom = zoom;
				_matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				clampAndApply();
				return true;
			}
		});
	}

	/**
	 * Set the largest zoom, relative to the fitted size.
	 */
	public void setMaxZoom(float maxZoom)
	{
		_maxZoom = maxZoom;
	}

	/**
	 * Fit the picture in the centre again, unzoomed.
	 */
	public void resetImageToNormalSize()
	{
		Drawable drawable = getDrawable();
		// Also called from the ImageView constructor (android:src), before the fields exist and
		// while the view has no size; the picture is fitted once the size is known.
		if ((drawable == null) || (getWidth() == 0) || (getHeight() == 0) || (drawable.getIntrinsicWidth() <= 0) || (drawable.getIntrinsicHeight() <= 0))
		{
			return;
		}
		_zoom = 1.0f;
		_matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(_matrix);
	}

	/**
	 * True while the picture is zoomed in or a pinch is going on; the gallery does not scroll
	 * then.
	 */
	public boolean isZoomed()
	{
		return (_zoom > 1.0f) || _scaleDetector.isInProgress();
	}

	/**
	 * Pinch and pan for a touch event in this view's coordinates.
	 */
	public void handleZoomTouch(MotionEvent event)
	{
		_scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			_lastX = event.getX();
			_lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Pan on from the finger that stays down.
			int index = (event.getActionIndex() == 0) ? 1 : 0;
			_lastX = event.getX(index);
			_lastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			if ((_zoom > 1.0f) && !_scaleDetector.isInProgress())
			{
				_matrix.postTranslate(event.getX() - _lastX, event.getY() - _lastY);
				clampAndApply();
			}
			_lastX = event.getX();
			_lastY = event.getY();
			break;
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		// setImageBitmap comes through here as well.
		super.setImageDrawable(drawable);
		resetImageToNormalSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		resetImageToNormalSize();
	}

	/**
	 * Keep the picture over the view: centred on an axis where it is smaller than the view,
	 * otherwise with no gap at either edge.
	 */
	private void clampAndApply()
	{
		Drawable drawable = getDrawable();
		if (drawable == null)
		{
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		_matrix.mapRect(rect);
		_matrix.postTranslate(clampOffset(rect.left, rect.right, getWidth()), clampOffset(rect.top, rect.bottom, getHeight()));
		setImageMatrix(_matrix);
	}

	private static float clampOffset(float start, float end, int size)
	{
		if (end - start <= size)
		{
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0)
		{
			return -start;
		}
		if (end < size)
		{
			return size - end;
		}
		return 0;
	}
}
