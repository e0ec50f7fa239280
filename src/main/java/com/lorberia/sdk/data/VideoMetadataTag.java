package com.lorberia.sdk.data;

import android.graphics.Bitmap;

/**
 * Bitrate, duration and an optional thumbnail for one video file.
 */
public class VideoMetadataTag {
    private String _path;
    private long _bitrate = 0;
    private long _duration = 0;

    private Bitmap _image = null;
    // set to true when a nonzero duration is given at construction
    private boolean _isValid = false;

    /**
     * Creates a MetadataTag with the given bitrate and duration
     */
    public VideoMetadataTag(String path, long bitrate, long duration) {

        _bitrate = bitrate;
        _duration = duration;
        _path = path;
      
        if( _duration != 0 ) {
            _isValid = true;
        }
    }

    /**
     * Creates an invalid MetadataTag with undetermined bitrate and duration
     */
    public VideoMetadataTag(String path) {
        // Zero duration, so this tag is always invalid.
        this(path, 0,0);
    }

    public String getFilePath() {
        return _path;
    }

    public void setFilePath( String newPath) {
        _path = newPath;
    }
    
    public boolean isValid() {
        return _isValid;
    }

    public Bitmap getImage() {
        return _image;
    }

    public void setImage(Bitmap image) {
        _image = image;
     }

    public long getBitrate() {
        return _bitrate;
    }

    public void setBitrate(long value) {
        _bitrate = value;
    }

    public long getDuration() {
        return _duration;
    }

    /**
     * Validity is not recomputed here. isValid reflects only the duration given at construction.
     */
    public void setDuration(long value) {
        _duration = value;
    }
}
