/*
 * Looks a number up in the phone's contacts, reads the photo row that its PHOTO_ID names, then
 * decodes and scales the image; each miss along the way returns null.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

final class ContactPhotoLoader
{
	/**
	 * The photo of the phone's contact with that number, scaled to width x height; null when
	 * there is none.
	 */
	static Bitmap loadPhoto(Context context, String number, int width, int height)
	{
		ContentResolver resolver = context.getContentResolver();
		// Zero stays when no contact matches or the contact has no photo, and it ends the search.
		long photoId = 0;
		Cursor cursor = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[]{PhoneLookup.PHOTO_ID}, null, null, null);
		// A query may return null, so each cursor is checked before use and closed once read.
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				photoId = cursor.getLong(0);
			cursor.close();
		}
		if (photoId == 0)
			return null;
		byte[] data = null;
		cursor = resolver.query(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
				new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				data = cursor.getBlob(0);
			cursor.close();
		}
		Bitmap photo = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		// A blob that BitmapFactory cannot decode also yields null here.
		return photo == null ? null : Bitmap.createScaledBitmap(photo, width, height, true);
	}
}
