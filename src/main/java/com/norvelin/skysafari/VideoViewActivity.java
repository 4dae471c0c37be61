package com.norvelin.skysafari;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the intent's data URI, with the standard playback controls.
 */
public class VideoViewActivity extends Activity
	{
	VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.core_video_view);

		videoView = (VideoView)findViewById(R.id.coreVideoView_videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(getIntent().getData());
		videoView.start();
		}
	}
