package com.PelvoVan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StandInServer;

/** Starts the stand-in server for each test and points the app's HTTP at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	StandInServer server;

	@Before
	public void startServer() throws IOException
	{
		server = StandInServer.start(0, false);
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Takes the server away: the port it leaves stays closed */
	void serverOutOfReach()
	{
		server.stop();
	}

	/** Runs the main looper until the background work that it waits for is done */
	static void waitUntil(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue("waited 10 s in vain", done.getAsBoolean());
	}

	static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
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
