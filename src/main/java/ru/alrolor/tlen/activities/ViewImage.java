/*
 * Shows one picture passed in by Uri and offers three actions on it: sharing it through the system
 * chooser, deleting the file together with its thumbnail, and posting it to the user's wall.
 * Posting runs in a fixed order. A tap on the image asks for confirmation and starts AuthActivity.
 * onActivityResult stores the returned token and builds the Api, then opens the comment dialog.
 * Either button of that dialog shows the progress dialog and starts PostTask. srcUri, account, api
 * and commentToPost are filled in by these steps before PostTask reads them on a background
 * thread.
 */
package ru.alrolor.tlen.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.perm.kate.api.Api;
import com.perm.kate.api.KException;
import com.perm.kate.api.Photo;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.alrolor.tlen.Account;
import ru.alrolor.tlen.R;
import ru.alrolor.tlen.SAutoBgButton;
import ru.alrolor.tlen.TlenApp;

public class ViewImage extends SherlockActivity {
	
	protected ImageView img;
	protected SAutoBgButton vk;
	
	/**
	 * Id of the managed progress dialog; showDialog, onCreateDialog and dismissDialog all refer to
	 * it by this value.
	 */
	protected static final int SEND_DIALOG = 3;
	
	/**
	 * Its path is used as a local file path for display, deletion and upload, so it must point at
	 * a file on the device.
	 */
	Uri srcUri;	
	Api api;
    /**
     * Request code that onActivityResult matches to recognise the login result.
     */
    private final int REQUEST_LOGIN = 2;

