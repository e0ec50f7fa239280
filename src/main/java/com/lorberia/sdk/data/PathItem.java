/*
 * Holds a non-empty path and whether it is the current one; the constructor rejects a null or
 * empty path with IllegalArgumentException.
 */
package com.lorberia.sdk.data;

public class PathItem {
	private String 			_path;
	private boolean			_isCurrent;
	
	public PathItem(final String path, boolean isCurrent) {
		if (path == null || path.length() == 0)
			throw new IllegalArgumentException("path");
		
		_path = path;
		_isCurrent = isCurrent;
	}
	
	public String getPath() {
		return _path;
	}
	
	public boolean IsCurrent() {
		return _isCurrent;
	}
	
}
