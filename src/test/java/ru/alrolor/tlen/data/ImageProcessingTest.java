/*
 * Tests ImageProcessing under Robolectric by building solid-colour bitmaps with TestPictures,
 * running one operation on them and checking sizes and single pixels at the edges of the expected
 * regions. Pixels just outside each region are checked too, so an off-by-one shift fails. The
 * decoding tests write a PNG to disk and read it back both by file Uri and by a content Uri that
 * the shadow ContentResolver serves from the same file.
 */
package ru.alrolor.tlen.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static ru.alrolor.tlen.TestPictures.assertColor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.alrolor.tlen.TestPictures;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessingTest {

	@Test
	public void greyKeepsLuminance() {
		Bitmap grey = ImageProcessing.toGrayscale(TestPictures.filled(4, 4, Color.rgb(0, 200, 0)));
		// The expected 143 matches 200 times 0.7152, the green weight of Rec. 709 luminance, so
		// pure green must not come out as a plain channel average (about 67).
		assertColor(Color.rgb(143, 143, 143), grey.getPixel(1, 1), 2);
	}

	@Test
	public void squareIsTheCentreOfEitherShape() {
		Bitmap wide = TestPictures.filled(30, 10, Color.BLACK);
		wide.setPixel(10, 0, Color.WHITE);
		// The 30x10 source should give its centre square, columns 10 to 19, so the white pixel at
		// x=10 becomes the square's corner (0,0).
		Bitmap square = ImageProcessing.toSquare(wide);
		assertEquals(10, square.getWidth());
		assertEquals(10, square.getHeight());
		assertEquals(Color.WHITE, square.getPixel(0, 0));

		Bitmap tall = TestPictures.filled(10, 30, Color.BLACK);
		tall.setPixel(9, 19, Color.WHITE);
		// In the 10x30 source the centre square spans rows 10 to 19, so (9,19) maps to (9,9).
		square = ImageProcessing.toSquare(tall);
		assertEquals(10, square.getHeight());
		assertEquals(Color.WHITE, square.getPixel(9, 9));
	}

	@Test
	public void rotationTurnsClockwiseForPositiveDegrees() {
		Bitmap src = TestPictures.filled(20, 10, Color.BLACK);
		src.setPixel(0, 0, Color.WHITE);
		// A clockwise quarter turn of 20x10 gives 10x20 and carries the top-left pixel to the
		// top-right (9,0), while -90 carries it to the bottom-left (0,19).
		Bitmap right = ImageProcessing.rotateBmp(src, 90f);
		assertEquals(10, right.getWidth());
		assertEquals(20, right.getHeight());
		assertEquals(Color.WHITE, right.getPixel(9, 0));
		assertEquals(Color.WHITE, ImageProcessing.rotateBmp(src, -90f).getPixel(0, 19));
	}

	@Test
	public void overlayStretchesTextureAtRatioAndPutsWatermarkBottomRight() {
		Bitmap src = TestPictures.filled(100, 100, Color.BLACK);
		Bitmap texture = TestPictures.filled(10, 10, Color.WHITE);
		// The texture is stretched from 10x10 over the whole 100x100 source, so even (99,99) is
		// covered. Alpha 0 leaves the source, 255 gives pure texture, and 100 gives white at
		// 100/255 over black, which is 100 per channel.
		assertColor(Color.BLACK, ImageProcessing.overlay(src, texture, null, 0).getPixel(50, 50), 1);
		assertColor(Color.WHITE, ImageProcessing.overlay(src, texture, null, 255).getPixel(99, 99), 1);
		assertColor(Color.rgb(100, 100, 100), ImageProcessing.overlay(src, texture, null, 100).getPixel(0, 0), 1);

		// The 20x10 watermark should sit flush in the bottom-right corner, covering x 80..99 and y
		// 90..99, so (79,89) stays black.
		Bitmap marked = ImageProcessing.overlay(src, texture, TestPictures.filled(20, 10, Color.RED), 0);
		assertEquals(Color.RED, marked.getPixel(80, 90));
		assertEquals(Color.BLACK, marked.getPixel(79, 89));
		// Overlay must draw on a copy; the source stays black.
		assertEquals(Color.BLACK, src.getPixel(99, 99));
	}

	@Test
	public void eyeIsScaledToSizeAtItsCornerAndDstStays() {
		Bitmap dst = TestPictures.filled(100, 100, Color.BLACK);
		// The 4x4 eye is scaled to 30x30 with its top-left at (10,20), so it covers x 10..39 and y
		// 20..49. The pixels checked below are the first and last inside that square and the first
		// outside it.
		Bitmap withEye = ImageProcessing.eye(dst, TestPictures.filled(4, 4, Color.WHITE), 10, 20, 30);
		assertNotSame(dst, withEye);
		assertEquals(Color.WHITE, withEye.getPixel(10, 20));
		assertEquals(Color.WHITE, withEye.getPixel(39, 49));
		assertEquals(Color.BLACK, withEye.getPixel(40, 50));
		assertEquals(Color.BLACK, withEye.getPixel(9, 20));
		assertEquals(Color.BLACK, dst.getPixel(10, 20));

		// The 10-pixel eye starts at x=20 on the 50-pixel thumb, consistent with centring:
		// (50-10)/2 = 20.
		Bitmap thumb = ImageProcessing.eyeThumb(TestPictures.filled(50, 50, Color.BLACK), TestPictures.filled(4, 4, Color.WHITE), 10);
		assertEquals(Color.WHITE, thumb.getPixel(20, 20));
		assertEquals(Color.BLACK, thumb.getPixel(19, 20));
	}

	@Test
	public void decodeSamplesDownWhileBothSidesStayAtLeastTheRequest() throws IOException {
		File file = TestPictures.write(TestPictures.pictures("in"), "big.png", TestPictures.filled(1600, 1000, Color.BLUE));
		Uri uri = Uri.fromFile(file);
		// Halving 1600x1000 once gives 800x500, and 500 is below the requested 700, so no sampling
		// is allowed and the full 1600 width is decoded.
		assertEquals(1600, ImageProcessing.decodeSampledBitmapFromResource(uri, 700, 700).getWidth());
		// With a request of 700x500, one halving (800x500) still meets both sides, but a second
		// halving (400x250) would not.
		Bitmap half = ImageProcessing.decodeSampledBitmapFromResource(uri, 700, 500);
		assertEquals(800, half.getWidth());
		assertEquals(500, half.getHeight());
		assertEquals(Color.BLUE, half.getPixel(10, 10));

		Uri content = Uri.parse("content://media/external/images/media/1");
		// The supplier cannot throw a checked exception, so the IOException is wrapped.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(content, () -> {
			try {
				return new FileInputStream(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		// 1600x1000 divided by 8 gives 200x125, which still meets 200x100, while dividing by 16
		// gives 100x62.
		assertEquals(200, ImageProcessing.decodeSampledBitmapFromResource(content, 200, 100).getWidth());
	}

	@Test
	public void savedJpegIsWrittenIntoAFolderItMakes() throws IOException {
		File dir = TestPictures.pictures("new/folder");
		// The folder new/folder is expected not to exist yet, so saveImg has to create it before
		// writing.
		Uri uri = ImageProcessing.saveImg(TestPictures.filled(30, 20, Color.RED), "IMG_1.jpg", dir);
		assertEquals(Uri.fromFile(new File(dir, "IMG_1.jpg")), uri);
		Bitmap back = ImageProcessing.decodeSampledBitmapFromResource(uri, 30, 20);
		assertEquals(30, back.getWidth());
		// JPEG is lossy, so the red is only compared within a margin.
		assertColor(Color.RED, back.getPixel(15, 10), 4);
	}
}
