package com.lorberia.sdk.contacts;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.contacts.vcard.VCardComposer;
import com.lorberia.sdk.contacts.vcard.VCardEntry;
import com.lorberia.sdk.contacts.vcard.VCardEntryCommitter;
import com.lorberia.sdk.contacts.vcard.VCardEntryConstructor;
import com.lorberia.sdk.contacts.vcard.VCardEntryHandler;
import com.lorberia.sdk.contacts.vcard.VCardParser;
import com.lorberia.sdk.contacts.vcard.VCardParser_V21;
import com.lorberia.sdk.contacts.vcard.VCardParser_V30;
import com.lorberia.sdk.contacts.vcard.exception.VCardVersionException;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.sdk.tasks.ContactBackupListTask;
import com.lorberia.sdk.tasks.IContactBackupListTaskHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Class responsible for backing up contacts and restoring them.
 */
public class ContactManager implements IContactBackupListTaskHandler, Parcelable {

	public static final Parcelable.Creator<ContactManager> CREATOR = new Parcelable.Creator<ContactManager>(){

		@Override
		public ContactManager createFromParcel(Parcel source) {
			return new ContactManager(source);
		}

		@Override
		public ContactManager[] newArray(int size) {
			return new ContactManager[size];
		}
		
	};
	
	private ArrayList<ContactBackup> _backups = null;

	private String _contactsName;

	private IContactBackupsLoadedHandler _handler;
	
	private int _restoreTotal = 0;
	private int _restoreSkipped = 0;
	private int _restoreRestored = 0;
	private int _restoreCardType = 0;
	
	/**
	 * Date is null when the contacts are not being backed up.
	 */
	private Date _lastBackupDate = null;
	
	/**
	 * This can be used to cancel the restore.
	 */
	private VCardParser _parser = null;
	
	private boolean _hasLastBackupInfo;
	
	private HashMap<String, ArrayList<Contact>> _contactData;
	
	private ArrayList<String> _contactKeys;
	/**
	 * Constructor for contact manager
	 * @param handler object implementing {@link com.lorberia.sdk.contacts.IContactBackupsLoadedHandler}
	 */
	public ContactManager(IContactBackupsLoadedHandler handler, String contactsName) {
		if (contactsName == null || contactsName.length() == 0)
			throw new IllegalArgumentException("contactsName");
        
		_hasLastBackupInfo = false;
		_contactsName = contactsName;
        _handler = handler;
        doLoadBackups();
	}
	
	/**
	 * Used by parcelable for re-creation.
	 * Create the contact manager from a parcel
	 * <br/>Contact manager will have backups but no handler.
	 * @param in
	 */
	public ContactManager(Parcel in) {
		readFromParcel(in);
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The read order in readFromParcel must match this write order exactly. A null backup date
		// is written as -1, and _restoreCardType and the handler are not written at all.
		dest.writeInt(_hasLastBackupInfo ? 1 : 0);
		dest.writeString(_contactsName);
		dest.writeTypedList(_backups);
		dest.writeInt(_restoreTotal);
		dest.writeInt(_restoreSkipped);
		dest.writeInt(_restoreRestored);
		dest.writeMap(_contactData);
		dest.writeStringList(_contactKeys);
		if (_lastBackupDate != null)
			dest.writeLong(_lastBackupDate.getTime());
		else
			dest.writeLong(-1);
	}
	/**
	 * Read from a parcel
	 * @param in
	 */
	private void readFromParcel(Parcel in) {
		_handler = null;
		// Fields are read in the same order writeToParcel writes them. -1 is read back as a null
		// date, and the handler is always null after re-creation.
		_hasLastBackupInfo = (in.readInt() == 1);
		_contactsName = in.readString();
		_backups = new ArrayList<ContactBackup>();
		in.readTypedList(_backups, ContactBackup.CREATOR);
		_restoreTotal = in.readInt();
		_restoreSkipped = in.readInt();
		_restoreRestored = in.readInt();
		_contactData= in.readHashMap(Contact.class.getClassLoader());
		_contactKeys = in.createStringArrayList();
		long time = in.readLong();
		if (time == -1)
			_lastBackupDate = null;
		else
			_lastBackupDate = new Date(time);
	}
	
	/**
	 * Retrieve the total number of contacts being restored.
	 * @return
	 */
	public int getRestoredTotal() {
		return _restoreTotal;
	}
	
