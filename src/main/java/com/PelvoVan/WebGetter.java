/*
 * Runs a background thread that keeps a small buffer of quiz questions, as JSON objects, and their
 * images fetched from the server. run() tops the buffer up to three questions, retrying each text
 * fetch up to four times and each image decode up to three times, then sleeps for a second before
 * checking again. The image of a question goes into m_BitmapQ, and the JSON goes into
 * m_QuestionsQ. A consumer thread calls getEntry, which waits for a question, and then getBitMap.
 * Any failed fetch sets m_ComunicationFailure, which consumers poll.
 */
package com.PelvoVan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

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
 * A thread dedicated for reading questions and bit maps from web
 */
public class WebGetter extends Thread 
{
		/**
		 * m_CachedQuestions counts questions fetched and not yet taken. run() refills up to
		 * NUM_OF_CACHED_QEUSTIONS (3), and getEntry decrements it. Both threads change it, so
		 * it is atomic, and the questions' queue is a concurrent one.
		 */
		private AtomicInteger m_CachedQuestions = new AtomicInteger(0);
		private static final int NUM_OF_CACHED_QEUSTIONS = 3;
		private Queue<JSONObject> m_QuestionsQ = new ConcurrentLinkedQueue<JSONObject>();
		/**
		 * Not a concurrent queue, so every access is guarded by the m_BitmapBusy flag.
		 */
		private Queue<Bitmap> m_BitmapQ = new LinkedList<Bitmap>();
		public volatile boolean m_ComunicationFailure = false;
		/**
		 * run() keeps refilling while this is true. Since it is public and volatile, another
		 * thread can clear it to stop the loop after the current pass.
		 */
		public volatile boolean m_Running = true;	
		/**
		 * Writers take this flag, atomically, before touching m_BitmapQ, both here and in getBitMap.
		 */
		private AtomicBoolean m_BitmapBusy = new AtomicBoolean(false);
		/**
		 * Base address for server calls, also used by StatisticsGetter to build its score URL.
		 */
		public static final String m_SiteUrl = "http://203.0.113.10/(S(djglqhvjwu0jtsr1zwyplwhv))/";
		private static final String TAG = "WebGetter";

		/**
		 * Default constructor
		 * @param callerActivity An instance of the calling activity 
		 */
		WebGetter(PelvoVan1Activity callerActivity)
		{
		}
		
