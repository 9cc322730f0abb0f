/*
 * Drives the game-over and high-score screens against the test server. Game-over takes the score
 * as a string extra and keeps it in the HighScoreFile preferences when it beats the stored
 * personal best. It fetches the share of games scored below it on a thread that the tests poll,
 * and asks for a name for a high enough score; the server's table starts with ten entries from
 * 2000 down to 200. The high-score screen reads that table in the background. The last tests close
 * the server or make it silent, and check that the screens still show and do not wait on it.
 */
package com.PelvoVan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class GameOverTest extends AppTest
{
	/** Opens the game-over screen as the game does when the last life is gone */
	static GameOverActivity gameOver(String score)
	{
		Intent intent = new Intent(context(), GameOverActivity.class).putExtra("totalScore", score);
		return Robolectric.buildActivity(GameOverActivity.class, intent).setup().get();
	}

	static SharedPreferences highScoreFile()
	{
		return context().getSharedPreferences("HighScoreFile", Context.MODE_PRIVATE);
	}

	static String text(TableLayout table, int row, int column)
	{
		// Row 0 is the header, so entries start at row 1; each cell is a TextView.
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
	}

	/** Opens the high-score screen from a screen's High score button, and gives it once its table has arrived */
	HighScore openHighScore(android.app.Activity from)
	{
		from.findViewById(R.id.ReadHighScore).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(HighScore.class.getName(), intent.getComponent().getClassName());
		HighScore highScore = Robolectric.buildActivity(HighScore.class, intent).setup().get();
		// The table request is queued on the paused executor, and running it fills the table
		// before the screen is returned.
		runBackground();
		return highScore;
	}

	/** Waits until the statistics have come, or failed to come, and the screen has taken them */
	static void waitForStatistics(GameOverActivity activity) throws InterruptedException
	{
		// The statistics come from a StatisticsGetter thread rather than the paused executor, so
		// the test polls its m_Running flag; the extra 100 ms lets the result it posts to the main
		// looper reach the views.
		waitUntil(() -> !activity.m_StatisticsGetter.m_Running);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void showsTheScoreAndTheShareOfPlayersPassed() throws InterruptedException
	{
		GameOverActivity first = gameOver("100");
		assertEquals(first.getString(R.string.YourScore) + "\n100", GameTest.text(first, R.id.UserScoreText));
		waitForStatistics(first);
		// Each test starts a fresh server, so the first game is the only score recorded: none is
		// lower, 0 of 1, hence 0%.
		assertEquals("0% ", GameTest.text(first, R.id.UserStatistics2));

		GameOverActivity second = gameOver("500");
		// The server now holds 100 and 500; one of the two is lower than 500, giving 50%.
		waitForStatistics(second);
		assertEquals(second.getString(R.string.UsersPassed1), GameTest.text(second, R.id.UserStatistics1));
		assertEquals("50% ", GameTest.text(second, R.id.UserStatistics2));
		assertEquals(second.getString(R.string.UsersPassed2), GameTest.text(second, R.id.UserStatistics3));
	}

	@Test
	public void aNewPersonalHighScoreIsKeptAndALowerOneIsNot()
	{
		highScoreFile().edit().putString("PersonalHighScore", "700").commit();
		GameOverActivity lower = gameOver("100");
		assertEquals("700", highScoreFile().getString("PersonalHighScore", null));
		// A max height of 0 keeps the new-high-score line hidden.
		assertEquals(0, ((TextView) lower.findViewById(R.id.personalHighScoreTextView)).getMaxHeight());
		runBackground();
		// 100 is below the table's lowest entry of 200, so no name is asked.
		assertNull(latestAlert());

		GameOverActivity higher = gameOver("800");
		assertEquals("800", highScoreFile().getString("PersonalHighScore", null));
		assertEquals(higher.getString(R.string.HighScoreNewHighScore), GameTest.text(higher, R.id.personalHighScoreTextView));
		// The start screen reads the same preferences and shows the new best at the end of its
		// line.
		TextView onStart = StartGameTest.startGame().findViewById(R.id.highScoreTextView);
		assertTrue(onStart.getText().toString().endsWith("800"));
	}

	@Test
	public void aScoreAboveTheTableAsksForANameOfTwoLettersAtLeast()
	{
		GameOverActivity activity = gameOver("5000");
		runBackground();
		AlertDialog dialog = latestAlert();
		EditText name = (EditText) shadowOf(dialog).getView();
		name.setText("א");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// A single letter is refused with a toast and nothing is sent, so the table's top row is
		// still the first seeded entry, with 2000.
		assertEquals(activity.getString(R.string.HighScoreNameNotEnteredErr), ShadowToast.getTextOfLatestToast());
		TableLayout table = openHighScore(activity).findViewById(R.id.tableLayout1);
		assertEquals("דנה", text(table, 1, 0));

		// addToTable walks past entries scoring at least 5000; none does, so the new one goes in
		// at the head and shows in row 1.
		activity = gameOver("5000");
		runBackground();
		dialog = latestAlert();
		((EditText) shadowOf(dialog).getView()).setText("נועם");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		runBackground();
		table = openHighScore(activity).findViewById(R.id.tableLayout1);
		assertEquals("נועם", text(table, 1, 0));
		assertEquals("5000", text(table, 1, 1));
	}

	@Test
	public void theButtonsStartAGameAskBeforeExitOpenTheTableAndTheBanners() throws InterruptedException
	{
		highScoreFile().edit().putString("PersonalHighScore", "900").commit();
		StartGame start = StartGameTest.startGame();
		runBackground();
		// Reads m_GotConfiguration by reflection and polls it until the start screen's background
		// configuration request has finished, before the game-over screen's banners are opened.
		waitUntil(() -> ReflectionHelpers.<Boolean>getField(start, "m_GotConfiguration"));
		GameOverActivity activity = gameOver("100");

		activity.findViewById(R.id.GotoBanners1).performClick();
		TableLayout banners = ShadowDialog.getLatestDialog().findViewById(R.id.bannerTable);
		runBackground();
		// Three banners at two a row make two rows, so a count of 2 means the banner list has
		// arrived.
		waitUntil(() -> banners.getChildCount() == 2);
		BannersTest.tapFirstBannerAndClose(activity);

		openHighScore(activity);
		activity.findViewById(R.id.ExitButton).performClick();
		// No on the exit button's question, and then on back's question, keeps the screen open.
		click(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
		activity.onBackPressed();
		click(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		// The personal best stays 900 because 100 is lower.
		checkNewGameStarts(activity, "900");

		activity = gameOver("100");
		activity.findViewById(R.id.ExitButton).performClick();
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theHighScoreScreenShowsTheTopTenByTurns()
	{
		HighScore highScore = openHighScore(StartGameTest.startGame());
		TableLayout table = highScore.findViewById(R.id.tableLayout1);
		// One header row plus the ten entries the server starts with, the last of them at 200
		// points.
		assertEquals(11, table.getChildCount());
		assertEquals(highScore.getString(R.string.HighScoreTableUser), text(table, 0, 0));
		assertEquals(highScore.getString(R.string.HighScoreTableScore), text(table, 0, 1));
		assertEquals("דנה", text(table, 1, 0));
		assertEquals("2000", text(table, 1, 1));
		assertEquals("גיל", text(table, 10, 0));
		for (int row = 1; row <= 10; row++)
			for (int column = 0; column < 2; column++)
			{
				TextView cell = (TextView) ((TableRow) table.getChildAt(row)).getChildAt(column);
				// Odd data rows use highscore_1 and even ones use highscore_2, so the colours
				// alternate from row 1.
				int colour = row % 2 == 1 ? R.color.highscore_1 : R.color.highscore_2;
				assertEquals(highScore.getColor(colour), ((ColorDrawable) cell.getBackground()).getColor());
			}
		highScore.findViewById(R.id.GoBack).performClick();
		assertTrue(highScore.isFinishing());
	}

	@Test
	public void withTheServerOutOfReachGameOverStillShowsTheScore() throws InterruptedException
	{
		serverOutOfReach();
		GameOverActivity activity = gameOver("300");
		assertEquals(activity.getString(R.string.YourScore) + "\n300", GameTest.text(activity, R.id.UserScoreText));
		waitForStatistics(activity);
		// 300 would rank above the lowest entry of 200, but with the table out of reach no name is
		// asked and the statistics line stays empty.
		runBackground();
		assertNull(latestAlert());
		assertEquals("", GameTest.text(activity, R.id.UserStatistics2));
	}

	/** Runs a step and checks that it came back at once, well before a read from the server times out (5 s) */
	private static void atOnce(Runnable step)
	{
		long start = System.nanoTime();
		step.run();
		// Nanoseconds divided by 1,000,000 give milliseconds; 2000 ms is well below the 5 s read
		// timeout, so a step that waited on a reply would fail.
		assertTrue((System.nanoTime() - start) / 1000000 < 2000);
	}

	@Test
	public void aSilentServerHoldsNoScreen() throws IOException
	{
		gameOver("5000");
		runBackground();
		// The name dialog opens while the server still answers; only then is the silent socket put
		// in its place.
		AlertDialog dialog = latestAlert();
		((EditText) shadowOf(dialog).getView()).setText("נועם");
		// That socket's backlog of 50 lets connections complete without an accept, so requests go
		// out and no reply ever comes.
		serverSilent();
		// Sending the name, the game-over screen's statistics and table, the high-score screen's table
		atOnce(() -> click(dialog, AlertDialog.BUTTON_POSITIVE));
		atOnce(() -> gameOver("300"));
		atOnce(() -> Robolectric.buildActivity(HighScore.class).setup());
	}
}
