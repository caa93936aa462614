/*
 * Holds an event's title, start, end and publication date as strings.
 */
package com.dalvavan.torchlib.model;

public class Event {
	String mTitle;
	String mStart;
	String mEnd;
	String mPubDate;
}
