/*
 * Shows the saved pictures in a grid whose adapter is rebuilt on every resume, so pictures saved
 * in the meantime appear, and the empty hint follows the adapter's isEmpty field. A grid tap
 * passes the adapter's Uri for that position to ViewImage. The picker's answer goes to Filter
 * together with a timestamp taken when it returns.
 */
package ru.alrolor.tlen.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.alrolor.tlen.R;
import ru.alrolor.tlen.TlenApp;
import ru.alrolor.tlen.data.ImageAdapter;

/**
 * The launcher: a grid of the saved pictures, newest first. A tap opens one in ViewImage, and
 * the menu picks a new picture for Filter.
 */
public class Main extends SherlockActivity {

	/**
	 * Request code that ties the picker's answer in onActivityResult back to the menu action.
	 */
	private final int REQUEST_PICK = 1;

	private GridView grid;
	private ImageAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated
		// layout uses it.
		TlenApp.getSettings().setTheme(this, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		grid = (GridView) findViewById(R.id.main_grid);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(Main.this, ViewImage.class);
				// getUri gives the full picture, while getItem gives its thumbnail (see MainTest),
				// so ViewImage receives the full picture.
				intent.putExtra("BmpUri", adapter.getUri(position));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ImageAdapter lists pictures only while the thumb folder exists, and nothing else makes it.
		new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Tlenogram" + File.separator + "thumb").mkdirs();
		// A new adapter on each resume re-reads the folder, and with no change it repeats the same
		// listing.
		adapter = new ImageAdapter(this);
		grid.setAdapter(adapter);
		findViewById(R.id.main_empty).setVisibility(adapter.isEmpty ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.main_menu_new) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK);
		}
		// Returns true for every item, so other menu items also count as handled here.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick starts nothing.
		if (requestCode == REQUEST_PICK && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			Intent intent = new Intent(this, Filter.class);
			intent.putExtra("BmpUri", uri);
			// The pattern gives 8 digits, an underscore and 6 digits, taken at the moment the pick
			// returns.
			intent.putExtra("Timestamp", new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
			startActivity(intent);
		}
	}
}
