/*
 * Finds a single accent colour for an image and applies it to the store's section tab strip. The
 * bitmap passed to execute is shrunk to a 20x20 sample and its pixels are read into an array. They
 * are averaged per channel on the background thread. onPostExecute then applies the colour on the
 * UI thread. rgb2hsl and hsl2rgb work as a pair, so only the lightness of the average is changed.
 */
package com.ralralio.common.store;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

final class DominantColorTask extends AsyncTask {
	final StoreFragment store;
	
	DominantColorTask(StoreFragment store) {
		this.store = store;
	}
	
	@Override
	protected final Object doInBackground(final Object[] params) {
		// Scaling to 20x20 caps the work at 400 pixels whatever the source size; the filter flag
		// blends neighbours, so the sample already leans toward local averages.
		final Bitmap original = Bitmap.createScaledBitmap(((Bitmap[]) params)[0], 20, 20, true);
		Bitmap temp = original;
		
		// Converting to ARGB_8888 first means getPixels reads from one known pixel layout.
		if(temp.getConfig() != Bitmap.Config.ARGB_8888)
			temp = temp.copy(Bitmap.Config.ARGB_8888, false);

		final int[] pixels = new int[temp.getWidth() * temp.getHeight()];
		temp.getPixels(pixels, 0, temp.getWidth(), 0, 0, temp.getWidth(), temp.getHeight());
		
		// The pixels are already copied into the array, so both bitmaps can be freed here.
		original.recycle();
		
		// A copy exists only when the config differed; when temp is still original it was recycled
		// on the line above and must not be recycled again.
		if(temp != original)
			temp.recycle();
		
		// Average colour component values
		long r = 0;
		long g = 0;
		long b = 0;
		
		for(int i = 0; i < pixels.length; i++) {
			final int c = pixels[i];
			r += Color.red(c);
			g += Color.green(c);
			b += Color.blue(c);
		}
		
		// Each channel sum is divided by the pixel count, 400 here; for example, a red sum of
		// 40000 gives 100.
		int avg = Color.rgb((int) (r / pixels.length), (int) (g / pixels.length), (int) (b / pixels.length));
		final float[] hsl = rgb2hsl(avg);
		
		// Lighten dark colours to at least 50% lightness
		if(hsl[2] < 0.5f) {
			hsl[2] = 0.5f;
			avg = hsl2rgb(hsl);
		}

		return avg;
	}
	
	@Override
	protected final void onPostExecute(final Object result) {
		// The tab strip may not exist by the time the task finishes, so the colour is applied only
		// when it is present.
		final Integer color = (Integer) result;
		
		if(store.sectionTabStrip != null)
			store.sectionTabStrip.setIndicatorColor(color);
	}
	
	/**
	 * Returns {hue in degrees 0..360, saturation 0..1, lightness 0..1}; a grey (c == 0) gets hue 0
	 * and saturation 0 so that it avoids dividing by zero.
	 */
	private static float[] rgb2hsl(final int rgb) {
		final float[] temp = new float[3];
		
		final float r = Color.red(rgb) / 255f;
		final float g = Color.green(rgb) / 255f;
		final float b = Color.blue(rgb) / 255f;
			
		final float max = Math.max(Math.max(r, g), b);
		final float min = Math.min(Math.min(r, g), b);
			
		final float c = max - min;
		float h = 0;
		
		if(c == 0)
			h = 0;
		else if(max == r) {	
			h = (g - b) / c;
			
			// (g - b) / c is negative when blue exceeds green; adding 6 puts the sector in 0..6 so
			// the hue stays in 0..360 degrees.
			if(h < 0)
				h = h + 6;
		}
		else if(max == g) {
			h = ((b - r) / c) + 2;
		}
		else if(max == b) {
			h = ((r - g) / c) + 4;
		}
			
		final float l = (max + min) * 0.5f;
			
		float s = 0;
		
		if(c == 0)
			s = 0;
		else
			s = c / (1 - Math.abs(2 * l - 1));
		
		temp[0] = h * 60f;
		temp[1] = s;
		temp[2] = l;
		
		return temp;
	}
	
	/**
	 * Inverse of rgb2hsl: c is the chroma, h/60 picks one of six hue sectors, x is the second
	 * largest component and m lifts all three to the target lightness.
	 */
	private static int hsl2rgb(final float[] original) {
		float r = 0;
		float g = 0;
		float b = 0;
		
		final float c = (1 - Math.abs(2 * original[2] - 1)) * original[1];
		final float h = original[0] / 60f;
		final float x = (1 - Math.abs(h % 2f - 1)) * c;
		final float m = original[2] - 0.5f * c;
		
		if(h < 1) {
			r = c;
			g = x;
			b = 0;
		}
		else if(h < 2) {
			r = x;
			g = c;
			b = 0;
		}
		else if(h < 3) {
			r = 0;
			g = c;
			b = x;
		}
		else if(h < 4) {
			r = 0;
			g = x;
			b = c;
		}
		else if(h < 5) {
			r = x;
			g = 0;
			b = c;
		}
		else {
			r = c;
			g = 0;
			b = x;
		}
		
		r = (r + m) * 255f;
		g = (g + m) * 255f;
		b = (b + m) * 255f;
		
		// Adding 0.5 before the int cast rounds to the nearest value instead of truncating, so
		// 254.6 becomes 255.
		r = r + 0.5f;
		g = g + 0.5f;
		b = b + 0.5f;
		
		int color = Color.rgb((int) r, (int) g, (int) b);
		
		return color;
	}
}
