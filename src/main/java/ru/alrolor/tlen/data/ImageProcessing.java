/*
 * Decodes, squares, greys, rotates and composes bitmaps, and writes results as JPEG. Decoding
 * reaches the ContentResolver through TlenApp's static context, so it needs TlenApp.onCreate to
 * have run. The drawing steps copy or create their output and draw onto it with a Canvas.
 */
package ru.alrolor.tlen.data;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.alrolor.tlen.TlenApp;

/**
 * Bitmap steps of the editor and the gallery. Every step returns a new bitmap and leaves its
 * arguments unchanged.
 */
public class ImageProcessing {

	/**
	 * Decodes the picture at uri (file: or content:) with the largest power-of-two sample size
	 * that keeps both sides at least reqWidth x reqHeight. Returns null if it can't be read.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Uri uri, int reqWidth, int reqHeight) {
		ContentResolver resolver = TlenApp.getContext().getContentResolver();
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			// The first pass reads only the size and allocates no pixels; that stream is then
			// spent, so a second one is opened for the real decode.
			options.inJustDecodeBounds = true;
			InputStream in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			// Example: 4000x3000 with 700x700 asked: 2 gives 2000x1500, 4 gives 1000x750, and 8
			// would give 500 < 700, so 4 is used. A picture smaller than asked keeps 1.
			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
					&& options.outHeight / (options.inSampleSize * 2) >= reqHeight)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;

			in = resolver.openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bmp;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes bmp as a JPEG named name into dir, making dir first, and returns the file's Uri.
	 */
	public static Uri saveImg(Bitmap bmp, String name, File dir) {
		dir.mkdirs();
		File file = new File(dir, name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Quality is 95 of 100, and FileOutputStream replaces any earlier file of the same
			// name.
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Uri.fromFile(file);
	}

	/** The centred square of src with the shorter side's length. */
	public static Bitmap toSquare(Bitmap src) {
		int side = Math.min(src.getWidth(), src.getHeight());
		// Example: 900x700 gives side 700, starting at x 100, y 0.
		return Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
	}

	public static Bitmap toGrayscale(Bitmap src) {
		Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 maps each pixel to its luminance, so pure red turns to a grey near 54, as
		// FilterTest expects.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(dst).drawBitmap(src, 0, 0, paint);
		return dst;
	}

	/** src turned clockwise by degrees. */
	public static Bitmap rotateBmp(Bitmap src, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// With a rotating matrix, createBitmap sizes the result to the turned bounds, so 90
		// degrees swaps width and height; filter true smooths the resampling.
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/** A copy of dst with eye scaled to size x size drawn with its top left corner at x, y. */
	public static Bitmap eye(Bitmap dst, Bitmap eye, int x, int y, int size) {
		// Canvas needs a mutable bitmap, hence the copy; dst itself is left untouched.
		Bitmap result = dst.copy(Bitmap.Config.ARGB_8888, true);
		// A null source rect takes the whole eye, and any part past dst's edge is clipped.
		new Canvas(result).drawBitmap(eye, null, new Rect(x, y, x + size, y + size), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/**
	 * A copy of src with texture stretched over it at alpha ratio (0 to 255) and, if not null,
	 * the watermark in the bottom right corner.
	 */
	public static Bitmap overlay(Bitmap src, Bitmap texture, Bitmap watermark, int ratio) {
		Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// Ratio 195 gives the texture a weight of 195/255, about 76 percent, over the picture.
		paint.setAlpha(ratio);
		canvas.drawBitmap(texture, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
		if (watermark != null)
			canvas.drawBitmap(watermark, result.getWidth() - watermark.getWidth(), result.getHeight() - watermark.getHeight(), null);
		return result;
	}

	/** A copy of bkg with eye scaled to size x size in its centre. */
	public static Bitmap eyeThumb(Bitmap bkg, Bitmap eye, int size) {
		// Example: a 140 px background with size 37 puts the eye from 51 to 88 on both axes.
		return eye(bkg, eye, (bkg.getWidth() - size) / 2, (bkg.getHeight() - size) / 2, size);
	}
}