	/**
	 * Retrieve the number of contacts skipped during restore.
	 * @return
	 */
	public int getRestoredSkipped() {
		return _restoreSkipped;
	}
	
	/**
	 * Retrieve the number of contacts actually restored.
	 * @return
	 */
	public int getRestoredRestored() {
		return _restoreRestored;
	}
	
	/**
	 * Returns true only when the current device has settings and card 0 reports status 3.
	 * saveLastBackupDate and getLastBackupInfo apply the same check.
	 */
	public boolean getSupportsContacts() {
		boolean result = false;
		IWearableApplication app = WearableApplication.getApplication();
		DeviceResult r = app.getCurrentDevice();
		if (r != null) {
        	ISettingsManager m = r.getDeviceSettings();
        	if (m != null) {
        		CardStatus cs = m.getCard(0);
        		if (cs != null && cs.getStatus() == 3) {
        			result = true;
        		}
        	}
        }
		return result;
	}
	
	/**
	 * This does nothing until writeContactsToVCF has set _lastBackupDate through vcfFileName. The
	 * record is keyed by MAC address and card serial, the same pair getLastBackupInfo looks up.
	 */
	public void saveLastBackupDate() {
		if (_lastBackupDate != null) {
			IWearableApplication app = WearableApplication.getApplication();
			DeviceResult r = app.getCurrentDevice();
			if (r != null) {
	        	ISettingsManager m = r.getDeviceSettings();
	        	if (m != null) {
	        		CardStatus cs = m.getCard(0);
	        		if (cs != null && cs.getStatus() == 3) {
	        			LastContactBackup b =
	        				new LastContactBackup(m.getMACAddress(), cs.getSerial(), _lastBackupDate);
	        			app.getClientSettings().setLastContactBackup(b);
	        		}
	        	}
	        }
		}
	}
	
	/**
	 * Check if we have last backup information
	 * @return
	 */
	public boolean hasLastBackupInfo() {
		return _hasLastBackupInfo;
	}
	
	public boolean hasAtLeastOneBackup() {
		// True only after a finished load that returned at least one backup.
		return _hasLastBackupInfo && _backups != null && _backups.size() > 0;
	}
	/**
	 * Get the most recent {@link com.lorberia.sdk.contacts.ContactBackup}
	 * @return ContactBackup or null if one was not found
	 */
	public ContactBackup getMostRecentContactBackup() {
		if (_backups == null || _backups.size() == 0)
			return null;
		return _backups.get(0);
	}
	
	/**
	 * Retrieve this manager's contact backups. 
	 * The backups are sorted, most recent ([0]) to oldest ([size -1]) backup.
	 * @return ArrayList containing the backups or null if it hasn't loaded yet or an error occurred.
	 */
	public ArrayList<ContactBackup> getContactBackups() {
		return _backups;
	}
	
	/**
	 * Returns "date|time" for the current device's MAC address and card serial. Returns null when
	 * there is no device, no settings, card 0 does not report status 3, or nothing is stored.
	 */
	public String getLastBackupInfo() {
		IWearableApplication app = WearableApplication.getApplication();
		DeviceResult r = app.getCurrentDevice();
		if (r != null) {
        	ISettingsManager m = r.getDeviceSettings();
        	if (m != null) {
        		CardStatus cs = m.getCard(0);
        		if (cs != null && cs.getStatus() == 3) {
        			LastContactBackup lcb = app.getClientSettings().getLastContactBackupFor(m.getMACAddress(),
        					cs.getSerial());
        			if (lcb != null) {
        				String date = getShortDateString(lcb.getBackupDate());
        				String time = getShortTimeString(lcb.getBackupDate());
        				return date + "|" + time;
        			}
        		}
        	}
        }
		
		return null;
	}

	/**
	 * The short format's year field is replaced with the full year, so "1/2/24" becomes "1/2/2024"
	 * when the locale prints two digits.
	 */
	private String getShortDateString(Date d) {
    	StringBuffer buf = new StringBuffer();
    	Calendar date = new GregorianCalendar();
    	date.setTime(d);
    	
    	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    	FieldPosition fp = new FieldPosition(DateFormat.YEAR_FIELD);
    	StringBuffer ret = df.format(d.getTime(), buf, fp);
    	ret.replace(fp.getBeginIndex(), fp.getEndIndex(), String.valueOf(date.get(Calendar.YEAR)));
    	return ret.toString();
	}
	
