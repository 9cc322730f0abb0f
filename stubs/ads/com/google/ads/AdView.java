/*
 * Stand-in for the ad service's banner view (not rebuilt here): a plain, empty View that
 * takes a banner's room in the layout and loads no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View
{
	private final AdSize adSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request)
	{
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(adSize.width * density), widthMeasureSpec),
				resolveSize(Math.round(adSize.height * density), heightMeasureSpec));
	}
}
