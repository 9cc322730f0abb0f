/*
 * Stand-in for the ad service's request (not rebuilt here): it holds the extras it is given and
 * sends nothing.
 */
package com.google.ads;

import java.util.Map;

public class AdRequest
{
	private Map<String, Object> m_Extras;

	public void setExtras(Map<String, Object> extras)
	{
		m_Extras = extras;
	}
}
