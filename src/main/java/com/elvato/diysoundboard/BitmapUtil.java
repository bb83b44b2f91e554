package com.elvato.diysoundboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images picked from the gallery at about the width they are shown at, so large photos
 * do not fill the memory.
 */
public class BitmapUtil {

	/**
	 * Reads the image behind the URI, scaled down by a power of two to about the given width.
	 * Throws when the image cannot be read or decoded.
	 */
	public static Bitmap getBitmap(Context context, Uri uri, int width) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();

		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		if (bitmap == null) {
			throw new IOException("Cannot decode image " + uri);
		}
		return bitmap;
	}
}
