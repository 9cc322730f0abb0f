/*
 * Ends a game by showing the score passed in the "totalScore" extra and saving a new personal best
 * to shared preferences. It also offers buttons for a new game, the online high-score table, other
 * apps and exit. onCreate starts a StatisticsGetter for this score and device id. It then reads
 * the online high-score table on a background task. If the score beats the table's lowest entry, a
 * dialog asks for a name and submits it with the score. A Handler polls the StatisticsGetter every
 * 50 ms, spinning the progress bar, until an entry arrives or communication fails, then shows a
 * users-passed percentage. m_PersonalHighScore is handed on to the next game.
 */
package com.PelvoVan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameOverActivity extends Activity  
{
    private Button StartNewGameButton; 
	/**
	 * Personal best as a decimal string, read from preferences in onCreate or replaced by a higher
	 * score. It is passed as the "PersonalHighScore" extra when a new game starts.
	 */
	private String m_PersonalHighScore = null;
	final String TAG = "GameOverActivity";
    /**
     * Started in onCreate and then polled by the progress runnable through getEntry and
     * m_ComunicationFailure.
     */
    StatisticsGetter m_StatisticsGetter = null;
    public void ConfirmExitGame()
    {
 	   AlertDialog alertDialog = new AlertDialog.Builder(this).create();
 	   alertDialog.setTitle(GameOverActivity.this.getString(R.string.ComDialExitBtn));
 	   alertDialog.setMessage(GameOverActivity.this.getString(R.string.ComDialQuestion));
       alertDialog.setIcon(R.drawable.trivia114);	    
 	   // Yes finishes only this activity; No sets an empty listener, so the dialog simply closes.
 	   alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, GameOverActivity.this.getString(R.string.Yes), new DialogInterface.OnClickListener() {
 	    public void onClick(DialogInterface dialog, int which) {
             finish();
 	    } });
 	   alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, GameOverActivity.this.getString(R.string.No), new DialogInterface.OnClickListener() {
 	    public void onClick(DialogInterface dialog, int which) {
 	    }});
 	    
 	   alertDialog.show();
    }
    
    /*Create the custom back button functionality*/
   	@Override
   	public void onBackPressed() 
   	{
   		 // Back goes through the same confirmation as the Exit button instead of closing at once.
   		 ConfirmExitGame();	    	      
   	}
    public String GetUserId()
    {
    	// ANDROID_ID is the device id sent as udid with a submitted score and given to
    	// StatisticsGetter.
    	String UserId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); 
    	Log.d(TAG, UserId);
    	return UserId;
    }
    
    private void BannersPageDisplay()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
        View view = inflater.inflate(R.layout.banners, null);
            String bannerUrl;
            // StartGame.m_ShefferBanners picks the banner source: one URL carries the package name
            // and version, the other uses a fixed query.
            if(StartGame.m_ShefferBanners)
            {
            	bannerUrl = "http://jokes.example/countries/getbanners.aspx?pkg=" + StartGame.m_PackageName + "&ver=" + StartGame.m_VersionNum;
            }
            else
            {
            	bannerUrl = "http://banners.example/api/getbanners.aspx?appid=11&type=14";
            }
            // The download starts before the dialog is shown; AsyncGetBanners fills the table
            // inside this inflated view whenever its reply arrives.
            new AsyncGetBanners(view.findViewById(R.id.bannerTable), this).execute(bannerUrl);
            final Dialog dialog = new Dialog(this);

            dialog.addContentView(view, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); 
            dialog.setTitle("אפליקציות אחרות");

            dialog.show();
            
            // The close button belongs to the inflated dialog view, so it is looked up there
            // rather than in the activity layout.
            Button closeButton = (Button)view.findViewById(R.id.closeBannersDialog); 
            closeButton.setOnClickListener(new View.OnClickListener() 
            {	           
            	public void onClick(View arg0) 
            	{
            		dialog.dismiss();
            	}
            });  	
    }
    
    private void AddAdView()
    {
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        
        /** get hold of the AdView layout */
        LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout3);
        layout.addView(adView); // add the AD view to the layout
        // The extras give the ad colours as six-digit hex RGB strings without a leading '#'.
        AdRequest request = new AdRequest();
        Map<String, Object> extras = new HashMap<String, Object>();
    	extras.put("color_bg", "AAAAFF");
    	extras.put("color_bg_top", "FFFFFF");
    	extras.put("color_border", "FFFFFF");
    	extras.put("color_link", "000080");
    	extras.put("color_text", "808080");
    	extras.put("color_url", "008000");
    	request.setExtras(extras);
        adView.loadAd(request);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // With no extras, the score string stays empty.
        Bundle bundle = this.getIntent().getExtras(); 
       
		String userHighScoreStr = "";
        if(bundle!=null)
        {
     		 userHighScoreStr = bundle.getString("totalScore");
        }
        String userId = GetUserId(); 
    
		// The statistics request is started before the layout is built, so it can run while the
		// screen is set up.
		m_StatisticsGetter = new StatisticsGetter(userHighScoreStr, userId);
		m_StatisticsGetter.start();
        
        setContentView(R.layout.game_over);
        // Place the user score on the game over table
        TextView userScore = (TextView)findViewById(R.id.UserScoreText);
        // Label text is the YourScore string, a newline, then the score digits; the same text is
        // reused in the high-score dialog message.
        String userScoreStr = this.getString(R.string.YourScore).concat("\n")+userHighScoreStr;
        userScore.setText(userScoreStr);
        
        AddAdView();
        /*Defining the banners button*/
        
        Button GotoBanners = (Button)findViewById(R.id.GotoBanners1);
        GotoBanners.setOnClickListener(new View.OnClickListener() 
        {	           
        	public void onClick(View arg0) 
        	{
        		BannersPageDisplay();
        	}
        });    
        
        /*Defining the create new button*/
        StartNewGameButton = (Button)findViewById(R.id.StartNewGameButton); 
        StartNewGameButton.setOnClickListener(new View.OnClickListener() 
        {	           
        	public void onClick(View v) 
        	{
        		/*Before we finish this game we first start the new game again*/
        		
        		Intent i = new Intent(GameOverActivity.this, PelvoVan1Activity.class);
        		i.putExtra("PersonalHighScore", m_PersonalHighScore);
        		startActivity(i);
        	    /*And we go to the main menu*/
        		finish();
        	}
        });
        
        /*Defining the exit button*/
        Button ExitButton = (Button)findViewById(R.id.ExitButton); 
        ExitButton.setOnClickListener(new View.OnClickListener() 
        {	           
        	public void onClick(View v) 
        	{
        		ConfirmExitGame();        		
        	}
        });
        
        /*Defining the High score read button*/
        Button ReadHighScore = (Button)findViewById(R.id.ReadHighScore);
        ReadHighScore.setOnClickListener(new View.OnClickListener() 
        {	           
        	public void onClick(View v) 
        	{
        		Intent i = new Intent(GameOverActivity.this, HighScore.class);
        		startActivity(i);
        	}
        });
        
      
        
        // Copied into finals so the background task and its dialog listeners can use them.
        final HighScore highScore = new HighScore();
        final int userHighScoreInt = Integer.parseInt(userHighScoreStr);
        final String score = userHighScoreStr;
        // The table is read off the UI thread, and the dialog opens when it has arrived
        new AsyncTask<Void, Void, Void>() {
        protected Void doInBackground(Void... params) {
        highScore.ReadAndStoreHighScore(); 
        return null;
        }
        protected void onPostExecute(Void result) {
        // No dialog is offered if the table could not be read or the activity is already closing,
        // since a dialog needs a live window.
        if(!highScore.m_ComunicationFailure && !isFinishing())
        {
           // GetMinHighScore returns the score of the last filled entry (at most the tenth). It
           // returns 0 for an empty table, and 999999 when that score is not a number, which keeps
           // the dialog closed.
           int curMinHighScore = highScore.GetMinHighScore();
         
           // Strict comparison: with a lowest table score of 350, a score of 400 opens the dialog,
           // while 350 does not.
           if(curMinHighScore < userHighScoreInt)
           {
               	userScore.setText(userScore.getText()+"\n"+GameOverActivity.this.getString(R.string.TotalHighScoreStr));
               	// A dialog to send the user high score to the REST manager
               	AlertDialog alertDialog = new AlertDialog.Builder(GameOverActivity.this).create();
               	final EditText userNameBox = new EditText(GameOverActivity.this);
               	userNameBox.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
               	alertDialog.setView(userNameBox);
               	alertDialog.setTitle(GameOverActivity.this.getString(R.string.TotalHighScoreStr));
               	alertDialog.setMessage(userScoreStr+"\n"+GameOverActivity.this.getString(R.string.HighScoreTypeName)+"\n");
               	alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, GameOverActivity.this.getString(R.string.HighScoreContinue), new DialogInterface.OnClickListener() {
               	public void onClick(DialogInterface dialog, int which) {
               	Editable userName = userNameBox.getText() ;
               	// For a name under two characters, only a toast is shown; the button still closes
               	// the dialog and nothing is sent.
               	if(userName.toString().length() < 2)
               	{                 		
               		// If user has not inputted any name
               		 Context context = getApplicationContext();               		
               		 CharSequence text = GameOverActivity.this.getString(R.string.HighScoreNameNotEnteredErr);
               		 int duration = Toast.LENGTH_SHORT;

               		 Toast toast = Toast.makeText(context, text, duration);
               		 toast.show();
               	}
               	else
               	{
               		if(userName.toString() != "")
               		{
               		// The name is sent off the UI thread
               		new AsyncTask<Void, Void, Void>() {
               		protected Void doInBackground(Void... params) {
                   		// Create the web request that adds the name to the high score table
                   		String userId = GetUserId();
                   		
                   		// Builds site/jsonapis.aspx?name=...&score=...&udid=...; only the name is
                   		// encoded, so "A B" becomes "A%20B" while score and device id go in as
                   		// they are.
                   		String webStr = WebGetter.m_SiteUrl + "/jsonapis.aspx?name=";
                   		webStr += Uri.encode(userName.toString());
                   		webStr += "&score=";
                   		webStr += score;
                   		webStr += "&udid=";
                   		webStr += userId;
                   		
                   		try 
                   			 {                       			       	  
                   			 	String receivedText = WebGetter.ReadFromWeb(webStr);                			  
                   			 	JSONObject json = new JSONObject(receivedText);
                   			 	String res = json.getString("res");
                               
                   			 	// If result is not successful we throw an error message to the LOG
                   			 	if(!res.equalsIgnoreCase("1"))
                   			 	{	    
                   			 		Log.d("gameover:", "error occured while trying to add name to DB, res:" + json.getString("res"));
                   			 	}
                   			 }
                            catch (JSONException e)
                            {
                            	e.printStackTrace();
                            }
               		return null;
               		}}.execute();
                   		}                          			
                   		
                   		// Closing the dialog. It will now only display the "congratulations" under the score number
                   		dialog.dismiss();
                   	}                           	
               	} });
               	alertDialog.show();                    	
           	}
        }
        }}.execute();
        /*Reading and saving the personal high score*/
        
        SharedPreferences settings = getSharedPreferences(StartGame.HIGH_SCORE_FILE_NAME, MODE_PRIVATE);
		// "0" is the default when no personal best is stored yet, so the first game with a
		// positive score records one.
		m_PersonalHighScore = settings.getString("PersonalHighScore", "0");

		int personalHighScoreInt = Integer.parseInt(m_PersonalHighScore);
		
		// Only a strictly higher score is saved: with a stored 250, a score of 300 writes "300"
		// and shows the new-record message, while 250 leaves everything as is.
		if(userHighScoreInt > personalHighScoreInt)
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("PersonalHighScore", String.valueOf(userHighScoreInt));
			// commit writes the preference before returning, so the next read sees the new best.
			editor.commit();
			
			TextView highScoreTextView = (TextView)findViewById(R.id.personalHighScoreTextView);                              		
			highScoreTextView.setText(this.getString(R.string.HighScoreNewHighScore));
			
			// Keeps the in-memory best in step with preferences, so the New game button passes the
			// new value on.
			m_PersonalHighScore = userHighScoreStr;
		}
		else
		{
			TextView highScoreTextView = (TextView)findViewById(R.id.personalHighScoreTextView);
			// Height 0 hides the record message while keeping the view in the layout.
			highScoreTextView.setHeight(0);			
		}	
		
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		// If the statistics request has already failed, no polling starts and the progress bar
		// stays as it is.
		if(!m_StatisticsGetter.m_ComunicationFailure)
		{		
	  		   final Handler handlerTimer = new Handler();
	  		   // Wait until the statistics arrive or the communication fails, looking again every
	  		   // 50 ms, so that the UI thread stays free
	  		   handlerTimer.post(new Runnable() {
	  		   // Counts 0 to 99 and wraps, so the bar sweeps once every 100 ticks, about five
	  		   // seconds at 50 ms each.
	  		   int progressCount = 0;
	  		   public void run()
	  		   {
	  			   JSONObject jsonObject = m_StatisticsGetter.getEntry();
	  			   progressBar.setProgress(progressCount);
	  			   progressCount = (progressCount+1)%100;
	 			   // Polling continues only while there is neither an entry nor a failure; either
	 			   // one falls through to hide the bar.
	 			   if(!m_StatisticsGetter.m_ComunicationFailure && jsonObject == null)
	 			   {
	 				   handlerTimer.postDelayed(this, 50);
	 				   return;
	 			   }
	  		   progressBar.setVisibility(View.GONE);
	  		   
	  		   try
	  		   {
	  			if(!m_StatisticsGetter.m_ComunicationFailure)
	  			{		
	           	float totalScores =  Float.parseFloat(jsonObject.getString("totalGames"));
	           	float myPlace =  Float.parseFloat(jsonObject.getString("yorPlace"));
	           	// The two steps cancel out, so usersPassed is yorPlace as a percentage of
	           	// totalGames, truncated: totalGames 200 and yorPlace 50 give myPlace 150, then
	           	// (200-150)/200*100 = 25.
	           	myPlace = totalScores - myPlace;
	           	
	           	int usersPassed = (int)((totalScores-myPlace)/totalScores * 100);
	           	Resources res = getResources(); 
	    			        	    
           	    // Replace the UserStatistics with the "users passed" text
	           	TextView userStatistics = (TextView)findViewById(R.id.UserStatistics1);        
	           	// The three views read as one sentence: the UsersPassed1 text, the percentage
	           	// followed by "% ", then the UsersPassed2 text.
	           	userStatistics.setText(res.getString(R.string.UsersPassed1));
           	    TextView userStatistics2 = (TextView)findViewById(R.id.UserStatistics2);        
           	    userStatistics2.setText(String.valueOf(usersPassed) + "% ");
           	    TextView userStatistics3 = (TextView)findViewById(R.id.UserStatistics3);        
           	    userStatistics3.setText(res.getString(R.string.UsersPassed2));	
	       		}
	       	} 
	       	catch (JSONException e) {
	       		// A JSON error is only logged; the statistics views keep whatever text the layout
	       		// gave them.
	       		Log.e(TAG, e.toString());
	       	}
	  		   }});
	       }	        	    
	}
}
