/*
 * Stand-in for the outside vCard library (com.lorberia.sdk.contacts.vcard), written for this
 * project from its callers; not the library's code.
 */
package com.lorberia.sdk.contacts.vcard;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

/**
 * Writes each entry to the Contacts provider as a new contact, in one batch per entry: a
 * RawContacts insert (no account) and the Data rows for its name, phones, emails and addresses.
 */
public class VCardEntryCommitter implements VCardEntryHandler {
	private final ContentResolver _resolver;

	public VCardEntryCommitter(ContentResolver resolver) {
		_resolver = resolver;
	}

	public void onStart() {
		// Each entry is written when it arrives; nothing to prepare.
	}

	public void onEnd() {
		// Nothing is held back between entries.
	}

	/**
	 * Returns true when the batch was applied.
	 */
	public boolean onEntryCreated(VCardEntry entry) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());

		if (entry.getDisplayName() != null) {
			ContentProviderOperation.Builder b = dataRow(StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, entry.getDisplayName());
			if (entry.name != null)
				b.withValue(StructuredName.FAMILY_NAME, entry.name[0])
						.withValue(StructuredName.GIVEN_NAME, entry.name[1])
						.withValue(StructuredName.MIDDLE_NAME, entry.name[2])
						.withValue(StructuredName.PREFIX, entry.name[3])
						.withValue(StructuredName.SUFFIX, entry.name[4]);
			ops.add(b.build());
		}
		if (entry.getPhoneList() != null)
			for (VCardEntry.PhoneData p : entry.getPhoneList())
				ops.add(dataRow(Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, p.getNumber())
						.withValue(Phone.TYPE, p.getType())
						.build());
		if (entry.getEmailList() != null)
			for (VCardEntry.EmailData e : entry.getEmailList())
				ops.add(dataRow(Email.CONTENT_ITEM_TYPE)
						.withValue(Email.ADDRESS, e.getAddress())
						.withValue(Email.TYPE, e.getType())
						.build());
		if (entry.getPostalList() != null)
			for (VCardEntry.PostalData a : entry.getPostalList())
				ops.add(dataRow(StructuredPostal.CONTENT_ITEM_TYPE)
						// the card type does not change the format (see PostalData)
						.withValue(StructuredPostal.FORMATTED_ADDRESS, a.getFormattedAddress(0))
						.withValue(StructuredPostal.TYPE, a.getType())
						.withValue(StructuredPostal.POBOX, a.parts[0])
						.withValue(StructuredPostal.NEIGHBORHOOD, a.parts[1])
						.withValue(StructuredPostal.STREET, a.parts[2])
						.withValue(StructuredPostal.CITY, a.parts[3])
						.withValue(StructuredPostal.REGION, a.parts[4])
						.withValue(StructuredPostal.POSTCODE, a.parts[5])
						.withValue(StructuredPostal.COUNTRY, a.parts[6])
						.build());

		try {
			_resolver.applyBatch(ContactsContract.AUTHORITY, ops);
			return true;
		} catch (RemoteException e) {
			return false;
		} catch (OperationApplicationException e) {
			return false;
		}
	}

	private static ContentProviderOperation.Builder dataRow(String mimeType) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}
}
