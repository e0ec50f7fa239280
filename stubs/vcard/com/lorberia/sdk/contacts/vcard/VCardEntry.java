/*
 * Stand-in for the outside vCard library (com.lorberia.sdk.contacts.vcard), written for this
 * project from its callers; not the library's code.
 */
package com.lorberia.sdk.contacts.vcard;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed card: the name (FN, N), phones (TEL), emails (EMAIL) and postal addresses (ADR).
 * Values are kept as written; TYPE parameters become the Contacts provider's TYPE ints. A list
 * stays null while the card has none of its kind.
 */
public class VCardEntry {

	public static class PhoneData {
		private final String _number;
		private final int _type;

		PhoneData(String number, int type) {
			_number = number;
			_type = type;
		}

		public String getNumber() {
			return _number;
		}

		public int getType() {
			return _type;
		}
	}

	public static class EmailData {
		private final String _address;
		private final int _type;

		EmailData(String address, int type) {
			_address = address;
			_type = type;
		}

		public String getAddress() {
			return _address;
		}

		public int getType() {
			return _type;
		}
	}

	public static class PostalData {
		/** The ADR components in card order: pobox, extended, street, locality, region, postal code, country. */
		final String[] parts;
		private final int _type;

		PostalData(String[] parts, int type) {
			this.parts = parts;
			_type = type;
		}

		public int getType() {
			return _type;
		}

		/**
		 * The non-empty components in card order, joined by single spaces. The stand-in formats
		 * 2.1 and 3.0 cards alike, so vcardType does not change the result.
		 */
		public String getFormattedAddress(int vcardType) {
			return join(parts, " ");
		}
	}

	/** FN as written, or null. */
	private String _formattedName = null;
	/** N components: family, given, middle, prefix, suffix; null without N. */
	String[] name = null;

	private String _displayName = null;
	private List<PhoneData> _phones = null;
	private List<EmailData> _emails = null;
	private List<PostalData> _postals = null;

	void addProperty(String property, List<String> types, List<String> values) {
		if (property.equals("FN")) {
			_formattedName = join(values.toArray(new String[0]), ";");
		} else if (property.equals("N")) {
			name = parts(values, 5);
		} else if (property.equals("TEL")) {
			String number = join(values.toArray(new String[0]), ";");
			if (number.length() > 0) {
				if (_phones == null)
					_phones = new ArrayList<PhoneData>();
				_phones.add(new PhoneData(number, phoneType(types)));
			}
		} else if (property.equals("EMAIL")) {
			String address = join(values.toArray(new String[0]), ";");
			if (address.length() > 0) {
				if (_emails == null)
					_emails = new ArrayList<EmailData>();
				_emails.add(new EmailData(address, types.contains("HOME") ? Email.TYPE_HOME
						: types.contains("WORK") ? Email.TYPE_WORK
						: types.contains("CELL") ? Email.TYPE_MOBILE : Email.TYPE_OTHER));
			}
		} else if (property.equals("ADR")) {
			String[] adr = parts(values, 7);
			if (join(adr, "").length() > 0) {
				if (_postals == null)
					_postals = new ArrayList<PostalData>();
				_postals.add(new PostalData(adr, types.contains("HOME") ? StructuredPostal.TYPE_HOME
						: types.contains("WORK") ? StructuredPostal.TYPE_WORK : StructuredPostal.TYPE_OTHER));
			}
		}
	}

	/**
	 * Settles the display name: FN, else the N parts (prefix given middle family suffix), else the
	 * first email, else the first phone number (the order ContactManager names unnamed phone
	 * contacts in). Calling it again changes nothing.
	 */
	public void consolidateFields() {
		_displayName = null;
		if (_formattedName != null && _formattedName.length() > 0)
			_displayName = _formattedName;
		else if (name != null && join(name, "").length() > 0)
			_displayName = join(new String[] { name[3], name[1], name[2], name[0], name[4] }, " ");
		else if (_emails != null)
			_displayName = _emails.get(0).getAddress();
		else if (_phones != null)
			_displayName = _phones.get(0).getNumber();
	}

	public String getDisplayName() {
		return _displayName;
	}

	public List<PhoneData> getPhoneList() {
		return _phones;
	}

	public List<EmailData> getEmailList() {
		return _emails;
	}

	public List<PostalData> getPostalList() {
		return _postals;
	}

	private static int phoneType(List<String> types) {
		boolean home = types.contains("HOME");
		boolean work = types.contains("WORK");
		if (types.contains("CELL"))
			return Phone.TYPE_MOBILE;
		if (types.contains("PAGER"))
			return Phone.TYPE_PAGER;
		if (types.contains("FAX"))
			return work ? Phone.TYPE_FAX_WORK : home ? Phone.TYPE_FAX_HOME : Phone.TYPE_OTHER_FAX;
		if (work)
			return Phone.TYPE_WORK;
		if (home)
			return Phone.TYPE_HOME;
		return Phone.TYPE_OTHER;
	}

	private static String[] parts(List<String> values, int count) {
		String[] result = new String[count];
		for (int i = 0; i < count; i++)
			result[i] = i < values.size() ? values.get(i) : "";
		return result;
	}

	static String join(String[] values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (v == null || v.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(v);
		}
		return sb.toString();
	}
}
