package com.PelvoVan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class HighScore extends Activity {
	private final static int NUM_OF_HIGH_SCORES = 10; // Setting the number of high scores we want to present
	private static final String TAG = "HighScore";
	
	private HighScoreEntry[] m_HighScoreArr;
	private int m_NumOfHighScores = 0;
	public boolean m_ComunicationFailure = false;
	
	private void ReadHighScoreTable(HighScoreEntry[] HighScoreArr)
	{
		int ReadFromWebCnt = 0;
		String receivedText = "";
		do                                           	
		 {
			String url = WebGetter.m_SiteUrl + "/jsonApiScores.aspx";

			receivedText = WebGetter.ReadFromWeb(url);                			  
		    ReadFromWebCnt++;
		 }while(receivedText.length() == 0 && ReadFromWebCnt<2);
		
		if(receivedText.length() == 0)
		{
			Log.e(TAG, "Tried to read from web without success!");
			m_ComunicationFailure = true;
		}
		else
		{
			try 
			 {                			  
				 receivedText = receivedText.replace("\"\"\"\"", "\"\"");
			 	 JSONObject json = new JSONObject(receivedText);
			 	 
	             m_NumOfHighScores = Integer.parseInt(json.getString("TotalAmount"));
			 	m_NumOfHighScores = m_NumOfHighScores <= NUM_OF_HIGH_SCORES ? m_NumOfHighScores : NUM_OF_HIGH_SCORES;
				 for(int ind=0; ind< m_NumOfHighScores; ind++){
					    	HighScoreArr[ind].UserName = json.getString("Uname"+(ind+2)).replace("&#39;", "\'").replace("&amp;","&");
			            	HighScoreArr[ind].Score = json.getString("Uscore"+(ind+2)).replace("&#39;", "\'").replace("&amp;","&");
				   }	                            	                          
			 }
	         catch (JSONException e) {
			 	Log.e(TAG, "JSON error!");
			 	Log.e(TAG, e.toString());
			 	finish();			 	
			}			
		}
	}
 
	
	int GetMinHighScore()
	{
		// Score of the last entry in the high score table
		int lastEntry = (m_NumOfHighScores < NUM_OF_HIGH_SCORES)? m_NumOfHighScores-1 : NUM_OF_HIGH_SCORES-1;
		int minValue = 0;
		// An empty table has no last entry, and any score enters it
		if(lastEntry >= 0 && m_HighScoreArr.length > lastEntry)
		{
			try {
				minValue = Integer.parseInt(m_HighScoreArr[lastEntry].Score);
			} catch (Exception e) {
				Log.e(TAG, "GetMinHighScore could not parse int of highscore");				
				minValue = 999999;
			}
		}
		else
		{
			minValue = 0;
		}
		
		return minValue;
	}
	
	public void ReadAndStoreHighScore()
	{
		// Building the high score array
		m_HighScoreArr = new HighScoreEntry[NUM_OF_HIGH_SCORES];
		for(int ind=0; ind<NUM_OF_HIGH_SCORES; ind++)
		{
			m_HighScoreArr[ind] =  new HighScoreEntry();
		}
       
       ReadHighScoreTable(m_HighScoreArr);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.high_score);
        // The table is read off the UI thread, and shown when it has arrived
        new AsyncTask<Void, Void, Void>() {
        protected Void doInBackground(Void... params) {
        ReadAndStoreHighScore();
        return null;
        }
        protected void onPostExecute(Void result) {
        TextView tv;
        
    	// Adding the highscore on a table view
        TableLayout table = (TableLayout)findViewById(R.id.tableLayout1);
        
        // Looping over all the highscore array and adding it to the table
        for(int i=-1; i<NUM_OF_HIGH_SCORES; i++)
        {                        	
        	// Creating the text view which will hold the highscore entry name        	
        	TableRow tr = new TableRow(HighScore.this);
        	tr.setWeightSum(1);
        	tr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        	tr.setGravity(Gravity.CENTER_HORIZONTAL);
        	tv = new TextView(HighScore.this);
        	
        	tv.setBackgroundResource(R.color.highscore_1);
        	if(i==-1)
        	{
        		tv.setText(R.string.HighScoreTableUser);
        		tv.setGravity(Gravity.CENTER);
        	}
        	else        		
        	{
        		tv.setText(m_HighScoreArr[i].UserName);
        		tv.setGravity(Gravity.CENTER);
        		// Adding margin to the text so it will not appear next to the score
        		tv.setPadding(20,0,0,0);
        	}
        	        	
        	// Setting the color of the line
        	if(i%2 == 0)
        	{
        		tv.setBackgroundResource(R.color.highscore_1);
        	}
        	else
        	{
        		tv.setBackgroundResource(R.color.highscore_2);
        	}
        	
        	tv.setTextColor(Color.BLACK);
        	tv.setTextAppearance(HighScore.this, android.R.attr.textAppearanceMedium);
        	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        	int width = display.getWidth();
        	tv.setWidth(width/2-5);
        	tv.setHeight(50);
        	
        	tr.setPadding(0,5,0,0);
        	        	        	
        	tr.addView(tv);
        	
        	// Creating the text view which will have the high score        	
        	tv = new TextView(HighScore.this);      
        	if(i==-1)
        	{
        		tv.setText(R.string.HighScoreTableScore);
        		tv.setGravity(Gravity.CENTER);
        	}
        	else        		
        	{
        		tv.setText(m_HighScoreArr[i].Score);
        		tv.setGravity(Gravity.CENTER);
        	}
        	tv.setTextColor(Color.BLACK);
        	tv.setWidth(width/2-5);
        	tv.setHeight(50);
        	
        	// Adding the high score text object
        	tr.addView(tv);
        	
        	if(i%2 == 0)
        	{
        		tv.setBackgroundResource(R.color.highscore_1);
        	}
        	else
        	{
        		tv.setBackgroundResource(R.color.highscore_2);
        	}
        	        	
        	// Adding the line of text view objects as a high score
        	LinearLayout.LayoutParams lp = new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);      	
        	table.addView(tr,lp);
        }
        }}.execute();
    	        
        Button GoBack = (Button)findViewById(R.id.GoBack);  
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        
        GoBack.setWidth(width-50);
        GoBack.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		finish();
        	}
        });
    }
}
