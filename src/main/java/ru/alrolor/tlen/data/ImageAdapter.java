/*
 * Supplies a grid with square thumbnails of the photos saved in the public Pictures/Tlenogram
 * folder. The constructor does all the file work up front: it lists files whose names start with
 * IMG, creates any missing thumbnail in the thumb subfolder, and fills two parallel arrays.
 * getItem hands out the thumbnail Uri for display, while getUri gives the full photo at the same
 * position. getView decodes that thumbnail again each time a cell is bound.
 */
package ru.alrolor.tlen.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import ru.alrolor.tlen.R;
import ru.alrolor.tlen.SquareImageView;

public class ImageAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Thumbnail Uris; index i matches fullUris[i].
	 */
	private Uri[] uris;
	private Uri[] fullUris;
	/**
	 * True when no IMG file was found or either folder is missing.
	 */
	public boolean isEmpty = false;
	
	public static class ViewHolder {
		
		public SquareImageView imageView;
	}
	
	public ImageAdapter(Context c) {
		
		mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		File thumb = null;
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Tlenogram");
		File thumbStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Tlenogram" + File.separator + "thumb");
		// Both folders must already exist, because the constructor creates neither; otherwise the
		// adapter starts empty.
		if  (mediaStorageDir.exists() && thumbStorageDir.exists())
		{
	        File[] files = mediaStorageDir.listFiles(new FilenameFilter() { 
	            public boolean accept(File dir, String name) { 
	                return name.startsWith("IMG");
	            }
	        });
	        // listFiles gives null when the folder can't be read; it then lists as empty.
	        if (files == null) files = new File[0];
	        // Sorts by path, and the loop below walks from the end so the last name in sort order
	        // comes first.
	        Arrays.sort(files);
	        
	        uris = new Uri[files.length];
	        fullUris = new Uri[files.length];
	        
	        // Новые снимки идут первыми
	        for (int i = files.length - 1; i >= 0; i--)
	        {
	        	thumb = new File(thumbStorageDir, files[i].getName());
	        	
	        	// Превьюшка не создана
	        	if (!thumb.exists())
	        	{
		        	Uri uri = Uri.fromFile(files[i]);
		        	Bitmap srcBmp = ImageProcessing.decodeSampledBitmapFromResource(uri, 200, 200); 
			        
			        String filename = files[i].getName();
					ImageProcessing.saveImg(srcBmp, filename, thumbStorageDir);
					
					thumb = new File(thumbStorageDir, files[i].getName());
	        	}
	        	
	        	// Reverses the order: with 3 files, i = 2 fills index 0 and i = 0 fills index 2.
	        	uris[files.length - 1 - i] = Uri.fromFile(thumb); 
	        	fullUris[files.length - 1 - i] = Uri.fromFile(files[i]);
	        }
		}
		else
		{
			uris = new Uri[0];
			fullUris = new Uri[0];
		}

		if (uris.length == 0)
			isEmpty = true;
	}
		
	public int getCount() {
		
		return uris.length;
	}

	public Object getItem(int position) {
		
		return uris[position];
	}

	public Uri getUri(int position) {
		
		return fullUris[position];
	}	
	
	/**
	 * Every position reports id 0.
	 */
	public long getItemId(int position) {
		
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		if (convertView == null) {
			 
			convertView = mInflater.inflate(R.layout.imgitem, null);
			
			holder = new ViewHolder();
			holder.imageView = (SquareImageView)convertView.findViewById(R.id.list_img);
			convertView.setTag(holder);
		}
		else {
			
			holder = (ViewHolder)convertView.getTag();
		}
		
        Uri uri = (Uri)getItem(position);
        
        // Decodes on the UI thread for every bind, with no cache.
        Bitmap srcBmp = ImageProcessing.decodeSampledBitmapFromResource(uri, 200, 200); 
        holder.imageView.setImageBitmap(srcBmp);        
        
		return convertView;
	}

    /**
     * Decodes the Uri kept in the view's tag in the background, then sets full alpha and the
     * bitmap on the UI thread; the caller must put a Uri in the tag first.
     */
    private class LoadTask extends AsyncTask<SquareImageView, Void, Bitmap>
    {	
    	private SquareImageView sqimg;
    	
    	protected Bitmap doInBackground(SquareImageView... img)
    	{
    		Bitmap bmp = null;
    		
    		sqimg = img[0];
            Uri uri = (Uri)img[0].getTag();
            
            bmp = ImageProcessing.decodeSampledBitmapFromResource(uri, 200, 200); 
            
    		return bmp;
    	}
    	
    	protected void onPostExecute(Bitmap result)
    	{
    		sqimg.setAlpha(255);
    		sqimg.setImageBitmap(result);
    	}    	
    }	
}
