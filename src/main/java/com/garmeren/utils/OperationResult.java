package com.garmeren.utils;

import java.util.Map;

/**
 * Outcome of a web-service call: success flag, the server's error text, extra values taken
 * from the reply (for example the new item's "id") and an optional result text.
 */
public class OperationResult {
	private boolean ret;
	private String error;
	private Map<String, String> params;
	private String result;

	public OperationResult() {
	}

	public OperationResult(boolean ret, String error) {
		this.ret = ret;
		this.error = error;
	}

	public boolean getRet() {
		return ret;
	}

	public void setRet(boolean ret) {
		this.ret = ret;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
