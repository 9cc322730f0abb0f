/*
 * Checks the start screen: the personal best read from the HighScoreFile preferences, the
 * high-score and new-game buttons, back's question, and the no-network dialog. startGame is also
 * used by the other screens' tests to open it.
 */
package com.PelvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class StartGameTest extends AppTest
{
	static StartGame startGame()
	{
		// setup() takes the screen through create, start, resume and visible, so it is ready to
		// click.
		return Robolectric.buildActivity(StartGame.class).setup().get();
	}

	@Test
	public void showsPersonalHighScoreZeroBeforeAnyGame()
	{
		StartGame activity = startGame();
		TextView text = activity.findViewById(R.id.highScoreTextView);
		// With nothing stored the line ends in 0, and with the network up no alert shows.
		assertEquals(activity.getString(R.string.PersonalHighScore) + "0", text.getText().toString());
		assertNull(latestAlert());
	}

	@Test
	public void startGameOpensTheGameWithTheKeptHighScore()
	{
		GameOverTest.highScoreFile().edit().putString("PersonalHighScore", "700").commit();
		StartGame activity = startGame();
		assertTrue(((TextView) activity.findViewById(R.id.highScoreTextView)).getText().toString().endsWith("700"));

		activity.findViewById(R.id.ReadHighScore).performClick();
		// The high-score button opens HighScore but leaves this screen open, unlike new game.
		assertEquals(HighScore.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(activity.isFinishing());

		checkNewGameStarts(activity, "700");
	}

	@Test
	public void backAsksAndOnlyYesCloses()
	{
		checkBackAsksAndOnlyYesCloses(startGame());
	}

	@Test
	public void withoutNetworkTheDialogClosesTheScreen()
	{
		ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marking both Wi-Fi and mobile as disconnected leaves the screen no network, so it shows
		// the no-network dialog as soon as it is built.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
		StartGame activity = startGame();
		AlertDialog dialog = latestAlert();
		assertEquals(activity.getString(R.string.NoNetTitle), shadowOf(dialog).getTitle().toString());
		// Yes on that dialog closes the screen.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