		/**
		 * Reads one byte at a time until end of stream and keeps the whole stream in memory.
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
			while (m_Running)
			{
				while(m_CachedQuestions.get()<NUM_OF_CACHED_QEUSTIONS)
			    {
					String receivedText;
					int ReadFromWebCnt = 0;
				    do
				    {
						String url = m_SiteUrl+"/jsonapiq.aspx";
						receivedText = ReadFromWeb(url);  
						ReadFromWebCnt++;
				    }
				    while((receivedText.length() == 0) && (ReadFromWebCnt<4));
				    
					// Labels the whole if/else, so break readQuestion skips the rest of it and
					// lands on the count increment after it.
					readQuestion:
					if (receivedText.length() == 0)
					{
						Log.e(TAG, "Tried to read from web without success!");
						m_ComunicationFailure = true;
					}
					else try
					{
						Log.d(TAG, receivedText);
						JSONObject json = new JSONObject(receivedText);
						//Get the image
						String image = json.getString("picture");
							
						if (image.length() > 0)
						{
							try
							{
								// The picture value is used as a path appended to the host.
								URL u = new URL("http://203.0.113.10"+image);
								int counter = 0;
								Bitmap bMap;
								do
								{
									HttpURLConnection c = (HttpURLConnection)u.openConnection();
									if (c ==null)
										Log.e(TAG, "HttpURLConnection is null!");
									InputStream in = c.getInputStream();
									if (in ==null)
										Log.e(TAG, "InputStream is null!");
									bMap = BitmapFactory.decodeStream(new FlushedInputStream(in));
									if (bMap == null)
										Log.e(TAG, "BitmapFactory is null! \n" + image);
									counter++;
									if (in != null) in.close();
									// This is a 10 ms pause before the next decode attempt.
									if (bMap == null) sleep(10);
								}
								while(((bMap == null)) && (counter < 3));
								
								if (bMap == null)
								{
									Log.e(TAG, "bMap is null, taking other question!!");
									// Together with the increment at the end of the pass, this nets
									// zero, so the slot is fetched again.
									m_CachedQuestions.decrementAndGet();
									break readQuestion;
								}
								while(!m_BitmapBusy.compareAndSet(false, true));
								m_BitmapQ.add(bMap);
								m_BitmapBusy.set(false);
							} 
							catch (MalformedURLException e) 
							{
								Log.e(TAG, e.toString());
								m_ComunicationFailure = true;
							}
							catch (IOException e)
							{
								// After a failed image fetch, the JSON question is still queued at
								// the next step.
								Log.e(TAG, e.toString());
								m_ComunicationFailure = true;
							} 
							catch (InterruptedException e)
							{
								Log.e(TAG, e.toString());
								m_ComunicationFailure = true;
							}
						}
						else
						{
							Log.e(TAG, "Did not get image at picture field!!");
						}
						m_QuestionsQ.add(json);
					}
					catch(IllegalStateException e)
					{
						Log.e(TAG, "Http IllegalStateException");
					}
					catch(JSONException e) 
					{
						Log.e(TAG, "JSONException");
					}
					// Runs on every pass, failures included. For a failed image, it cancels out
					// the earlier decrement.
					m_CachedQuestions.incrementAndGet();
			    }	
				//If we finished to read the questions, go to sleep
				try { sleep(1000); } catch (InterruptedException e) { Log.d(TAG,"sleep failed"); e.printStackTrace();}
			}	
		}	
		
		public JSONObject getEntry()
		{	
			JSONObject object = null;
	    	int retries = 0;
	    	while((m_QuestionsQ.size() == 0) && (retries < 30))
	    	{
	    		retries++;
	    		try
	    		{
		    	    // sleep is static, so this pauses the calling consumer thread, not the
		    	    // WebGetter thread.
		    	    sleep(200);
		    	    Log.d(TAG, "waiting to m_QuestionsQ.size() " + m_QuestionsQ.size());
		    	    // Gives up early as soon as the fetching thread has reported a failure.
		    	    if (m_ComunicationFailure == true)
		    	    	return(object);
	    		}
	    		catch(InterruptedException e)
	    		{
	    			Log.e(TAG, e.toString());
	    		}
	    	}
			// With 30 tries of 200 ms each, a caller waits about 6 seconds before failure is
			// declared and null is returned.
			if (retries == 30)
				m_ComunicationFailure = true;
			else
			{
				// Lowering the count lets run() fetch a replacement on its next pass.
				m_CachedQuestions.decrementAndGet();
				object = m_QuestionsQ.remove();
			}
			return(object);
		}
		
		public Bitmap getBitMap()
		{
			Bitmap bMap;
			// An empty queue is reported as a communication failure, and null is returned without
			// waiting.
			if (m_BitmapQ.size() == 0)
			{
				m_ComunicationFailure = true;
				bMap = null;
				Log.e(TAG, "No bitmap found!!");
			}
			else
			{
				while(!m_BitmapBusy.compareAndSet(false, true));
				bMap = m_BitmapQ.remove();
				m_BitmapBusy.set(false);				
			}
	    	return(bMap);
		}
		
		//Reads a string from the web
		public static String ReadFromWeb(String Url)
		{
		    try 
		    {
		    	HttpParams httpParameters = new BasicHttpParams();
		    	// Set the timeout in milliseconds until a connection is established.
		    	int timeoutConnection = 3000;
		    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    	// Set the default socket timeout (SO_TIMEOUT) 
		    	// in milliseconds which is the timeout for waiting for data.
		    	int timeoutSocket = 5000;
		    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    	
		    	// A new client is built for each call, with a 3 s limit to connect and a 5 s limit
		    	// between received data.
		    	DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		    	// The JVM's proxy setting (http.proxyHost, http.proxyPort) applies to these requests too
		    	client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
				HttpGet request = new HttpGet();
			    request.setURI(new URI(Url)); 
				HttpResponse response = client.execute(request);
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuilder builder = new StringBuilder();
				// readLine strips line endings, so a multi-line reply comes back joined into one
				// line.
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
		    // Reached only after a caught exception, so callers treat "" as a failed fetch.
		    return "";
		}
}
