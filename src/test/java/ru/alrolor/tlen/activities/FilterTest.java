/*
 * Drives Filter through Robolectric: open writes a synthetic picture and starts the activity with
 * BmpUri and a Timestamp, and each test reads the activity's fields (src, resultBmp, img,
 * thumbnails, sliders) and compares pixels. Expected colours come from the drawables' centre
 * pixels and from blend, which predicts texture i1 drawn at ratio 195 over what lies beneath.
 * Touches are given in picture pixels and scaled to the screen width that the preview spans.
 */
package ru.alrolor.tlen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import ru.alrolor.tlen.R;
import ru.alrolor.tlen.TestPictures;

import static ru.alrolor.tlen.TestPictures.assertColor;
import ru.alrolor.tlen.TlenApp;
import ru.alrolor.tlen.data.Settings;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	private Filter filter;
	/**
	 * Screen width in pixels, set by open; touch scales picture points by this over 700, the
	 * squared picture's side.
	 */
	private float width;

	/**
	 * Opens a 900x700 black picture: its centre square has a red block in the top left quarter,
	 * and a white strip lies left of that square.
	 */
	private void open() throws IOException {
		Bitmap bmp = TestPictures.filled(900, 700, Color.BLACK);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		// The white strip x 0..100 lies outside the centred 700 square (x 100..800), so cropping
		// must remove it.
		canvas.drawRect(0, 0, 100, 700, paint);
		paint.setColor(Color.RED);
		// Red covers x 100..450 and y 0..350, which after the crop is x 0..350, y 0..350: the top
		// left quarter.
		canvas.drawRect(100, 0, 450, 350, paint);
		File in = TestPictures.write(TestPictures.pictures("in"), "in.png", bmp);
		// Filter reads both extras from the intent, in the form Main sends them.
		Intent intent = new Intent().putExtra("BmpUri", Uri.fromFile(in)).putExtra("Timestamp", "20240101_000000");
		filter = Robolectric.buildActivity(Filter.class, intent).setup().get();
		DisplayMetrics dm = new DisplayMetrics();
		filter.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
	}

	private int color(int drawable) {
		Bitmap bmp = ((BitmapDrawable) filter.getResources().getDrawable(drawable)).getBitmap();
		// The centre pixel stands for the drawable's colour in every comparison.
		return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
	}

	private static int color(Drawable drawable, int x, int y) {
		return ((BitmapDrawable) drawable).getBitmap().getPixel(x, y);
	}

	/**
	 * Mixes each channel as an integer: white over black at 195 gives 255 * 195 / 255 = 195, and
	 * the tolerances of 2 to 3 cover truncation.
	 */
	private static int blend(int over, int under, int alpha) {
		return Color.rgb((Color.red(over) * alpha + Color.red(under) * (255 - alpha)) / 255,
				(Color.green(over) * alpha + Color.green(under) * (255 - alpha)) / 255,
				(Color.blue(over) * alpha + Color.blue(under) * (255 - alpha)) / 255);
	}

	/** Red made grey: 0.213 * 255. */
	private static void assertGreyRed(int pixel) {
		assertColor(Color.rgb(54, 54, 54), pixel, 2);
	}

	/** A black pixel under texture i1 at the start ratio, as the finished picture shows it. */
	private int plain() {
		return blend(color(R.drawable.i1), Color.BLACK, 195);
	}

	private void touch(int action, int bitmapX, int bitmapY) {
		// Example: on a 480 px screen, picture point 520, 625 becomes 356.6, 428.6 in the view;
		// both event times and the meta state are 0.
		filter.img.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bitmapX * width / 700f, bitmapY * width / 700f, 0));
	}

	/** An eye of the smallest size (37) lands with its top left at 450, 450: centre 468, 468. */
	private void placeEye() {
		touch(MotionEvent.ACTION_DOWN, 520, 625);
		touch(MotionEvent.ACTION_UP, 520, 625);
	}

	private File savedFile() {
		File[] saved = TestPictures.pictures("Tlenogram").listFiles((dir, name) -> name.startsWith("IMG_"));
		// Exactly one IMG_ file means one save, and the thumb folder never matches the prefix.
		assertEquals(1, saved.length);
		return saved[0];
	}

	/**
	 * Shared with ViewImageTest: expects a chooser wrapping an ACTION_SEND of image/jpeg whose
	 * stream is the given Uri.
	 */
	static void assertShares(Uri uri, Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void opensGreySquareWithTextureAndWatermark() throws IOException {
		open();
		assertEquals(700, filter.src.getWidth());
		assertEquals(700, filter.src.getHeight());
		// 100, 100 lies inside the red quarter and 600, 100 lies to its right; 10, 650 came from x
		// 110 of the original, past the white strip.
		assertGreyRed(filter.src.getPixel(100, 100));
		assertColor(Color.BLACK, filter.src.getPixel(10, 650), 2);
		assertColor(Color.BLACK, filter.src.getPixel(600, 100), 2);
		// resultBmp adds texture i1 at 195 over black, so a spot with nothing else on it reads as
		// plain().
		assertColor(plain(), filter.resultBmp.getPixel(10, 650), 3);
		assertColor(color(R.drawable.wm), filter.resultBmp.getPixel(690, 690), 3);
		// The watermark's colour shows at the corner, yet 560, 690 reads plain, so the watermark
		// is narrower than 140 px.
		assertColor(plain(), filter.resultBmp.getPixel(560, 690), 3);
	}

	@Test
	public void textureThumbnailRedrawsAndMovesHighlight() throws IOException {
		open();
		// The fifth texture thumbnail redraws the result with i5 and moves the highlight
		// background from img1 to img5.
		filter.img5.performClick();
		assertColor(blend(color(R.drawable.i5), Color.BLACK, 195), filter.resultBmp.getPixel(10, 650), 3);
		assertEquals(color(R.drawable.iou_contactimg_gradient_selected), color(filter.img5.getBackground(), 0, 0));
		assertEquals(color(R.drawable.iou_contactimg_gradient), color(filter.img1.getBackground(), 0, 0));
	}

	@Test
	public void strengthSliderSetsTextureRatioAndKeepsEyes() throws IOException {
		open();
		placeEye();
		// Progress 0 gives the texture alpha 0, leaving plain black and the eye's own colour.
		filter.slider.setProgress(0);
		assertColor(Color.BLACK, filter.resultBmp.getPixel(10, 650), 2);
		// At the start ratio the same eye pixel reads as the texture blended over the eye (see the
		// eye test), so the texture is drawn above the eyes.
		assertColor(color(R.drawable.eye1), filter.resultBmp.getPixel(468, 468), 2);
	}

	@Test
	public void lessAndMoreSwitchPanels() throws IOException {
		open();
		View filters = filter.findViewById(R.id.filters_container);
		View eyes = filter.findViewById(R.id.eyes_container);
		// more shows the eye panel and size slider in place of the texture panel and strength
		// slider, and less swaps them back.
		filter.more.performClick();
		assertEquals(View.GONE, filters.getVisibility());
		assertEquals(View.GONE, filter.slider.getVisibility());
		assertEquals(View.VISIBLE, eyes.getVisibility());
		assertEquals(View.VISIBLE, filter.slider1.getVisibility());
		filter.less.performClick();
		assertEquals(View.VISIBLE, filters.getVisibility());
		assertEquals(View.VISIBLE, filter.slider.getVisibility());
		assertEquals(View.GONE, eyes.getVisibility());
		assertEquals(View.GONE, filter.slider1.getVisibility());
	}

	@Test
	public void eyeKindIsHighlightedAndPlacedAndSizeSliderRedrawsThumbs() throws IOException {
		open();
		// imgEye4 selects drawable eye3: the second to fifth thumbnails map to eye1 to eye4, while
		// imgEye1 removes eyes (see firstEyeThumbnailRemovesAllEyes).
		filter.imgEye4.performClick();
		assertEquals(color(R.drawable.iou_contactimg_gradient_selected), color(filter.imgEye4.getBackground(), 0, 0));
		assertEquals(color(R.drawable.iou_contactimg_gradient), color(filter.imgEye2.getBackground(), 0, 0));
		placeEye();
		// The texture lies over the eye, so the eye's centre reads as i1 blended with eye3 at 195.
		assertColor(blend(color(R.drawable.i1), color(R.drawable.eye3), 195), filter.resultBmp.getPixel(468, 468), 3);

		// the thumbnails' eyes are 37 px at progress 0 and 130 px at 255, on a 140 px background
		ImageView[] thumbs = {filter.imgEye2, filter.imgEye3, filter.imgEye4, filter.imgEye5};
		int[] kinds = {R.drawable.eye1, R.drawable.eye2, R.drawable.eye3, R.drawable.eye4};
		// At progress 0 a 37 px eye spans 51..88 of the 140 px background, so 70, 20 shows
		// background.
		assertEquals(color(R.drawable.eyebkg), color(thumbs[0].getDrawable(), 70, 20));
		// At 255 the 130 px eye spans 5..135 and covers 70, 20 on every thumbnail.
		filter.slider1.setProgress(255);
		for (int i = 0; i < 4; i++)
			assertColor(color(kinds[i]), color(thumbs[i].getDrawable(), 70, 20), 2);
	}

	@Test
	public void touchPreviewsPlacesOnLiftAndRemovesATouchedEye() throws IOException {
		open();
		// A press only previews: the eye shows in img's drawable while resultBmp stays plain.
		touch(MotionEvent.ACTION_DOWN, 520, 625);
		assertColor(color(R.drawable.eye1), color(filter.img.getDrawable(), 468, 468), 2);
		assertColor(plain(), filter.resultBmp.getPixel(468, 468), 3);
		// The lift commits the eye to resultBmp.
		touch(MotionEvent.ACTION_UP, 520, 625);
		assertColor(blend(color(R.drawable.i1), color(R.drawable.eye1), 195), filter.resultBmp.getPixel(468, 468), 3);

		// the hit test matches the point before the last 85 px shift; the lift places a new eye
		// at 450, 365, clear of the old one
		touch(MotionEvent.ACTION_DOWN, 520, 540);
		touch(MotionEvent.ACTION_UP, 520, 540);
		// Of the 175 px upward shift, the first 90 turn 520, 540 into 450, 450, inside the eye at
		// 450..487, so that eye is removed; the new eye at 365..402 does not overlap it.
		assertColor(plain(), filter.resultBmp.getPixel(468, 468), 3);
		assertColor(blend(color(R.drawable.i1), color(R.drawable.eye1), 195), filter.resultBmp.getPixel(468, 383), 3);
	}

	@Test
	public void firstEyeThumbnailRemovesAllEyes() throws IOException {
		open();
		placeEye();
		// With the same offsets as placeEye, 570, 275 puts a second eye's top left at 500, 100,
		// centre 518, 118.
		touch(MotionEvent.ACTION_DOWN, 570, 275);
		touch(MotionEvent.ACTION_UP, 570, 275);
		assertColor(blend(color(R.drawable.i1), color(R.drawable.eye1), 195), filter.resultBmp.getPixel(518, 118), 3);
		// imgEye1 clears both eyes, not only the last one placed.
		filter.imgEye1.performClick();
		assertColor(plain(), filter.resultBmp.getPixel(468, 468), 3);
		assertColor(plain(), filter.resultBmp.getPixel(518, 118), 3);
	}

	@Test
	public void rotatesFromSavedRotationClearsEyesAndPersists() throws IOException {
		// A saved rotation of 90 is applied on open, so the red quarter appears at the top right,
		// as a clockwise quarter turn puts it.
		TlenApp.getSettings().setRotate(90);
		open();
		assertGreyRed(filter.src.getPixel(600, 100));
		placeEye();
		// Left subtracts 90 and right adds 90; each turn is written to the settings, which a fresh
		// Settings reads back, and redraws src for the new angle.
		shadowOf(filter).clickMenuItem(R.id.filter_menu_left);
		assertEquals(0, new Settings().Rotate);
		assertGreyRed(filter.src.getPixel(100, 100));
		// Rotating also removes the eye placed before it.
		assertColor(plain(), filter.resultBmp.getPixel(468, 468), 3);
		shadowOf(filter).clickMenuItem(R.id.filter_menu_left);
		assertEquals(-90, new Settings().Rotate);
		// At -90 the red quarter sits at the bottom left.
		assertGreyRed(filter.src.getPixel(100, 600));
		shadowOf(filter).clickMenuItem(R.id.filter_menu_right);
		assertEquals(0, new Settings().Rotate);
		assertGreyRed(filter.src.getPixel(100, 100));
	}

	@Test
	public void saveWritesComposedJpegToastsDropsStaleThumbAndRegistersIt() throws IOException {
		open();
		File dir = TestPictures.pictures("Tlenogram");
		long now = System.currentTimeMillis();
		// Thumbnails named for now and the next two seconds cover the second the save takes its
		// name from, so its own name finds a stale thumb waiting.
		for (int s = 0; s < 3; s++)
			TestPictures.write(new File(dir, "thumb"), "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(now + s * 1000)) + ".jpg", TestPictures.filled(10, 10, Color.RED));
		shadowOf(filter).clickMenuItem(R.id.filter_menu_save);

		File saved = savedFile();
		assertTrue(saved.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		// The matching thumbnail is deleted, leaving the gallery to make it again from the new
		// file.
		assertFalse(new File(dir, "thumb/" + saved.getName()).exists());
		Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(700, jpeg.getWidth());
		// The JPEG matches resultBmp within 6 per channel, which leaves room for lossy
		// compression.
		assertColor(filter.resultBmp.getPixel(10, 650), jpeg.getPixel(10, 650), 6);
		assertColor(filter.resultBmp.getPixel(100, 100), jpeg.getPixel(100, 100), 6);
		assertEquals(filter.getString(R.string.lbl_saved) + " " + dir, ShadowToast.getTextOfLatestToast());
		// The last insert registers the file with the media store under its absolute path.
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(filter.getContentResolver()).getInsertStatements();
		ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals(saved.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));
	}

	@Test
	public void shareButtonSavesAndOffersTheFile() throws IOException {
		open();
		// The share button saves first, so exactly one file exists and its Uri is offered.
		filter.vk.performClick();
		assertShares(Uri.fromFile(savedFile()), shadowOf(filter).getNextStartedActivity());
	}

	@Test
	public void homeAtZeroAsksToShareAndYesShares() throws IOException {
		open();
		// At counter 0, home asks whether to share and sets the counter to 1.
		shadowOf(filter).clickMenuItem(android.R.id.home);
		assertEquals(1, new Settings().SaveCounter);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle runs the work that the dialog click posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertShares(Uri.fromFile(savedFile()), shadowOf(filter).getNextStartedActivity());
		// Sharing leaves the editor open.
		assertFalse(filter.isFinishing());
	}

	@Test
	public void homeAtFiveAsksAndNoCloses() throws IOException {
		// At 5 home asks again and resets the counter to 1, while the 2 of the next test simply
		// steps to 3 and closes without a dialog.
		TlenApp.getSettings().setSaveCounter(5);
		open();
		shadowOf(filter).clickMenuItem(android.R.id.home);
		assertEquals(1, new Settings().SaveCounter);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No finishes the activity and starts nothing.
		assertTrue(filter.isFinishing());
		assertNull(shadowOf(filter).getNextStartedActivity());
	}

	@Test
	public void homeOtherwiseCountsAndCloses() throws IOException {
		TlenApp.getSettings().setSaveCounter(2);
		open();
		shadowOf(filter).clickMenuItem(android.R.id.home);
		assertEquals(3, new Settings().SaveCounter);
		assertTrue(filter.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
