/*
 * Downloads a JSON array of banners in the background and, back on the UI thread, adds one
 * thumbnail per entry to a table. Each entry fills in the thumbnail's image, description and click
 * target. doInBackground reads the first URL through WebGetter and parses the reply. If the reply
 * cannot be parsed, the result is null and no thumbnail is added. Each image is loaded by its own
 * ReadImageFromServer task, and tapping it opens the entry's clickURL.
 */
package com.PelvoVan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// AsyncTask<Params, Progress, Result> 
class AsyncGetBanners extends AsyncTask<String, Void, JSONArray> 
{
	private String TAG = "AsyncGetBanners";
	View mBannersContainer=null;
	Context mContext = null;
	
	AsyncGetBanners(View bannersContainer, Context context)
	{
		mBannersContainer = bannersContainer;
		mContext = context;		
	}
	
	protected JSONArray doInBackground(String... urls) 
	{
		// Only the first URL passed to execute is read; any others are ignored.
		JSONArray bannerJason= getBannerJson(urls[0]);
		return bannerJason;
	}
	
	JSONArray getBannerJson(String Url)  
	{
		String strFromServer = WebGetter.ReadFromWeb(Url);
		JSONArray array = null;
		try 
		{
			// When parsing fails, array stays null, which onPostExecute treats as nothing to show.
			array = new JSONArray(strFromServer);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		return array;
	}
	
	// this is called when doInBackground() is finished
	protected void onPostExecute(JSONArray josnArr)
	{
		if(josnArr == null)
		{
			return;
		}
		ThumbsPage thumbsPage = new ThumbsPage(mContext, (TableLayout)mBannersContainer);
		for(int ind=0; ind<josnArr.length(); ind++)
		{
			// The thumb is added before the entry is read, so an entry with a missing field keeps
			// its thumb but stops being filled at that field; the loop then goes on with the next
			// index.
			try 
			{
				View banner = thumbsPage.ShowNewThumb(null, ind);
				
				JSONObject jsonObj = josnArr.getJSONObject(ind);				
				// Update image
				new ReadImageFromServer(banner.findViewById(R.id.thumbImage)).execute(jsonObj.getString("image"), "100");				
				TextView textView = (TextView)banner.findViewById(R.id.thumbDesc);				
				// Update desc
				textView.setText(jsonObj.getString("desc"));
				// Update the click action
				SetBannerAction(banner.findViewById(R.id.thumbImage), jsonObj.getString("clickURL"));
			} 
			catch (JSONException e) 
			{
				Log.e(TAG, e.toString());
			}		
		}
	}
	
	private void SetBannerAction(View imageView, final String url)
	{
		imageView.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View arg0) 
        	{
                // The URL is captured per banner, so each image opens its own entry's address.
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                mContext.startActivity(intent);
            }
        });       
	}
}
