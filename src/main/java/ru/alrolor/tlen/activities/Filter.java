/*
 * Turns an incoming picture into a square grayscale image and lets the user pick one of twelve
 * overlay backgrounds with an adjustable strength, stamp eye graphics onto it by touch, rotate it,
 * save it and share it. onCreate decodes the picture named by the BmpUri extra into src. The tone
 * slider, filter taps, rotations and finished eye placements all call setImage, which rebuilds
 * resultBmp from src, the eyes list, the selected background and tlenRatio. saveImg writes
 * whatever resultBmp holds. PostTask uploads the file saved under the current timestamp and posts
 * it to a wall through the Api client, so a save has to happen first.
 */
package ru.alrolor.tlen.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.perm.kate.api.Api;
import com.perm.kate.api.KException;
import com.perm.kate.api.Photo;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.alrolor.tlen.Account;
import ru.alrolor.tlen.R;
import ru.alrolor.tlen.SAutoBgButton;
import ru.alrolor.tlen.TlenApp;
import ru.alrolor.tlen.VerticalSlider;
import ru.alrolor.tlen.data.Eye;
import ru.alrolor.tlen.data.ImageProcessing;

public class Filter extends SherlockActivity {
	
	/**
	 * Client used by PostTask for the upload-server, photo-save and wall-post calls.
	 */
	Api api;
	
	/**
	 * Only one of these two strips is visible at a time: the less and more buttons swap them along
	 * with the matching slider.
	 */
	private HorizontalScrollView filtersContainer;
	private HorizontalScrollView eyesContainer;
	
	/**
	 * Large preview that shows resultBmp and receives the touches that place and remove eyes.
	 */
	protected ImageView img;
	
	/**
	 * Filter thumbnails; imgN selects background N through filterClick.
	 */
	protected ImageView img1;
	protected ImageView img2;
	protected ImageView img3;
	protected ImageView img4;
	protected ImageView img5;
	protected ImageView img6;
	protected ImageView img7;
	protected ImageView img8;
	protected ImageView img9;
	protected ImageView img10;
	protected ImageView img11;
	protected ImageView img12;
	
	/**
	 * imgEye1 clears all placed eyes, and imgEye2 to imgEye5 select eye types 0 to 3.
	 */
	protected ImageView imgEye1;
	protected ImageView imgEye2;
	protected ImageView imgEye3;
	protected ImageView imgEye4;
	protected ImageView imgEye5;
	
	protected Button less;
	protected Button more;
	
	/**
	 * slider sets the overlay strength (tlenRatio), and slider1 sets the eye size used for
	 * thumbnails and new placements.
	 */
	protected VerticalSlider slider;
	protected VerticalSlider slider1;
	
	protected SAutoBgButton vk;
	
	/**
	 * Overlay strength passed to ImageProcessing.overlay; it starts at 195 and is then replaced by
	 * the tone slider's progress.
	 */
	protected int tlenRatio=195;
	/**
	 * Background index from 1 to 12; setImage falls back to the first background for any other
	 * value, and setBkgs then highlights none.
	 */
	protected int bkgSelected=1;
	/**
	 * Index into bmpEyes, from 0 to 3, stored as the Type of each new Eye.
	 */
	protected int eyeSelected=0;
	
	/**
	 * Set by saveImg to the yyyyMMdd_HHmmss stamp in the last saved file name; PostTask rebuilds
	 * that name to find the file it uploads.
	 */
	protected String timestamp="";

	/**
	 * src is the processed 700x700 grayscale base, and resultBmp is the last composite from
	 * setImage, which is what saveImg writes and setEyes draws on.
	 */
	protected Bitmap src, resultBmp;
	
	/**
	 * width is the screen width in pixels and bmpWidth the width of the last composite; their
	 * ratio maps touch coordinates into bitmap coordinates.
	 */
	private float width, bmpWidth;
	
	/**
	 * bmpEyes holds the four eye bitmaps indexed by type, and bmpEye is the selected one,
	 * refreshed by setEyeThumbs and used for the live drag preview.
	 */
	private Bitmap[] bmpEyes;
	private Bitmap bmpEye;
	
	private final int REQUEST_LOGIN=2;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
 
		// The theme is applied before super.onCreate and setContentView so the inflated views pick
		// it up.
		TlenApp.getSettings().setTheme(this, false);	
		
