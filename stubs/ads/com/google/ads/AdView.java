/*
 * Stand-in for the ad service's banner view (not rebuilt here): a plain, empty View that
 * takes the place in the layout and loads no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View
{
	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
	}

	public void loadAd(AdRequest request)
	{
	}
}
