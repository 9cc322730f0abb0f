package com.PelvoVan;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A thread that sends the user's score to the server and reads back the JSON reply
 */
public class StatisticsGetter extends Thread 
{
		/**
		 * These public flags are written by run() and polled by other threads, so they are volatile.
		 * m_Running turns false when run() has finished.
		 */
		public volatile boolean m_ComunicationFailure = false;
		public volatile boolean m_Running = true;	
		private static final String TAG = "Statistics Getter";
		volatile JSONObject m_JsonObject = null;
		String m_UserId;
		String m_Score;

		/**
		 * Default constructor
		 * @param UserScore The score that the user got in the last round he played
		 */
		StatisticsGetter(String UserScore, String UserId)
		{
			m_UserId = UserId;
			m_Score = UserScore;
		}
		
		/**
		 * This reads byte by byte until end of stream and does not close is.
		 */
		public static byte[] convertInputStreamToByteArray(InputStream is) throws IOException 
		{
		    BufferedInputStream bis = new BufferedInputStream(is);
		    ByteArrayOutputStream buf = new ByteArrayOutputStream();
		    int result = bis.read();
		    while(result != -1) 
		    {
		      buf.write(result);
		      result = bis.read();
		    }
		    return buf.toByteArray();
		}
		
		public void run() 
		{
			// ReadFromWeb returns "" on any failure, and the loop makes at most two requests.
			int ReadFromWebCnt = 0;
			String receivedText;
		    do
		    {
				// The score and user id are appended to the query without URL encoding.
				String url = WebGetter.m_SiteUrl +"/addscoreapi.aspx?score="+m_Score+"&udid="+m_UserId; 
				receivedText = ReadFromWeb(url); 
				ReadFromWebCnt++;
				Log.d(TAG, String.valueOf(ReadFromWebCnt));
		    }				
		    while((receivedText.length() == 0) && (ReadFromWebCnt<2));
		    
			// When both reads fail, or the JSON is invalid, m_ComunicationFailure is set and
			// getEntry keeps returning null.
			if (receivedText.length() == 0)
			{
				Log.e(TAG, "Tried to read from web without success!");
				m_ComunicationFailure = true;
			}
			else try
			{
				Log.d(TAG, receivedText);
				m_JsonObject = new JSONObject(receivedText);
			}
			catch(IllegalStateException e)
			{
				Log.e(TAG, "Http IllegalStateException");
				m_ComunicationFailure = true;
			}
			catch(JSONException e) 
			{
				Log.e(TAG, "JSONException");
				m_ComunicationFailure = true;
			}				
			m_Running = false;
		}	
		
		/**
		 * This returns null until run() has parsed a reply.
		 */
		public JSONObject getEntry()
		{
			return(m_JsonObject);
		}
		    
		//Reads a string from the web
		public static String ReadFromWeb(String Url)
		{
		    try 
		    {
		    	// The connect timeout is 3 s and the read timeout 5 s. That bounds each attempt,
		    	// apart from further waits between data chunks.
		    	HttpParams httpParameters = new BasicHttpParams();
		    	// Set the timeout in milliseconds until a connection is established.
		    	int timeoutConnection = 3000;
		    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    	// Set the default socket timeout (SO_TIMEOUT) 
		    	// in milliseconds which is the timeout for waiting for data.
		    	int timeoutSocket = 5000;
		    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    	
		    	DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		    	// The JVM's proxy setting (http.proxyHost, http.proxyPort) applies to these requests too
		    	client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
				HttpGet request = new HttpGet();
			    request.setURI(new URI(Url)); 
				HttpResponse response = client.execute(request);
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuilder builder = new StringBuilder();
				// readLine drops the line breaks, so a multi-line reply is joined into one line
				// before parsing.
				for(String line = null; (line = bufferReader.readLine()) != null;) 
				{
				      builder.append(line); 
				}
				bufferReader.close();
				return builder.toString();
		    }
		    catch (URISyntaxException e)
		    {
				 Log.e(TAG, " URISyntaxException");
		    }
		    catch (IOException e)
		    {
		    	Log.e(TAG, "IOException. jason or http");	    	 
		    }
		    catch (IllegalStateException e)
		    {
				  Log.e(TAG, "Http IllegalStateException");
		    }  
		    // Every caught error produces "", which callers treat as failure.
		    return "";
		}    		    
}