	private String getShortTimeString(Date d) {
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		return df.format(d);
	}
	
	/**
	 * The backup list is cleared before the asynchronous task runs, and results arrive in
	 * contactBackupListSuccessful or contactBackupListFailed. With no current device the task
	 * never runs and _hasLastBackupInfo stays false.
	 */
	private void doLoadBackups() {
		if (getSupportsContacts()) {
			_hasLastBackupInfo = false;
			_backups = null;
			ContactBackupListTask task = new ContactBackupListTask(this, _contactsName);
			
			IWearableApplication app = WearableApplication.getApplication();
			DeviceResult r = app.getCurrentDevice();
			if (r != null) {
				task.execute(r.getHardwareManager());
			}
		}		
	}

	public void contactBackupListSuccessful(ArrayList<ContactBackup> backups) {
		// The flag means the list load finished, not that it succeeded; contactBackupListFailed
		// sets it too.
		_hasLastBackupInfo = true;
		// Multiplying by -1 reverses the date order, so index 0 holds the most recent backup,
		// which getMostRecentContactBackup depends on.
		Collections.sort(backups, new Comparator<ContactBackup>() {

			public int compare(ContactBackup lhs, ContactBackup rhs) {
				return lhs.getBackupDate().compareTo(rhs.getBackupDate()) * -1;
			}
			
		});
		_backups = backups;
		if (_handler != null)
			_handler.contactBackupsLoaded();
	}

	public void contactBackupListFailed() {
		// A failed load still reports completion to the handler, with _backups left null.
		_hasLastBackupInfo = true;
		_backups = null;
		if (_handler != null)
			_handler.contactBackupsLoaded();
	}