		super.onCreate(savedInstanceState);		
        setContentView(R.layout.filter);
        
        final ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		bar.setHomeButtonEnabled(true);
        
        img=(ImageView) findViewById(R.id.filter_img);
        		
        img1=(ImageView) findViewById(R.id.filter_img1);
        img2=(ImageView) findViewById(R.id.filter_img2);
        img3=(ImageView) findViewById(R.id.filter_img3);
        img4=(ImageView) findViewById(R.id.filter_img4);
        img5=(ImageView) findViewById(R.id.filter_img5);
        img6=(ImageView) findViewById(R.id.filter_img6);
        img7=(ImageView) findViewById(R.id.filter_img7);
        img8=(ImageView) findViewById(R.id.filter_img8);
        img9=(ImageView) findViewById(R.id.filter_img9);
        img10=(ImageView) findViewById(R.id.filter_img10);
        img11=(ImageView) findViewById(R.id.filter_img11);        
        img12=(ImageView) findViewById(R.id.filter_img12);
        
        imgEye1=(ImageView) findViewById(R.id.eye_img1);
        imgEye2=(ImageView) findViewById(R.id.eye_img2);
        imgEye3=(ImageView) findViewById(R.id.eye_img3);
        imgEye4=(ImageView) findViewById(R.id.eye_img4);
        imgEye5=(ImageView) findViewById(R.id.eye_img5);
        
        filtersContainer=(HorizontalScrollView) findViewById(R.id.filters_container);
        eyesContainer=(HorizontalScrollView) findViewById(R.id.eyes_container);
        
        // Filter thumbnails are filled here and filled again by onActivityResult.
        setThumbs();
        
        
        // The screen width stands in for the preview width, both for sizing the sliders and for
        // mapping touches in the touch listener.
        DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width=metrics.widthPixels;
		
		vk=(SAutoBgButton) findViewById(R.id.filter_vk);
		
		slider=(VerticalSlider) findViewById(R.id.vertical_slider);
		slider1=(VerticalSlider) findViewById(R.id.vertical_slider1);
		
