/*
 * An Apache DefaultHttpClient with a busy flag, which setBusy sets and release clears, so that
 * code sharing these clients can tell which are in use.
 */
package com.garmeren.dao;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class HttpClientEntity extends DefaultHttpClient {
	private boolean busy = false;

	public HttpClientEntity(ClientConnectionManager conman, HttpParams params) {
		super(conman, params);
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy() {
		this.busy = true;
	}

	public void release() {
		this.busy = false;
	}
}
