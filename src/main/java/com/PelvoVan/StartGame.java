/*
 * First screen of the game, with buttons that start a game, open the high-score screen and open a
 * banners dialog. onCreate stores the app's version code and package name in static fields and
 * checks for a network, showing an exit dialog when there is none. It then starts an asynchronous
 * configuration fetch, adds an ad banner, wires the buttons and shows the personal high score read
 * from shared preferences. The configuration reply arrives through a Handler and decides which
 * banner URL BannersPageDisplay uses. The banners button does nothing until that reply has come
 * in.
 */
package com.PelvoVan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.HashMap;
import java.util.Map;

/**
 * The first screen of the game. has 3 buttons : 
 * 'Start Game', 'High Score', and 'Banners'   
 */
public class StartGame extends Activity 
{
	/**
	 * Public so other classes can open the same shared-preferences file that holds the personal
	 * high score.
	 */
	public final static String HIGH_SCORE_FILE_NAME = "HighScoreFile";
	private Button StartNewGameButton;
	private Configuration m_ConfigPkg;
	private String m_PersonalHighScore = null;
	/**
	 * Static, so the banner source chosen from the configuration stays set for the whole process.
	 * It stays true until a configuration says otherwise.
	 */
	public static boolean m_ShefferBanners = true;
	private boolean m_GotConfiguration = false;
	private static final String TAG = "StartGame";
	/**
	 * Filled in onCreate and used in the banner URL. If the package lookup fails, it keeps its
	 * previous value, which starts at 0.
	 */
	public static int m_VersionNum;
	public static String m_PackageName;
	
	/**********************************************
	 * 	checks if we have WiFi connection
	 **********************************************/
	public boolean isUsingWiFi() 
	{  
	    ConnectivityManager conMan = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo nInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    // A connection still being set up counts as available.
	    return (nInfo.getState() == NetworkInfo.State.CONNECTED || nInfo.getState() == NetworkInfo.State.CONNECTING);
	}
	
	/**********************************************
	 * 	checks if we have 2G or 3G connection
	 **********************************************/
    public boolean isUsingMobileData() 
    {	
    	boolean result = false;
    	try 
    	{
    		ConnectivityManager conMan = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    	    NetworkInfo nInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	    // If getNetworkInfo returns null, the NullPointerException is caught below and the
    	    // result stays false.
    	    result = (nInfo.getState() == NetworkInfo.State.CONNECTED || nInfo.getState() == NetworkInfo.State.CONNECTING);
    	} 
    	catch (NullPointerException e) 
    	{
    		Log.e(TAG, e.toString());
    	}
    	return result;
    }

