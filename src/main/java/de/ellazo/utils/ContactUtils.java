package de.ellazo.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Writes a contact to the device address book in one batch. Null or empty fields are left out.
 */
public class ContactUtils {

	public static void addContact(Context ctx, String displayName, String phone, String fax, String email,
			String street, String town, String zipcode) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, displayName).build());
		if (!TextUtils.isEmpty(phone))
			ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone)
					.withValue(Phone.TYPE, Phone.TYPE_WORK).build());
		if (!TextUtils.isEmpty(fax))
			ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, fax)
					.withValue(Phone.TYPE, Phone.TYPE_FAX_WORK).build());
		if (!TextUtils.isEmpty(email))
			ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email)
					.withValue(Email.TYPE, Email.TYPE_WORK).build());
		if (!TextUtils.isEmpty(street) || !TextUtils.isEmpty(town) || !TextUtils.isEmpty(zipcode))
			ops.add(data(StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.STREET, street)
					.withValue(StructuredPostal.CITY, town).withValue(StructuredPostal.POSTCODE, zipcode)
					.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK).build());
		ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	// a data row belonging to the raw contact inserted first in the batch
	private static ContentProviderOperation.Builder data(String mimeType) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}
}
