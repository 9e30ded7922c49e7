/*
 * Helpers the Robolectric tests share: they make solid bitmaps, write them under the public
 * pictures folder and compare colours loosely.
 */
package ru.alrolor.tlen;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the pictures that the tests open. */
public class TestPictures {

	public static File pictures(String sub) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), sub);
	}

	public static Bitmap filled(int width, int height, int color) {
		// ARGB_8888 stores every channel in full before eraseColor fills the bitmap.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return bmp;
	}

	/** Writes bmp as name into dir: PNG for a .png name, else JPEG. */
	public static File write(File dir, String name, Bitmap bmp) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// PNG keeps colours exact, while JPEG shifts them slightly even at quality 100, which
		// assertColor's tolerance absorbs.
		bmp.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file;
	}

	/** The colours match within tolerance on each channel. */
	public static void assertColor(int expected, int actual, int tolerance) {
		// Alpha is never compared; for example, expected 363636 and actual 373535 pass at
		// tolerance 2.
		String msg = Integer.toHexString(expected) + " != " + Integer.toHexString(actual);
		assertTrue(msg, Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance);
		assertTrue(msg, Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance);
		assertTrue(msg, Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
	}
}
