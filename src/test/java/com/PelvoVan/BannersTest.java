/*
 * Drives the start screen's banners button against the server that AppTest starts, and checks the
 * dialog it opens. Banners appear only once the background configuration request has run. The
 * configuration's AlboBanners value picks between the own and the partner banner lists. Tapping
 * the first banner opens a browser intent, and a closed server port leaves no dialog at all.
 */
package com.PelvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BannersTest extends AppTest
{
	/** Checks the open banners dialog: three banners, two a row */
	static void checkBanners(String firstDescription)
	{
		TableLayout table = ShadowDialog.getLatestDialog().findViewById(R.id.bannerTable);
		// The server always returns three banners, so two to a row gives one full row and one row
		// holding a single banner.
		assertEquals(2, table.getChildCount());
		assertEquals(2, ((TableRow) table.getChildAt(0)).getChildCount());
		assertEquals(1, ((TableRow) table.getChildAt(1)).getChildCount());
		TableRow row = (TableRow) table.getChildAt(0);
		assertEquals(firstDescription, ((TextView) row.getChildAt(0).findViewById(R.id.thumbDesc)).getText().toString());
		ImageView image = row.getChildAt(1).findViewById(R.id.thumbImage);
		// The server's banner PNGs are 200 pixels wide, so a 100-pixel bitmap means the app shows
		// them at half width.
		assertEquals(100, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void bannersOpenOnlyAfterTheConfigurationFromTheOwnSource()
	{
		StartGame activity = StartGameTest.startGame();
		activity.findViewById(R.id.GotoBanners).performClick();
		// Before runBackground the configuration request is still queued on the paused executor,
		// so the button opens nothing.
		assertNull(ShadowDialog.getLatestDialog());

		runBackground();
		activity.findViewById(R.id.GotoBanners).performClick();
		// This second run lets the banner list and its images load into the dialog just opened.
		runBackground();
		checkBanners("Our app 1 for com.PelvoVan v1");
	}

	@Test
	public void albo_bannersComeFromThePartner() throws IOException
	{
		server.stop();
		// A fresh server that reports AlboBanners true makes the app ask the partner path, whose
		// descriptions carry no package and version.
		serve(true);
		StartGame activity = StartGameTest.startGame();
		runBackground();
		activity.findViewById(R.id.GotoBanners).performClick();
		runBackground();
		checkBanners("Partner app 1");
	}

	/** Used by the game-over screen's test too */
	static void tapFirstBannerAndClose(Activity activity)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		TableRow row = (TableRow) ((TableLayout) dialog.findViewById(R.id.bannerTable)).getChildAt(0);
		row.getChildAt(0).findViewById(R.id.thumbImage).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		// The first own banner's click address ends in /apps/own1, which the server builds from
		// the request's host.
		assertTrue(browser.getData().toString().endsWith("/apps/own1"));

		dialog.findViewById(R.id.closeBannersDialog).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aBannerOpensItsLinkInTheBrowserAndTheButtonCloses()
	{
		StartGame activity = StartGameTest.startGame();
		runBackground();
		activity.findViewById(R.id.GotoBanners).performClick();
		runBackground();
		tapFirstBannerAndClose(activity);
	}

	@Test
	public void withTheServerOutOfReachBannersStaySilent()
	{
		// With the port closed the configuration never comes, so the button opens no dialog even
		// after the background has run.
		serverOutOfReach();
		StartGame activity = StartGameTest.startGame();
		runBackground();
		activity.findViewById(R.id.GotoBanners).performClick();
		runBackground();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
