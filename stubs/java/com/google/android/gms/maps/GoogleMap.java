/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap: keeps the markers, the camera
 * position and the long-press listener of the plain map view that MapFragment shows.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap
	{
	public interface OnMapLongClickListener
		{
		void onMapLongClick(LatLng latLng);
		}
	
	final ArrayList<Marker> markers = new ArrayList<Marker>();
	LatLng cameraTarget = new LatLng(0, 0);
	float cameraZoom = 2;
	boolean myLocationEnabled;
	OnMapLongClickListener longClickListener;
	View view;
	
	private final Runnable redraw = new Runnable()
		{
		public void run()
			{
			if (view != null)
				view.postInvalidate();
			}
		};
	
	GoogleMap()
		{
		}
	
	public void setOnMapLongClickListener(OnMapLongClickListener listener)
		{
		longClickListener = listener;
		}
	
	public void setMyLocationEnabled(boolean enabled)
		{
		myLocationEnabled = enabled;
		}
	
	public void moveCamera(CameraUpdate update)
		{
		cameraTarget = update.target;
		cameraZoom = update.zoom;
		redraw.run();
		}
	
	public Marker addMarker(MarkerOptions options)
		{
		Marker marker = new Marker(options.getPosition(), options.getTitle(), redraw);
		markers.add(marker);
		redraw.run();
		return marker;
		}
	
	public void clear()
		{
		markers.clear();
		redraw.run();
		}
	
	/**
	 * A long press at x, y of the map view: the whole world is drawn equirectangularly, longitude
	 * -180..180 from left to right and latitude 90..-90 from top to bottom.
	 */
	void longPressAt(float x, float y, int width, int height)
		{
		if (longClickListener != null && width > 0 && height > 0)
			longClickListener.onMapLongClick(new LatLng(90.0 - 180.0 * y / height, 360.0 * x / width - 180.0));
		}
	}
