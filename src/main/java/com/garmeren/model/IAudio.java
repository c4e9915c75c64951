/*
 * Get and set pair for an audio URL; GeoInfo implements it, and Entity keeps an instance as its
 * reference object.
 */
package com.garmeren.model;

public interface IAudio {
	public String getAudioUrl();
	
	public void setAudioUrl(String url);
}