    /**
     * Empty until a successful login fills in the token and user id; PostTask reads both.
     */
    Account account = new Account();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The theme is applied before super.onCreate and setContentView so that the dark style is
		// in place when the views are inflated.
		TlenApp.getSettings().setTheme(this,false);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.viewimg);
		
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setHomeButtonEnabled(true);		
		
		img = (ImageView)findViewById(R.id.viewimg_img);
		TextView txt = (TextView)findViewById(R.id.txt_path);
		vk = (SAutoBgButton)findViewById(R.id.filter_vk);
		
		Intent intent = getIntent();
		// The "BmpUri" extra must be present, because srcUri.getPath() two lines below
		// dereferences it.
		srcUri = intent.getParcelableExtra("BmpUri");
		img.setImageURI(srcUri);
		txt.setText(srcUri.getPath());
		
		vk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
		        // The MIME type is always looked up from the "jpg" extension, whatever the file's
		        // real name is.
		        MimeTypeMap mime = MimeTypeMap.getSingleton();
		        String ext = "jpg";
		        String type = mime.getMimeTypeFromExtension(ext);
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType(type);
				sharingIntent.putExtra(Intent.EXTRA_STREAM, srcUri);
				
				startActivity(Intent.createChooser(
						sharingIntent, "Поделиться"));				
			}
		});
		
		// Вконтакте
		img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Confirming only launches the login screen; the upload itself starts from
				// onActivityResult.
				new AlertDialog.Builder(ViewImage.this)
                    .setTitle("Вконтакте")
                    .setMessage("Загрузить на страницу ВКонтакте?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	
                			Intent intent = new Intent();
                			intent.setClass(ViewImage.this, AuthActivity.class);
                			startActivityForResult(intent, REQUEST_LOGIN);
                        	
                        }
                    })
                    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();				
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.view_menu, menu);
		return true;
	}	
	
    
	@Override
	public boolean onOptionsItemSelected(MenuItem mItem) {
	    // Every item id, handled or not, returns true.
	    switch (mItem.getItemId()) {
	    case android.R.id.home:
	    	finish();
			break;
	    case R.id.view_menu_delete:
			new AlertDialog.Builder(this)
            .setTitle("Удалить фото?")
            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
         
                	// Удаляем фото и превьюшку
                    File thumbStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 
                    		"Tlenogram" + File.separator + "thumb");
                    File f = new File(srcUri.getPath());
                    File f2 = new File(thumbStorageDir, f.getName());
                    // The results of delete are not checked, so the toast and finish follow even
                    // when a file could not be removed.
                    if (f.exists())
                    	f.delete();
                    if (f2.exists())
                    	f2.delete();
                    
                    Toast.makeText(TlenApp.getContext(), "Удалено", Toast.LENGTH_SHORT).show();
                    finish();
                }
            })
            .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            })
            .show();	    	
	    	break;
	    }	
		
		return true;
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Flushes cookies that the login screen may have set, and does so for every result, not
        // only a login.
        CookieSyncManager.getInstance().sync();
        switch (requestCode) {
        case REQUEST_LOGIN:
            if (resultCode == RESULT_OK) {               
                // user_id falls back to 0 if the extra is missing.
                account.access_token = data.getStringExtra("token");
                account.user_id = data.getLongExtra("user_id", 0);
                account.save(ViewImage.this);
                
                // The Api is built only after a successful login, so PostTask can rely on api
                // being set.
                api = new Api(account.access_token, "YOUR_VK_APP_ID"); 
                // Диалог
                showCommentDialog();
            }
            break;
        }		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Managed dialog for the upload. SEND_DIALOG gives a progress dialog and any other id gives
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		ProgressDialog progressDialog = null;
		
		switch (id) {
		case SEND_DIALOG:
			
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Отправка...");
			break;
		}		
		
		return progressDialog;
	}	
	
	/**
	 * Written on the UI thread by the comment dialog before PostTask starts, then read in
	 * doInBackground.
	 */
	private String commentToPost = null;
	
	protected void showCommentDialog() {
		
        LayoutInflater factory = LayoutInflater.from(TlenApp.getContext());
        final View commentView = factory.inflate(R.layout.dlg_comment, null);
        final EditText txt = (EditText) commentView.findViewById(R.id.dlg_comment_txt);
        new AlertDialog.Builder(ViewImage.this)
        .setTitle("Комментарий")
        .setView(commentView)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                
            	// OK keeps the typed text as the post text.
            	commentToPost = txt.getText().toString();
                dialog.dismiss();
                
                // The progress dialog is shown before the task starts; PostTask.onPostExecute
                // dismisses it.
                showDialog(SEND_DIALOG);
                new PostTask().execute(ViewImage.this);
            }
        })
        .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                
                dialog.dismiss();
                showDialog(SEND_DIALOG);
                // Cancel still uploads the photo, only without a comment.
                commentToPost = null;
                new PostTask().execute(ViewImage.this);
            }
        })
        .show();   		
	}
	
	/**
	 * Runs the whole upload off the UI thread and reports success as a Boolean to onPostExecute.
	 */
	private class PostTask extends AsyncTask<SherlockActivity, Void, Boolean> {

		@Override
		protected Boolean doInBackground(SherlockActivity... act) {

				try {
					// The steps run in a fixed order: get the upload URL, POST the file, read
					// photo, server and hash from the JSON reply, save the photo to the wall
					// album, then create the post.
					String serverUrl = api.photosGetWallUploadServer(account.user_id, null);

					File imgFile = new File(srcUri.getPath());
					JSONObject uploadResult = Api.openUrl(serverUrl, "POST", imgFile);
					
					String photo = uploadResult.getString("photo");
					String server = uploadResult.getString("server");
					String hash = uploadResult.getString("hash");
					
					ArrayList<Photo> photos = api.saveWallPhoto(server, photo, hash, account.user_id, 0);

					// прикрепляем ссылку на наш сайт
					String att = "photo" + String.valueOf(account.user_id) + "_" + String.valueOf(photos.get(0).pid);
					// When TlenApp.pro() is false, a second attachment (a link) is added after a
					// comma.
					if (!TlenApp.pro())
						att += ",http://app-site.example";
					ArrayList<String> atts = new ArrayList<String>();
					atts.add(att);
					
					String comment = null;
					// An empty comment is sent as null, so the post then carries only the
					// attachments.
					if (commentToPost != null && !commentToPost.equalsIgnoreCase(""))
						comment = commentToPost;
					
					api.createWallPost(account.user_id, comment, atts, 
							null, false, false, 
							false, null, 
							null, null, null);
					
					// Cleared only on success; both dialog buttons overwrite it before the next
					// upload anyway.
					commentToPost = null;
					return true;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (KException e) {
					e.printStackTrace();
				}
		
			// Any of the four caught exceptions ends here with false, which leads to the failure
			// toast.
			return false;
		}
		
		@Override
		protected void onPostExecute (Boolean result) {
			
			try
			{
				// dismissDialog throws if this activity does not manage the dialog, for example
				// after it was recreated; the error is ignored so that the result can still be
				// reported.
				dismissDialog(SEND_DIALOG);
			}
			catch (Exception err)
			{
				
			}

			// Only failure gets a toast; a successful upload just closes the progress dialog.
			if (!result)
				Toast.makeText(TlenApp.getContext(), R.string.lbl_post_failed, Toast.LENGTH_LONG).show();
		}		
	}
}
