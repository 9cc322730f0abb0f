/*
 * One high-score row: player name and score text, defaulting to empty and "0".
 */
package com.PelvoVan;

public class HighScoreEntry{
	public HighScoreEntry()
	{
		UserName = "";
		Score = "0";
	}
	
	public String UserName;
	public String Score;
}
