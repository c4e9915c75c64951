package com.garmeren.utils;

/**
 * Thrown when a request cannot reach the server; carries the request url so that callers can
 * fall back to the cached reply stored under it.
 */
public class InternetException extends Exception {
	private String url;

	public InternetException(String url) {
		super("Network request failed: " + url);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
