/*
 * Static bitmap helpers for Android: decoding images from paths, descriptors and streams,
 * optionally subsampled toward a requested size; recoloring black pixels; framing an image on a
 * white card with a drop shadow; layering two images; computing aspect-preserving fit sizes; and
 * saving PNGs. The two scaled decoders share calculateSampleSize, which reads the bounds filled in
 * by a first, bounds-only decode. addShadowToSize relies on computeFitSize to scale the image
 * inside the shadow margin. Every decoder and both shadow methods catch any Throwable,
 * out-of-memory errors included, and return null instead of throwing.
 */
package com.ralralio.common.utility;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtils {
	/** Calculate the optimal sample size to use for scaling down an image. */
	private static int calculateSampleSize(final Options opts, final int reqWidth, final int reqHeight) {
		// Compares outHeight with reqHeight and outWidth with reqWidth, as filled in by the
		// bounds-only decode. Example: outWidth 4000, outHeight 3000, request 1000x1000 gives
		// halves 1500 and 2000; sample 1 passes both tests and doubles to 2, then 750 fails, so 2
		// is returned.
		final int imgWidth = opts.outHeight;
		final int imgHeight = opts.outWidth;

		int sample = 1;

		if(imgWidth > reqHeight || imgHeight > reqWidth) {
			final int halfWidth = imgWidth / 2;
			final int halfHeight = imgHeight / 2;

			// Stops at the largest power of two that keeps both halved dimensions above the
			// request, so each decoded side stays roughly at or above what was asked.
			while(halfWidth / sample > reqHeight && halfHeight / sample > reqWidth) {
				sample *= 2;
			}
		}

		return sample;
	}

	/** Returns a copy of the requested image, with the target color replacing the RGB of all black pixels (alpha kept). */
	public static Bitmap recolorTransparentPixels(final Bitmap image, final int color) {
		// Black as the target would change no pixel, so the original instance is returned rather
		// than a copy.
		if(Color.BLACK != color) {
			int width = image.getWidth();
			int height = image.getHeight();

			// image pixels, no color information as such, each int is simply AARRGGBB
			int[] pixels = new int[width * height];
			image.getPixels(pixels, 0, width, 0, 0, width, height);

			// mask that covers red, green, and blue
			int fullMask = Color.argb(0, 255, 255, 255);
			// a mask keeping only the alpha where everything else is 0
			int negationMask = Color.argb(255, 0, 0, 0);
			// masked zero value against which to detect black pixels
			int zeroValue = ~(0xFFFFFF) & fullMask;
			// RGB part of the target color
			int targetColor = color & fullMask;

			// iterate over all pixels...
			for(int i = 0; i < width * height; ++i) {
				// black pixels take the target color, keeping their own alpha
				if((pixels[i] & fullMask) == zeroValue) {
					// Example: pixel 0x80000000 with color 0xFF336699 becomes 0x80336699.
					pixels[i] = (pixels[i] & negationMask) | targetColor;
				}
			}

			// return resulting bitmap
			return Bitmap.createBitmap(pixels, width, height, image.getConfig());
		} else {
			return image;
		}
	}

	public static Bitmap addShadow(final Bitmap bitmap, final int distance, final int radius) {
		try {
			// The margin must hold the blur radius shifted by the offset; distance 4 and radius 6
			// give max(10, 2) = 10, so a 100x50 image becomes 120x70 with the image drawn at (10,
			// 10).
			int shadowPixels = Math.max(Math.abs(distance + radius), Math.abs(distance - radius));
			final Bitmap resultImage = Bitmap.createBitmap(bitmap.getWidth() + (shadowPixels * 2),
					bitmap.getHeight() + (shadowPixels * 2), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(resultImage);
			final Paint p = new Paint();

			// The white rectangle lies exactly under the image and exists to cast the translucent
			// shadow; transparent parts of the image show white.
			p.setShadowLayer(radius, distance, distance, Color.argb(85, 0, 0, 0));
			p.setColor(Color.WHITE);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(new Rect(shadowPixels, shadowPixels, bitmap.getWidth() + shadowPixels,
					bitmap.getHeight() + shadowPixels), p);

			// The shadow is cleared before the image is drawn, so the image does not cast a second
			// shadow.
			p.setShadowLayer(0, 0, 0, 0);
			p.setFilterBitmap(true);

			canvas.drawBitmap(bitmap, shadowPixels, shadowPixels, p);

			return resultImage;
		} catch(final Throwable err) {
			return null;
		}
	}

	/**
	 * Fits the image, aspect ratio kept, into the box minus the margin on each side, then draws it
	 * scaled over a shadowed white card. Example: a 400x200 image, box 220x220 and margin 10 fit
	 * into 200x200 as 200x100, giving a 220x120 result.
	 */
	public static Bitmap addShadowToSize(final Bitmap bitmap, final int contentWidth, final int contentHeight,
			final int distance, final int radius) {
		try {
			int shadowPixels = Math.max(Math.abs(distance + radius), Math.abs(distance - radius));
			final Size contentSize = BitmapUtils.computeFitSize(new Size(bitmap.getWidth(), bitmap.getHeight()),
					new Size(contentWidth - (shadowPixels * 2), contentHeight - (shadowPixels * 2)));

			final Bitmap resultImage = Bitmap.createBitmap(Math.round(contentSize.width + (shadowPixels * 2)),
					Math.round(contentSize.height + (shadowPixels * 2)), Bitmap.Config.ARGB_8888);

			final Canvas canvas = new Canvas(resultImage);

			final Paint p = new Paint();

			p.setShadowLayer(radius, distance, distance, Color.argb(85, 0, 0, 0));
			p.setColor(Color.WHITE);
			p.setStyle(Paint.Style.FILL_AND_STROKE);

			final Rect dest = new Rect(shadowPixels, shadowPixels, contentSize.width + shadowPixels,
					contentSize.height + shadowPixels);

			canvas.drawRect(dest, p);

			p.setShadowLayer(0, 0, 0, 0);
			p.setFilterBitmap(true);

			// A null source rectangle draws the whole bitmap scaled into dest, smoothed by the
			// filtering set above.
			canvas.drawBitmap(bitmap, null, dest, p);

			return resultImage;
		} catch(final Throwable err) {
			return null;
		}
	}

	/**
	 * The result takes second's size and config; first is drawn underneath at the origin, so parts
	 * of it outside second's bounds are cut off and second's transparent pixels let it show
	 * through.
	 */
	public static Bitmap overlay(final Bitmap first, final Bitmap second) {
		final Bitmap result = Bitmap.createBitmap(second.getWidth(), second.getHeight(), second.getConfig());
		final Canvas canvas = new Canvas(result);

		final Paint paint = new Paint();
		canvas.drawBitmap(first, 0, 0, paint);
		canvas.drawBitmap(second, 0, 0, paint);

		return result;
	}

	/**
	 * Two passes: a bounds-only decode fills outWidth and outHeight without allocating pixels,
	 * calculateSampleSize turns them into inSampleSize, and the second pass decodes subsampled. A
	 * non-positive width or height skips sampling and decodes at full size.
	 */
	private static Bitmap decodeScaledFile(String pathName, final int reqWidth, final int reqHeight) {
		Bitmap bmp = null;

		try {
			// Always break out if an OOM or other exception happens
			if(reqWidth > 0 && reqHeight > 0) {
				// First decode with inJustDecodeBounds=true to check dimensions
				final Options opts = new Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pathName, opts);

				opts.inSampleSize = calculateSampleSize(opts, reqWidth, reqHeight);

				// Must be reset, or the second decode would again yield only bounds and no bitmap.
				opts.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(pathName, opts);
			} else {
				bmp = BitmapFactory.decodeFile(pathName);
			}
		} catch(final Throwable err) {
		}

		return bmp;
	}

	public static Bitmap decodeScaledFile(File file, final int reqWidth, final int reqHeight) {
		return decodeScaledFile(file.getAbsolutePath(), reqWidth, reqHeight);
	}

	/**
	 * Same two-pass scheme as decodeScaledFile, with both passes reading fd.
	 */
	public static Bitmap decodeScaledDescriptor(final FileDescriptor fd, final int reqWidth, final int reqHeight) {
		Bitmap bmp = null;

		try {
			// Always break out if an OOM or other exception happens
			if(reqWidth > 0 && reqHeight > 0) {
				// First decode with inJustDecodeBounds=true to check dimensions
				final Options opts = new Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd, null, opts);

				opts.inSampleSize = calculateSampleSize(opts, reqWidth, reqHeight);

				opts.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFileDescriptor(fd, null, opts);
			} else {
				bmp = BitmapFactory.decodeFileDescriptor(fd);
			}
		} catch(final Throwable err) {
		}

		return bmp;
	}

	/**
	 * Gives the largest size with the source's aspect ratio inside the box, enlarging small
	 * sources as well. Full height is tried first; if the matching width overflows, full width is
	 * used. Example: 200x100 into 300x300 gives width 600 > 300, so {300, 150}. A zero source side
	 * gives {0, 0}.
	 */
	public static float[] computeFitSizeFloats(final float srcWidth, final float srcHeight, final float maxWidth,
			final float maxHeight) {
		float[] result;

		if(srcWidth == 0 || srcHeight == 0) {
			result = new float[] { 0, 0 };
		} else {
			final float fitWidth = maxHeight * srcWidth / srcHeight;

			if(fitWidth <= maxWidth) {
				result = new float[] { fitWidth, maxHeight };
			} else {
				final float fitHeight = srcHeight / srcWidth * maxWidth;
				result = new float[] { maxWidth, fitHeight };
			}
		}

		return result;
	}

	/**
	 * Integer result; each derived side is rounded to the nearest pixel.
	 */
	public static Size computeFitSize(final float srcWidth, final float srcHeight, final int maxWidth,
			final int maxHeight) {
		Size result;

		if(srcWidth == 0 || srcHeight == 0) {
			result = new Size(0, 0);
		} else {
			final int fitWidth = Math.round(maxHeight * srcWidth / srcHeight);

			if(fitWidth <= maxWidth) {
				result = new Size(fitWidth, maxHeight);
			} else {
				final int fitHeight = Math.round(srcHeight / srcWidth * maxWidth);
				result = new Size(maxWidth, fitHeight);
			}
		}

		return result;
	}

	/**
	 * The float casts keep the ratio from being truncated by integer division.
	 */
	public static Size computeFitSize(Size source, Size max) {
		Size result;

		if(source.width == 0 || source.height == 0) {
			result = new Size(0, 0);
		} else {
			final int fitWidth = Math.round((float)max.height * (float)source.width / (float)source.height);

			if(fitWidth <= max.width) {
				result = new Size(fitWidth, max.height);
			} else {
				final int fitHeight = Math.round((float)source.height / (float)source.width * (float)max.width);
				result = new Size(max.width, fitHeight);
			}
		}

		return result;
	}

	/**
	 * The stream is not closed here.
	 */
	public static Bitmap decodeStream(InputStream stream) {
		Bitmap bmp = null;

		try {
			bmp = BitmapFactory.decodeStream(stream);
		} catch(final Throwable err) {
		}

		return bmp;
	}

	public static Bitmap decodeFile(String path) {
		Bitmap bmp = null;

		try {
			bmp = BitmapFactory.decodeFile(path);
		} catch(final Throwable err) {
		}

		return bmp;
	}

	/**
	 * PNG is lossless, so compress ignores the quality 0. Only opening the file throws the caught
	 * IOException; the buffered data is written out when closeQuietly closes the stream.
	 */
	public static boolean saveAsPng(final Bitmap bitmap, final File file) {
		BufferedOutputStream outputStream = null;

		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			bitmap.compress(CompressFormat.PNG, 0, outputStream);

			return true;
		} catch(final IOException error) {
			Log.wtf("Ralralio", error);
		} finally {
			FileUtils.closeQuietly(outputStream);
		}

		return false;
	}
}
