package com.zalvorio.autotagger.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.palette.graphics.Palette;

public class PaletteUtils {

	/**
	 * A width x height bitmap filled with a vertical gradient from the cover's vibrant colour at
	 * the top to its dark muted colour at the bottom. Missing swatches fall back to the next
	 * getter, ending at dark grey and black.
	 */
	public static Bitmap getGradientBitmap(Bitmap cover, int width, int height) {
		Palette palette = Palette.from(cover).generate();
		int top = palette.getVibrantColor(palette.getDominantColor(Color.DKGRAY));
		int bottom = palette.getDarkMutedColor(palette.getDarkVibrantColor(Color.BLACK));

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, 0, 0, height, top, bottom, Shader.TileMode.CLAMP));
		new Canvas(bitmap).drawRect(0, 0, width, height, paint);
		return bitmap;
	}
}