	/**
	 * Static, so any activity can show it. Its single button dismisses the dialog and finishes the
	 * activity passed in, not necessarily the one owning the context.
	 */
	static void CommunicationErrorDialogShow(Context cntx, final Activity act)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(cntx).create();
		alertDialog.setTitle(cntx.getString(R.string.NoNetTitle));
		alertDialog.setMessage(cntx.getString(R.string.NoNetMessage));
		alertDialog.setButton(cntx.getString(R.string.NoNetExit), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				act.finish();
			}
		});
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.show();
	}
	
    /**
     * Check if user is connected to the internet
     * @return True if the user is connected. False - otherwise. In such case, show a dialog
     */
   private boolean CheckIfWebConencted()
    {
        boolean wifi  =  isUsingWiFi();
        boolean internet_b  =  isUsingMobileData();
        if (!wifi && !internet_b)
        {
        	// show() does not block, so the caller goes on building the screen. Only pressing the
        	// dialog's button ends the activity.
        	CommunicationErrorDialogShow(this, this);
        }
    	return (wifi || internet_b);	
	}
	
    /**********************************************
     *            		onCreate()
     **********************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_game);
		try
		{
			// Looks up this app's own package, so NameNotFoundException is not expected in
			// practice.
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			m_VersionNum = pinfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, e.toString());
		}
		m_PackageName = getApplicationContext().getPackageName();
		CheckIfWebConencted();
		// Returns at once. m_GotConfiguration turns true later, on the UI thread, only if the
		// server reply reports success.
		GetParams();
    	AddAdView();
		
		Button GotoBanners = (Button)findViewById(R.id.GotoBanners);
		GotoBanners.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)
			{
				// Clicks before a successful configuration reply are ignored.
				if (m_GotConfiguration)
					BannersPageDisplay();
			}	
		});
		
		StartNewGameButton = (Button) findViewById(R.id.StartNewGameButton);
		StartNewGameButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// This activity finishes, so Back from the game does not return here. The high
				// score sent is the value read at the end of onCreate, because the click happens
				// after onCreate.
				Intent i = new Intent(StartGame.this, PelvoVan1Activity.class);
				// m_PersonalHighScore is assigned at the end of onCreate, so by the time a click
				// happens it holds the stored score.
				i.putExtra("PersonalHighScore", m_PersonalHighScore);
				startActivity(i);
				finish();
			}
		});
		
		Button ReadHighScore = (Button) findViewById(R.id.ReadHighScore);
		ReadHighScore.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent i = new Intent(StartGame.this, HighScore.class);
				startActivity(i);
			}
		});
		
		// A missing entry yields "0", so the label below never shows "null".
		m_PersonalHighScore = GetPersonalHighScore();

		TextView highScoreTextView = (TextView) findViewById(R.id.highScoreTextView);
		highScoreTextView.setText(getString(R.string.PersonalHighScore)+m_PersonalHighScore);
	}
	
	/*********************************************************
	 * Adds the advertisement banner into the screen content
	 *********************************************************/
	private void AddAdView()
	{
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout1);
        layout.addView(adView);
        AdRequest request = new AdRequest();
        Map<String , Object> extras = new HashMap<String , Object>();
        // The ad's colour settings, each given as a six-digit hex RGB string in the request
        // extras.
        extras.put("color_bg", "AAAAFF");
        extras.put("color_bg_top", "FFFFFF");
        extras.put("color_border", "FFFFFF");
        extras.put("color_link", "000080");
        extras.put("color_text", "808080");
        extras.put("color_url", "008000");
        request.setExtras(extras);
        adView.loadAd(request);
	}
	
	/*********************************************************
	 * Start a task that reads the configuration from the server,
	 * which decides which banner source to display
	 *********************************************************/
	private void GetParams()
    {
		// Created on the UI thread inside onCreate, so handleMessage runs on the UI thread and can
		// touch the fields without locking. An arg1 of -1 marks a failed fetch, and any other
		// value counts as success.
		Handler gotConfiguration = new Handler() 
		{        
			@Override        
			public void handleMessage(Message msg)
			{  
				if (msg.arg1 != -1)
				{
					//choose the banner source according to the server configuration
					m_ShefferBanners = !m_ConfigPkg.getConfiguration().AlboBanners;
					m_GotConfiguration = true;
				}
			}
		};
    	// Configuration receives the Handler and reports back through it once execute() finishes.
    	m_ConfigPkg = new Configuration(gotConfiguration);
    	m_ConfigPkg.execute("http://trivia-config.example/countries/getConfiguration.aspx");
    }
	
    /**********************************************
     *         BannersPageDisplay()
     **********************************************/
	private void BannersPageDisplay()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.banners, null);

		String bannerUrl;
		// The first URL carries the package name and version code saved in onCreate.
		if (m_ShefferBanners)
		{
			bannerUrl = "http://trivia-config.example/countries/getbanners.aspx?pkg="+m_PackageName+"&ver="+m_VersionNum;
		}
		else
		{
			bannerUrl = "http://banners-partner.example/api/getbanners.aspx?appid=11&type=14";
		}
		// The table inside the just-inflated layout is handed to the task, so the banners fill in
		// after the dialog below is already on screen.
		new AsyncGetBanners(layout.findViewById(R.id.bannerTable), this).execute(bannerUrl);
		final Dialog dialog = new Dialog(this);
		dialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setTitle("אפליקציות אחרות");
		dialog.show();
		// The close button lives in the inflated layout, so it is found there rather than through
		// the activity's findViewById.
		Button closeButton = (Button) layout.findViewById(R.id.closeBannersDialog);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});
	}
	
	/***************************************************************
	 * Handler of when the user presses the device 'back' Button   
	 **************************************************************/
    @Override
    public void onBackPressed() 
    {	   
    	// Back asks for confirmation instead of leaving at once. Yes finishes the activity, and No
    	// only closes the dialog, which AlertDialog buttons do on their own.
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.ComDialExitBtn));
		alertDialog.setMessage(getString(R.string.ComDialQuestion));
		alertDialog.setIcon(R.drawable.trivia114);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Yes), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				StartGame.this.finish();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.No), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				//do nothing
			}
		});
		alertDialog.show();
    }
		
    /**********************************************
     *         GetPersonalHighScore()
     **********************************************/
	private String GetPersonalHighScore()
	{
		SharedPreferences settings = getSharedPreferences(HIGH_SCORE_FILE_NAME, MODE_PRIVATE);
		// The score is kept as a string under the key "PersonalHighScore", and "0" is returned
		// when nothing has been saved yet.
		String PersonalHighScore = settings.getString("PersonalHighScore", "0");
		return (PersonalHighScore);
	}		
};
