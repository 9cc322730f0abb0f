/*
 * Plays the game screen against the test server, which hands out its five questions in turn, so
 * each fresh server starts with the same first question. Each test builds the screen through
 * game() so that the @After method can close it. Tests find the right answer by reading
 * m_CorrectAnswer, press a button, and go on through the answer dialog's next button while the
 * main looper is idled to run what the screen posts. Timed parts, the snail's countdown and the ad
 * screen's bar, are driven by advancing the paused looper's clock.
 */
package com.PelvoVan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class GameTest extends AppTest
{
	/**
	 * Index i holds the button for answer i + 1, as m_CorrectAnswer counts from 1.
	 */
	private static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};

	/**
	 * Kept so that closeGame can close the screen the test built.
	 */
	private ActivityController<PelvoVan1Activity> controller;

	/** Opens the game screen with the intent that StartGame gives it */
	private ActivityController<PelvoVan1Activity> game()
	{
		Intent intent = new Intent(context(), PelvoVan1Activity.class).putExtra("PersonalHighScore", "300");
		// PersonalHighScore is a string extra; its "300" shows in high_score_num.
		return controller = Robolectric.buildActivity(PelvoVan1Activity.class, intent);
	}

	/** Closes the game as the host does after finish(), so that its question reader stops */
	@After
	public void closeGame()
	{
		// JUnit runs this method before AppTest's @After, so the game's reader thread is told to
		// stop before stopServer interrupts it, joins it and closes the server.
		controller.pause().stop().destroy();
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int shownImage(ImageView view)
	{
		// Robolectric records the resource id a drawable was made from, which lets tests compare
		// it with R.drawable values.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Presses the right answer's button, or the next one, and gives the answer dialog */
	private static Dialog answer(PelvoVan1Activity game, boolean right)
	{
		int correct = ReflectionHelpers.getField(game, "m_CorrectAnswer");
		// For a wrong answer, correct % 4 picks the following button and wraps: answer 1 presses
		// button2 (index 1) and answer 4 presses button1 (index 0), so it never hits the right
		// one.
		game.findViewById(BUTTONS[right ? correct - 1 : correct % 4]).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static void next(Dialog answerDialog)
	{
		answerDialog.findViewById(R.id.nextQuestion).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void aQuestionAndARightAnswer()
	{
		PelvoVan1Activity game = game().setup().get();
		// The server sends this question and the third answer with HTML entities (&#39;, &amp;),
		// and the screen shows them decoded.
		assertEquals("מה נמצא ב'נקודה הנמוכה בעולם'?", text(game, R.id.textView1));
		assertEquals("ים המלח", text(game, R.id.button1));
		assertEquals("ים סוף & אילת", text(game, R.id.button3));
		assertEquals("הירדן", text(game, R.id.button4));
		ImageView picture = game.findViewById(R.id.imageView1);
		// The server's question pictures are 200 by 150 pixels, so this width means the picture is
		// shown at full size.
		assertEquals(200, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		assertEquals("300", text(game, R.id.high_score_num));

		Dialog dialog = answer(game, true);
		assertEquals(game.getString(R.string.CorrectAnswer), shadowOf(dialog).getTitle().toString());
		assertEquals(R.drawable.correct, shownImage(dialog.findViewById(R.id.image)));
		// A right answer is worth 100.
		assertEquals("100", text(game, R.id.score_num));

		// The next question has no picture: the question mark shows
		next(dialog);
		assertEquals("כמה רגליים יש לעכביש?", text(game, R.id.textView1));
		assertEquals(R.drawable.qm, shownImage(picture));
	}

	@Test
	public void aWrongAnswerNamesTheRightOneAndTakesAHeart()
	{
		PelvoVan1Activity game = game().setup().get();
		Dialog dialog = answer(game, false);
		assertEquals(game.getString(R.string.WrongAnswer), shadowOf(dialog).getTitle().toString());
		assertEquals(R.drawable.wrong, shownImage(dialog.findViewById(R.id.image)));
		// The dialog names the right answer, answer 1 of the first question, on a line after the
		// label.
		assertEquals(game.getString(R.string.CorrectAnswerIs) + "\nים המלח", ((TextView) dialog.findViewById(R.id.correctAnswer)).getText().toString());
		assertEquals(R.drawable.heart_off, shownImage(game.findViewById(R.id.heart1)));
		assertEquals("0", text(game, R.id.score_num));

		next(dialog);
		assertEquals("כמה רגליים יש לעכביש?", text(game, R.id.textView1));
	}

	@Test
	public void theThirdWrongAnswerEndsTheGameWithTheScore()
	{
		PelvoVan1Activity game = game().setup().get();
		// One right answer (100) comes first; the two wrong answers after it leave the game
		// running.
		next(answer(game, true));
		next(answer(game, false));
		next(answer(game, false));
		assertFalse(game.isFinishing());
		// The third wrong answer ends it: the game-over screen gets the score as the string "100"
		// and the game screen closes.
		next(answer(game, false));
		Intent gameOver = shadowOf(game).getNextStartedActivity();
		assertEquals(GameOverActivity.class.getName(), gameOver.getComponent().getClassName());
		assertEquals("100", gameOver.getStringExtra("totalScore"));
		assertTrue(game.isFinishing());
	}

	@Test
	public void theSnailMovesAndTwentySecondsCountAsAWrongAnswer()
	{
		PelvoVan1Activity game = game().setup().get();
		ImageView snail = game.findViewById(R.id.imageView2);
		// idleFor moves the looper clock; after one second the snail's right margin has grown from
		// its start, and it grows again in the next second.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		int margin = ((LinearLayout.LayoutParams) snail.getLayoutParams()).rightMargin;
		assertTrue(margin > 0);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(((LinearLayout.LayoutParams) snail.getLayoutParams()).rightMargin > margin);

		// At 19 s in all the time is not yet up; at 20.5 s the wrong-answer dialog shows and a
		// heart is lost, so the limit lies between the two.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(17));
		assertNotEquals(game.getString(R.string.WrongAnswer), String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(game.getString(R.string.WrongAnswer), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(R.drawable.heart_off, shownImage(game.findViewById(R.id.heart1)));
	}

	@Test
	public void oneShakeAGameSkipsTheQuestion()
	{
		ActivityController<PelvoVan1Activity> controller = game();
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer has to exist before setup(), when the screen looks for it and
		// registers its listener.
		shadowOf(sensors).addSensor(accelerometer);
		PelvoVan1Activity game = controller.setup().get();

		// A z reading of 30, well above gravity, counts as a shake: the question moves on to the
		// second one and the shake image changes to shake2.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 30}).build());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("כמה רגליים יש לעכביש?", text(game, R.id.textView1));
		assertEquals(R.drawable.shake2, shownImage(game.findViewById(R.id.shakeImae)));

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
		// A reading at rest, then another shake; the question stays the second one, as only one
		// skip is allowed a game.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 30}).build());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("כמה רגליים יש לעכביש?", text(game, R.id.textView1));
	}

	@Test
	public void theSeventhQuestionIsAnAdBreakWorthFiftyPoints()
	{
		PelvoVan1Activity game = game().setup().get();
		// Five right answers; the sixth question is then kept to compare with later.
		for (int i = 0; i < 5; i++)
			next(answer(game, true));
		String sixth = text(game, R.id.textView1);
		next(answer(game, true));
		Intent ad = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
		// Six right answers make 600, and the ad break adds 50, giving 650 before the ad screen
		// has closed.
		assertEquals("650", text(game, R.id.score_num));

		// The ad screen closes when its bar fills, or by its button
		AdActivity adScreen = Robolectric.buildActivity(AdActivity.class, ad).setup().get();
		// The ad screen closes when its bar fills, between 9 and 11 seconds.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertFalse(adScreen.isFinishing());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(adScreen.isFinishing());
		// Once the screen closes, its bar's timer stops
		assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
		adScreen = Robolectric.buildActivity(AdActivity.class, ad).setup().get();
		adScreen.findViewById(R.id.button10).performClick();
		assertTrue(adScreen.isFinishing());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());

		// Given RESULT_CANCELED, the game goes on with a question other than the sixth and adds
		// nothing for the ad.
		shadowOf(game).receiveResult(ad, Activity.RESULT_CANCELED, null);
		assertNotEquals(sixth, text(game, R.id.textView1));
		assertEquals("650", text(game, R.id.score_num));
	}

	@Test
	public void withTheServerOutOfReachTheDialogClosesTheGame()
	{
		// With the port closed the question request fails and the no-network dialog shows.
		serverOutOfReach();
		PelvoVan1Activity game = game().setup().get();
		AlertDialog dialog = latestAlert();
		assertEquals(game.getString(R.string.NoNetTitle), shadowOf(dialog).getTitle().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
	}

	@Test
	public void backAsksAndOnlyYesClosesTheGame()
	{
		checkBackAsksAndOnlyYesCloses(game().setup().get());
	}

	@Test
	public void allFourAnswersLieWithinTheDefaultScreen()
	{
		PelvoVan1Activity game = game().setup().get();
		// idle lets the layout pass run, so the button has a size and a place on screen.
		shadowOf(getMainLooper()).idle();
		View fourth = game.findViewById(R.id.button4);
		int[] at = new int[2];
		fourth.getLocationOnScreen(at);
		assertTrue(fourth.getHeight() > 0);
		// The button's bottom edge, its top on screen plus its height, must not pass the display's
		// height.
		assertTrue(at[1] + fourth.getHeight() <= game.getResources().getDisplayMetrics().heightPixels);
	}

	@Test
	public void turningThePhoneKeepsTheGameInPortrait()
	{
		PelvoVan1Activity game = game().setup().get();
		next(answer(game, true));
		Configuration landscape = new Configuration(game.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric recreates the activity unless it declares that it handles the change itself;
		// assertSame shows this one was kept, along with its score and question.
		controller.configurationChange(landscape);
		assertSame(game, controller.get());
		assertEquals("100", text(game, R.id.score_num));
		assertEquals("כמה רגליים יש לעכביש?", text(game, R.id.textView1));
		// The screen asks for portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
	}
}
