/*
 * Static helpers for caller display: Base64 conversion between strings and bitmaps, whole-string
 * colouring, and the application's label. It looks up a phone number in the contacts provider,
 * returning either a ContactPhoto with name and picture or a ConnectionParams with name and number
 * type. showNotification posts a status notification and cancelNotification removes it under one
 * shared id. The contact look-ups fall back to "Unknown" for the name and, for photos, to a
 * bundled drawable chosen by call direction, so a non-null number always yields a name and an
 * image.
 */
package com.syrono.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.widget.RemoteViews;

import com.syrono.androiddialer.SplashScreen;
import com.syrono.calllog.ContactPhoto;
import com.ringer.dialerplus.R;
import com.welrarel.config.ConnectionParams;
import com.welrarel.session.AuthReply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

@SuppressLint("InlinedApi")    
public class ContactPhotoLoader {

public static Bitmap decodeBitmap(String encodedImage) {
	// Base64.decode throws IllegalArgumentException on malformed input, and BitmapFactory returns
	// null when the bytes are not a decodable image.
	byte[] encoded = Base64.decode(encodedImage, Base64.DEFAULT);
	return BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
}

public static SpannableString colorText(String inputText, String color) {
	SpannableString msg = new SpannableString(inputText);
	// The span covers the whole text; Color.parseColor accepts forms such as "#RRGGBB" and throws
	// IllegalArgumentException for anything it cannot parse.
	msg.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, inputText.length(), 0);
	return msg;
}

public static ContactPhoto lookupCallerContact(String number, Context context, boolean isIncoming) {
	ContactPhoto contact = null;
    // A null number yields null rather than a placeholder contact.
    if (number == null) {
        return contact;
    }
    
    Uri photoUri = null;

    Uri lookupUri;    
    String[] mPhoneNumberProjection = new String[] {
            "_id",
            "display_name"
        };
    
    Bitmap bitmap = null;
    
    String displayName = null;
    
    long contactId = -1;
    
    // The number is URI-encoded so characters such as '+' or '#' survive as one path segment of
    // the PhoneLookup filter URI.
    lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
          Uri.encode(number));
    
    contact = new ContactPhoto();
    ContentResolver cr = context.getContentResolver();

    Cursor numberLookupCursor = cr.query(lookupUri,
            mPhoneNumberProjection, null, null, null);
    
    // Only the first matching row is used; its _id becomes a Contacts URI for the photo look-up.
    if (numberLookupCursor.moveToFirst()) {
       contactId = numberLookupCursor.getLong(numberLookupCursor.getColumnIndex(ContactsContract.PhoneLookup._ID));

       photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId); 
       displayName = numberLookupCursor.getString(numberLookupCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
    } else {
    	// With no match the placeholder is picked here, and because photoUri stays null the later
    	// branch picks the same one again.
    	if (isIncoming) {
		  bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.caller);
    	} else {
    	  bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_contact);
    	}    	
    }
    numberLookupCursor.close();

    if (photoUri != null) {
		InputStream is = null;
		// From Ice Cream Sandwich on, the third argument asks for the high-resolution photo, here
		// only for incoming calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			is = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri, isIncoming); 
		} else {
			is = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri);
		}
	    if (is != null) {
	    	// found is set only when a photo stream exists, so a matched contact without a photo
	    	// is reported as not found but keeps its name.
	    	contact.setFound(true);
			bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
			}
	    }
    } else {
    	if (isIncoming) {
		  bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.caller);
    	} else {
    	  bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_contact);
    	}
    }

    // Covers a photo stream that BitmapFactory could not decode.
    if (bitmap == null) {
        if (isIncoming) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.caller);
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_contact);
        }
    }
    
    if (displayName == null) displayName = "Unknown";
    
    contact.setImage(bitmap);
    contact.setName(displayName);
    contact.setNumber(number);
    
    numberLookupCursor.close();

	return contact;
}

