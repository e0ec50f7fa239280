package com.lorberia.sdk.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.sdk.WearableConstants;

/**
 * The state of one storage card as reported by the device's card element in settings.xml.
 * Status and format are the CARD_STATUS_* and CARD_FORMAT_* codes of WearableConstants.
 */
public class CardStatus implements Parcelable
{
	/**
	 * Parcelable support
	 */
	public static final Parcelable.Creator<CardStatus> CREATOR = new Parcelable.Creator<CardStatus>()
	{
		public CardStatus createFromParcel(Parcel in)
		{
			return new CardStatus(in);
		}

		public CardStatus[] newArray(int size)
		{
			return new CardStatus[size];
		}
	};

	/** Characters FAT, exFAT and NTFS refuse in a name, besides control characters. */
	private static final String FAT_INVALID_CHARS = "\\/:*?\"<>|";

	/** Characters HFS+ refuses in a name, besides NUL. */
	private static final String HFS_INVALID_CHARS = "/:";

	private static final int MAX_NAME_LENGTH = 255;

	/**
	 * Constructor
	 * @param status	Status string from the device, a number or a name
	 * @param format	Format string from the device, a number or a name
	 * @param readOnly	null when the firmware has no read-only flag, "" when the flag is absent
	 */
	public CardStatus(String status, String format, String label, String serial, String path,
			long free, long used, long total, long blockSize, String readOnly)
	{
		_status = parseStatus(status);
		_format = parseFormat(format);
		_label = label;
		_serial = serial;
		_path = path;
		_free = free;
		_used = used;
		_total = total;
		_blockSize = blockSize;
		_readOnly = readOnly;
	}

	public CardStatus(Parcel in)
	{
		readFromParcel(in);
	}

	public int describeContents()
	{
		return 0;
	}

	/**
	 * The write order here must match readFromParcel field for field.
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(_status);
		dest.writeInt(_format);
		dest.writeString(_label);
		dest.writeString(_serial);
		dest.writeString(_path);
		dest.writeLong(_free);
		dest.writeLong(_used);
		dest.writeLong(_total);
		dest.writeLong(_blockSize);
		dest.writeString(_readOnly);
	}

	private void readFromParcel(Parcel in)
	{
		_status = in.readInt();
		_format = in.readInt();
		_label = in.readString();
		_serial = in.readString();
		_path = in.readString();
		_free = in.readLong();
		_used = in.readLong();
		_total = in.readLong();
		_blockSize = in.readLong();
		_readOnly = in.readString();
	}

	/**
	 * A number is taken as the code itself; otherwise the name is matched ignoring case.
	 * Anything else gives 0, which is no status.
	 */
	private static int parseStatus(String value)
	{
		if (value == null)
			return 0;

		String s = value.trim();
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
		}

