package com.lorberia.sdk.data;

import android.graphics.Bitmap;

/**
 * Contains the metadata from an MP3 file 
 */
public class AudioMetadataTag
{
	/**
	 * Constructor
	 * @param	path	Path of file
	 * @param	title	Title if applicable
	 * @param	artist	Artist if applicable
	 * @param	album	Album if applicable
	 * @param	year	Year if applicable
	 * @param	textcolor	Color selected for text based on eligible background images
	 */
	public AudioMetadataTag(String path, String title, String artist, String album, String year, int textcolor)
	{
		// Null fields become empty strings, so the title, artist, album and year getters never
		// return null.
		_title = (title != null ? title : "");
		
		_artist = (artist != null ? artist : "");
		
		_album = (album != null ? album : "");

		_year = (year != null ? year : "");

		_textColor = textcolor;
		
		_path = path;
	
		// A tag counts as valid only when it has a title. Artist, album and year do not matter.
		if (!_title.isEmpty())
		{
			_isValid = true;
		}
	}

	/**
	 * Constructor (with empty tag info)
	 * @param	path	Path of file
	 */
	public AudioMetadataTag(String path)
	{
		// Gives an invalid tag with empty fields and text color -1.
		this(path, "", "", "", "", -1);
	}

	/**
	 * Indicates whether the tag is valid
	 * @return	TRUE if valid
	 */
	public boolean isValid()
	{
		return _isValid;
	}
	
	/**
	 * @return	File path
	 */
	public String getFilePath()
	{
		return _path;
	}

	/**
	 * Accessor for path
	 * @param path
	 */
	public void setFilePath(String path)
	{
		_path = path;
	}

	/**
	 * @return	File title
	 */
	public String getTitle()
	{
		return _title;
	}
	
	/**
	 * @return	File artist
	 */
	public String getArtist()
	{
		return _artist;
	}

	/**
	 * @return	File album
	 */
	public String getAlbum()
	{
		return _album;
	}
	
	/**
	 * @return	File year
	 */
	public String getYear()
	{
		return _year;
	}
	
	/**
	 * @return	Image if present
	 */
	public Bitmap getImage()
	{
		return _image;
	}

	/**
	 * Accessor for image
	 * @param btImage	Image to set 
	 */
	public void setImage(Bitmap btImage)
	{
		// Neither constructor sets the image; it stays null until assigned here.
		_image = btImage;
	}

	/**
	 * Accessor for text color
	 * @return 	Text color
	 */
	public int getTextColor()
	{
		return _textColor;
	}
	
	/**
	 * Accessor for text color
	 * @param	color	Font color
	 */
	public void setTextColor(int color)
	{
		_textColor = color;
	}
	
	/** Image if contained in the MP3 file */
	private Bitmap		_image 		= null;

	/** Title if present */
	private String 		_title;
	
	/** Artist if present */
	private String		_artist;
	
	/** Album if present */
	private String 		_album;
	
	/** Year if present */
	private String		_year;
	
	/** TRUE if the tag is valid */
	private	boolean		_isValid = false;
	
	/** Text color to use */
	private int 		_textColor;
	private String 		_path;
}
