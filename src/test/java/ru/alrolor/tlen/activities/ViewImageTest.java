/*
 * Tests ViewImage under Robolectric: before each test a picture and a same-named thumbnail are
 * written and ViewImage is opened on the picture. Share and delete are checked through dialogs,
 * toasts and started intents. The posting path runs the whole chain in send: tap and confirm,
 * AuthActivity's redirect handling, the returned session, the comment dialog, and an upload task
 * held on a paused executor. Posting results are read from files under the vkstub.dir folder.
 */
package ru.alrolor.tlen.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ru.alrolor.tlen.R;
import ru.alrolor.tlen.TestPictures;

@RunWith(RobolectricTestRunner.class)
public class ViewImageTest {

	/**
	 * Gives each test an empty folder for the vkstub.dir property, removed afterwards.
	 */
	@Rule
	public TemporaryFolder vk = new TemporaryFolder();

	private final File dir = TestPictures.pictures("Tlenogram");
	private File picture;
	private ViewImage view;

	@Before
	public void open() throws IOException {
		// The property is set before the activity is built, and the post tests read wall.txt and
		// the upload folder from this root.
		System.setProperty("vkstub.dir", vk.getRoot().getPath());
		picture = TestPictures.write(dir, "IMG_20240101_000000.jpg", TestPictures.filled(60, 40, Color.RED));
		// A thumbnail of the same name sits in thumb so that deletion can be checked to remove it
		// too.
		TestPictures.write(new File(dir, "thumb"), "IMG_20240101_000000.jpg", TestPictures.filled(6, 4, Color.RED));
		view = Robolectric.buildActivity(ViewImage.class, new Intent().putExtra("BmpUri", Uri.fromFile(picture))).setup().get();
	}

	private static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		// Idle runs what the button click posts to the main looper before the test checks state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsThePictureAndItsPath() {
		// A drawable width of 60 shows the picture loaded at full size.
		assertEquals(60, view.img.getDrawable().getIntrinsicWidth());
		assertEquals(picture.getPath(), ((TextView) view.findViewById(R.id.txt_path)).getText().toString());
	}

	@Test
	public void shareButtonOffersThePicture() {
		view.vk.performClick();
		FilterTest.assertShares(Uri.fromFile(picture), shadowOf(view).getNextStartedActivity());
	}

	@Test
	public void deleteAsksThenRemovesPictureAndThumbnailAndCloses() {
		shadowOf(view).clickMenuItem(R.id.view_menu_delete);
		// No keeps both the picture and the activity.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(picture.exists());
		assertFalse(view.isFinishing());

		shadowOf(view).clickMenuItem(R.id.view_menu_delete);
		// Yes deletes the picture and its thumbnail, shows a toast and finishes.
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(picture.exists());
		assertFalse(new File(dir, "thumb/" + picture.getName()).exists());
		assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
		assertTrue(view.isFinishing());
	}

	@Test
	public void homeCloses() {
		shadowOf(view).clickMenuItem(android.R.id.home);
		assertTrue(view.isFinishing());
	}

	/** Taps the picture, says yes, signs in as user 42, answers the comment dialog and lets the upload run. */
	private void send(String comment, int button) throws Exception {
		PausedExecutorService executor = new PausedExecutorService();
		// The paused executor holds the upload task until runAll, so the progress dialog can be
		// seen showing; it must be installed before the tap that starts the flow.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		view.img.performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		Intent signIn = shadowOf(view).getNextStartedActivity();
		// The sign-in intent ViewImage started is replayed into a real AuthActivity.
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup().get();
		WebView web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
		// Fires the redirect directly: its fragment carries a token, an expiry and user id 42, so
		// AuthActivity finishes with RESULT_OK.
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://oauth.vk.com/blank.html#access_token=secret&expires_in=86400&user_id=42", null);
		assertTrue(auth.isFinishing());
		// Hands AuthActivity's result back to ViewImage as the framework would for
		// startActivityForResult.
		shadowOf(view).receiveResult(signIn, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());

		// The session lands in the default preferences under the keys Account.save writes.
		assertEquals("secret", PreferenceManager.getDefaultSharedPreferences(view).getString("access_token", null));
		assertEquals(42, PreferenceManager.getDefaultSharedPreferences(view).getLong("user_id", 0));
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_comment_txt)).setText(comment);
		// The comment dialog's button decides whether the text is posted.
		click(button);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// runAll runs the held background work, and the idle that follows delivers its main-thread
		// completion, which hides the dialog.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
	}

	private JSONObject post(String comment, int button) throws Exception {
		send(comment, button);
		List<String> wall = Files.readAllLines(new File(vk.getRoot(), "wall.txt").toPath());
		// wall.txt holds one JSON line per post, and exactly one is expected.
		assertEquals(1, wall.size());
		JSONObject posted = new JSONObject(wall.get(0));
		assertEquals(42, posted.getLong("owner_id"));
		// The first attachment string is compared in full, user id included.
		assertEquals("photo42_1,http://app-site.example", posted.getJSONArray("attachments").getString(0));
		File[] uploads = new File(vk.getRoot(), "upload").listFiles();
		assertEquals(1, uploads.length);
		// The uploaded bytes equal the saved file's, so the picture is sent unchanged.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(uploads[0].toPath()));
		return posted;
	}

	@Test
	public void postsThePictureWithTheCommentOnTheWall() throws Exception {
		assertEquals("Привет", post("Привет", DialogInterface.BUTTON_POSITIVE).getString("text"));
	}

	@Test
	public void cancelledCommentStillPostsWithNoText() throws Exception {
		// No on the comment dialog still posts; the text is then JSON null or absent, both of
		// which isNull accepts.
		assertTrue(post("Привет", DialogInterface.BUTTON_NEGATIVE).isNull("text"));
	}

	@Test
	public void failedUploadIsReported() throws Exception {
		// With a plain file as the root nothing can be created beneath it, so the upload fails and
		// the failure toast shows.
		System.setProperty("vkstub.dir", vk.newFile("unreachable").getPath());
		send("Привет", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Не удалось опубликовать", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInErrorOrBackCancels() {
		// Started with no extras, since only the loaded URL and the redirect handling matter here.
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		WebView web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("response_type=token"));
		// An error redirect has no access_token, so the result is RESULT_CANCELED.
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://oauth.vk.com/blank.html#error=access_denied&error_reason=user_denied", null);
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());

		auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		// Back finishes with the default RESULT_CANCELED.
		auth.onBackPressed();
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
	}
}