		if (s.equalsIgnoreCase("unsupported"))
			return WearableConstants.CARD_STATUS_UNSUPPORTED;
		else if (s.equalsIgnoreCase("unformatted"))
			return WearableConstants.CARD_STATUS_UNFORMATTED;
		else if (s.equalsIgnoreCase("mounted"))
			return WearableConstants.CARD_STATUS_MOUNTED;
		else if (s.equalsIgnoreCase("fserror") || s.equalsIgnoreCase("fs_error"))
			return WearableConstants.CARD_STATUS_FS_ERROR;
		else if (s.equalsIgnoreCase("error"))
			return WearableConstants.CARD_STATUS_ERROR;
		return 0;
	}

	/**
	 * A number is taken as the code itself; otherwise the name is matched ignoring case.
	 * Anything else is CARD_FORMAT_UNKNOWN.
	 */
	private static int parseFormat(String value)
	{
		if (value == null)
			return WearableConstants.CARD_FORMAT_UNKNOWN;

		String s = value.trim();
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
		}

		if (s.equalsIgnoreCase("fat") || s.equalsIgnoreCase("fat12") || s.equalsIgnoreCase("fat16"))
			return WearableConstants.CARD_FORMAT_FAT16;
		else if (s.equalsIgnoreCase("fat32") || s.equalsIgnoreCase("vfat"))
			return WearableConstants.CARD_FORMAT_FAT32;
		else if (s.equalsIgnoreCase("exfat"))
			return WearableConstants.CARD_FORMAT_EXFAT;
		else if (s.equalsIgnoreCase("ntfs"))
			return WearableConstants.CARD_FORMAT_NTFS;
		else if (s.equalsIgnoreCase("hfs") || s.equalsIgnoreCase("hfs+"))
			return WearableConstants.CARD_FORMAT_HFS;
		return WearableConstants.CARD_FORMAT_UNKNOWN;
	}

	public int getStatus()
	{
		return _status;
	}

	public int getFormat()
	{
		return _format;
	}

	public String getLabel()
	{
		return _label;
	}

	public String getSerial()
	{
		return _serial;
	}

	public long getFree()
	{
		return _free;
	}

	public long getUsed()
	{
		return _used;
	}

	public long getTotal()
	{
		return _total;
	}

	/**
	 * @return True if the firmware reports a read-only flag for the card
	 */
	public boolean hasReadOnlyFlag()
	{
		return _readOnly != null;
	}

	/**
	 * @return True if the card's write protection is on
	 */
	public boolean isReadOnly()
	{
		return WearableConstants.CARD_STATUS_READONLY_PROTECTED.equalsIgnoreCase(_readOnly);
	}

	/**
	 * Name of the card's file system for display. An unknown format uses the application's
	 * "unknown" string when it has one.
	 */
	public String stringForFormat(Context context)
	{
		switch (_format)
		{
		case WearableConstants.CARD_FORMAT_FAT16:
			return "FAT16";
		case WearableConstants.CARD_FORMAT_FAT32:
			return "FAT32";
		case WearableConstants.CARD_FORMAT_EXFAT:
			return "exFAT";
		case WearableConstants.CARD_FORMAT_NTFS:
			return "NTFS";
		case WearableConstants.CARD_FORMAT_HFS:
			return "HFS+";
		}

		int id = context.getResources().getIdentifier("unknown", "string", context.getPackageName());
		return (id != 0) ? context.getString(id) : "Unknown";
	}

	/**
	 * HFS+ refuses only ':', '/' and NUL. The other formats, unknown included, also refuse
	 * control characters, the FAT_INVALID_CHARS and a trailing dot or space.
	 */
	private static boolean isInvalidChar(char c, int format)
	{
		if (format == WearableConstants.CARD_FORMAT_HFS)
			return (c == 0) || (HFS_INVALID_CHARS.indexOf(c) >= 0);
		return (c < 0x20) || (FAT_INVALID_CHARS.indexOf(c) >= 0);
	}

	private static boolean hasInvalidEnd(String name, int format)
	{
		if (format == WearableConstants.CARD_FORMAT_HFS)
			return false;
		char last = name.charAt(name.length() - 1);
		return (last == '.') || (last == ' ');
	}

	/**
	 * Checks a file or folder name against the rules of a card format.
	 * @param name		The name without a path
	 * @param format	One of the CARD_FORMAT_* codes
	 */
	public static boolean isValidNameForFormat(String name, int format)
	{
		if ((name == null) || (name.length() == 0) || (name.length() > MAX_NAME_LENGTH))
			return false;

		if (name.equals(".") || name.equals(".."))
			return false;

		for (int i = 0; i < name.length(); i++)
		{
			if (isInvalidChar(name.charAt(i), format))
				return false;
		}

		return !hasInvalidEnd(name, format);
	}

	/**
	 * Checks a name for local storage, which is usually a FAT card: the FAT rules apply.
	 */
	public static boolean isValidLocalName(String name)
	{
		return isValidNameForFormat(name, WearableConstants.CARD_FORMAT_FAT32);
	}

	/**
	 * Replaces the characters the format refuses with '_' and drops a trailing dot or space.
	 */
	public static String fixFileNameForFormat(String name, int format)
	{
		if (name == null)
			return null;

		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			sb.append(isInvalidChar(c, format) ? '_' : c);
		}

		while ((sb.length() > 0) && hasInvalidEnd(sb.toString(), format))
			sb.setLength(sb.length() - 1);

		return (sb.length() == 0) ? "_" : sb.toString();
	}

	private int _status;
	private int _format;
	private String _label;
	private String _serial;
	private String _path;
	private long _free;
	private long _used;
	private long _total;
	private long _blockSize;
	private String _readOnly;
}
