/*
 * Shows a banner ad screen that closes itself after about ten seconds or when its button is
 * pressed. onCreate adds an AdView loaded with the request held in PelvoVan1Activity, then starts
 * a Handler runnable that moves the progress bar forward and reposts itself until the bar fills.
 */
package com.PelvoVan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdActivity extends Activity {
	
	
	/**
	 * Rises by 4 on each 400 ms tick, so it reaches 100 on the 25th tick, about 10 seconds after
	 * onCreate.
	 */
	private int m_Progress = 0;
	private AdView m_AdView = null;
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.ad_layout);
	      
	      LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout2);
	      
	      // Create the adView
	      m_AdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	      // Add the adView to it
	      layout.addView(m_AdView);
	      m_AdView.loadAd(PelvoVan1Activity.m_Request);
	      
	      Button btn = (Button) findViewById(R.id.button10);
	      btn.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {	    	  
    	  	 // Reports RESULT_CANCELED to the activity that started this screen before closing it.
    	  	 setResult(RESULT_CANCELED);
    	     finish();
	      	}
	      });
	      	   
	      // Created on the UI thread, so the runnable also runs there and can update the progress
	      // bar directly.
	      final Handler handlerTimer = new Handler();
	      Runnable r=new Runnable()
	      {
	    	  public void run() 
	    	  {
	    		  ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
	    		  
	    		  progressBar.setProgress(m_Progress);
	    		  m_Progress += 4;
	    		  if (m_Progress >= 100)
	    		  {
	    			  finish();
	    		  }
	    		  // The bar stops once the screen closes, when it fills or by the button
	    		  else if (!isFinishing())
	    			  handlerTimer.postDelayed(this, 400);
	    	  }
	      };
	      handlerTimer.postDelayed(r, 400);
	}
}
