/*
 * Stand-in for the ad service's request (not rebuilt here): it takes the extras it is given and
 * sends nothing.
 */
package com.google.ads;

import java.util.Map;

public class AdRequest
{
	public void setExtras(Map<String, Object> extras)
	{
	}
}
