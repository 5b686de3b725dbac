/*
 * Mutable holder of a camera's id, context, HD flag and preferred size.
 */
package com.pridebex.androidlib;

public class UsedCamera {
	public String context;
	public int id;
	public boolean hdVideo;
	public int preferredWidth;
	public int preferredHeight;
}
