/*
 * Static bitmap helpers behind the picker's confirm step. processImages takes each path through
 * down-sampled decoding, EXIF-based rotation, a JPEG quality round trip, an optional randomly
 * placed watermark and a write to the app cache. It returns the new cache paths in input order.
 * getImageLatLon is separate: it looks up a stored location for an image in MediaStore by file
 * name. The methods keep no state between calls.
 */
package com.reactlibrary;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class PictureUtils {
    /**
     * Decodes twice: first only the bounds, then the pixels with a whole-number sample size. For a
     * 4000x3000 file and a 1000x1000 target, the scales are 3 and 4, so 4 is used, giving about
     * 1000x750. Images already within the target keep size 1 and are never enlarged.
     */
    public static Bitmap getScaledBitmap(String path, int destWidth, int destHeight) {

        // Read in the dimensions of the image on disk
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        float srcWidth = options.outWidth;
        float srcHeight = options.outHeight;

        // Figure out how much to scale down by
        int inSampleSize = 1;
        if (srcHeight > destHeight || srcWidth > destWidth) {
            float heightScale = srcHeight / destHeight;
            float widthScale = srcWidth / destWidth;

            // A zero target dimension makes the float division infinite, and Math.round then
            // returns Integer.MAX_VALUE as the sample size.
            inSampleSize = Math.round(heightScale > widthScale ? heightScale : widthScale);
        }

        options = new BitmapFactory.Options();

        options.inSampleSize = inSampleSize;

        // Read in and create final bitmap
        return BitmapFactory.decodeFile(path, options);
    }
    /**
     * Same two-pass sampling as the file version, but it reads a drawable resource; watermarkImage
     * uses it to size the watermark.
     */
    public static Bitmap getScaledBitmap(Context context, int drawableId, int destWidth, int destHeight) {
        // Read in the dimensions of the image on disk
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), drawableId, options);

        float srcWidth = options.outWidth;
        float srcHeight = options.outHeight;

        // Figure out how much to scale down by
        int inSampleSize = 1;
        if (srcHeight > destHeight || srcWidth > destWidth) {
            float heightScale = srcHeight / destHeight;
            float widthScale = srcWidth / destWidth;

            inSampleSize = Math.round(heightScale > widthScale ? heightScale : widthScale);
        }

        options = new BitmapFactory.Options();

        options.inSampleSize = inSampleSize;

        // Read in and create final bitmap
        return BitmapFactory.decodeResource(context.getResources(), drawableId, options);
    }

    /**
     * Encodes to JPEG at quality ratio (0 to 100 for Bitmap.compress) and decodes the bytes back,
     * so the returned bitmap carries the compression loss while keeping its dimensions.
     */
    public static Bitmap getCompressedBitmap(Bitmap src, int ratio) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.JPEG, ratio, stream);
        byte[] byteArray = stream.toByteArray();
        return BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
    }

    /**
     * Writes src as a quality-100 JPEG named filename plus ".jpeg" in the app cache directory.
     * Errors are only printed, and the path is returned even if the write failed.
     */
    public static String cacheImage(Context context, Bitmap src, String filename) {
        File file = null;
        try {
            file = new File(context.getCacheDir(), filename + ".jpeg");
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            FileOutputStream fos = new FileOutputStream(file);
            src.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            fos.write(outStream.toByteArray());
            fos.close();
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getPath();
    }

    public static Bitmap watermarkImage(Context context, Bitmap src) {
        Bitmap resultBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(src, 0, 0, null);
        // The watermark box is a fixed fraction of the image. For a 1600x1200 image it is 300x135
        // pixels.
        int newWidth = (int) Math.floor(resultBitmap.getWidth() * 0.1875);
        int newHeight = (int) Math.floor(resultBitmap.getHeight() * 0.1125);
        Bitmap watermark = getScaledBitmap(context, R.mipmap.aqar_logo_watermark, newWidth, newHeight);

        int maxTop = src.getHeight() - newHeight, maxLeft = src.getWidth() - newWidth;
        Random random = new Random();
        // The +1 makes the bounds inclusive, so the watermark may touch the right or bottom edge.
        // Each offset is at least 0 because the box never exceeds the image.
        int randomY = random.nextInt(maxTop+1), randomX = random.nextInt(maxLeft+1);
        canvas.drawBitmap(watermark, randomX, randomY, null);
        return resultBitmap;
    }

    /**
     * Handles one path at a time in list order, and each output path sits at the same index as its
     * input. The order matters: EXIF rotation must apply to the decoded pixels before compression
     * and watermarking.
     */
    public static List<String> processImages(Context context, int width, int height, int ratio, List<String> paths, boolean doWatermark) {
        List<String> resultPaths = new ArrayList<>();
        String[] segments; String fileName;
        for (String path : paths) {
            segments = path.split("/");
            fileName = segments[segments.length-1];
            Bitmap temp = getScaledBitmap(path, width, height);
            temp = getRotatedImage(temp, path);
            temp = getCompressedBitmap(temp, ratio);
            if (doWatermark) temp = watermarkImage(context, temp);
            // Adding the current time in milliseconds to the name keeps repeated runs from
            // overwriting each other. For example, a.jpg is cached as a.jpg followed by the
            // millisecond count and ".jpeg".
            resultPaths.add(cacheImage(context, temp, fileName + System.currentTimeMillis()));
        }
        return resultPaths;
    }

    /**
     * Applies the file's EXIF orientation to the decoded bitmap, which BitmapFactory does not do
     * itself. If the EXIF data cannot be read, or the tag says normal or is unknown, src is
     * returned unchanged.
     */
    public static Bitmap getRotatedImage(Bitmap src, String path) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif == null) return src;

        // A missing tag gives ORIENTATION_UNDEFINED, which returns the image unchanged.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Log.d("ORIENTATION", "getRotatedImage: " + orientation);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return src;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return src;
        }
        Bitmap result = null;
        try {
            // On success the source bitmap is recycled, and only the transformed copy remains
            // usable. An OutOfMemoryError leaves result as null, and null is returned.
            result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            src.recycle();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Queries MediaStore for images whose stored path contains the image name and reads the
     * latitude and longitude of the first match. It returns null when there is no match or when
     * either coordinate is 0.0.
     */
    public static double[] getImageLatLon(Context context, String imagePath) {
        Cursor cursor = null;
        final String[] projection =
                {
                        MediaStore.Images.Media.LONGITUDE,
                        MediaStore.Images.Media.LATITUDE
                };
        // match rows whose file path contains the image name
        String selection = MediaStore.Images.Media.DATA + " like ?";
        String filePath = '%'+ StringUtility.extractImageNameFromPath(imagePath) + '%';
        String[] selectionArgs = { filePath };
        //this will run the query
        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
        double[] result = null;
        // A null cursor would throw here.
        if(cursor.getCount() == 0){
            System.out.println("getCount null");
            cursor.close();
            return null;
        }
        int latColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);
        int lonColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);
        double lat = 0.0;
        double lon = 0.0;
        if (cursor.moveToFirst()) {
            try {
                // Get Latitude / Longitude values
                lat = cursor.getDouble(latColumn);
                lon = cursor.getDouble(lonColumn);
            } finally {
                cursor.close();
            }
        }
        // A zero in either coordinate counts as no location, so a result is only built when both
        // values are non-zero.
        if (lat != 0.0 && lon != 0.0) {
            result = new double[]{lat, lon};
        }
        return result;
    }
}
