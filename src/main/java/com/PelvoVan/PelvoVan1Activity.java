/*
 * Runs a timed four-answer trivia round: questions come as JSON entries from a WebGetter thread,
 * fill the question text, picture and buttons, and are scored by button number. A RefreshHandler
 * tick every 250 ms moves a snail image and counts time, scoring a timeout as a wrong answer after
 * 20 seconds. Answers add to a string score or remove one of three lives, and an undismissable
 * dialog then leads to the next question or to GameOverActivity. Every seventh turn opens an ad
 * activity instead, for a 50-point bonus. An accelerometer shake, allowed once, skips the current
 * question.
 */
package com.PelvoVan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

public class PelvoVan1Activity extends Activity  {
	private static final String TAG = "IsraelTrivia1Activity";
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	/**
	 * Three lives. Each wrong answer or timeout removes one, and the game ends when Next is
	 * pressed at zero.
	 */
	private int m_LifePoints  = 3;
	/**
	 * This is a 1-based button number taken from the server entry. It stays -1 until the first
	 * question loads.
	 */
	private int m_CorrectAnswer = -1;
	private final int CORRECT_ANSWER_SCORE = 100;
	private final int CONSEQUENT_ANSWERS_BONUS = 50;
	private TextView m_scoreText;
	private TextView m_highScoreText;
	/**
	 * The score is kept as a decimal string and is parsed and re-formatted on each change, e.g.
	 * "300" plus 100 gives "400".
	 */
	private String m_TotalScore = "0";
	/**
	 * The float gathers fractional steps, and the int is its truncated value, used as the snail's
	 * right margin in pixels.
	 */
	private int m_Progress = 0;
	private float m_ProgressF = 0;
	private String m_correctAsnwerStr = "";
	private boolean m_gotNewQuestion = false;
	/**
	 * One skip per activity instance. Nothing in this class refills it.
	 */
	private int m_shakesLeft = 1;
	private String m_PersonalHighScore = null;
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	private SensorManager mSensorManager;
	
	public static final String MY_AD_UNIT_ID = "a15016f40ab932a";
	public AdView m_AdView;
	public static AdRequest m_Request;
	private Intent m_AdIntent;
	
