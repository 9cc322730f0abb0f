package com.PelvoVan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StandInServer;

/** Starts the stand-in server for each test and points the app's HTTP at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	StandInServer server;
	private ServerSocket silent;
	/** The app's background tasks run only when a test lets them */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void startServer() throws IOException
	{
		serve(false);
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	/** Starts a stand-in server with the AlboBanners value that its configuration gives, and points the app at it */
	void serve(boolean alboBanners) throws IOException
	{
		server = StandInServer.start(0, alboBanners);
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer() throws IOException, InterruptedException
	{
		if (silent != null)
			silent.close();
		// The app's readers end against this test's server, not the next one's: the game's
		// question reader (told to stop when its screen closed) leaves its sleep at once
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof StatisticsGetter || thread instanceof WebGetter)
			{
				thread.interrupt();
				thread.join();
			}
		server.stop();
	}

	/** Takes the server away: the port it leaves stays closed */
	void serverOutOfReach()
	{
		server.stop();
	}

	/** Puts a server in its place that takes the app's requests and never answers them */
	void serverSilent() throws IOException
	{
		silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
	}

	/** Lets the tasks in the background run, and then their results reach the screen */
	void runBackground()
	{
		while (background.hasQueuedTasks())
		{
			background.runAll();
			shadowOf(getMainLooper()).idle();
		}
	}

	/** Runs the main looper until the background work that it waits for is done */
	static void waitUntil(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue("waited 10 s in vain", done.getAsBoolean());
	}

	static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Back asks: No leaves the screen open, Yes closes it */
	static void checkBackAsksAndOnlyYesCloses(Activity activity)
	{
		activity.onBackPressed();
		click(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	/** New game opens the game screen with the personal high score and closes this screen */
	static void checkNewGameStarts(Activity activity, String personalHighScore)
	{
		activity.findViewById(R.id.StartNewGameButton).performClick();
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(PelvoVan1Activity.class.getName(), game.getComponent().getClassName());
		assertEquals(personalHighScore, game.getStringExtra("PersonalHighScore"));
		assertTrue(activity.isFinishing());
	}

	static AlertDialog latestAlert()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}
}
