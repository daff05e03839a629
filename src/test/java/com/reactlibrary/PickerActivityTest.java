/*
 * Drives PickerActivity through Robolectric as a user would: granting or refusing permissions,
 * browsing the grid, switching albums in the dialog, checking photos up to the maximum and taking
 * a new photo. Storage is not granted at app start, so each test either grants it before setup
 * through grantedPicker or answers the permission request itself. The photos are dated 1000, 2000
 * and 3000, which fixes the grid order as chart, beach, street.
 */
package com.reactlibrary;

import static com.reactlibrary.PhotoFixtures.chooseAlbum;
import static com.reactlibrary.PhotoFixtures.gridPaths;
import static com.reactlibrary.PhotoFixtures.isChecked;
import static com.reactlibrary.PhotoFixtures.actionBarMenu;
import static com.reactlibrary.PhotoFixtures.openAlbums;
import static com.reactlibrary.PhotoFixtures.picker;
import static com.reactlibrary.PhotoFixtures.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {

    /**
     * The order matches the request that the activity makes, and assertArrayEquals checks it
     * element by element.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private Application app;
    private String street;
    private String beach;
    private String chart;

    @Before
    public void addPhotos() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PhotoFixtures.startApp(app, false);
        street = PhotoFixtures.addPhoto(app, "Camera", "street.jpg", 160, 120, 1, 1000, null, null);
        beach = PhotoFixtures.addPhoto(app, "Camera", "beach.jpg", 160, 120, 1, 2000, 24.7, 46.7);
        chart = PhotoFixtures.addPhoto(app, "Screenshots", "chart.jpg", 160, 120, 1, 3000, null, null);
    }

    /**
     * Because storage is granted before setup, the grid fills without any permission request.
     */
    private PickerActivity grantedPicker(int max) {
        shadowOf(app).grantPermissions(STORAGE);
        return picker(app, max, "en", false).setup().get();
    }

    /**
     * The OK item's title shows the count against the maximum, as in OK (1/2).
     */
    private String title(PickerActivity picker) {
        return actionBarMenu(picker).findItem(R.id.number_of_selected_images).getTitle().toString();
    }

    @Test
    public void browseShowsEveryPhotoNewestFirstInThreeColumns() throws Exception {
        PickerActivity picker = grantedPicker(30);

        // gridPaths reads the activity's private imageObjects list by reflection, so this checks
        // the data, while the next lines check what the RecyclerView was given.
        assertEquals(Arrays.asList(chart, beach, street), gridPaths(picker));
        RecyclerView grid = PhotoFixtures.grid(picker);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("All Pictures", ((Button) picker.findViewById(R.id.albums_button)).getText().toString());
        // No photo is checked yet and the maximum passed in is 30, hence 0/30.
        assertEquals("OK (0/30)", title(picker));
    }

    @Test
    public void browseInArabicNamesTheAlbumButtonInArabic() {
        shadowOf(app).grantPermissions(STORAGE);
        PickerActivity picker = picker(app, 30, "ar", false).setup().get();

        // Only the languageCode option differs from the English test above, so it alone selects
        // the Arabic label.
        assertEquals("كل الصور", ((Button) picker.findViewById(R.id.albums_button)).getText().toString());
    }

    @Test
    public void browseWithoutPermissionAsksThenFillsTheGridWhenBothAreGranted() throws Exception {
        PickerActivity picker = picker(app, 30, "en", false).setup().get();

        // Setup without storage makes the activity request both storage permissions, in STORAGE's
        // order.
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // The shadow app is granted as well, which matches the state the system would be in when
        // it reports both permissions as granted.
        shadowOf(app).grantPermissions(STORAGE);
        picker.onRequestPermissionsResult(request.requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(Arrays.asList(chart, beach, street), gridPaths(picker));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void browseClosesWhenOnePermissionIsDenied() {
        PickerActivity picker = picker(app, 30, "en", false).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        // One denial out of the two is enough for the picker to finish with RESULT_CANCELED.
        picker.onRequestPermissionsResult(request.requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void browseStaysOpenWhenAPermissionRequestIsCancelled() {
        PickerActivity picker = picker(app, 30, "en", false).setup().get();

        // Empty arrays are what Android passes when a request is dismissed without an answer, and
        // the picker must not treat that as a denial.
        picker.onRequestPermissionsResult(shadowOf(picker).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        // Taking a photo needs the camera permission, which was never granted, so this tap raises
        // a second request whose cancellation is also checked.
        PhotoFixtures.tapMenuItem(picker, R.id.take_picture_menu_item);
        picker.onRequestPermissionsResult(shadowOf(picker).getLastRequestedPermission().requestCode, new String[0], new int[0]);

        assertFalse(picker.isFinishing());
    }

    @Test
    public void albumsOpenOnADeviceWithoutPhotos() {
        // Deletes every media store row, so the device has no photos at all when the picker opens.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, null, null, null)) {
            while (rows.moveToNext()) {
                app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0)), null, null);
            }
        }
        PickerActivity picker = grantedPicker(30);

        // One row remains: the fixed first row, shown as All Pictures in the next test, is listed
        // even when no album exists.
        assertEquals(1, openAlbums(picker).getAdapter().getItemCount());
    }

    @Test
    public void albumsListEachAlbumOnceAndChoosingOneShowsOnlyItsPhotos() throws Exception {
        PickerActivity picker = grantedPicker(30);
        Button albumsButton = picker.findViewById(R.id.albums_button);

        RecyclerView rows = openAlbums(picker);
        List<String> names = new ArrayList<>();
        // Reads each row's label in adapter order; Camera appears once even though it holds two
        // photos.
        for (int row = 0; row < rows.getAdapter().getItemCount(); row++) {
            names.add(((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.album_text_view)).getText().toString());
        }
        assertEquals(Arrays.asList("All Pictures", "Camera", "Screenshots"), names);
        // each thumbnail is its album's newest photo
        AlbumsDialogFragment dialog = (AlbumsDialogFragment) picker.getSupportFragmentManager().findFragmentByTag("ALBUM_DIALOG");
        // The dialog receives the albums as a serialized list of Bucket that leaves out the
        // all-photos row, and it receives the all-photos thumbnail as a separate argument.
        List<?> buckets = (List<?>) dialog.getArguments().getSerializable("BUCKET_NAME_ARGS");
        // Camera's thumbnail is beach, added at 2000, not street at 1000.
        assertEquals(beach, ((Bucket) buckets.get(0)).getThumbnailPath());
        assertEquals(chart, dialog.getArguments().getString("BUCKET_THUMBNAIL_ARGS"));

        // Row 1 is Camera, since row 0 is All Pictures.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        PhotoFixtures.idle();
        // Choosing an album also dismisses the dialog.
        assertFalse(dialog.isAdded());
        assertEquals(Arrays.asList(beach, street), gridPaths(picker));
        assertEquals("Camera", albumsButton.getText().toString());

        // Row 0 brings back every photo and the default button label.
        chooseAlbum(picker, 0);
        assertEquals(Arrays.asList(chart, beach, street), gridPaths(picker));
        assertEquals("All Pictures", albumsButton.getText().toString());
    }

    @Test
    public void albumsCancelClosesTheDialog() {
        PickerActivity picker = grantedPicker(30);
        openAlbums(picker);
        AlbumsDialogFragment dialog = (AlbumsDialogFragment) picker.getSupportFragmentManager().findFragmentByTag("ALBUM_DIALOG");

        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        PhotoFixtures.idle();

        assertFalse(dialog.isAdded());
    }

    @Test
    public void selectTogglesAndCountsUpToTheMaximum() {
        // A maximum of 2 lets the third tap test the limit.
        PickerActivity picker = grantedPicker(2);

        tap(picker, 0);
        assertTrue(isChecked(picker, 0));
        assertEquals("OK (1/2)", title(picker));
        // A second tap on a checked photo unchecks it and frees its slot.
        tap(picker, 0);
        assertFalse(isChecked(picker, 0));
        assertEquals("OK (0/2)", title(picker));

        tap(picker, 0);
        tap(picker, 1);
        // At 2 of 2, a tap on an unchecked photo is ignored: its box stays clear and the count
        // stays at 2.
        tap(picker, 2);
        assertFalse(isChecked(picker, 2));
        assertEquals("OK (2/2)", title(picker));
        // Unchecking at the limit drops the count to 1 of 2.
        tap(picker, 1);
        assertFalse(isChecked(picker, 1));
        assertEquals("OK (1/2)", title(picker));
    }

    @Test
    public void selectSurvivesAnAlbumSwitchAndUncheckingThereDropsThePhoto() throws Exception {
        PickerActivity picker = grantedPicker(30);
        tap(picker, 0);
        tap(picker, 1);

        // Row 2 is Screenshots, whose only photo, chart, shows as checked even though the grid
        // built new Image objects for this album.
        chooseAlbum(picker, 2);
        assertTrue(isChecked(picker, 0));
        // Unchecking chart here must remove it from the selection made in the other album.
        tap(picker, 0);
        chooseAlbum(picker, 0);
        // Back in All Pictures, chart at position 0 is unchecked and beach at 1 is still checked,
        // which leaves 1 of 30.
        assertFalse(isChecked(picker, 0));
        assertTrue(isChecked(picker, 1));
        assertEquals("OK (1/30)", title(picker));

        PhotoFixtures.pressOk(picker);
        List<?> result = (List<?>) shadowOf(picker).getResultIntent().getSerializableExtra("RESULT");
        assertEquals(1, result.size());
        assertTrue(result.get(0).toString().contains("beach"));
    }

    @Test
    public void takePhotoAsksForTheCameraThenPutsTheNewPhotoFirst() throws Exception {
        // Registers a camera app for ACTION_IMAGE_CAPTURE; without one, resolveActivity returns
        // null and no capture intent is built.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        PickerActivity picker = grantedPicker(30);

        // Storage was already granted by grantedPicker, so only CAMERA is requested.
        PhotoFixtures.tapMenuItem(picker, R.id.take_picture_menu_item);
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // the camera app writes its photo to the uri that it was given, and returns RESULT_OK
        ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri comes from FileProvider under ImageCaptureManager's authority, so
        // whatever is written to it lands in the file the picker created.
        assertEquals("com.reactlibrary.fileprovider", output.getAuthority());
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            PhotoFixtures.writeJpeg(out, 160, 120);
        }
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);

        // The file name carries a timestamp and a random temp-file suffix, so the path is read
        // from the grid instead of being predicted.
        String photo = gridPaths(picker).get(0);
        assertEquals(Arrays.asList(photo, chart, beach, street), gridPaths(picker));
        // The picker hands the new file to the media scanner by broadcasting its file uri.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(photo)), scan.getData());

        // The new photo sits at position 0, so this tap selects it for the result.
        tap(picker, 0);
        PhotoFixtures.pressOk(picker);
        List<?> result = (List<?>) shadowOf(picker).getResultIntent().getSerializableExtra("RESULT");
        assertTrue(result.get(0).toString().contains(new File(photo).getName()));
    }
}
