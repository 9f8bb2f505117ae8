/*
 * Uses a VideoView built in code as the activity's whole content. It starts playing the path from
 * the "video" extra as soon as the activity is created.
 */
package com.talnero.driver;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * 播放聊天中收到的视频(extra "video"为本地文件路径)
 */
public class PreviewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setVideoPath(getIntent().getStringExtra("video"));
		videoView.start();
	}
}
