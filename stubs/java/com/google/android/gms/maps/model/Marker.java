/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker on the map with a
 * title and an info window (the title shown beside it).
 */
package com.google.android.gms.maps.model;

public final class Marker
	{
	private final LatLng position;
	private String title;
	private boolean infoWindowShown;
	private final Runnable onChange;
	
	/**
	 * Made by the stand-in GoogleMap.addMarker; onChange redraws the map.
	 */
	public Marker(LatLng position, String title, Runnable onChange)
		{
		this.position = position;
		this.title = title;
		this.onChange = onChange;
		}
	
	public LatLng getPosition()
		{
		return position;
		}
	
	public String getTitle()
		{
		return title;
		}
	
	public void setTitle(String title)
		{
		this.title = title;
		onChange.run();
		}
	
	public void showInfoWindow()
		{
		infoWindowShown = true;
		onChange.run();
		}
	
	/**
	 * Read by the stand-in map view when it draws the marker.
	 */
	public boolean isInfoWindowShown()
		{
		return infoWindowShown;
		}
	}
