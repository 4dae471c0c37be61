/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapFragment: an android.app.Fragment whose
 * view is a plain map of the whole world (equirectangular: longitude across, latitude down) with
 * a grid, the camera target and the markers. A long press on it is reported as a LatLng.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class MapFragment extends Fragment
	{
	private final GoogleMap map = new GoogleMap();
	private final ArrayList<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
	private View mapView;
	
	public MapFragment()
		{
		}
	
	public static MapFragment newInstance()
		{
		return new MapFragment();
		}
	
	/**
	 * The map is ready once the fragment's view exists; the callback always comes later on the
	 * main thread, never from inside this call.
	 */
	public void getMapAsync(OnMapReadyCallback callback)
		{
		// There is no main-thread check here, unlike Google Maps, which throws
		// IllegalStateException when getMapAsync is called off the main thread.
		if (mapView != null)
			deliver(callback);
		else
			pendingCallbacks.add(callback);
		}
	
	private void deliver(final OnMapReadyCallback callback)
		{
		mapView.post(new Runnable()
			{
			public void run()
				{
				callback.onMapReady(map);
				}
			});
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		mapView = new MapSurface(getActivity(), map);
		map.view = mapView;
		for (OnMapReadyCallback callback : pendingCallbacks)
			deliver(callback);
		pendingCallbacks.clear();
		return mapView;
		}
	
	@Override
	public void onDestroyView()
		{
		super.onDestroyView();
		map.view = null;
		mapView = null;
		}
	
	private static class MapSurface extends View
		{
		private final GoogleMap map;
		private final GestureDetector detector;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		MapSurface(Context context, GoogleMap map)
			{
			super(context);
			this.map = map;
			detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
				{
				@Override
				public boolean onDown(MotionEvent e)
					{
					return true;
					}
				
				@Override
				public void onLongPress(MotionEvent e)
					{
					MapSurface.this.map.longPressAt(e.getX(), e.getY(), getWidth(), getHeight());
					}
				});
			}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
			{
			return detector.onTouchEvent(event);
			}
		
		private float xFor(double longitude)
			{
			return (float)((longitude + 180.0) / 360.0 * getWidth());
			}
		
		private float yFor(double latitude)
			{
			return (float)((90.0 - latitude) / 180.0 * getHeight());
			}
		
		/**
		 * The whole world is drawn at any camera zoom, and the target is only marked with a cross,
		 * unlike Google Maps, which centres and zooms its view on the camera.
		 */
		@Override
		protected void onDraw(Canvas canvas)
			{
			canvas.drawColor(0xff1f3a5f);
			
			paint.setStrokeWidth(1);
			paint.setColor(0xff4f6f8f);
			for (int lon = -180; lon <= 180; lon += 30)
				canvas.drawLine(xFor(lon), 0, xFor(lon), getHeight(), paint);
			for (int lat = -90; lat <= 90; lat += 30)
				canvas.drawLine(0, yFor(lat), getWidth(), yFor(lat), paint);
			
			float cx = xFor(map.cameraTarget.longitude);
			float cy = yFor(map.cameraTarget.latitude);
			paint.setColor(0xffffffff);
			canvas.drawLine(cx - 12, cy, cx + 12, cy, paint);
			canvas.drawLine(cx, cy - 12, cx, cy + 12, paint);
			
			paint.setTextSize(24);
			for (Marker marker : map.markers)
				{
				LatLng position = marker.getPosition();
				float x = xFor(position.longitude);
				float y = yFor(position.latitude);
				paint.setColor(0xffff3030);
				canvas.drawCircle(x, y, 8, paint);
				// Every marker whose info window was ever shown keeps its title drawn, unlike
				// Google Maps, which shows one info window at a time.
				if (marker.isInfoWindowShown() && marker.getTitle() != null)
					{
					paint.setColor(0xffffffff);
					canvas.drawText(marker.getTitle(), x + 12, y - 12, paint);
					}
				}
			}
		}
	}
