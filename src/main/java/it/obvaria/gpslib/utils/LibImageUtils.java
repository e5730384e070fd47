package it.obvaria.gpslib.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import it.obvaria.gpslib.constants.LibConstants;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**  
 * 
 * Contains generic methods for working with images 
 * 
 */  
public class LibImageUtils {

	// image compression and quality parameters
	public static final int JPEG_QUALITY_STD = 85;
	public static final long MAX_FILE_SIZE = 2500000;
	public static final int INITIAL_BUFFER_SIZE = 8192;
	public static final int  ORIGINAL_SIZE = -1;
	public static final float INCREASE_THUMBS_FACTOR = 1.5f;
	/**
	 * Shared by every method and overwritten by each call, so one instance serves one caller at a
	 * time.
	 */
	private WeakReference<Bitmap> m_weakBit = null;

	// Rounded image border
	private int ROUND_BORDER_MIDI = 22;
	private int ROUND_BORDER_MINI = 15;
    
   
    /**  
     *  
     * Give back rotation needed to correctly rotate a jpeg file (looking at EXIF data of the file).
     * Generally applied on files from camera.
     *  
     * @param 		_pathAndFile (file to process)   
     *  
     */  
	public int getSuggestedRotation(String _pathAndFile) {
		
		// Stays 0 when there is no EXIF data, the orientation is undefined or mirrored, or the
		// file can't be read.
		int Int_angle = 0;
		
		//extracts Exif data from the file
		try// ExifInterface to get image's orientation
		{
			ExifInterface exif = new ExifInterface (_pathAndFile);
			
			if (exif.getAttribute (ExifInterface.TAG_ORIENTATION) != null) 
			{
				switch (Integer.parseInt(exif.getAttribute (ExifInterface.TAG_ORIENTATION)))   
				{   
					case ExifInterface.ORIENTATION_NORMAL:   
						Int_angle = 0;   
					 	LibLog.d("Exif Orientation: NORMAL");
					 	break;   
					
					case ExifInterface.ORIENTATION_ROTATE_90:   
						Int_angle = 90;   
					  	LibLog.d("Exif Orientation: ROTATE_90");
					  	break;   
					
					case ExifInterface.ORIENTATION_ROTATE_180:   
						Int_angle = 180;   
					  	LibLog.d("Exif Orientation: ROTATE_180");
					  	break;   
					
					case ExifInterface.ORIENTATION_ROTATE_270:   
						Int_angle = 270;   
					  	LibLog.d("Exif Orientation: ROTATE_270");
					  	break;   
		            
					case ExifInterface.ORIENTATION_UNDEFINED:
					default:
				  }   				
			}		
		} catch(IOException e) {                     
			//can't get image's exif, do nothing then   
		}   	
		
		return Int_angle;
	}
	
	
    