		// Each vertical slider is made 50 pixels shorter than the screen width; for example, 1080
		// gives 1030.
		slider.getLayoutParams().height = Math.round(width-50);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        	public void onStopTrackingTouch(SeekBar seekBar) {}
        	public void onStartTrackingTouch(SeekBar seekBar) {}                        
        	// Placed eyes are kept, because removeEyes is false, so changing the strength only
        	// re-blends the same composite.
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	         	tlenRatio=progress;	        
	         	setImage(src, bkgSelected, false);
        	}                                               
        });
        
        slider1.getLayoutParams().height = Math.round(width-50);
        slider1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        	public void onStopTrackingTouch(SeekBar seekBar) {}
        	public void onStartTrackingTouch(SeekBar seekBar) {}                        
        	// Only the thumbnails are redrawn at the new size; eyes already placed keep the size
        	// they were stored with.
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	         	
        		setEyeThumbs();
        	}                                               
        });
                        
        setBkgs();
        
        less=(Button) findViewById(R.id.filter_less);
        more=(Button) findViewById(R.id.filter_more);
        
        // Both extras come from the starting Intent; the timestamp is replaced by saveImg before
        // anything reads it.
        Uri srcUri=this.getIntent().getParcelableExtra("BmpUri");
		timestamp=this.getIntent().getStringExtra("Timestamp");
		
        // The picture is decoded at a reduced sample size near 700x700, cropped to a square,
        // scaled to exactly 700x700 and turned grayscale, so src always starts as a 700-pixel
        // square.
        Bitmap srcBmp=ImageProcessing.decodeSampledBitmapFromResource(srcUri, 700, 700);
        Bitmap dstBmp=ImageProcessing.toSquare(srcBmp);
        src=ImageProcessing.toGrayscale(Bitmap.createScaledBitmap(dstBmp, 700, 700, false));
        
        // A rotation saved by an earlier session is applied to the fresh bitmap, so the image
        // opens the way it was last turned.
        if(TlenApp.getSettings().Rotate!=0)
        	src=ImageProcessing.rotateBmp(src, TlenApp.getSettings().Rotate);
        
        
        // Array slots 0 to 3 match eyeSelected and Eye.Type; the array has to be filled before
        // setEyeThumbs runs, because that method reads bmpEyes[eyeSelected].
        bmpEyes=new Bitmap[4];
        
        bmpEyes[0]=((BitmapDrawable) TlenApp.getContext().getResources().getDrawable(R.drawable.eye1)).getBitmap();
        
        bmpEyes[1]=((BitmapDrawable) TlenApp.getContext().getResources().getDrawable(R.drawable.eye2)).getBitmap();
        
        bmpEyes[2]=((BitmapDrawable) TlenApp.getContext().getResources().getDrawable(R.drawable.eye3)).getBitmap();
        
        bmpEyes[3]=((BitmapDrawable) TlenApp.getContext().getResources().getDrawable(R.drawable.eye4)).getBitmap();
        
        // The first render clears the eye list and sets bmpWidth, which the touch listener needs
        // for its coordinate mapping.
        setImage(src, bkgSelected, true);

        setEyeThumbs();
        setEyeThumbsSelection();
        
        // Shows the filter strip and the tone slider and hides the eye controls; the more button
        // below does the reverse.
        less.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	eyesContainer.setVisibility(View.GONE);
            	filtersContainer.setVisibility(View.VISIBLE);
            	slider.setVisibility(View.VISIBLE);
            	slider1.setVisibility(View.GONE);
            }
        });
        
        more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	filtersContainer.setVisibility(View.GONE);
            	eyesContainer.setVisibility(View.VISIBLE);
            	slider1.setVisibility(View.VISIBLE);
            	slider.setVisibility(View.GONE);
            }
        });
        
        
        // Each of the twelve thumbnails passes its own position as the background index.
        img1.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                filterClick(1);
            }
        });
        
 
        img2.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                filterClick(2);
            }
        });
        
 
        img3.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                filterClick(3);
            }
        });
        
        img4.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                filterClick(4);
            }
        });
        
        img5.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                filterClick(5);
            }
        });
        
        img6.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                filterClick(6);
            }
        });
        
        img7.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                filterClick(7);
            }
        });
        
        img8.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                filterClick(8);
            }
        });
        
        img9.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                filterClick(9);
            }
        });
        
        img10.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                filterClick(10);
            }
        });
        
        img11.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                filterClick(11);
            }
        });
        
        img12.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                filterClick(12);
            }
        });        
        
        // Passing removeEyes as true discards every placed eye and redraws with only the
        // background.
        imgEye1.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
            	setImage(src, bkgSelected, true);
            }
        });
        
        // Choosing a type rebuilds the thumbnails so that bmpEye follows the new selection, then
        // moves the highlight.
        imgEye2.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
            	eyeSelected=0;
            	setEyeThumbs();
            	setEyeThumbsSelection();
            }
        });
        
        imgEye3.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
            	eyeSelected=1;
            	setEyeThumbs();
            	setEyeThumbsSelection();
            }
        });
        
        imgEye4.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
            	eyeSelected=2;
            	setEyeThumbs();
            	setEyeThumbsSelection();
            }
        });
        
        imgEye5.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
            	eyeSelected=3;
            	setEyeThumbs();
            	setEyeThumbsSelection();
            }
        });
                              
        // Saves the current composite, then offers it to any app that accepts a JPEG stream
        // through the system chooser.
        vk.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
            	Uri uriImg=saveImg();
            	
				// The MIME type is looked up from the jpg extension, which matches the file name
				// saveImg writes.
				final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
				final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType(type);
				sharingIntent.putExtra(Intent.EXTRA_STREAM, uriImg);
				startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.lbl_share))); 
            }
        });
        
        // A single handler does three jobs: on down it removes a nearby eye, on down and move it
        // draws a live preview, and on up it stores a new eye and redraws everything.
        View.OnTouchListener tl = new View.OnTouchListener() {
            
			public boolean onTouch(View v, MotionEvent event) {
            	float x = event.getX();
                float y = event.getY();
                
                // Touch coordinates are scaled from screen pixels to bitmap pixels; for example,
                // with a 700-pixel bitmap on a 1080-pixel screen, x=540 maps to
                // round(700*540/1080)=350.
                int nx=Math.round(bmpWidth*x/width);
            	int ny=Math.round(bmpWidth*y/width);
            	
            	// These offsets shift the point from the finger to the eye bitmap's drawing
            	// origin; continuing the example, 350 becomes 280 for x.
            	nx=nx-70;
        		ny=ny-90;
        		
            	// ACTION_DOWN - removing
            	if(event.getAction()==MotionEvent.ACTION_DOWN){
            		
            		// A removal marks the eye with X and Y set to -1 instead of deleting it from
            		// the list; setImage skips those entries, and the loop stops at the first hit.
            		for(int i=0; i<eyes.size(); i++) {
            			// An eye counts as hit when both axes lie within 50 bitmap pixels of its
            			// stored position, tested here with ny offset by -90 only.
            			if( (Math.abs(nx-eyes.get(i).X)<50) && (Math.abs(ny-eyes.get(i).Y)<50) ) {
            				eyes.get(i).X=-1;
            				eyes.get(i).Y=-1;
            				setImage(src, bkgSelected, false);
            				break;	
            			}	
            		}	
            	}
            	
            	// The further 85-pixel shift applies only to placement, after the removal test has
            	// already used ny.
            	ny=ny-85;
            	if((event.getAction()==MotionEvent.ACTION_DOWN) || (event.getAction()==MotionEvent.ACTION_MOVE)) {
            		// The size maps slider progress p to round((p+100)/355*130); for example, p=0
            		// gives 37 and p=255 gives 130.
            		setEyes(nx, ny,(int) Math.round((slider1.getProgress()+100)/355.0*130.0));
            	}
            			            	            
                // A lift stores the eye only if ny+50 is above zero, so for example ny=-60 is
                // dropped; the full redraw runs either way, replacing the preview.
                if(event.getAction()==MotionEvent.ACTION_UP) {            		
                	if(	ny+50>0) {
                		Eye newEye=new Eye(nx, ny, eyeSelected,(int) Math.round((slider1.getProgress()+100)/355.0*130.0));
                		eyes.add(newEye);
                	}
                	
                	// Redrawing from src here makes the stored list, not the preview, the source
                	// of truth for the shown image.
                	setImage(src, bkgSelected, false);	
                }
                return true;
            }
        };
        
        // Returning true from the listener is needed to keep getting the move and up events after
        // the down event.
        img.setOnTouchListener(tl);
	}
	
	@Override
	public void onPause() {						
        super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu m)
	{
	    final MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.filter_menu, m);
	 
	    return true;
	}

	/**
	 * Each rotation changes the saved setting and rotates src, and the full redraw clears the
	 * eyes, whose coordinates refer to the unrotated image.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem mItem)
	{
	    int rl, rr;

	    switch (mItem.getItemId())
	    {
	    	case R.id.filter_menu_left:
	    		rl=TlenApp.getSettings().Rotate-90;
	    		
	    		// Left turns step the setting through 0, -90, -180 and -270; one more step, to
	    		// -360, wraps it to 0.
	    		if(rl<-270) rl=0;
	    		
	    		TlenApp.getSettings().setRotate(rl);
	    		// src itself is rotated, so repeated turns add up in the bitmap, while the setting
	    		// only records the total angle for the next launch.
	    		src=ImageProcessing.rotateBmp(src, -90f);
	    		setImage(src, bkgSelected, true);	    		
	    	break;
	    	
	    	// Right turns step the setting through 90, 180 and 270 and wrap at 360 to 0.
	    	case R.id.filter_menu_right:
	    		rr=TlenApp.getSettings().Rotate+90;
	    		if(rr>270) rr=0;   		
	    		
	    		TlenApp.getSettings().setRotate(rr);
	    		src=ImageProcessing.rotateBmp(src, 90f);
	    		setImage(src, bkgSelected, true);
	    	break;
	    	
	    	case R.id.filter_menu_save:
	    		saveImg();
	    	break;
	    	       	
	    	// Home
	        case android.R.id.home:   		  
	    		// A share prompt appears when the counter is 0 or 5; every other exit adds one and
	    		// finishes. Starting from 1, four exits raise it to 5, so the fifth exit prompts
	    		// and resets it to 1.
	    		if((TlenApp.getSettings().SaveCounter==0) || (TlenApp.getSettings().SaveCounter==5)) {
	    			
	    			TlenApp.getSettings().setSaveCounter(1);
	    			
	    			new AlertDialog.Builder(this)
	    		    .setTitle(R.string.lbl_share)
	    		    .setMessage(R.string.dlg_share)
	    		    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
	    		        public void onClick(DialogInterface dialog, int whichButton) {
	    		        	// The positive choice saves and opens the share chooser but does not
	    		        	// finish the activity.
	    		        	Uri uriImg=saveImg();
	    	            	
    						final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
    						final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    						sharingIntent.setType(type);
    						sharingIntent.putExtra(Intent.EXTRA_STREAM, uriImg);
    						startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.lbl_share))); 
	    		        }
	    		    })
	    		    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
	    		        // Only the negative choice closes the screen after the prompt.
	    		        public void onClick(DialogInterface dialog, int whichButton) {
	    		        	finish();
	    		        }
	    		    }).show();
	    		}
	    		else{
	    			TlenApp.getSettings().setSaveCounter(TlenApp.getSettings().SaveCounter+1);	
					finish();
	    		}	    		
	        break;
	    }
	 
	    return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The thumbnail images are reset before the base handling runs, whatever request or result
        // came back.
        setThumbs();
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Dialog id for the progress dialog shown while PostTask runs; onCreateDialog builds it and
     * onPostExecute dismisses it.
     */
    protected static final int SEND_DIALOG = 3;
    
	@Override
    protected Dialog onCreateDialog(int id) {
		ProgressDialog sendDialog;
		switch(id) {
			case SEND_DIALOG:
				sendDialog = new ProgressDialog(this);		
				sendDialog.setMessage("Sending...");
	            return sendDialog; 			
		}
						
		// For any id other than SEND_DIALOG no dialog is created.
		return null;
	}
	
	/**
	 * Placed eyes are kept when the background changes; setBkgs then moves the highlight to the
	 * new thumbnail.
	 */
	private void filterClick(int i){
		bkgSelected=i;
		setImage(src, bkgSelected, false);
    	setBkgs();
	}

    /**
     * Eyes placed on the preview, in placement order; setImage draws them in this order, so later
     * eyes go on top of earlier ones where they overlap.
     */
    private ArrayList<Eye> eyes = new ArrayList<Eye>();
    
    /**
     * Rebuilds the preview from bmpSrc: it first applies each live eye, then blends the chosen
     * background and an optional watermark at tlenRatio. The result is shown and kept in
     * resultBmp, and bmpWidth is updated for touch mapping.
     */
    private void setImage(Bitmap bmpSrc,int bkg, boolean removeEyes) {
    	
    	Drawable drw;
    	// A new list replaces the old one, so removed and placed eyes alike are dropped.
    	if(removeEyes) eyes=new ArrayList<Eye>();   	
    	
    	// Both branches map bkg 1 to 12 to drawables i1 to i12 and send anything else to i1.
    	if(TlenApp.pro()) {
	        if(bkg==1) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i1);
	        else if(bkg==2) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i2);
	        else if(bkg==3) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i3);
	        else if(bkg==4) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i4);
	        else if(bkg==5) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i5);
	        else if(bkg==6) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i6);
	        else if(bkg==7) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i7);
	        else if(bkg==8) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i8);
	        else if(bkg==9) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i9);
	        else if(bkg==10) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i10);
	        else if(bkg==11) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i11);
	        else if(bkg==12) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i12);
	        else drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i1);
    	}
    	else{
    		if(bkg==1) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i1);
	        else if(bkg==2) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i2);
	        else if(bkg==3) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i3);	        
	        else if(bkg==4) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i4);
	        else if(bkg==5) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i5);
	        else if(bkg==6) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i6);
	        else if(bkg==7) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i7);
	        else if(bkg==8) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i8);
	        else if(bkg==9) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i9);
	        else if(bkg==10) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i10);
	        else if(bkg==11) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i11);
	        else if(bkg==12) drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i12);
	        else drw=TlenApp.getContext().getResources().getDrawable(R.drawable.i1);
    	}
        
		Bitmap bkg1= ((BitmapDrawable)drw).getBitmap();		
		
		Bitmap dstBmp=bmpSrc;
		
		// Each ImageProcessing.eye call takes the previous result, so eyes build up on top of one
		// another, and entries marked -1 by a removal are skipped.
		for(int i=0; i<eyes.size(); i++) {			
			Bitmap eye=bmpEyes[eyes.get(i).Type]; 	
    		    		
    		if( ((eyes.get(i).X!=-1) && (eyes.get(i).Y!=-1)) ) {
    			dstBmp=ImageProcessing.eye(dstBmp,eye,eyes.get(i).X,eyes.get(i).Y, eyes.get(i).Size);
    		}	
    	}
		
    	// The watermark is passed as null unless the Wm setting is on.
    	Bitmap watermark=null;
        if(TlenApp.getSettings().Wm) watermark=((BitmapDrawable) TlenApp.getContext().getResources().getDrawable(R.drawable.wm)).getBitmap();
    	
        // If an eye step produced null, the un-eyed source is used so that overlay still gets a
        // bitmap.
        if(dstBmp==null) dstBmp=bmpSrc;
    	dstBmp=ImageProcessing.overlay(dstBmp,bkg1,watermark,tlenRatio);
    	
    	// The touch listener divides by this width, so it has to be set before the next touch.
    	bmpWidth=dstBmp.getWidth();
		
        img.setImageBitmap(dstBmp);	
        resultBmp=dstBmp;
    }
    
    /**
     * Draws a preview of the selected eye on top of resultBmp for dragging; the result is only
     * displayed, and neither resultBmp nor the eye list is changed.
     */
    private void setEyes(int eyeX,int eyeY,int size) {
    	Bitmap dstBmp=ImageProcessing.eye(resultBmp,bmpEye,eyeX,eyeY,size);
    	
    	img.setImageBitmap(dstBmp);	
    }
    
       
    /**
     * All twelve backgrounds are reset first so that exactly one, the selected one, ends up
     * highlighted, or none if bkgSelected is outside 1 to 12.
     */
    private void setBkgs() {
    	img1.setBackgroundResource(R.drawable.iou_contactimg_gradient);
      	img2.setBackgroundResource(R.drawable.iou_contactimg_gradient);
      	img3.setBackgroundResource(R.drawable.iou_contactimg_gradient);
      	img4.setBackgroundResource(R.drawable.iou_contactimg_gradient);
      	img5.setBackgroundResource(R.drawable.iou_contactimg_gradient);
      	img6.setBackgroundResource(R.drawable.iou_contactimg_gradient);
      	img7.setBackgroundResource(R.drawable.iou_contactimg_gradient);
      	img8.setBackgroundResource(R.drawable.iou_contactimg_gradient);
      	img9.setBackgroundResource(R.drawable.iou_contactimg_gradient);
      	img10.setBackgroundResource(R.drawable.iou_contactimg_gradient);
      	img11.setBackgroundResource(R.drawable.iou_contactimg_gradient);
      	img12.setBackgroundResource(R.drawable.iou_contactimg_gradient);
      	
	  	if(bkgSelected==1) {
	  		img1.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
	  	}
	  	else if(bkgSelected==2) {
	  		img2.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
	  	}
	  	else if(bkgSelected==3) {
	  		img3.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
	  	}
	  	else if(bkgSelected==4) {
	  		img4.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
	  	}
	  	else if(bkgSelected==5) {
	  		img5.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
	  	}
	  	else if(bkgSelected==6) {
	  		img6.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
	  	}
	  	else if(bkgSelected==7) {
	  		img7.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
	  	}
	  	else if(bkgSelected==8) {
	  		img8.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
	  	}
	  	else if(bkgSelected==9) {
	  		img9.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
	  	}	
	  	else if(bkgSelected==10) {
	  		img10.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
	  	}	
	  	else if(bkgSelected==11) {
	  		img11.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
	  	}	
	  	else if(bkgSelected==12) {
	  		img12.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
	  	}
    }
              
    /**
     * Writes resultBmp as a JPEG to a subfolder of the public pictures directory, shows the folder
     * in a toast, deletes any cached thumbnail with the same name, registers the file with the
     * media store and returns the Uri from ImageProcessing.saveImg.
     */
    private Uri saveImg() {
    	Uri result;    	
    	
    	File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
		          Environment.DIRECTORY_PICTURES), "Tlenogram");
    	File thumbStorageDir = new File(Environment.getExternalStoragePublicDirectory(
		          Environment.DIRECTORY_PICTURES), "Tlenogram"+File.separator+"thumb");

    	// The file name has one-second resolution, so two saves within the same second produce the
    	// same name.
    	timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String filename="IMG_"+timestamp+".jpg";        		
		
		// Whatever setImage last produced is saved; the live drag preview from setEyes is not
		// included.
		result=ImageProcessing.saveImg(resultBmp,filename,mediaStorageDir);
		
		String s=getResources().getString(R.string.lbl_saved)+" ";
    	Toast.makeText(TlenApp.getContext(), s+mediaStorageDir.toString(), Toast.LENGTH_LONG).show();
    	
    	File newImg=new File(mediaStorageDir, filename);    	
    	File thumb=new File(thumbStorageDir, filename);   
    	// A stale thumbnail in the thumb subfolder under this name is removed so that it is not
    	// shown for the new image.
    	if(thumb.exists()) thumb.delete();
    	
    	// The file is inserted into the media store so gallery apps can list it.
    	addImageGallery(newImg);
    	
    	return result;
    }
    
    /**
     * Inserts a MediaStore row that holds only the absolute path and the image/jpeg type.
     */
    private void addImageGallery(File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		getContentResolver().insert(
		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
    
    
    
    private void setThumbs(){
    	img1.setImageResource(R.drawable.i1t);
    	img2.setImageResource(R.drawable.i2t);
    	img3.setImageResource(R.drawable.i3t);
    	img4.setImageResource(R.drawable.i4t);
    	img5.setImageResource(R.drawable.i5t);
    	img6.setImageResource(R.drawable.i6t);
    	img7.setImageResource(R.drawable.i7t);
    	img8.setImageResource(R.drawable.i8t);
    	img9.setImageResource(R.drawable.i9t);
    	img10.setImageResource(R.drawable.i10t);
    	img11.setImageResource(R.drawable.i11t);
    	img12.setImageResource(R.drawable.i12t);    	
    }
    
    /**
     * Rebuilds the four eye thumbnails at the size the slider currently gives and sets bmpEye to
     * the selected type; imgEye1 always gets the removal icon.
     */
    private void setEyeThumbs() {    	
    	Bitmap eyeThumbBkg= ((BitmapDrawable) TlenApp.getContext().getResources().getDrawable(R.drawable.eyebkg)).getBitmap();
    	// This uses the same size formula as the touch listener, so the thumbnails match what a
    	// new placement will look like.
    	int eyeSize=(int) Math.round((slider1.getProgress()+100)/355.0*130.0);
    	
    	bmpEye=bmpEyes[eyeSelected];
    	
    	imgEye1.setImageBitmap(((BitmapDrawable) TlenApp.getContext().getResources().getDrawable(R.drawable.eyeremove)).getBitmap());
    	
    	try{
    		imgEye2.setImageBitmap(ImageProcessing.eyeThumb(eyeThumbBkg, bmpEyes[0], eyeSize));
        	imgEye3.setImageBitmap(ImageProcessing.eyeThumb(eyeThumbBkg, bmpEyes[1], eyeSize));
        	imgEye4.setImageBitmap(ImageProcessing.eyeThumb(eyeThumbBkg, bmpEyes[2], eyeSize));
        	imgEye5.setImageBitmap(ImageProcessing.eyeThumb(eyeThumbBkg, bmpEyes[3], eyeSize));
    	}
    	catch (Exception e){
    		imgEye2.setImageResource(R.drawable.eye1);
    		imgEye3.setImageResource(R.drawable.eye2);
    		imgEye4.setImageResource(R.drawable.eye3);
    		imgEye5.setImageResource(R.drawable.eye4);
    	}
    	
    }
    
    private void setEyeThumbsSelection(){
    	imgEye1.setBackgroundResource(R.drawable.iou_contactimg_gradient);
    	imgEye2.setBackgroundResource(R.drawable.iou_contactimg_gradient);
    	imgEye3.setBackgroundResource(R.drawable.iou_contactimg_gradient);
    	imgEye4.setBackgroundResource(R.drawable.iou_contactimg_gradient);
    	imgEye5.setBackgroundResource(R.drawable.iou_contactimg_gradient);
    	
    	// The highlight is offset by one because imgEye1 is the clear-all button: type 0 lights
    	// imgEye2, and so on up to type 3 on imgEye5.
    	if(eyeSelected==0) imgEye2.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
    	else if(eyeSelected==1) imgEye3.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
    	else if(eyeSelected==2) imgEye4.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
    	else if(eyeSelected==3) imgEye5.setBackgroundResource(R.drawable.iou_contactimg_gradient_selected);
    }
    
    /**
     * account supplies the user id for every Api call, and commentToPost carries the dialog text
     * into PostTask.
     */
    Account account=new Account();
    private String commentToPost="";
    
    /**
     * Asks for a wall-post comment; both buttons start the upload, OK with the typed text and
     * cancel with no comment.
     */
    protected void showCommentDialog() {
    	
    	LayoutInflater li = LayoutInflater.from(TlenApp.getContext());
        View layout = li.inflate(R.layout.dlg_comment, null);
        
        final EditText txt=(EditText) layout.findViewById(R.id.dlg_comment_txt);
    	
    	new AlertDialog.Builder(this)
    	.setTitle("Комментарий")
    	.setView(layout)
    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {            
    		public void onClick(DialogInterface dialog, int whichButton) {
    			// The progress dialog is shown before the task starts, and onPostExecute takes it
    			// down.
    			commentToPost=txt.getText().toString();
    			
    			dialog.dismiss();
    			showDialog(SEND_DIALOG);
    			new PostTask().execute(Filter.this);
    		}
    	})
    	.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {           
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    			
    			showDialog(SEND_DIALOG);
    			
    			// null tells PostTask to post without a comment.
    			commentToPost=null;
    			new PostTask().execute(Filter.this);    			
    		}
    	}) 
    	.show();
    }
        
    /**
     * Uploads the last saved image to a wall in the background and reports success as a Boolean to
     * onPostExecute.
     */
    private class PostTask extends  AsyncTask<SherlockActivity, Void, Boolean> {

		@Override
		protected Boolean doInBackground(SherlockActivity... activity) {
			
			try {	    			
				// Posting resets the exit counter, so the share prompt on leaving starts counting
				// again.
				TlenApp.getSettings().setSaveCounter(1);
				
				// The upload server is requested first, because the upload response fields feed
				// saveWallPhoto.
				String wallUploadServer=api.photosGetWallUploadServer(account.user_id, null);
            	
            	File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
    		          Environment.DIRECTORY_PICTURES), "Tlenogram");    	
            			
            	String filename="IMG_"+timestamp+".jpg";   
            	File file=new File(mediaStorageDir, filename);
            	
            	// The file is found by rebuilding the name from timestamp, so it has to match the
            	// last saveImg.
            	JSONObject res=Api.openUrl(wallUploadServer, "POST", file);
            	
            	String photo=res.getString("photo");
            	String server=res.getString("server");
            	String hash=res.getString("hash");
            	
            	// The photo is saved with the server, photo and hash fields from the upload
            	// response; only the first returned photo is used.
            	ArrayList<Photo> photos=api.saveWallPhoto(server, photo, hash, account.user_id, 0L);
            	
            	// The attachment string takes the form photo<user id>_<photo id>.
            	String s="photo"+String.valueOf(account.user_id)+"_"+String.valueOf(photos.get(0).pid);
            	
            	// Outside the pro mode a link is appended as a second, comma-separated attachment
            	// item.
            	if(!TlenApp.pro()) s=s+",http://photofilter-app.example";
            	
            	ArrayList<String> atts=new ArrayList<String>();
            	atts.add(s);
            	
            	// an empty comment is posted as no comment
            	String comment=null;
            	if(commentToPost!=null && !commentToPost.equalsIgnoreCase("")) comment=commentToPost;
				
            	api.createWallPost(account.user_id, comment , atts, null, false, false, false,null,null,null,null);
            	
            	// The comment is cleared only after a successful post, so after a failure the next
            	// run would reuse it.
            	commentToPost=null;
            	return true;
			} 
			catch (MalformedURLException e) {
				e.printStackTrace();				
			} 
			catch (IOException e) {
				e.printStackTrace();				
			} 
			catch (JSONException e) {
				e.printStackTrace();				
			} 
			catch (KException e) {
				e.printStackTrace();
			}
			
			// A caught failure returns false, and onPostExecute tells the user.
			return false;
		}
		
		 @Override
         protected void onPostExecute(Boolean result) {
			 // Any exception from dismissing the dialog is ignored, for example when it is no
			 // longer showing.
			 try{
				 dismissDialog(SEND_DIALOG);		 
			 }
			 catch (Exception e) {}
			 // Only a false result shows the failure toast; a successful post gives no message.
			 if(!result) Toast.makeText(TlenApp.getContext(), R.string.lbl_post_failed, Toast.LENGTH_LONG).show();
         }
    }    
}
