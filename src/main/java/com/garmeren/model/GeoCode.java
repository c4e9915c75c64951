/*
 * Location-and-label view shared by Entity and GeoInfo: coordinates, time, icon, title, address
 * and radius.
 */
package com.garmeren.model;

public interface GeoCode {
	public Double getLat();

	public Double getLog();
	
	public Long getTakenTime();
	
	public String getIconUrl();
	
	public String getTitle();
	
	public String getAddress();
	
	public Double getRadius();
	
}
