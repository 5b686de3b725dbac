package com.pridebex.androidlib;

/**
 * A ringtone or tone offered to the engine: its title and its URI as a string.
 */
public class RingtoneData {
	public String title;
	public String uri_string;
}
