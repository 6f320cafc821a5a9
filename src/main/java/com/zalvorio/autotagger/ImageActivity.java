package com.zalvorio.autotagger;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvorio.autotagger.tagger.TagUtil;

/**
 * Shows the cover embedded in the file given by extra SONG_PATH, full screen; a tap closes it.
 */
public class ImageActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		final Bitmap cover = TagUtil.getCoverFromTag(getIntent().getStringExtra("SONG_PATH"));
		if (cover != null) {
			imageView.setImageBitmap(cover);
		} else {
			imageView.setImageResource(R.mipmap.album);
		}
		imageView.setOnClickListener(v -> finish());
		setContentView(imageView);
	}
}
