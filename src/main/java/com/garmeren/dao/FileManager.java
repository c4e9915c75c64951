/*
 * Manages the app's files in a "garmeren" folder on external storage, plus a few MediaStore
 * lookups. Save methods write a full bitmap to a path and then a 150-pixel ".icon" companion next
 * to it, either scaled (photos) or cropped (maps). All of them go through saveBitmapToSD, which
 * calls createFile to make the parent folders first. Loaders decode those files back and return
 * null instead of throwing. Every location is built from getSDPath, which is null when external
 * storage isn't mounted.
 */
package com.garmeren.dao;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.garmeren.utils.BitmapUtils;
import com.garmeren.utils.DateUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class FileManager {
	/**
	 * Lazily created single instance, shared by every caller through getInstance.
	 */
	private static FileManager mgr;

	private FileManager() {

	}

	public static FileManager getInstance() {
		if (mgr == null) {
			mgr = new FileManager();
		}
		return mgr;
	}

	public String savePhotoToSD(Bitmap bitmap) {
		// The random UUID keeps paths unique, so repeated saves never overwrite each other; the
		// ".icon" file is written beside it at the same path plus ".icon".
		String path = this.getSDPath() + "/garmeren/" + UUID.randomUUID() + ".tmp";
		saveBitmapToSD(bitmap, path);
		saveIconToSD(bitmap, path);
		return path;
	}

	public String savePhotoToSD(Bitmap bitmap, String path) {
		saveBitmapToSD(bitmap, path);
		saveIconToSD(bitmap, path);
		return path;
	}

	public String saveMapImageToSD(Bitmap bitmap) {
		String path = this.getSDPath() + "/garmeren/" + UUID.randomUUID() + ".tmp";
		saveBitmapToSD(bitmap, path);
		saveMapToSD(bitmap, path);
		return path;
	}

	public String saveMapImageToSD(Bitmap bitmap, String path) {
		saveBitmapToSD(bitmap, path);
		saveMapToSD(bitmap, path);
		return path;
	}

	public void saveIconToSD(Bitmap bitmap, String path) {
		// Scales both axes by 150/width so the aspect ratio is kept, e.g. a 600x400 bitmap gets
		// scale 0.25 and becomes a 150x100 icon.
		float targetWidth = 150.0f;
		float sourceWidth = bitmap.getWidth();
		float widthScale = targetWidth / sourceWidth;
		Matrix matrix = new Matrix();
		matrix.postScale(widthScale, widthScale);
		Bitmap retImg = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		String iconpath = path + ".icon";
		saveBitmapToSD(retImg, iconpath);
	}

	public void saveMapToSD(Bitmap bitmap, String path) {
		// Crops a square of at most 150 pixels, or of the shorter side if that is smaller, instead
		// of scaling; e.g. 400x300 gives size 150, of = 125, ofY = min(125, 150) = 125, and
		// 200x100 gives size 100, of = 50, ofY = min(50, 0) = 0.
		int targetSize = Math.min(150, Math.min(bitmap.getWidth(), bitmap.getHeight()));
		int of = (bitmap.getWidth() - targetSize) / 2;
		int ofY = Math.min(of, bitmap.getHeight() - targetSize);
		Bitmap retImg = Bitmap.createBitmap(bitmap, of, ofY, targetSize, targetSize);
		String iconpath = path + ".icon";
		saveBitmapToSD(retImg, iconpath);
	}

	public boolean saveBitmapToSD(Bitmap bitmap, String path) {
		// createFile only ensures the parent folders exist; the file itself is created by the
		// FileOutputStream in the overload below.
		File file = this.createFile(path);
		return this.saveBitmapToSD(bitmap, file);
	}

	public boolean saveBitmapToSD(Bitmap bitmap, File file) {
		try {
			OutputStream stream = new FileOutputStream(file);
			// Bitmaps with an alpha channel are written as PNG so transparency survives, the rest
			// as JPEG; quality 100 applies to JPEG. Any exception is printed and reported as
			// false.
			bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, stream);
			stream.flush();
			stream.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public Bitmap loadPhotoFromSD(String path) {
		Bitmap photo = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		try {
			// OutOfMemoryError is caught separately because it is an Error and not an Exception; a
			// failed or missing file yields null.
			photo = BitmapFactory.decodeFile(path, opts);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return photo;
	}

	public Bitmap loadPhotoFromSD(String path, Integer edge) {
		Bitmap photo = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode only reads the image bounds into opts, so computeSampleSize can pick
		// inSampleSize before the real decode. It is given -1 and edge*edge (edge 300 gives
		// 90000). edge must be non-null, since it is unboxed outside the try.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = BitmapUtils.computeSampleSize(opts, -1, edge * edge);
		opts.inJustDecodeBounds = false;
		try {
			photo = BitmapFactory.decodeFile(path, opts);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return photo;
	}

	public Bitmap loadIconFromSD(String path) {
		Bitmap photo = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		try {
			photo = BitmapFactory.decodeFile(path, opts);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return photo;
	}

	public void clearCache() {
		File dir = new File(this.getSDPath() + "/garmeren");
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Deletes every entry in the folder except those whose absolute path contains
			// "first.flag". A missing folder makes listFiles return null, which the check above
			// turns into a no-op.
			if (file.getAbsolutePath().indexOf("first.flag") <= 0) {
				file.delete();
			}
		}
	}

	public void deleteFile(String path) {
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
	}

	public Boolean createFlagFile() {
		String firstPath = this.getSDPath() + "/garmeren/.cache";
		File dir = new File(firstPath);
		// Returns true only when ".cache" did not exist and this call wrote "0" into it; a failed
		// write is printed but still returns true.
		if (!dir.exists()) {
			this.createFile(dir.getPath());
			try {
				OutputStream outputStream = new FileOutputStream(firstPath);
				outputStream.write("0".getBytes());
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	public String getLocalCachePath(String fileName) {
		return this.getSDPath() + "/garmeren/" + fileName;
	}

	public String getCameraCapturePath() {
		String cameraCapturePath = this.getSDPath() + "/garmeren/tmp.jpg";
		return cameraCapturePath;
	}

	public String getTmpUploadPath() {
		String cameraCapturePath = this.getSDPath() + "/garmeren/upload.jpg";
		return cameraCapturePath;
	}

	public File createFile(String path) {
		File file = new File(path);
		// Takes the parent as everything before the last "/". If it is missing, the method
		// recurses on it and then calls mkdirs.
		File parent = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("/")));
		if (!parent.exists()) {
			this.createFile(parent.getPath());
			parent.mkdirs();
		}
		return file;
	}

	public String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	public File getSystemPhotoDir() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File targetDir = null;
		if (sdCardExist) {
			targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		}

		return targetDir;

	}

	public String saveFileFromInput(InputStream input, String suffix) {
		String path = this.getSDPath() + "/garmeren/" + UUID.randomUUID() + "." + suffix;
		// Names the file with a random UUID and the given suffix, e.g. suffix "jpg" gives
		// ".../garmeren/<uuid>.jpg".
		return saveFileFromInput(input, path, true);
	}

	public String saveFileFromInput(InputStream input, String path, Boolean useName) {
		File file;

		OutputStream output = null;
		try {
			file = this.createFile(path);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[1024];
			// Copies in 1 KB chunks and stops at the first read that returns 0 or less (-1 at end
			// of stream).
			while (true) {
				int len = input.read(buffer);
				if (len > 0) {
					output.write(buffer, 0, len);
				} else {
					break;
				}
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Returns null on any failure; the finally block still closes both streams, so the
			// caller's input is always closed, on success too.
			return null;
		} finally {

			try {
				// the stream is null when the target file could not be opened
				if (output != null) {
					output.close();
				}
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return path;
	}

	public String getPickPhotoPath(Activity activity, Intent data) {
		// Get the Uri of the selected file
		Uri selectedImage = data.getData();
		String filePath = "";
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		// Resolves the picked content Uri to a file path by reading the MediaStore DATA column of
		// the first row.
		Cursor cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null,
				null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		filePath = cursor.getString(columnIndex);
		cursor.close();

		return filePath;
	}

	public void deleteRecentSystemPhoto(Activity activity) {
		String[] projection = { MediaStore.Images.Media.DATA,
				MediaStore.Images.ImageColumns.DATE_TAKEN };
		// Only images taken within the last 6000 ms (6 seconds) match the DATE_TAKEN filter.
		Long time = System.currentTimeMillis() - 6000;
		String selection = MediaStore.Images.ImageColumns.DATE_TAKEN + ">?";
		String[] selectionArgs = { time.toString() };
		Cursor mImageCursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
				selectionArgs, null);
		while (mImageCursor.moveToNext()) {
			String filePath = mImageCursor.getString(0);
			// Deletes the matching images whose path doesn't contain "garmeren", so the app's own
			// files are kept.
			if (filePath.indexOf("garmeren") < 0) {
				FileManager.getInstance().deleteFile(filePath);
			}
		}
	}

	public void printLog(String logString) {
		File logFile = null;
		// Appends to garmeren.txt in the DCIM folder: a dashed separator with the current time,
		// then the message, each line ending in a newline.
		String path = this.getSystemPhotoDir() +"/garmeren.txt";
		logFile = this.createFile(path);
		FileWriter writer;
		try {
			writer = new FileWriter(logFile,true);
			writer.append("----------------------------" + DateUtils.parseDateString(System.currentTimeMillis(), null)
					+ "-------------------------------");
			writer.append('\n');
			writer.append(logString);
			writer.append('\n');
			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