	private final SensorEventListener mSensorListener = new SensorEventListener() {

	    // Takes the length of the acceleration vector and its change since the last event. The
	    // filter multiplies the old value by 0.9 and adds the change, so steady gravity fades
	    // toward zero. At rest, about 9.81 each time gives a change near 0. A jump to 17 adds
	    // about 7.2, passing the threshold of 6 checked in RefreshHandler.
	    public void onSensorChanged(SensorEvent se) {
	      float x = se.values[0];
	      float y = se.values[1];
	      float z = se.values[2];
	      mAccelLast = mAccelCurrent;
	      mAccelCurrent = (float) Math.sqrt(x*x + y*y + z*z);
	      float delta = mAccelCurrent - mAccelLast;
	      mAccel = mAccel * 0.9f + delta; // perform low-cut filter
	    }

	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    }
	  };

	/**
	 * Keeps the screen in portrait whenever the configuration changes.
	 */
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	  protected void onResume() {
	    super.onResume();
	    // Registers again on every resume, since onStop removes the listener.
	    mSensorManager.registerListener(mSensorListener,
	    		mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	        SensorManager.SENSOR_DELAY_NORMAL);
	  }

	  @Override
	  protected void onStop() {
	    mSensorManager.unregisterListener(mSensorListener);
	    super.onStop();
	  }
	  
	  @Override
	  protected void onDestroy() {
		    // Dropping pending message 0 ends the tick chain so no progress update runs after
		    // destroy. The getter's running flag is cleared here too.
		    mRedrawHandler.removeMessages(0);
		    m_WebGetter.m_Running = false;
		    super.onDestroy();
		  }
	  
	  @Override
	  public void onBackPressed() {
		  
		  // Asks before leaving. Yes finishes the activity, and No only closes the dialog.
		  AlertDialog alertDialog = new AlertDialog.Builder(PelvoVan1Activity.this).create();
			alertDialog.setTitle(getString(R.string.ComDialExitBtn));
			alertDialog.setMessage(getString(R.string.ComDialQuestion));
			alertDialog.setIcon(R.drawable.trivia114);  
  
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.Yes), new DialogInterface.OnClickListener() {  
			      public void onClick(DialogInterface dialog, int which) {  
			       finish();
			      } 
			      
			});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.No), new DialogInterface.OnClickListener() {  
			      public void onClick(DialogInterface dialog, int which) {  
			       
			      } 
			     
			});
			
			alertDialog.show();  
	  }
	  
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        m_QuestionsCounter=0;
        // The high score arrives from the caller as a string extra and is shown unchanged.
        m_PersonalHighScore = getIntent().getStringExtra("PersonalHighScore");
        // Prepare to load ad data.
        m_AdView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);

        // Find the AdView placeholder defined in our layout and add our ad.
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);
        layout.addView(m_AdView);

        // Initiate a generic request to load it with an ad.
        m_Request = new AdRequest();
        m_AdView.loadAd(m_Request);

        m_scoreText = (TextView) findViewById(R.id.score_num);
        m_highScoreText = (TextView) findViewById(R.id.high_score_num);
        
        m_scoreText.setText(m_TotalScore);
        m_highScoreText.setText(m_PersonalHighScore);
        
        // Find our buttons
        button1 = (Button) findViewById(R.id.button1);
        button2 = (Button) findViewById(R.id.button2);
        button3 = (Button) findViewById(R.id.button3);
        button4 = (Button) findViewById(R.id.button4);

        // Each button checks the answer with its own number.
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
           	 checkUserAnswer(1);
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
           	 checkUserAnswer(2);
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
           	 checkUserAnswer(3);
            }
        });
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
           	 checkUserAnswer(4);
            }
        });
               
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(mSensorListener,
        		mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL);

        mAccel = 0.00f;
        // Starting both readings at gravity makes the first real reading give a change near zero,
        // so it is not read as a shake.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;
        
         // Started before the first NewQuestion, which pulls its entry from this getter.
         m_WebGetter = new WebGetter(this);
         m_WebGetter.start();
         
         Display display = getWindowManager().getDefaultDisplay();
         // Example: a 480 px wide screen gives (480-80)/80 = 5.0 px per tick. 80 ticks of 250 ms
         // make 20000 ms, so the snail reaches 400 px just as time runs out.
         int width = display.getWidth(); 

         //Divide the available width into 80 equal progress steps for the snail.
         m_ProgressStep = (width-80)/(float)80;
         
         // The loading dialog covers the first fetch and is dismissed in NewQuestion's normal
         // branch.
         m_ProgressDialog = new ProgressDialog(PelvoVan1Activity.this);
         m_ProgressDialog.show();
         m_ProgressDialog.setMessage("Loading...");
         m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         
         NewQuestion();  
        
    }
    
    	/**
    	 * Swaps the shake icon to shake2 to show the skip is used, then moves on without touching
    	 * score or lives.
    	 */
    	private void PassQeustion(){
    		ImageView image = (ImageView)findViewById(R.id.shakeImae);
            String uri = "drawable/shake2";
    		int imageResource = getResources().getIdentifier(uri, null, getPackageName());
            Drawable res = getResources().getDrawable(imageResource);
            image.setImageDrawable(res);
    		
    		NewQuestion();
    	}
  
    	/**
    	 * Only clears the flag. The tick already queued still arrives, but updateProgress then
    	 * neither moves the snail nor queues another, so the chain ends there.
    	 */
    	private void StopProgressBar()
    	{
    		m_ProgressEnabled = false;
    	}
    	
    	/**
    	 * Only the ad activity is started for a result here. Returning from it loads the next
    	 * question, with the counter then at 8, 15 and so on.
    	 */
    	@Override
    	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    		super.onActivityResult(requestCode, resultCode, data);
    		
    		NewQuestion();
    	}
    	
    	private void ShowAdActivity()
    	{
    		startActivityForResult(m_AdIntent, 0);
    	}
    	
    	private int m_QuestionsCounter = 0;
    	
    	private void NewQuestion()
    	{    		    		
    		// Turns 7, 14, 21 and so on take the ad branch, and no question is fetched for that
    		// turn.
    		m_QuestionsCounter++;

    		//Every 7th question show the ad activity and give a bonus
    		if(m_QuestionsCounter%7 == 0)
    		{
    			// No time runs out while the ad screen shows, as after a shake
    			StopProgressBar();
    			ShowAdActivity();
    			// A fixed 50 is added, e.g. "700" becomes "750".
    			m_TotalScore = String.valueOf(Integer.parseInt(m_TotalScore) + 50);
                m_scoreText.setText(m_TotalScore);
    		}else{ 			
	    		// Rebuilt on each normal turn, so it is ready when a seventh turn calls
	    		// ShowAdActivity.
	    		m_AdIntent = new Intent(this, AdActivity.class);

	     		responseDisplay();
	    		// Dismissed only after responseDisplay, so the loading dialog stays up while the
	    		// entry is taken.
	    		m_ProgressDialog.dismiss();
	    		
	    		// The timer restarts only when no failure was flagged. On failure responseDisplay
	    		// has already shown the error dialog.
	    		if(!m_WebGetter.m_ComunicationFailure)
	    		{
	    			//We must stop progressBar before starting him again!
	     			StopProgressBar();
	    			//Reset the new-question flag
	    			m_gotNewQuestion = false;
	    			StartProgress();
	    		}else{
	    			Log.e(TAG,"Got communication error! no question was recevied!");
	    		}
	    			 		
    		}
    	}
    	
    	WebGetter m_WebGetter;
    	Dialog m_AnswerDialog;
    	ProgressDialog m_ProgressDialog;
    	Handler progressHandler = new Handler() {
    		  @Override
    		  public void handleMessage(Message msg) {
    			  	m_ProgressDialog.incrementProgressBy(1);
    		  }
    		  };
    	
    	    	    	
    	/**
    	 * userAnswer is 1 to 4 from the buttons, or 0 from the timeout. It is scored only by
    	 * equality with m_CorrectAnswer. The timer stops first, then a dialog styled for the
    	 * result is built and shown.
    	 */
    	private void checkUserAnswer(int userAnswer)
    	{
    		StopProgressBar();
    		
    		if(userAnswer == m_CorrectAnswer)
    		{
    			m_AnswerDialog = new Dialog(this,R.style.CorrectAnswerDialog);
    		}else{
    			m_AnswerDialog = new Dialog(this,R.style.WrongAnswerDialog);
    			
    		}
    		
    			// Neither back nor an outside touch closes the dialog, so play continues only
    			// through the Next button.
    			m_AnswerDialog.setCancelable(false);
				 LayoutInflater inflater = (LayoutInflater) PelvoVan1Activity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				 View v = inflater.inflate(R.layout.answer_dialog2, null);
				 m_AnswerDialog.addContentView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				 m_AnswerDialog.setCanceledOnTouchOutside(false);
				 m_AnswerDialog.setCancelable(false);
				
				ImageView image = (ImageView) m_AnswerDialog.findViewById(R.id.image);
				Button NextQuestion = (Button)m_AnswerDialog.findViewById(R.id.nextQuestion);
				  
				NextQuestion.setOnClickListener(new View.OnClickListener() {
	    	            public void onClick(View v) {
	    	            	// Lives are checked after dismissal. MarkWrongAnswer has already run,
	    	            	// so the answer that takes lives to zero ends the game here.
	    	            	m_AnswerDialog.dismiss();
	    	            	
	     	
					         //Check if user had no more lives
						      if(m_LifePoints == 0 ){
					    			  gameOver();
					    		  }else{	    	
					    			  NewQuestion();
					    		  }
	     	            }
	     	        });
    		
    		if(userAnswer == m_CorrectAnswer)
    		{
   			 m_AnswerDialog.setTitle(getString(R.string.CorrectAnswer));
   			 image.setImageResource(R.drawable.correct);
    			// For example, "200" becomes "300".
    			m_TotalScore = String.valueOf(Integer.parseInt(m_TotalScore) + CORRECT_ANSWER_SCORE);
    			
    			m_scoreText.setText(m_TotalScore);

    			// This shows the passed-in high score again and does not compare it with the
    			// score.
    			m_highScoreText.setText(m_PersonalHighScore);
    			
    			
    		}else{
    			
    			 String wrongAnswerTitle = getString(R.string.WrongAnswer);
    			 m_AnswerDialog.setTitle(wrongAnswerTitle);
    			 image.setImageResource(R.drawable.wrong);
    			 TextView correctAnswer = (TextView)m_AnswerDialog.findViewById(R.id.correctAnswer);
    			 // The text comes from m_correctAsnwerStr, set when the question was displayed.
    			 correctAnswer.setText(getString(R.string.CorrectAnswerIs) + "\n" + m_correctAsnwerStr);
    			 correctAnswer.setTextColor(Color.RED);
    			MarkWrongAnswer();
    		}
    		
    		m_AnswerDialog.show();
    }
    	
    // If user answered wrong to a question than mark
    // his total lives left is effected by reducing 1 point.
    // and turning one heart off
    public void MarkWrongAnswer(){
    	  	   
    	   	ImageView image;
    	   	
    	   // The decrement stops at -1. The heart is chosen by the lives left: 2 turns off heart1,
    	   // 1 turns off heart2, and any other value turns off heart3. The first wrong answer goes
    	   // from 3 to 2 and turns off heart1.
    	   if(m_LifePoints >= 0)
    		   m_LifePoints--;

    		   if(m_LifePoints == 2){
    			 image = (ImageView) findViewById(R.id.heart1);
    		   }else{
    			   if(m_LifePoints == 1){
    				   image = (ImageView) findViewById(R.id.heart2);
    			   }else{
    				   image = (ImageView) findViewById(R.id.heart3);
    			   }
    		   }
    			String uri = "drawable/heart_off";
      	   		int imageResource = getResources().getIdentifier(uri, null, getPackageName());
      	   		Drawable res = getResources().getDrawable(imageResource);
      	   		image.setImageDrawable(res);
    }
    
    //Get the current score of the user - (when starting new game it will be zero...)
    public String GetScore(){
    	// Returns the score string as it stands.
    	return m_TotalScore;
    }
    
    //Game over it called when the user used up all his points - all is left of him is story memories of what could been...
    public void gameOver(){     	
    	// Passes the final score and the last correct answer text on. finish() then removes this
    	// activity from the back stack.
    	Intent i = new Intent(this, GameOverActivity.class);
		i.putExtra("totalScore",m_TotalScore);
		i.putExtra("correctAnswer",m_correctAsnwerStr);
	    startActivity(i);
	    finish();
    }
    
    public void responseDisplay()
    {
    	// Stays null when a failure was already flagged. The second check keeps that path from
    	// reading it.
    	JSONObject res = null;
    	
    	//Trying to get the next question object from the web getter
    	if(!m_WebGetter.m_ComunicationFailure)
    	{
			res = m_WebGetter.getEntry(); 	
    	}
    	// The flag is read again after getEntry rather than reused, so this branch follows the
    	// state after the fetch.
    	if(!m_WebGetter.m_ComunicationFailure){
	    	try
	    	{
	    		int i = 0;
	    		String correctAnswer = "";
	    		TextView textView1 = (TextView)findViewById(R.id.textView1);
	    		ImageView image = (ImageView)findViewById(R.id.imageView1);
				
				try {
					// A non-empty picture value loads the getter's bitmap, and an empty one shows
					// the question-mark drawable. Any exception here is logged by the inner catch,
					// leaving the image unchanged while the question text and answers still load.
					String filePath = res.getString("picture");
					if(filePath.length() != 0)
					{
						Bitmap bMap = m_WebGetter.getBitMap();
						
						if(bMap == null)
						{
							Log.e(TAG,"Got Null image!");
							// getBitMap has flagged a communication failure: the game closes as
							// for any other, before the answers are set.
							StartGame.CommunicationErrorDialogShow(this, this);
							// Returning here skips the answers, so the buttons keep the previous
							// question's texts.
							return;
						}else{
							image.setImageBitmap(bMap);
						}
						
					}else{
						//No picture so display question mark.
						String uri = "drawable/qm";
						int imageResource = getResources().getIdentifier(uri, null, getPackageName());
						Drawable res2 = getResources().getDrawable(imageResource);
						image.setImageDrawable(res2);
					}
					
				} catch (Exception e) {
					Log.e("Error reading file", e.toString());
				}
	    		
				//Get the correct answer (will tell us which button is the correct answer...)
	    		correctAnswer = res.getString("corectAns");
	    		// Must be 1 to 4, since it indexes answers after subtracting one. For example, "3"
	    		// selects answers[2], the text of button3.
	    		m_CorrectAnswer = Integer.parseInt(correctAnswer);
	    		
	    		//Set the question text-view of current question.
	    		textView1.setText(res.getString("question").replace("&#39;", "'").replace("&amp;", "&"));
	    		
	    		// Filled from keys answer1 to answer4. Each has &#39; replaced before &amp;, e.g.
	    		// "Rock &amp; Roll" becomes "Rock & Roll".
	    		String[] answers = new String[4];
	    		
	    		//Put the answers from JSON into local array.
	    		for(i = 0;i<4;i++){
	    			//Decode HTML entities sent by the host: &#39; = Apostrophe  &amp; = And
	    			answers[i] = res.getString("answer"+(i+1)).replace("&#39;", "'").replace("&amp;", "&") ;
	    		}
	    		
	    		m_correctAsnwerStr = answers[m_CorrectAnswer-1];
	    		
	    		//Set answers text of the buttons. (button answer text)
	    		button1.setText(answers[0]);
	    		button2.setText(answers[1]);
	    		button3.setText(answers[2]);
	    		button4.setText(answers[3]);
	    		
	    		// Set once the question is fully shown. NewQuestion clears it again before
	    		// starting the timer.
	    		m_gotNewQuestion = true;
	        
	    	}catch(IllegalStateException e)
	    	{Log.e(TAG,"Http IllegalStateException");
	    	
	    	}catch(JSONException e)
	    	{Log.e(TAG,"JSONException");
	    	
	    	}
    	}else{
    		// On failure the timer is stopped before the error dialog, so no timeout fires behind
    		// it.
    		Log.e(TAG,"After tried taking new question got communication problem!");
    		//Probably got communication problem.
    		StopProgressBar();
    		
    		StartGame.CommunicationErrorDialogShow(this, this); 
    	}
    }
    
    /**
     * Resets time, progress and the snail margin to zero, so each question starts with the full 20
     * seconds.
     */
    private void ClearProgress()
    {
    	m_Progress = 0;
    	m_ProgressF = 0;
    	m_TimePassed = 0;
		ImageView imageSnail = (ImageView)findViewById(R.id.imageView2);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageSnail.getLayoutParams();
		params.rightMargin=m_Progress;
		imageSnail.setLayoutParams(params);
    }
    
    /**
     * Calls updateProgress at once, which queues the first tick 250 ms later.
     */
    private void StartProgress()
    {
    	ClearProgress();
		m_ProgressEnabled = true;
		updateProgress();
    }
    
    
    private static final int TIME_BETWEEN_PROGRESS = 250;//milliseconds
    private static final int MAX_TIME_FOR_QUESTION = 20000;//20 seconds
    private int m_TimePassed = 0;
    private float m_ProgressStep;
    private boolean m_ProgressEnabled = false;
    /**
     * Each call while enabled queues the next tick, which calls back here, so the chain runs until
     * the flag is cleared. It also draws the snail at m_Progress and checks the time limit.
     */
    private void updateProgress()
    {
    	if(m_ProgressEnabled)
    	{
    		mRedrawHandler.sleep(TIME_BETWEEN_PROGRESS);
    		
			ImageView imageSnail = (ImageView)findViewById(R.id.imageView2);
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageSnail.getLayoutParams();
			
			params.rightMargin=m_Progress;
			imageSnail.setLayoutParams(params);
			
			// m_TimePassed is checked before handleMessage adds 250, so the limit of 20000 is
			// first seen on the 81st tick, about 20.25 s after start. Passing 0 scores the timeout
			// as a wrong answer.
			if(m_TimePassed >= MAX_TIME_FOR_QUESTION)
			{
				//User time passed! he didn't choose an answer!
				checkUserAnswer(0);
			}
    	}
    }
    
    /**
     * A single handler instance carries every progress tick of the activity.
     */
    private RefreshHandler mRedrawHandler = new RefreshHandler();
    
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Redrawing comes before the increments, so the drawn margin and the checked time lag
            // one tick behind.
            updateProgress();	
            m_ProgressF+=m_ProgressStep;
            m_Progress = (int)m_ProgressF;
            m_TimePassed+=TIME_BETWEEN_PROGRESS;
            
            //Check if user is shaking his phone, while the time runs and no dialog shows
            if(mAccel > 6 && m_shakesLeft>0 && m_ProgressEnabled)
            {
            	m_shakesLeft--;//only allow 1 shake!
            	PassQeustion();
            }
            
        }

        /**
         * Removing pending message 0 first leaves at most one tick queued, so restarting progress
         * never runs two chains side by side.
         */
        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    };

}
