/*
 * Downloads an image in the background and shows it, scaled, in the view given to the constructor,
 * which must be an ImageView. execute() takes two strings: the image URL, then the target width as
 * a decimal integer. doInBackground runs GetBitMap off the UI thread, and onPostExecute then puts
 * the result into the view on the UI thread. A failed download reaches the view as a null bitmap.
 */
package com.PelvoVan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/****************************************************************
 * Asynchronic class to get image from server
 ****************************************************************/
class ReadImageFromServer extends AsyncTask<String, Void, Bitmap>
{ 
	private Context m_Context;
	private View m_ImageView = null;
	private String TAG = "ReadImageFromServer";
    
    ReadImageFromServer(View imageView)
    {
    	// Kept as a plain View and cast only in onPostExecute, so passing a non-ImageView fails
    	// there with a ClassCastException.
    	m_ImageView = imageView;
    }
    
    @Override
    protected void onPreExecute() 
    {
    } 
 
    @Override
    protected Bitmap doInBackground(String... params) 
    {
    	String imageUrl = params[0];
    	String maxWidthStr = params[1];
    	// params[1] must parse as an int, or parseInt throws NumberFormatException inside the
    	// background task.
    	int maxWidth = Integer.parseInt(maxWidthStr);
    	return GetBitMap(imageUrl, maxWidth) ;
    }

    @Override    
    protected void onPostExecute(Bitmap bMap) 
    {        
    	ImageView imageView = (ImageView)m_ImageView;
    	// A null bitmap clears the image, but the view is still made visible on the next line.
    	imageView.setImageBitmap(bMap);
    	imageView.setVisibility(View.VISIBLE);
    }
    
    private Bitmap GetBitMap(String imageUrl, int MaxWidth)
    {
        try 
        {
            URL url = new URL(imageUrl);        		
            Bitmap bitmap = null;
            InputStream in = null;
            BufferedInputStream buf = null;
            int retry = 0;
            // This makes up to three decode attempts, each on a new connection, pausing 350 ms after
            // each one that yields no bitmap.
            do
            {
                /* Open new connection: a retry can't read the used stream again */
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                /* Using InputStream to get raw data */
            	in = c.getInputStream();
	            buf = new BufferedInputStream(in);
	            // decodeStream returns null rather than throwing when the bytes are not a
	            // decodable image, so null is what drives the retry.
	            bitmap = BitmapFactory.decodeStream(buf);
                if (bitmap == null)
                {
                	buf.close();
                	try {
						Thread.sleep(350);
					} catch (InterruptedException e) {
		                Log.e(TAG, e.toString());
					}
                }
            }
            while ((bitmap == null) && (++retry < 3));
            if (bitmap != null)
            {		
                int newWidth = MaxWidth;
	            // Height follows the source aspect ratio. A 400x300 image with MaxWidth 200 gives
	            // a factor of 0.75 and a height of 150. Smaller images are scaled up the same way.
	            float widthToHeightFactor = (float)bitmap.getHeight() / bitmap.getWidth();
	            int newHeight = (int)(newWidth * widthToHeightFactor);
	            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);                
            }               
        	if (in != null) {in.close();}
        	if (buf != null) {buf.close();}
        	return bitmap;
        }
        catch (IOException e) 
        {
        	// A malformed URL also lands here, since MalformedURLException is an IOException.
        	Log.e(TAG, e.toString());
        	return null;
        }	           
    }
};
