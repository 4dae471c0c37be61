package com.norvelin.skysafari;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the picture at uri. A web address is read on a thread of its own; a file or content
 * address through the content resolver.
 */
public class ImageViewFragment extends CustomTitleFragment
	{
	Uri uri;
	
	private ImageView imageView;
	
	public ImageViewFragment()
		{
		super();
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		mainView = inflater.inflate(R.layout.frag_image_view, container, false);
		imageView = (ImageView)mainView.findViewById(R.id.fragImageView_imageView);
		
		installCustomTitle(uri.getLastPathSegment());
		
		final Activity activity = getActivity();
		
		new Thread()
			{
			@Override
			public void run()
				{
				final Bitmap bitmap = readBitmap(activity);
				
				// A picture that cannot be read leaves the view empty.
				if (bitmap != null)
					activity.runOnUiThread(new Runnable()
						{
						public void run()
							{
							imageView.setImageBitmap(bitmap);
							}
						});
				}
			}.start();
		
		return mainView;
		}
	
	private Bitmap readBitmap(Activity activity)
		{
		InputStream in = null;
		
		try
			{
			String scheme = uri.getScheme();
			
			if ("http".equals(scheme) || "https".equals(scheme))
				in = new URL(uri.toString()).openStream();
			else
				in = activity.getContentResolver().openInputStream(uri);
			
			return BitmapFactory.decodeStream(in);
			}
		catch (IOException e)
			{
			Log.e("ImageViewFragment", "Unable to read " + uri, e);
			return null;
			}
		finally
			{
			if (in != null)
				try
					{
					in.close();
					}
				catch (IOException e)
					{
					// nothing more to do with a stream that is done
					}
			}
		}
	}
