/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions: the position and
 * title of a marker to add.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
	{
	LatLng position;
	String title;
	
	public MarkerOptions()
		{
		}
	
	public MarkerOptions position(LatLng latLng)
		{
		position = latLng;
		return this;
		}
	
	public MarkerOptions title(String title)
		{
		this.title = title;
		return this;
		}
	
	public LatLng getPosition()
		{
		return position;
		}
	
	public String getTitle()
		{
		return title;
		}
	}
