package com.zalvorio.autotagger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvorio.autotagger.player.MediaService;

/**
 * Binds every screen to the player service for its whole life (onCreate to onDestroy), so
 * mediaService stays usable until onDestroy, where MainActivity still calls it. Playback itself is
 * started by PlayerActivity through startService.
 */
public class BaseMusicActivity extends AppCompatActivity {

	protected MediaService mediaService;
	protected boolean isServiceBound;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mediaService = ((MediaService.MusicBinder) service).getService();
			isServiceBound = true;
			onMediaServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isServiceBound = false;
			mediaService = null;
			onMediaServiceDisconnected();
		}
	};

	protected void onMediaServiceConnected() {
	}

	protected void onMediaServiceDisconnected() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService(new Intent(this, MediaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(serviceConnection);
		isServiceBound = false;
	}
}
