package com.garmeren.utils;

/**
 * A web-service reply: the request url (the cache key), the response text and the time it was
 * received or cached.
 */
public class ResponseResult {
	private String response;
	private String url;
	private Long time;

	public ResponseResult() {
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}
}
