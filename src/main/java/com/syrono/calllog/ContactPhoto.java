/*
 * Holds a looked-up contact's name, number, a found flag and a photo. The photo is kept as a
 * Base64 string of a quality-100 JPEG: setImage encodes it, and getImage decodes a new Bitmap on
 * each call.
 */
package com.syrono.calllog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ContactPhoto {

	private String name;
	private String number;
	private String encodedImage;
	private boolean found;

	private String encodeBitmap(Bitmap image) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so any transparency in the given bitmap is lost.
		image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byte_arr = stream.toByteArray();
		return Base64.encodeToString(byte_arr, Base64.DEFAULT);
	}

	private static Bitmap decodeBitmap(String encodedImage) {

		byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
	}

	public void setImage(Bitmap image) {
		this.encodedImage = encodeBitmap(image);
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setFound(boolean found){
		this.found = found; 
	}
	
	public boolean isFound(){
		return found; 
	}

	public Bitmap getImage() {
		return decodeBitmap(encodedImage);
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

}