public static ConnectionParams lookupPhoneContact(Context context, String number) {
    Uri uri = null;
    String[] projection = null;
       
    // Starts with the legacy Contacts filter and name column; reflection then switches to
    // ContactsContract.PhoneLookup when that class is present, and any failure leaves the defaults
    // in place.
    uri = Contacts.Phones.CONTENT_FILTER_URL;
    projection = new String[] {Contacts.People.NAME };
       
    try {
        Class<?> contactsContractPhoneLookup = Class.forName("android.provider.ContactsContract$PhoneLookup");
        Field filterUri = contactsContractPhoneLookup.getField("CONTENT_FILTER_URI");
        // The field is static, so the object passed to get is ignored.
        uri = (Uri) filterUri.get(uri);
        projection = new String[] {
           ContactsContract.PhoneLookup.DISPLAY_NAME,
           ContactsContract.PhoneLookup.TYPE 
        };
    } catch (Exception e) {}
    
    Uri photoUri = Uri.withAppendedPath(uri, Uri.encode(number));
    
    Cursor c = context.getContentResolver().query(photoUri, projection, null, null, null);
    
    String name = null;
    String type = null;
    // Columns are read by position, name first and type second, matching the projection order.
    if (c.moveToFirst()) {
        name = c.getString(0);
        type = c.getString(1);
    } else {
        name = "Unknown";
        type = "-1";
    }
    c.close();
    
    ConnectionParams connection = new ConnectionParams();
    // The name and phone type are "Unknown" and "-1" when nothing matches.
    connection.setName(name);
    connection.setNumber(number);
    connection.setNumberType(type);
    
    return connection;
}

public static String encodeBitmap(Bitmap bitmap) {
	ByteArrayOutputStream bao = new ByteArrayOutputStream();
	// JPEG at quality 100 drops transparency, since JPEG has no alpha channel.
	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
	byte[] ba = bao.toByteArray();
	return Base64.encodeToString(ba, Base64.DEFAULT);
}

public static void cancelNotification(Context context) {
	try {
		NotificationManager mNotificationManager = (NotificationManager)
				context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Uses the same id as showNotification, so this removes that notification; failures are
		// ignored.
		mNotificationManager.cancel(215);
	} catch (Exception e) {}
}

public static void showNotification(Context context, String status,
		String number) {
	
	final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
            R.layout.notification_layout);
	
	Intent launchIntent = new Intent();
	launchIntent.setClass(context, SplashScreen.class);
	launchIntent.setAction(Intent.ACTION_MAIN);
	launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	
	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

	NotificationManager mNotificationManager = (NotificationManager)
			context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	
	String accountName = "";
	CharSequence title = new SpannableStringBuilder();
	
	try {
		// accountName stays the empty string if the operator cannot be read.
		accountName = AuthReply.getInstance().getOperator();
	} catch (Exception e) {}
	
	if (status != null) {
		// For these call statuses the account line shows the number with a leading "+"; for
		// example, "Connected" with number 12345 shows "+12345".
		if (status.equals("Connected") || status.equals("Incoming call")
				|| status.equals("Missed call")) {
			accountName = "+" + number;
		}
	}
	
	String statusName =  " " + status;		
	
	remoteViews.setTextViewText(R.id.acc_text, accountName);
	remoteViews.setTextViewText(R.id.status_text, statusName);
	
	if (status != null) {
		if (status.equals("Registered") || status.equals("Connected")) {
			remoteViews.setTextColor(R.id.status_text, Color.WHITE);
		} else if (status.equals("Unregistered")) {
			remoteViews.setTextColor(R.id.status_text, Color.WHITE);
		}
	}
	
	NotificationCompat.Builder mBuilder =
	        new NotificationCompat.Builder(context)
	        .setSmallIcon(R.drawable.welrarel_icon);		
	
	mBuilder.setContentIntent(contentIntent);
	
	Notification notification = mBuilder.build();
	// Setting contentView after build swaps in the custom layout that holds the account and status
	// lines.
	notification.contentView = remoteViews;
	// Posting under a fixed id replaces any earlier status notification instead of adding another.
	mNotificationManager.notify(215, notification);
}

public static String getAppName(Context context) {
	PackageManager pm = context.getApplicationContext().getPackageManager();
	ApplicationInfo ai;
	try {
	    ai = pm.getApplicationInfo( context.getPackageName(), 0);
	} catch (final PackageManager.NameNotFoundException e) {
	    ai = null;
	}
	// "(unknown)" is returned when the package cannot be found.
	return (String)(ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
}
}
