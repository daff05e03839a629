package com.reactlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.CheckBox;

import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Plays the device around the picker: its photos (real JPEG files, and the media store rows that
 * the media scanner would write for them), its user's taps, and Android's app start.
 */
final class PhotoFixtures {

    private PhotoFixtures() {
    }

    /** Android's app start creates Picasso's provider; the user may grant storage at once. */
    static void startApp(Application app, boolean grantStorage) {
        // Robolectric starts no content providers on its own, so Picasso's provider is set up here
        // the way Android's app start would.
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
        // The album becomes the folder the photo lives in, and the tests see it as the bucket
        // name, such as "Camera".
        row.put(MediaStore.Images.Media.RELATIVE_PATH, album + "/");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            writeJpeg(out, width, height);
        }
        // Date and location are written after the file exists, as the scanner would write them.
        // Newest-first orders in the tests rest on these seconds, and null puts no location.
        ContentValues scanned = new ContentValues();
        scanned.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        scanned.put(MediaStore.Images.Media.LATITUDE, lat);
        scanned.put(MediaStore.Images.Media.LONGITUDE, lon);
        resolver.update(uri, scanned, null, null);
        String path;
        // The DATA column gives the file path that the picker reads.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        // ImageIO writes no orientation, so it is set in the file's EXIF afterwards. 1 is normal
        // and 6 is a 90-degree turn.
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return path;
    }

    /** Writes a black width x height JPEG. */
    static void writeJpeg(OutputStream out, int width, int height) throws IOException {
        // RGB without alpha, since JPEG holds none.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", out);
    }

    /** The picker as RNImagePickerModule starts it, with these options; not shown yet. */
    static ActivityController<PickerActivity> picker(Application app, int max, String languageCode, boolean doWatermark) {
        // The options as JavaScript passes them: fixed 800x600 and ratio 80. Only max, language
        // and watermark vary.
        Intent intent = PickerActivity.newIntent(app, JavaOnlyMap.of("width", 800, "height", 600,
                "compressionRatio", 80, "maxNumberOfPictures", max, "languageCode", languageCode,
                "doWatermark", doWatermark));
        // The activity is built but not created; callers run setup().
        return Robolectric.buildActivity(PickerActivity.class, intent);
    }

    static void idle() {
        // Runs the work posted to the main thread, such as layout and click results, so the UI
        // shows the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The paths of the photos that the grid holds, in its order. */
    @SuppressWarnings("unchecked")
    static List<String> gridPaths(PickerActivity picker) throws ReflectiveOperationException {
        // Reads the private field imageObjects; renaming it breaks these tests.
        Field field = PickerActivity.class.getDeclaredField("imageObjects");
        field.setAccessible(true);
        List<String> paths = new ArrayList<>();
        for (Image image : (List<Image>) field.get(picker)) {
            paths.add(image.getPath());
        }
        return paths;
    }

    static RecyclerView grid(PickerActivity picker) {
        // Idles first so the grid has laid out. Only laid-out positions have a view holder, and
        // other positions give null.
        idle();
        return picker.findViewById(R.id.recyler_view);
    }

    static boolean isChecked(PickerActivity picker, int position) {
        CheckBox checkBox = grid(picker).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image_checked);
        return checkBox.isChecked();
    }

    /** The user taps the grid's photo at position. */
    static void tap(PickerActivity picker, int position) {
        grid(picker).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The user opens the album dialog; returns its rows. */
    static RecyclerView openAlbums(PickerActivity picker) {
        picker.findViewById(R.id.albums_button).performClick();
        idle();
        // The tag must match the one the picker shows the dialog under.
        AlbumsDialogFragment dialog = (AlbumsDialogFragment) picker.getSupportFragmentManager().findFragmentByTag("ALBUM_DIALOG");
        return dialog.getDialog().findViewById(R.id.albums_recycler_view);
    }

    /** The user opens the album dialog and chooses the album in row. */
    static void chooseAlbum(PickerActivity picker, int row) {
        openAlbums(picker).findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    /** The action bar's items, as the user sees them. */
    static Menu actionBarMenu(PickerActivity picker) {
        idle();
        return ((Toolbar) picker.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** The user taps the action bar's item with the given id. */
    static void tapMenuItem(PickerActivity picker, int id) {
        // Runs the item's handler just as a tap would.
        actionBarMenu(picker).performIdentifierAction(id, 0);
        idle();
    }

    /** The user taps OK; returns once the processing has finished and the picker is closing. */
    static void pressOk(PickerActivity picker) throws InterruptedException {
        // The OK item is the one whose title shows the selection count.
        tapMenuItem(picker, R.id.number_of_selected_images);
        // Processing runs off the main thread, so this polls: up to 1000 x 10 ms, about 10 s,
        // idling each time so the posted result runs. On timeout it returns without failing, and
        // the caller's asserts catch it.
        for (int i = 0; i < 1000 && !picker.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
