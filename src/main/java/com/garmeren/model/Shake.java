package com.garmeren.model;

/**
 * Result holder for a shake request: a success flag, a count and the raw JSON text.
 */
public class Shake {
	public static final boolean ACTION_RECEIVE = true; // shake to get
	public static final boolean ACTION_SEND = false; // shake to send

	public static final String TYPE_FRIEND = "0"; // friend shaking
	public static final String TYPE_EVENTRECEIVE = "1"; // getting event info
	public static final String TYPE_EVENTSEND = "2"; // send event info to
														// others
	public static final String TYPE_PHOTORECEIVE = "6"; // getting photo info
	public static final String TYPE_LIKERECEIVE = "7"; // getting like info
	public static final String TYPE_QUIZRECEIVE = "8"; // getting quiz info
	public static final String TYPE_MAPRECEIVE = "9"; // getting map info
	public static final String TYPE_CHATRECEIVE = "10"; // getting chat info

	public static final String TYPE_PHOTOSEND = "16"; // send photo info
	public static final String TYPE_LIKESEND = "17"; // send like info
	public static final String TYPE_QUIZSEND = "18"; // send quiz info
	public static final String TYPE_MAPSEND = "19"; // send map info
	public static final String TYPE_CHATSEND = "20"; // send chat info

	/**
	 * ret and total start as false and 0, so an unfilled result reads as a failure with nothing
	 * found.
	 */
	public Boolean ret = false;
	public Integer total = 0;
	public String json;
}
