package com.garmeren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garmeren.ApplicationContext;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.SettingDao;
import com.garmeren.utils.imageload.ImageLoader;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Photo compression before upload. The compressed JPEG is written where the image loader looks
 * for the photo's URL (ImageLoader.getCacheName), so the uploaded photo shows without being
 * downloaded again.
 */
public class BitmapUtils {
	/** JPEG quality of photos the user posts. */
	private static final int CLEAR_QUALITY = 90;
	/** JPEG quality of photos sent in bulk by photo sync. */
	private static final int SYNC_QUALITY = 80;

	/**
	 * Compresses the photo at srcPath for posting: at most the photo-quality setting
	 * (SettingDao.getPhotoQuality) on its longer side, JPEG quality 90. Returns the path of the
	 * written file, or null when the photo cannot be read or written.
	 */
	public static String compressPicClear(String srcPath, String url) {
		return compress(srcPath, url, CLEAR_QUALITY, false);
	}

	/**
	 * Same as compressPicClear for the photo sync loop: JPEG quality 80, and the bitmaps are
	 * recycled at once so that a batch of photos does not hold their memory.
	 */
	public static String compressPicRecycle(String srcPath, String url) {
		return compress(srcPath, url, SYNC_QUALITY, true);
	}

	private static String compress(String srcPath, String url, int quality, boolean recycle) {
		if (srcPath == null) {
			return null;
		}
		int edge = SettingDao.getPhotoQuality(ApplicationContext.getInstance());

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = computeSampleSize(opts, -1, edge * edge);
		opts.inJustDecodeBounds = false;

		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(srcPath, opts);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
		if (bitmap == null) {
			return null;
		}

		Bitmap scaled = bitmap;
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer > edge) {
			float scale = (float) edge / longer;
			scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}

		String path = ImageLoader.getCacheName(url);
		boolean written = false;
		try {
			OutputStream out = new FileOutputStream(FileManager.getInstance().createFile(path));
			try {
				written = scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (recycle) {
			if (scaled != bitmap) {
				scaled.recycle();
			}
			bitmap.recycle();
		}
		return written ? path : null;
	}

	/**
	 * The power-of-two sample size that keeps the decoded image within maxNumOfPixels and its
	 * shorter side at least minSideLength (-1 means no limit), rounded up to a multiple of 8
	 * above 8.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = minSideLength == -1 ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		if (upperBound < lowerBound) {
			return lowerBound;
		}
		if (maxNumOfPixels == -1 && minSideLength == -1) {
			return 1;
		}
		return minSideLength == -1 ? lowerBound : upperBound;
	}
}
