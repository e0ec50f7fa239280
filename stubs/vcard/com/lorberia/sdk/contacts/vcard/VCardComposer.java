/*
 * Stand-in for the outside vCard library (com.lorberia.sdk.contacts.vcard), written for this
 * project from its callers; not the library's code.
 */
package com.lorberia.sdk.contacts.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

/**
 * Composes one vCard 3.0 (N, FN, TEL, EMAIL, ADR) for a contact from its Data rows in the
 * Contacts provider.
 */
public class VCardComposer {
	private static final String CRLF = "\r\n";

	private final Context _context;
	private ContentResolver _resolver = null;

	public VCardComposer(Context context) {
		_context = context;
	}

	public boolean init() {
		_resolver = _context.getContentResolver();
		return true;
	}

	/**
	 * The card of the contact whose Contacts._ID is contactId, or null when it has no Data rows.
	 * Only the first name row is used. A postal row without structured parts carries its
	 * formatted address as the street.
	 */
	public String createOneEntryForID(String contactId) {
		Cursor c = _resolver.query(Data.CONTENT_URI,
				new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
						Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10 },
				Data.CONTACT_ID + " = ?", new String[] { contactId }, null);
		if (c == null)
			return null;

		String[] name = null;
		StringBuilder items = new StringBuilder();
		int rows = 0;
		try {
			while (c.moveToNext()) {
				rows++;
				String mime = c.getString(0);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
					if (name == null) // display, family, given, middle, prefix, suffix
						name = new String[] { get(c, 1), get(c, 3), get(c, 2), get(c, 5), get(c, 4), get(c, 6) };
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
					items.append("TEL").append(phoneParam(c.getInt(2))).append(':')
							.append(escape(get(c, 1))).append(CRLF);
				} else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
					int type = c.getInt(2);
					items.append("EMAIL").append(type == Email.TYPE_HOME ? ";TYPE=HOME"
							: type == Email.TYPE_WORK ? ";TYPE=WORK"
							: type == Email.TYPE_MOBILE ? ";TYPE=CELL" : "").append(':')
							.append(escape(get(c, 1))).append(CRLF);
				} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
					// pobox, neighborhood, street, city, region, postcode, country
					String[] adr = { get(c, 5), get(c, 6), get(c, 4), get(c, 7), get(c, 8), get(c, 9), get(c, 10) };
					if (VCardEntry.join(adr, "").length() == 0)
						adr[2] = get(c, 1);
					int type = c.getInt(2);
					items.append("ADR").append(type == StructuredPostal.TYPE_HOME ? ";TYPE=HOME"
							: type == StructuredPostal.TYPE_WORK ? ";TYPE=WORK" : "").append(':');
					for (int i = 0; i < adr.length; i++)
						items.append(i == 0 ? "" : ";").append(escape(adr[i]));
					items.append(CRLF);
				}
			}
		} finally {
			c.close();
		}
		if (rows == 0)
			return null;

		if (name == null)
			name = new String[] { "", "", "", "", "", "" };
		StringBuilder card = new StringBuilder();
		card.append("BEGIN:VCARD").append(CRLF).append("VERSION:3.0").append(CRLF);
		card.append("N:");
		for (int i = 1; i < name.length; i++)
			card.append(i == 1 ? "" : ";").append(escape(name[i]));
		card.append(CRLF).append("FN:").append(escape(name[0])).append(CRLF);
		card.append(items).append("END:VCARD").append(CRLF);
		return card.toString();
	}

	private static String phoneParam(int type) {
		switch (type) {
		case Phone.TYPE_HOME:
			return ";TYPE=HOME";
		case Phone.TYPE_MOBILE:
			return ";TYPE=CELL";
		case Phone.TYPE_WORK:
			return ";TYPE=WORK";
		case Phone.TYPE_FAX_WORK:
			return ";TYPE=WORK,FAX";
		case Phone.TYPE_FAX_HOME:
			return ";TYPE=HOME,FAX";
		case Phone.TYPE_OTHER_FAX:
			return ";TYPE=FAX";
		case Phone.TYPE_PAGER:
			return ";TYPE=PAGER";
		default:
			return "";
		}
	}

	private static String get(Cursor c, int column) {
		String s = c.getString(column);
		return s == null ? "" : s;
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r", "")
				.replace("\n", "\\n");
	}
}
