/*
 * Checks Main's gallery under Robolectric against files written into the public Tlenogram pictures
 * folder. It covers which files are listed and in what order, the thumbnails made, the empty hint,
 * and the intents started by a grid tap and by the picker's answer.
 */
package ru.alrolor.tlen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.alrolor.tlen.R;
import ru.alrolor.tlen.TestPictures;
import ru.alrolor.tlen.data.ImageAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final File dir = TestPictures.pictures("Tlenogram");

	/**
	 * Reads the adapter back from the grid, since Main keeps its own private.
	 */
	private static ImageAdapter adapter(Main main) {
		return (ImageAdapter) ((GridView) main.findViewById(R.id.main_grid)).getAdapter();
	}

	@Test
	public void listsSavedPicturesNewestFirstAndMakesThumbnails() throws IOException {
		// Written out of date order; only IMG_ names count, so other.jpg stays unlisted.
		TestPictures.write(dir, "IMG_20240101_000000.jpg", TestPictures.filled(400, 300, Color.RED));
		TestPictures.write(dir, "IMG_20240301_000000.jpg", TestPictures.filled(400, 300, Color.GREEN));
		TestPictures.write(dir, "IMG_20240201_000000.jpg", TestPictures.filled(400, 300, Color.BLUE));
		TestPictures.write(dir, "other.jpg", TestPictures.filled(10, 10, Color.RED));
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		ImageAdapter adapter = adapter(main);
		assertEquals(3, adapter.getCount());
		// Newest first follows the date in the name, not the order of writing.
		assertEquals(Uri.fromFile(new File(dir, "IMG_20240301_000000.jpg")), adapter.getUri(0));
		assertEquals(Uri.fromFile(new File(dir, "IMG_20240201_000000.jpg")), adapter.getUri(1));
		assertEquals(Uri.fromFile(new File(dir, "IMG_20240101_000000.jpg")), adapter.getUri(2));
		// getItem gives the thumbnail Uri while getUri gives the full picture.
		assertEquals(Uri.fromFile(new File(dir, "thumb/IMG_20240301_000000.jpg")), adapter.getItem(0));
		// Thumbnails are made for every listed picture, the oldest included.
		assertTrue(new File(dir, "thumb/IMG_20240101_000000.jpg").exists());
		assertEquals(View.GONE, main.findViewById(R.id.main_empty).getVisibility());
	}

	@Test
	public void hintShowsWithNoFolderAndGridIsRebuiltOnResume() throws IOException {
		// With no Tlenogram folder the list is empty and the hint shows.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.main_empty).getVisibility());
		assertEquals(0, adapter(controller.get()).getCount());

		TestPictures.write(dir, "IMG_20240101_000000.jpg", TestPictures.filled(40, 30, Color.RED));
		// Pause and resume rebuild the adapter, so the new file is listed and the hint hides.
		controller.pause().resume();
		assertEquals(1, adapter(controller.get()).getCount());
		assertEquals(View.GONE, controller.get().findViewById(R.id.main_empty).getVisibility());
	}

	@Test
	public void tappingACellOpensThatPicture() throws IOException {
		TestPictures.write(dir, "IMG_20240101_000000.jpg", TestPictures.filled(40, 30, Color.RED));
		TestPictures.write(dir, "IMG_20240102_000000.jpg", TestPictures.filled(40, 30, Color.BLUE));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.main_grid);
		// Position 1 is the older picture, since the newer one is listed first.
		grid.performItemClick(grid.getChildAt(1), 1, 0);

		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewImage.class.getName(), started.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(dir, "IMG_20240101_000000.jpg")), started.getParcelableExtra("BmpUri"));
	}

	@Test
	public void newPictureIsPickedThenEditedAndACancelledPickDoesNothing() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.main_menu_new);
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// A cancelled pick starts nothing.
		shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivity());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		// A picked content Uri is passed on unchanged, with a fresh timestamp.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(Filter.class.getName(), edit.getComponent().getClassName());
		assertEquals(picked, edit.getParcelableExtra("BmpUri"));
		assertTrue(edit.getStringExtra("Timestamp").matches("\\d{8}_\\d{6}"));
	}
}
