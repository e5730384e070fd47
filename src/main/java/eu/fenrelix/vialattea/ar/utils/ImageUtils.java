/*
 * Static helpers to rotate a bitmap with a matrix and to fetch an image over HTTP. BitmapFromURL
 * runs the download in a FutureTask on a new thread and blocks until it ends, turning task
 * failures back into IOException. The caller still waits for the network, but the request itself
 * runs off the calling thread.
 */
package eu.fenrelix.vialattea.ar.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Static bitmap helpers.
 */
public class ImageUtils {

	/**
	 * Used for both connecting and reading, so each phase can stall the caller for up to this
	 * long.
	 */
	private static final int TIMEOUT_MILLIS = 10000;
	
	/**
	 * Rotates a bitmap by the given degrees. A null bitmap is returned as it is.
	 */
	public static Bitmap RotateBitmap(Bitmap bitmap, float rotation) 
	{
		if (bitmap == null) {
			return bitmap;
		}
	    Matrix matrix = new Matrix();
	    matrix.postRotate(rotation);
	    // Filtering smooths the result; for angles that are not multiples of 90 the new bitmap
	    // grows to hold the rotated corners.
	    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	
	/**
	 * Downloads and decodes an image. Returns null when the data cannot be decoded; a connection
	 * failure throws. SchedaPOI calls this on the UI thread, where Android refuses network access
	 * (NetworkOnMainThreadException), so the download runs on a thread of its own and this waits
	 * for it.
	 */
	public static Bitmap BitmapFromURL(final String _url) throws IOException
	{
		FutureTask<Bitmap> download = new FutureTask<Bitmap>(new Callable<Bitmap>() {
			public Bitmap call() throws IOException {
				return Download(_url);
			}
		});
		new Thread(download, "BitmapFromURL").start();
		try {
			// Blocks the calling thread until the download finishes or fails.
			return download.get();
		} catch (ExecutionException e) {
			// Unwraps the cause so callers see the IOException that Download threw.
			throw new IOException(e.getCause());
		} catch (InterruptedException e) {
			// The download thread is not stopped and keeps running after an interrupted wait.
			throw new IOException(e);
		}
	}
	
	private static Bitmap Download(String _url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		InputStream is = null;
		try {
			is = connection.getInputStream();
			// decodeStream returns null for data it cannot decode.
			return BitmapFactory.decodeStream(is);
		} finally {
			if (is != null) {
				is.close();
			}
			// Runs even when reading or decoding fails, so the stream is closed and the connection
			// released in every case.
			connection.disconnect();
		}
	}
}
