package com.garmeren.utils;

/**
 * Thrown when the server refuses a submission; the message is the server's error text.
 */
public class SubmitException extends Exception {

	public SubmitException(String message) {
		super(message);
	}
}