	public boolean doContactRestore(final Context context, File vcfFile, final IContactProgressHandler handler) {

		FileInputStream fs = null;
		_restoreTotal = 0;
		_restoreSkipped = 0;
		_restoreRestored = 0;
		
		// we fetch the contacts from the phone in order to do the comparison.
		doFetchContacts(context, handler);
		
		VCardEntryHandler vHandler = new VCardEntryHandler() {
			private VCardEntryCommitter _commit;

			public void onStart() {
				_commit = new VCardEntryCommitter(context.getContentResolver());
				_commit.onStart();
			}

			public void onEnd() {
				_commit.onEnd();
			}

			// The total is unknown until parsing ends, so progress is reported with the running
			// count as both count and total.
			public boolean onEntryCreated(VCardEntry entry) {
				_restoreTotal++;
				/* We consolidate the phone and email now so that we can compare it. */
				entry.consolidateFields();
				if (shouldRestoreContact(entry, context)) {
					Log.d("Wearable", "------->" + entry.getDisplayName() );
					if (_commit.onEntryCreated(entry)) {
						_restoreRestored++;
					}
				} else {
					_restoreSkipped++;
				}
				handler.reportContactProgress(
						2, 
						_restoreTotal, 
						_restoreTotal);
				// Cancellation goes through _parser, which is assigned before parse() starts and
				// so is set whenever entries arrive.
				if (!handler.shouldContinue()) {
					if (_parser != null) {
						_parser.cancel();
					}
				}
				return true;
			}
		};
		
		// Parsing tries vCard 3.0 first. On VCardVersionException the file is reopened and parsed
		// again as 2.1 with the same entry handler. Any other failure returns false.
		try {
			fs = new FileInputStream(vcfFile);
			_parser = new VCardParser_V30();
			// vCard 3.0 card type
			_restoreCardType = -1073741823;
			VCardEntryConstructor constructor = new VCardEntryConstructor();
			
			constructor.addEntryHandler(vHandler);
			_parser.addInterpreter(constructor);
			_parser.parse(fs);
			fs.close();
			fs = null;
		} catch (VCardVersionException e) {
			try {
				if (fs != null)
					fs.close();
				fs = new FileInputStream(vcfFile);
				_parser = new VCardParser_V21();
				// vCard 2.1 card type
				_restoreCardType = -1073741824;
				VCardEntryConstructor constructor = new VCardEntryConstructor();
				constructor.addEntryHandler(vHandler);
				_parser.addInterpreter(constructor);
				_parser.parse(fs);
				fs.close();
				fs = null;
			} catch (Exception e1) {
				Log.d("Wearable", "Exception " + e1);
				e1.printStackTrace();			
				return false;
			}
		} catch (Exception e) {
			Log.d("Wearable", "Exception " + e);
			e.printStackTrace();
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e1) {}
			}
			return false;
		}
	
		return true;
	}
	
	/**
	 * Every email on the vCard must equal some device email of the same type. Device emails not on
	 * the vCard are ignored. Both lists null counts as a match, and only one null counts as a
	 * mismatch. For example, vCard {home a@x} against device {home a@x, work b@y} matches.
	 */
	private boolean compareEmail(List<VCardEntry.EmailData> email, List<String> emailAddresses, List<Integer> emailTypes) {
		if (email == null && emailAddresses == null)
			return true;
		if (email != null && emailAddresses != null) {
			
			for(VCardEntry.EmailData ed : email) {
				boolean match = false;
				for (int i = 0; i < emailAddresses.size(); i++) {
					if (emailTypes.get(i) == ed.getType())
						match |= (emailAddresses.get(i).equals(ed.getAddress()));
				}
				if (!match)
					return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same rule as compareEmail, applied to phone numbers: each vCard number needs an equal device
	 * number of the same type.
	 */
	private boolean comparePhone(List<VCardEntry.PhoneData> phone, List<String> phoneNumbers, List<Integer> phoneTypes) {
		if (phone == null && phoneNumbers == null)
			return true;
		if (phone != null && phoneNumbers != null) {
			
			for(VCardEntry.PhoneData ph : phone) {
				boolean match = false;
				for (int i = 0; i < phoneNumbers.size(); i++) {
					if (phoneTypes.get(i) == ph.getType())
						match |= (phoneNumbers.get(i).equals(ph.getNumber()));
				}
				if (!match)
					return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same rule as compareEmail, applied to addresses. The vCard address is formatted for
	 * _restoreCardType before it is compared with the device's StructuredPostal.DATA.
	 */
	private boolean compareAddress(List<VCardEntry.PostalData> postal, List<String> addresses, List<Integer> addressTypes) {
		if (postal == null && addresses == null)
			return true;
		if (postal != null && addresses != null) {
					for(VCardEntry.PostalData ph : postal) {
						boolean match = false;
						for (int i = 0; i < addresses.size(); i++) {
							if (addressTypes.get(i) == ph.getType())
								match |= (addresses.get(i).equals(ph.getFormattedAddress(_restoreCardType)));
						}
						if (!match)
							return false;
					}
					return true;
		} else {
			return false;
		}
	}

	
	/**
	 * An entry is restored unless some device contact with the exact same display name matches on
	 * phones, emails and addresses together. With two same-named contacts where one is identical,
	 * the result is false. With no same-named contact, it is true.
	 */
	private boolean shouldRestoreContact(VCardEntry entry, final Context context) {
		boolean result = true;
		String displayName = entry.getDisplayName();
		List<Contact> cx = hasContactWithDisplayName(displayName);
		if (cx != null) {
			for(Contact c : cx) { // go through all the contacts and compare everything
				try {
					ArrayList<String> address = new ArrayList<String>();
					ArrayList<Integer> addressTypes = new ArrayList<Integer>();
					ArrayList<String> emails = new ArrayList<String>();
					ArrayList<Integer> emailTypes = new ArrayList<Integer>();
					ArrayList<String> phone = new ArrayList<String>();
					ArrayList<Integer> phoneTypes = new ArrayList<Integer>();

					String id = "" + c.getContactID();

					Cursor cursor = context.getContentResolver().query(
							StructuredPostal.CONTENT_URI,
							new String[] { StructuredPostal.DATA,
									StructuredPostal.TYPE },
									StructuredPostal.CONTACT_ID + " = ?",
									new String[] { id }, null);

					while (cursor.moveToNext()) {
						int type = cursor.getInt(cursor
								.getColumnIndex(StructuredPostal.TYPE));
						addressTypes.add(type);
						address.add(cursor.getString(cursor
								.getColumnIndex(StructuredPostal.DATA)));
					}

					cursor.close(); 
					cursor = context.getContentResolver().query(Email.CONTENT_URI,
							new String[] { Email.DATA, Email.TYPE },
							Email.CONTACT_ID + " = ?",
							new String[] { id }, null);

					while (cursor.moveToNext()) {
						int type = cursor.getInt(cursor
								.getColumnIndex(Email.TYPE));
						emailTypes.add(type);
						emails
						.add(cursor.getString(cursor
								.getColumnIndex(Email.DATA)));
					}
					cursor.close();
					cursor = context.getContentResolver().query(Phone.CONTENT_URI,
							new String[] { Phone.DATA , Phone.TYPE },
							Phone.CONTACT_ID + " = ?",
							new String[] { id }, null);

					while (cursor.moveToNext()) {
						int type = cursor.getInt(cursor
								.getColumnIndex(Phone.TYPE));
						phoneTypes.add(type);
						phone
						.add(cursor.getString(cursor
								.getColumnIndex(Phone.DATA)));
					}
					cursor.close();
					
					// Empty device lists become null so the compare methods see "none on the
					// device" as the null case.
					if (address.size() == 0) {
						address = null;
						addressTypes = null;
					}

					if (phone.size() == 0) {
						phone = null;
						phoneTypes = null;
					}
					if (emails.size() == 0) {
						emails = null;
						emailTypes = null;
					}
					
					boolean differs = !(comparePhone(entry.getPhoneList(), phone, phoneTypes) &&
					compareEmail(entry.getEmailList(), emails, emailTypes) &&
					compareAddress(entry.getPostalList(), address, addressTypes));
					
					result &= differs;
					
				} catch(Exception e) {
					Log.d("Wearable", "Exception " + e);
					e.printStackTrace();
					result &= false;
				}
			}
		}
		return result;
	}
	
	/**
	 * The bucket key is the first character upper-cased in the default locale, with digits grouped
	 * under "#". Names must then be equal case-sensitively. The method returns null rather than an
	 * empty list, and null also when the name or the fetched data is empty.
	 */
	private List<Contact> hasContactWithDisplayName(String displayName) {
		List<Contact> results = null;

		if (displayName != null && displayName.length() != 0
				&& _contactData != null && _contactData.size() != 0
				&& _contactKeys != null && _contactKeys.size() != 0) {

			String key = displayName.substring(0, 1).toUpperCase(
					Locale.getDefault());
			if (key.charAt(0) >= '0' && key.charAt(0) <= '9')
				key = "#";
			results = new ArrayList<Contact>();
			if (_contactData.containsKey(key)) {
				ArrayList<Contact> contacts = _contactData.get(key);
				for (Contact cx : contacts) {
					if (cx.getDisplayName().equals(displayName)) {
						results.add(cx);
					}
				}
			}
			if (results.size() == 0)
				results = null;
		}
		return results;
	}

	public HashMap<String,ArrayList<Contact>> getContactData() {
		return _contactData;
	}

	public ArrayList<String> getContactKeys() {
		return _contactKeys;
	}

	@SuppressLint("InlinedApi")
	public Bitmap getImageForContact(Context context, Contact contact) {
		Bitmap result = null;
		
		// Photo lookup is attempted only on API 11 and later. Null is returned when there is no
		// photo or decoding fails, including on out-of-memory.
		if (contact != null && context != null && android.os.Build.VERSION.SDK_INT >= 11) {
			Uri uri = ContactsContract.Contacts.CONTENT_URI;
			uri = ContentUris.withAppendedId(uri, contact.getContactID());
			Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			Cursor cursor = context.getContentResolver().query(photoUri,
					new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO},
					null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						byte[] data = cursor.getBlob(0);
						if (data != null){
							InputStream is = new ByteArrayInputStream(data);
							result = BitmapFactory.decodeStream(is);
						}
					} 
				}catch (Exception e) {
					// the photo could not be read, no image is returned
				} catch (OutOfMemoryError oom) {
					// the photo is too large to decode, no image is returned
				} finally {
					cursor.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * Every device contact is walked, and only those whose id is in selectedContacts are written,
	 * so progress runs from 0 to the selection size. On cancel the partially written file name is
	 * returned. When the device has no contacts the result is null.
	 */
	public String writeContactsToVCF(final Context context, LongSparseArray<Contact> selectedContacts,
			IContactProgressHandler handler) {
		final VCardComposer vCardComposer = new VCardComposer(context);
		vCardComposer.init();
		
		// vcfFileName also sets _lastBackupDate to the time the write started.
		String fileName = vcfFileName(context);
		
		int total = selectedContacts.size();
		int count = 0;
		handler.reportContactProgress(1, count, total);
		
		final String[] projection = { ContactsContract.Contacts._ID };
		
		Cursor people = context.getContentResolver().query(
		    ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
		      
		if (people != null && people.getCount() > 0) {
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(fileName, false);
				
				people.moveToFirst();
				
				int idFieldColumnIndex = people.getColumnIndex(ContactsContract.Contacts._ID);
				
				for (int i = 0; i < people.getCount(); i++) {
					long id = people.getLong(idFieldColumnIndex);
					Contact cx = selectedContacts.get(id);
					if (cx != null) {
						String data = vCardComposer.createOneEntryForID(""+id);
						if (data != null)
							stream.write(data.getBytes());
						
						count++;
						handler.reportContactProgress(1, count, total);
						if (!handler.shouldContinue()) {
							stream.close();
							people.close();
							return fileName;
						}
					}
					people.moveToNext();
				}
				stream.close();
				people.close();
			} catch (IOException e) {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e1) {}
				}
				people.close();
				fileName = null;
			}
		} else {
			if (people != null)
				people.close();
			fileName = null;
		} 
		
		return fileName;
	}
	
	private String vcfFileName(Context context) {
		_lastBackupDate = new Date();
		// Locale.US keeps the digits ASCII so the file name is stable, in the form
		// cacheDir/Backup_yyyy-MM-dd_HH-mm-ss.vcf.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
		File outputDir = context.getCacheDir();
		String path = outputDir.getAbsolutePath();
		if (!path.endsWith("/"))
			path += "/";
		
		return path + "Backup_" + format.format(_lastBackupDate) + ".vcf";
	}
	
	/**
	 * The maps are published only at the end, so any cancellation leaves _contactKeys and
	 * _contactData null.
	 */
	public void doFetchContacts(Context context, IContactProgressHandler handler) {
		_contactKeys = null;
		_contactData = null;
		LongSparseArray<Contact> contacts = new LongSparseArray<Contact>();
		
		int count = 0;
		handler.reportContactProgress(1, count, count);
		
		/* We catalogue first by structured name, and then go back for any contacts that dont have an entry.
		 */
		Uri dataUri = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1};
		String where = ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereParams = new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
		Cursor people = context.getContentResolver().query(dataUri, projection, where, whereParams, null);
		
		int nameFieldColumnIndex = people.getColumnIndex(ContactsContract.Data.DATA1);
		int idFieldColumnIndex = people.getColumnIndex(ContactsContract.Data.CONTACT_ID);

		while( people.moveToNext() ) {
			long id = people.getLong(idFieldColumnIndex);
			if (contacts.get(id) != null)
				continue; // We already have one with this id, carry on.
			
			String name = people.getString(nameFieldColumnIndex);
			if (name != null) {
				Contact currentContact = new Contact(id, name);
				contacts.put(id, currentContact);
				count++;
				// Progress is reported every 50 contacts to limit callback traffic.
				if (count % 50 == 0) /* Make sure there was enough progress to report */
					handler.reportContactProgress(1, count, count);
				if (handler.shouldContinue())
					continue;
				else {
					people.close();
					return;
				}				
			}
			
			ArrayList<String> emails = new ArrayList<String>();
			ArrayList<String> phone = new ArrayList<String>();
			String sid = ""+id;
			
			Cursor cursor = context.getContentResolver().query(Email.CONTENT_URI, new String[]{Email.DATA},  Email.CONTACT_ID + " = ?", new String[]{sid}, null);
			while (cursor.moveToNext()) {
				emails.add(cursor.getString(cursor.getColumnIndex(Email.DATA)));
			}
			cursor.close();
			cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.DATA}, Phone.CONTACT_ID + " = ?", new String[]{sid}, null);
			while (cursor.moveToNext()) {
				phone
				.add(cursor.getString(cursor
						.getColumnIndex(Phone.DATA)));
			}
			cursor.close();
			
			if (phone.size() == 0) {
				phone = null;
			}
			if (emails.size() == 0) {
				emails = null;
			}
			
			name = null;
			if (emails != null) {
				name = emails.get(0);
			} else if(phone != null) {
				name = phone.get(0);
			}
			if (name == null) {
				Log.e("Wearable", "Contact display name is null (" + id + ")");
				continue; // Missing critical info, skip this contact!!!
			} else {
				Contact currentContact = new Contact(id, name);
				contacts.put(id, currentContact);
				count++;
				if (count % 50 == 0) /* Make sure there was enough progress to report */
					handler.reportContactProgress(1, count, count);
				if (handler.shouldContinue())
					continue;
				else {
					people.close();
					return;
				}				
			}
		}
		
		people.close();

		if (!handler.shouldContinue())
			return;
		
		/* Load whatever is left over from the contacts table. */
		
		projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};

		people = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
		
		nameFieldColumnIndex = people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		idFieldColumnIndex = people.getColumnIndex(ContactsContract.Contacts._ID);
		while( people.moveToNext() ) {
			long id = people.getLong(idFieldColumnIndex);
			if (contacts.get(id) != null)
				continue; // We already have one with this id, carry on.
			
			String name = people.getString(nameFieldColumnIndex);
			if (name != null) {
				Contact currentContact = new Contact(id, name);
				contacts.put(id, currentContact);
				count++;
				if (count % 50 == 0)
					handler.reportContactProgress(1, count, count);
				if (handler.shouldContinue())
					continue;
				else {
					people.close();
					return;
				}
			}
		}
		people.close();

		if (!handler.shouldContinue())
			return;
		
		handler.reportContactProgress(1, count, count);
		
		// Sort everything into lists with keys.
		HashMap<String, ArrayList<Contact>> contactData = new HashMap<String, ArrayList<Contact>>();
		ArrayList<String> contactKeys = new ArrayList<String>();
		
		int nsize = contacts.size();
		for (int i = 0; i < nsize; i++) {
			Contact cx = contacts.valueAt(i);
			String key = cx.getKey();
			// Contacts whose key is null are left out of every bucket and so cannot be found or
			// selected.
			if (key != null) {
				ArrayList<Contact> groupList = contactData.get(key);
				if (groupList == null) {
					// No array list yet
					groupList = new ArrayList<Contact>();
					groupList.add(cx);
					contactData.put(key, groupList);
					contactKeys.add(key);
				} else {
					groupList.add(cx);
				}
			}
		}
		
		if (!handler.shouldContinue())
			return;
		
		// Sort the contacts in each of the arraylists and the keys
		sortContactData(contactKeys, contactData);
		_contactKeys = contactKeys;
		_contactData = contactData;
		
	}
	/**
	 * Keys use natural String order, so "#" sorts before letters. Each bucket is ordered by
	 * display name, ignoring case.
	 */
	private void sortContactData(ArrayList<String> keys, HashMap<String, ArrayList<Contact>> data) {	
		if (data == null || keys == null)
			return;
		Collections.sort(keys);
		Collection<ArrayList<Contact>> c = data.values();
		for (ArrayList<Contact> ax : c) {
			Collections.sort(ax, new Comparator<Contact>() {
				public int compare(Contact lhs, Contact rhs) {
					return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
				}
			});
		}
	}
	
	/**
	 * The result is keyed by contact id, which writeContactsToVCF matches against the Contacts
	 * table _ID.
	 */
	public LongSparseArray<Contact> getSelectedContacts() {
		LongSparseArray<Contact> results = new LongSparseArray<Contact>();
		if (_contactData != null) {
			Collection<ArrayList<Contact>> c = _contactData.values();
			for (ArrayList<Contact> ax : c) {
				for (Contact cx : ax) {
					if (cx.isSelected())
						results.append(cx.getContactID(), cx);
				}
			}
		}
		return results;
	}
	
	public void selectAllContacts() {
		if (_contactData != null) {
			Collection<ArrayList<Contact>> c = _contactData.values();
			for (ArrayList<Contact> ax : c) {
				for (Contact cx : ax) {
					cx.setSelected(true);
				}
			}
		}
	}
	
	public void deSelectAllContacts() {
		if (_contactData != null) {
			Collection<ArrayList<Contact>> c = _contactData.values();
			for (ArrayList<Contact> ax : c) {
				for (Contact cx : ax) {
					cx.setSelected(false);
				}
			}
		}
	}
}