    /**  
     *  
     * Give back scale factor to apply, to a bitmap, to fit a certain size 
     *  
     */
	public float getAppropriateScale (Bitmap _bitmap, int _targetWidth, int _targetHeight) {
        // Scales by the longer side and only ever shrinks. For example, 2000x1000 with a target
        // width of 500 gives 0.25. A square image is checked against the height.
        float scale = 1;
        
        if (_bitmap.getWidth() > _bitmap.getHeight()) {
            if (_bitmap.getWidth() > _targetWidth)
                scale = (_targetWidth * 100f / _bitmap.getWidth()) / 100;
        } else {
            if (_bitmap.getHeight() > _targetHeight)
                scale = (_targetHeight * 100f / _bitmap.getHeight()) / 100;
        }
        
        return scale;
    }


	
    /**  
     *  
     * Transform bitmap to a byte array  
     *  
     */
    public byte[] BitmapToBytes (Bitmap _bmp) throws java.lang.OutOfMemoryError {
    	// The input bitmap is recycled after compressing, so callers must not use it afterwards.
    	m_weakBit = new WeakReference<Bitmap> (_bmp);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);
		_bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY_STD, bos);
		// Free bitmap memory
		_bmp.recycle(); 
		System.gc();
		return bos.toByteArray();
	}

    
    /**  
     *  
     * Transform a byte array to a bitmap  
     *  
     */
	public Bitmap BytesToBitmap (byte[] imageBytes) throws java.lang.OutOfMemoryError {
		// No scaling by screen density, and the decoder picks the pixel config. A 16 KB scratch
		// buffer is used for decoding.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither=false;
		opt.inPurgeable = true;             
		opt.inInputShareable = true;
		opt.inScaled = false;
		opt.inPreferredConfig = null;
		opt.inTempStorage = new byte[16 * 1024];
		Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opt);
	    m_weakBit = new WeakReference<Bitmap> (bmp);
		return bmp; 
	 }

	
    /**  
     *  
     * Rotate a bitmap  
     *  
     */
	public Bitmap RotateBitmap(Bitmap bitmap, int rotation) 
	{
	    Matrix matrix = new Matrix();
	    matrix.postRotate(rotation);
	    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	    m_weakBit = new WeakReference<Bitmap> (rotated);
	    return rotated;
	}
	
	
    /**  
     *  
     * Transform a file to a bitmap without rotation
     *  
     */
	public Bitmap FileToBitmap (Context context, String pathAndFile, int width, int height) throws java.lang.OutOfMemoryError {
		return getScaledAndRotatedBitmap (context, pathAndFile, width, height, 0);
	}

	
    /**  
     *  
     * Transform a file to a rotated bitmap 
     *  
     */
	public Bitmap FileToRotatedBitmap (Context context, String pathAndFile, int width, int height, int rotation) throws java.lang.OutOfMemoryError {
		return getScaledAndRotatedBitmap (context, pathAndFile, width, height, rotation);
	}
	

    /**  
     *  
     * Transform a file to a byte array
     *  
     */
	public byte[] FileToBytes (String _folderAndfileName) {
		byte[] bs = null;
		try {
			// Reads the whole file in 16 KB chunks. Returns null if it can't be opened or read.
			InputStream is = new FileInputStream (new File (_folderAndfileName));
		    // We create an array of bytes 
		    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		    int nRead;
		    byte[] data = new byte[16384];

		    while ((nRead = is.read(data, 0, data.length)) != -1) {
		      buffer.write(data, 0, nRead);
		    }

		    buffer.flush();

		    bs = buffer.toByteArray();
		    
		    buffer.close();
		    is.close();
		    
		    
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bs;
	}	
	
	

	/**  
    *  
    * Save byte array to disk.
    *  
    * @param       _data (byte array)   
    *  
    */  
	public boolean BytesToDisk (byte[] _data, String _folder, String fileName) {
		return BytesToDisk (_data, _folder+"/"+fileName);
	}
	
    public boolean BytesToDisk (byte[] _data, String _folderAndfileName) {
		boolean written = false;
		try
		{
			FileOutputStream fos = new FileOutputStream (new File (_folderAndfileName));
			fos.write(_data);
			fos.flush();
			fos.close();
			written = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return written;
	}

	
    	
    /**  
     *  
     * Save an image to disk.
     *  
     * @param       _bmp (bitmap to save)
     * @param       _folder (where is our directory)  
     * @param       _fileName (in our directory)  
     *  
     */  
    public boolean BitmapToDisk (Bitmap _bmp, String _folder, String _fileName) {
    	return BitmapToDisk(_bmp, _folder, _fileName, JPEG_QUALITY_STD);
    }
    
    public boolean BitmapToDisk (Bitmap _bmp, String _folder, String _fileName, int _imgExportQuality) {
		boolean ret = true;
		try {
			// ".jpg" is appended unless the name already ends with it. The check is case
			// sensitive.
			FileOutputStream fileOutputStream = new FileOutputStream(_folder+"/"+(_fileName.endsWith(".jpg") ? _fileName : _fileName+".jpg"));
			BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream, INITIAL_BUFFER_SIZE);
			_bmp.compress(Bitmap.CompressFormat.JPEG, _imgExportQuality, bos);
	        bos.flush();
	        bos.close();
	        // Free bitmap memory
			_bmp.recycle(); 
			System.gc();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = false;
		}catch (IOException e) {
			e.printStackTrace();
			ret = false;
		} catch (java.lang.OutOfMemoryError e) {
			System.out.println("System OutOfMemoryError, I'll export "+_fileName+" again, but with less quality ! (this was "+_imgExportQuality+"%)");
			// If error occurs because of images too big, decrease export quality and try again
			if (_imgExportQuality>60)
				ret = BitmapToDisk (_bmp, _folder, _fileName, _imgExportQuality-10);
			else {
				e.printStackTrace();
				ret = false;
			} 
		}
		
		return ret;
	}

 
    
    
	/**  
	 *  
	 * Give a non scaled file as a rounded bitmap.
	 *  
	 * @param       path (complete path with image file)
	 *  
	 */     
    public Bitmap FileToNonScaledRoundedBitmap (Context context, String path) throws java.lang.OutOfMemoryError {
		float out_round_border = 1;
		Bitmap bmp = null;
		Uri uri = Uri.fromFile(new File (path));
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			// The corner radius depends on the file name suffix. Other names get a radius of 1.
			if (path.contains("_midi.jpg"))
				out_round_border = ROUND_BORDER_MIDI;
			else if (path.contains("_mini.jpg"))
				out_round_border = ROUND_BORDER_MINI;

			bmp = BitmapFactory.decodeStream(in);
			in.close();
			// A file that is not an image decodes to null, which is returned
			if (bmp != null)
				bmp = getRoundedCornerBitmap (bmp, out_round_border);
			System.gc();
		} catch (IOException error) {
			Log.e(LibConstants.TAG, error.getMessage(), error);
		    return null;
		}
		
		return bmp;
	}
	

	
	/**  
	 *  
	 * Give back an bitmap, given an image path (complete with folder and image name) and scale factors.
	 *  
	 */     
	private Bitmap getScaledAndRotatedBitmap (Context context, String path, int wantedWidth, int wantedHeight, int rotation) {
		// Decodes twice: first only the bounds, then the pixels, reopening the stream in between.
		Bitmap bitmap = null;
		Uri uri = Uri.fromFile(new File (path));
		
		try {
			// Decode image size
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			
			// wantedHeight or Width depends on thumb orientation
			if (o.outHeight > o.outWidth) {
				wantedWidth = o.outWidth * wantedHeight / o.outHeight; 
			} else {
				wantedHeight = o.outHeight * wantedWidth / o.outWidth;
			}
			
			// What is the max size for scaling? A side at ORIGINAL_SIZE, or at 0 after the line above, keeps
			// the original size
			int IMAGE_MAX_SIZE = wantedHeight*wantedWidth;
			if (wantedWidth <= 0 || wantedHeight <= 0)
				IMAGE_MAX_SIZE = o.outWidth*o.outHeight;
			
			// Find the correct scale value.
			int scale = 1;
			// Raises scale until the area divided by scale squared fits the budget. A 12,000,000
			// pixel image with a 120,000 budget stops at 10.
			while (o.outWidth * o.outHeight * (1 / Math.pow(scale, 2)) >
		       IMAGE_MAX_SIZE) {
		       	 scale++;
		    }
			
			in = context.getContentResolver().openInputStream(uri);
			Matrix matrix = new Matrix();
			
			if (scale > 1) {
				// Backing off one step keeps the sampled image at least as big as the target, so
				// the matrix only shrinks it. The decoder may round the sample size down to a
				// power of two.
				scale--;
				
				// Decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				o2.inPurgeable = true;
				o2.inInputShareable = true;
				o2.inScaled = false;
				o2.inPreferredConfig = null;
				// The local keeps the decoded bitmap alive while it is used; m_weakBit alone may lose it
				bitmap = BitmapFactory.decodeStream(in, null, o2);
				m_weakBit = new WeakReference<Bitmap> (bitmap);
				in.close();
				if (bitmap == null)
					return null;
				int height = bitmap.getHeight();
				int width = bitmap.getWidth();
				
				// These factors give the exact wanted size whatever sample size the decoder used.
				float scaleWidth = ((float) wantedWidth) / width;
				float scaleHeight = ((float) wantedHeight) / height;
			
				matrix.postScale(scaleWidth, scaleHeight);
				// Only positive angles rotate; zero and negative leave the image upright.
				if (rotation > 0) 
					matrix.postRotate(rotation);

				// The round trip through JPEG bytes recycles the intermediate bitmap and returns a
				// fresh decode.
				bitmap = BytesToBitmap(BitmapToBytes (Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)));
			} else {
				bitmap = BitmapFactory.decodeStream(in);
				m_weakBit = new WeakReference<Bitmap> (bitmap);
				in.close();
				
				if (rotation > 0) {
					matrix.postRotate(rotation);
					bitmap = BytesToBitmap(BitmapToBytes (Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)));
				}
				else {
					bitmap = BytesToBitmap(BitmapToBytes(bitmap));
				}
			}
			
		} catch (Exception e) {
			Log.e(LibConstants.TAG, e.getMessage(), e);
			return null;
		}
		
		return bitmap;
	}

	public void DeleteLastSavedPicture (Activity _activity, long _millisecRif) {
		removeImage(_activity, getIDLastSavedImage(_activity, _millisecRif));
	}
	
 	/**
 	 * Takes the MediaStore image with the highest _ID. Its ID is returned only if its DATE_TAKEN
 	 * is later than _millisecRif, otherwise "".
 	 */
 	private String getIDLastSavedImage (Activity _activity, long _millisecRif) {
 		String ret = "";
		try {
			String[] imageColumns = {android.provider.MediaStore.Images.Media._ID, android.provider.MediaStore.Images.Media.DATE_TAKEN};
			String imageOrderBy = android.provider.MediaStore.Images.Media._ID+" DESC";
	
			CursorLoader cursorLoader = new CursorLoader(_activity, 
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					imageColumns, null, null, imageOrderBy);
			Cursor imageCursor = cursorLoader.loadInBackground();
			
			if (imageCursor.moveToFirst()) {
				long _millisecTaken = Long.valueOf(imageCursor.getString(imageCursor.getColumnIndex(android.provider.MediaStore.Images.Media.DATE_TAKEN)));
				if (_millisecTaken>_millisecRif)
					ret = imageCursor.getString(imageCursor.getColumnIndex(android.provider.MediaStore.Images.Media._ID));
			}
			imageCursor.close();
		}catch (Exception ex) {
			Log.e(LibConstants.TAG,  "Error while removing file! "+ex.getMessage());
		}
		return ret;
	}
	
	private void removeImage(Activity _activity, String id) {
		ContentResolver cr = _activity.getContentResolver();
		// An empty ID deletes nothing.
		if (!id.equals(""))
			cr.delete(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, android.provider.MediaStore.Images.Media._ID + "=" + id, null);
	}
	
	/**
	 * Draws a rounded rectangle as a mask, then SRC_IN keeps bitmap pixels only inside it.
	 * ARGB_8888 output keeps the corners transparent.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Starts from a fully transparent canvas so the cut corners stay empty.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		m_weakBit = new WeakReference<Bitmap> (output);
		return output;
	}
}
