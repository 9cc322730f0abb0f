/*
 * Fetches a JSON configuration in the background and copies its AlboBanners flag into the struct
 * returned by getConfiguration. When done, it sends the constructor's Handler a Message whose arg1
 * is 0 on success or -1 when the reply cannot be parsed.
 */
package com.PelvoVan;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class Configuration extends AsyncTask<String, Void, String> {
	ConfigurationStruct	m_Configuration = null;
	private String TAG = "Configuration";
	private Handler mHandler = null;
	
	public class ConfigurationStruct
	{
		boolean AlboBanners;
	}
	
	Configuration(Handler handler)
	{
		mHandler = handler;		
		m_Configuration = new ConfigurationStruct();
	}
	
	@Override
	protected String doInBackground(String... params) 
	{
		String fromServer = "";
		// Stops at the first non-empty reply; after three empty reads the empty string is
		// returned, fails to parse and is reported as -1.
		for (int retry=0; retry<3 && fromServer.length() == 0; retry++)
		{
			fromServer = WebGetter.ReadFromWeb(params[0]);
			if(fromServer.length() == 0)
			{
				Log.e(TAG, "Configuration: retry:" + retry);
			}
		}
		
		return fromServer;
	}
	
	 // to be called on Main UI
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(result!=null)
        {
        	try {
				JSONObject json = new JSONObject(result);
				
				// A missing key leaves AlboBanners at its default, false.
				if(json.has("AlboBanners"))
					m_Configuration.AlboBanners = json.getBoolean("AlboBanners");
				
				// Tell the handler that the configuration was read
				Message msg = new Message();
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
				
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				// If error we send a failure to the main UI, that might want to know
				Message msg = new Message();
				msg.arg1 = -1;
				mHandler.sendMessage(msg);
			}
        }
    }
    
    public ConfigurationStruct getConfiguration()
    {
    	return m_Configuration; 
    }
}
