package com.pridebex.androidlib;

/**
 * The caller's timing of one codec input, kept first in, first out until its output comes back.
 */
public class TranscodingInfo {
	public int timestamp;
	public int duration;
	public int sequenceDiff;
}
