package com.reactlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Plays the device around the picker: its photos (real JPEG files, and the media store rows that
 * the media scanner would write for them), its user's taps, and Android's app start.
 */
final class PhotoFixtures {

    private PhotoFixtures() {
    }

    /** Picasso's provider as Android's app start creates it; the storage permissions granted. */
    static void startApp(Application app, boolean grantStorage) {
        Robolectric.setupContentProvider(PicassoProvider.class);
        if (grantStorage) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * A photo of the album, as a camera app writes it and the media scanner adds it: taken at
     * dateAdded (seconds), with lat and lon (or nulls). Returns its path.
     */
    static String addPhoto(Application app, String album, String name, int width, int height,
                           int orientation, long dateAdded, Double lat, Double lon) throws IOException {
        ContentResolver resolver = app.getContentResolver();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.RELATIVE_PATH, album + "/");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            writeJpeg(out, width, height);
        }
        ContentValues scanned = new ContentValues();
        scanned.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        scanned.put(MediaStore.Images.Media.LATITUDE, lat);
        scanned.put(MediaStore.Images.Media.LONGITUDE, lon);
        resolver.update(uri, scanned, null, null);
        String path;
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return path;
    }

    /** Writes a black width x height JPEG. */
    static void writeJpeg(OutputStream out, int width, int height) throws IOException {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", out);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps the grid's photo at position. */
    static void tap(PickerActivity picker, int position) {
        RecyclerView grid = picker.findViewById(R.id.recyler_view);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The action bar's item with the given id, as the user sees it. */
    static android.view.MenuItem menuItem(PickerActivity picker, int id) {
        idle();
        Toolbar bar = picker.findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }

    /** The user taps OK; returns once the processing has finished and the picker is closing. */
    static void pressOk(PickerActivity picker) throws InterruptedException {
        Toolbar bar = picker.findViewById(androidx.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(R.id.number_of_selected_images, 0);
        for (int i = 0; i < 1000 && !picker.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
