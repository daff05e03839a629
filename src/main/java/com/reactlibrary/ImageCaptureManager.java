package com.reactlibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Creates the file that the camera app writes a new photo to, and hands that photo to the media
 * scanner once it is taken.
 */
public class ImageCaptureManager {

    // Must match the provider's android:authorities in the manifest.
    private static final String AUTHORITY = "com.reactlibrary.fileprovider";

    private final Context mContext;
    private String mCurrentPhotoPath;

    public ImageCaptureManager(Context context) {
        this.mContext = context;
    }

    private File createImageFile() throws IOException {
        // Locale.US keeps the digits ASCII on any device. The name has one-second resolution, and
        // createTempFile adds a random suffix, so two shots in the same second still get distinct
        // files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The public Pictures folder, so that the media scanner adds the photo to the gallery.
        File storageDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();
        File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
        // Kept for getCurrentPhotoPath and galleryAddPic after the camera returns. Each call
        // overwrites it, so only the latest shot is remembered.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Returns null when no camera app answers the intent.
     */
    public Intent dispatchTakePictureIntent() throws IOException {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Checked before the file is made, so no empty file is left behind when no camera app
        // exists.
        if (takePictureIntent.resolveActivity(mContext.getPackageManager()) == null) {
            return null;
        }
        // A content uri from the FileProvider is used because handing a file uri to another app
        // throws on newer Android versions.
        Uri photoUri = FileProvider.getUriForFile(mContext, AUTHORITY, createImageFile());
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        return takePictureIntent;
    }

    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Uses the path from the last dispatchTakePictureIntent, so that call must come first.
        mediaScanIntent.setData(Uri.fromFile(new File(mCurrentPhotoPath)));
        mContext.sendBroadcast(mediaScanIntent);
    }
}
