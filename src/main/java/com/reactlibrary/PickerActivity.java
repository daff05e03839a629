/*
 * Runs a full-screen grid picker for device images. onCreate reads the options that newIntent
 * packs as extras and asks for storage access; once access is granted, setupVariables loads all
 * paths, albums and Image objects into the RecyclerView. Taps add or remove images in the
 * insertion-ordered selectedImages set, capped at maxNumberOfSelectedImages, and each tap rebuilds
 * the options menu so its title shows the count. Confirming from the menu hands the selected paths
 * to a background task that runs PictureUtils.processImages. Its result comes back through
 * onBackgroundTaskFinished to sendResultsBack, which attaches the new paths and a location and
 * finishes. The album dialog and the camera both change imageObjects, the list the adapter reads.
 */
package com.reactlibrary;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.ReadableMap;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PickerActivity extends AppCompatActivity implements BackgroundProcess, AlbumsDialogFragment.AlbumChosen {

    /**
     * Intent extra keys shared by newIntent, which writes them, and onCreate, which reads them;
     * RESULT and RESULT_GEOLOCATION are the keys of the result Intent built in sendResultsBack.
     */
    private static final String WIDTH = "WIDTH";
    private static final String HEIGHT = "HEIGHT";
    private static final String RATIO = "RATIO";
    private static final String MAX_NUMBER_OF_PICTURES = "MAX";
    private static final String LANGUAGE_CODE = "LANGUAGE_CODE";
    private static final String DO_WATERMARK = "DO_WATERMARK";
    private static final String RESULT = "RESULT";
    private static final String RESULT_GEOLOCATION = "RESULT_GEOLOCATION";
    /**
     * Request codes that tell the storage and camera permission answers apart in
     * onRequestPermissionsResult.
     */
    private final int WRITE_READ_PERMISSION_REQUEST_CODE = 666;
    private final int CAMERA_PERMISSION_REQUEST_CODE = 667;

    private String languageCode;
    private boolean doWatermark;
    /**
     * Falls back to 30 when the caller sets no MAX extra; the tap handler compares the selection
     * size against it.
     */
    private int maxNumberOfSelectedImages;
    /**
     * width, height and compressionRatio are read at the end of onCreate and only used when the
     * selection is confirmed; each is 0 if its extra is missing.
     */
    private int width;
    private int height;
    private int compressionRatio;
    private RecyclerView recyclerView;
    private Button mChoseAlbumsButton;
    private ProgressBar progressBar;
    private ImageManager imageManager;
    private List<String> allImagePaths;
    /**
     * The list the adapter shows; updateImageObjects swaps in a new list for each album change,
     * and camera captures are inserted at index 0.
     */
    private List<Image> imageObjects;
    private List<Bucket> buckets;
    private Map<String, List<Image>> imageObjectsMap;
    /**
     * A LinkedHashSet keeps tap order, so the processed paths come back in the order the user
     * chose them; it stays null until setupVariables runs.
     */
    private Set<Image> selectedImages;
    private ImagePickerAdapter mImagePickerAdapter;
    private Menu imageSelectionMenu;
    private AlbumsDialogFragment albumsDialogFragment;
    private ImageCaptureManager captureManager;

    /**
     * Runs on the main thread from onPostExecute, so it can finish the activity directly.
     */
    @Override
    public void onBackgroundTaskFinished(List<String> result) {
        sendResultsBack(result);
    }

    /**
     * Resizes, rotates, compresses and optionally watermarks the images off the main thread; only
     * the first params element is used.
     */
    private class ImageProcessingAsyncTask extends AsyncTask<ImageProcessingParams, Void, List<String>> {

        BackgroundProcess caller;

        ImageProcessingAsyncTask(BackgroundProcess caller) {
            this.caller = caller;
        }

        @Override
        protected List<String> doInBackground(ImageProcessingParams... imageProcessingParamsArray) {
            ImageProcessingParams params = imageProcessingParamsArray[0];
            return PictureUtils.processImages(PickerActivity.this, params.getWidth(), params.getHeight(), params.getRatio(), params.getPaths(), params.isDoWatermark());
        }

        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            // Hides the progress bar that getProccessedImagesPaths showed before starting this
            // task.
            progressBar.setVisibility(View.GONE);
            caller.onBackgroundTaskFinished(result);
        }
    }

    /**
     * Dialog callback: refreshes the grid for the chosen album, then drops the fragment reference,
     * so the next button press builds a new dialog.
     */
    @Override
    public void chosenAlbum(String albumName) {
        updateUiWithBucket(albumName);
        albumsDialogFragment.dismiss();
        albumsDialogFragment = null;
    }

    /**
     * Reads the outer imageObjects and selectedImages directly, so any replacement of imageObjects
     * must be followed by notifyDataSetChanged.
     */
    private class ImagePickerAdapter extends RecyclerView.Adapter<ImagePickerAdapter.ImagePickerViewHolder> {

        @NonNull
        @Override
        public ImagePickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_picker_view_holder, parent, false);
            return new ImagePickerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ImagePickerViewHolder holder, int position) {
            holder.bind(imageObjects.get(position));
        }

        @Override
        public int getItemCount() {
            return imageObjects.size();
        }

        class ImagePickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            Image mImage;
            ImageView imageView;
            CheckBox checkBox;

            public ImagePickerViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                imageView = itemView.findViewById(R.id.image_view);
                checkBox = itemView.findViewById(R.id.image_checked);
            }

            /**
             * Selection state is copied from selectedImages by path rather than by object, so an
             * image picked in one album view still shows as checked in another list holding the
             * same file.
             */
            public void bind(Image imageObject) {
                mImage = imageObject;
                for (Image image : selectedImages) {
                    if (image.getPath().equals(imageObject.getPath())) {
                        mImage.setSelected(image.isSelected());
                    }
                }
                updateItem(mImage.getPath(), mImage.isSelected());
            }

            public void updateItem(String path, boolean isChecked) {
                Picasso.get().load("file://" + path).centerCrop().fit().into(imageView);
                checkBox.setChecked(isChecked);
            }

            /**
             * Only touches the checkbox, so a tap does not reload the thumbnail.
             */
            private void updateItemUI() {
                checkBox.setChecked(mImage.isSelected());
            }

            @Override
            public void onClick(View v) {
                // Once the cap is reached a tap can only deselect: the image is unmarked and every
                // entry with the same path is removed, so a full selection can shrink but never
                // grow past maxNumberOfSelectedImages.
                if (!(selectedImages.size() < maxNumberOfSelectedImages)) {
                    mImage.setSelected(false);
                    Iterator<Image> imageIterator = selectedImages.iterator();
                    while (imageIterator.hasNext()) {
                        if (imageIterator.next().getPath().equals(mImage.getPath())) {
                            imageIterator.remove();
                        }
                    }
                } else {
                    // Below the cap a tap toggles. For example, with a cap of 3 and 2 selected,
                    // tapping an unselected image makes the size 3; a tap on another unselected
                    // image then goes to the capped branch and leaves it unchecked.
                    mImage.setSelected(!mImage.isSelected());
                    if (mImage.isSelected()) {
                        selectedImages.add(mImage);
                    } else {
                        selectedImages.remove(mImage);
                    }
                }
                updateItemUI();
                // invalidateOptionsMenu makes the activity call onCreateOptionsMenu again, which
                // runs updateMenu and refreshes the count in the title.
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
        }
        captureManager = new ImageCaptureManager(this);
        // extract all arguments
        maxNumberOfSelectedImages = getIntent().getIntExtra(MAX_NUMBER_OF_PICTURES, 30);
        languageCode = getIntent().getStringExtra(LANGUAGE_CODE);
        doWatermark = getIntent().getBooleanExtra(DO_WATERMARK, false);

        // set the recyclerView
        recyclerView = findViewById(R.id.recyler_view);

        //variable for the progress bar
        progressBar = findViewById(R.id.progress_bar);


        // get the imageManager instance;
        imageManager = ImageManager.getInstance(this);

        // set button of all pictures
        mChoseAlbumsButton = findViewById(R.id.albums_button);
        // Chooses the Arabic label when languageCode is "ar" and the English one otherwise; the
        // same choice is repeated in updateUiWithBucket.
        mChoseAlbumsButton.setText(languageCode.equals("ar") ? "كل الصور" : "All Pictures");
        // click listener for the button
        mChoseAlbumsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                // A device with no images gives the all-pictures row no thumbnail, and buckets is
                // only set once setupVariables has run after storage permission.
                albumsDialogFragment = AlbumsDialogFragment.getInstance((ArrayList<Bucket>) buckets, allImagePaths.isEmpty() ? null : allImagePaths.get(0), languageCode);
                albumsDialogFragment.show(fm, "ALBUM_DIALOG");
            }
        });

        // check permissions
        checkWriteReadPermission();

        // If access was already granted, the grid is built now; otherwise
        // onRequestPermissionsResult builds it after the user grants both permissions.
        if (hasPermissions()) {
            // setup the rest of the activity
            setupVariables();
        }

        // remaining values
        width = getIntent().getIntExtra(WIDTH, 0);
        // Safe to read after setup because these values are only used when the user confirms the
        // selection.
        height = getIntent().getIntExtra(HEIGHT, 0);
        compressionRatio = getIntent().getIntExtra(RATIO, 0);
    }

    /**
     * Shows the progress bar and starts the background task; the processed paths return through
     * onBackgroundTaskFinished to sendResultsBack.
     */
    private void getProccessedImagesPaths() {
        /*
        this method should take the selectedImages and process them
        then create an Intent with the results
        */

        progressBar.setVisibility(View.VISIBLE);

        // The selected paths are copied into a list at this moment, so later taps do not change
        // what the task processes.
        ImageProcessingParams imageProcessingParams = new ImageProcessingParams(width, height, compressionRatio, getSelectedImages(), doWatermark);
        new ImageProcessingAsyncTask(this).execute(imageProcessingParams);

    }

    /*
    return an array list of the paths of the selected images
     */
    private List<String> getSelectedImages() {
        // Iterating the LinkedHashSet yields the paths in the order the images were selected.
        List<String> selectedImagesPaths = new ArrayList<>();
        for (Image image : selectedImages) {
            selectedImagesPaths.add(image.getPath());
        }
        return selectedImagesPaths;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_picker, menu);
        // The menu is kept so updateMenu can change its items after a tap or a permission grant.
        imageSelectionMenu = menu;
        updateMenu();
        return true;
    }

    /**
     * Builds the result Intent with the processed paths and the first usable location among them,
     * then closes the activity.
     */
    private void sendResultsBack(List<String> imagePaths) {
        Intent resultIntent = new Intent();
        double[] imagePosition;
        if (imagePaths.size() != 0) {
            imagePosition = null;
            // Stops at the first path whose lookup gives two non-zero coordinates. For paths [a,
            // b], if a gives null and b gives {lat, lon}, b's array is sent. If none qualify, the
            // last lookup's value is sent.
            for (String imagePath : imagePaths) {
                imagePosition = PictureUtils.getImageLatLon(PickerActivity.this, imagePath);
                // check if you found a valid location
                if (imagePosition == null || imagePosition[0] == 0.0 || imagePosition[1] == 0.0) {
                    continue;
                } else {
                    break;
                }
            }
            resultIntent.putExtra(RESULT_GEOLOCATION, imagePosition);
        } else {
            setResult(RESULT_CANCELED);
        }
        // processImages builds an ArrayList, so this cast holds for the result that arrives from
        // the background task.
        resultIntent.putExtra(RESULT, (ArrayList<String>) imagePaths);
        setResult(RESULT_OK, resultIntent);
        // Returns control and the result Intent to the activity that started the picker.
        finish();
    }

    /**
     * Maps the options map keys width, height, compressionRatio, maxNumberOfPictures, languageCode
     * and doWatermark onto the extras that onCreate reads.
     */
    public static Intent newIntent(Context context, ReadableMap options) {
        Intent callingIntent = new Intent(context, PickerActivity.class);
        callingIntent.putExtra(WIDTH, options.getInt("width"));
        callingIntent.putExtra(HEIGHT, options.getInt("height"));
        callingIntent.putExtra(RATIO, options.getInt("compressionRatio"));
        callingIntent.putExtra(MAX_NUMBER_OF_PICTURES, options.getInt("maxNumberOfPictures"));
        callingIntent.putExtra(LANGUAGE_CODE, options.getString("languageCode"));
        callingIntent.putExtra(DO_WATERMARK, options.getBoolean("doWatermark"));
        return callingIntent;
    }

    /**
     * Needs storage permission. It loads paths, albums and the first image of each album as a
     * thumbnail, builds imageObjects for all pictures, then creates the empty selection set and
     * attaches the adapter.
     */
    private void setupVariables() {
        // get all images, their buckets, and the images in the buckets
        allImagePaths = imageManager.getAllImagePaths(this);
        buckets = imageManager.getAllBuckets(this);

        for (Bucket bucket : buckets) {
            // Albums without a name get no thumbnail lookup.
            if (getBaseContext() != null && bucket.getBucketName() != null) {
                bucket.setThumbnailPath(imageManager.getFirstImagePathFromBucket(getBaseContext(), bucket.getBucketName()));
            }
        }

        imageObjectsMap = imageManager.getImageObjectsMap(this);

        //update the recycler view to show all pictures
        updateImageObjects(null);

        // create the selection set
        selectedImages = new LinkedHashSet<>();

        // setup the recyclerView
        mImagePickerAdapter = new ImagePickerAdapter();

        recyclerView.setAdapter(mImagePickerAdapter);
        // Lays the thumbnails out three to a row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
    }

    /**
     * A null or empty name means all pictures and resets the button label; any other name filters
     * the grid to that album and shows the name on the button.
     */
    private void updateUiWithBucket(String bucket) {
        if (bucket == null || bucket.equals("")) {
            updateImageObjects(null);
            mChoseAlbumsButton.setText(languageCode.equals("ar") ? "كل الصور" : "All Pictures");
        } else {
            updateImageObjects(bucket);
            mChoseAlbumsButton.setText(bucket);
        }
        // Needed because updateImageObjects replaced the list the adapter reads.
        mImagePickerAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for both storage permissions together whenever either is missing; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkWriteReadPermission() {
        boolean hasWritePermission = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasReadPermission = ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasWritePermission || !hasReadPermission) {
            requestStoragePermission(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE});
        }
    }

    /**
     * True only when every listed permission is granted; a single missing one returns false at
     * once.
     */
    private boolean hasPermissions() {
        String[] permissions = new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (!(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        }
        return true;
    }

    private void requestStoragePermission(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, WRITE_READ_PERMISSION_REQUEST_CODE);
    }

    /**
     * Opens the camera at once if access is already granted; otherwise asks for it, and
     * onRequestPermissionsResult opens the camera after a grant.
     */
    private void requestCameraPermission() {
        if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case WRITE_READ_PERMISSION_REQUEST_CODE:
                // Both indices are read because requestStoragePermission always asks for write and
                // read together, in that order; an interrupted request gives no results.
                if (grantResults.length < 2) break;
                if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission is granted
                    // setup the activity and update the button
                    setupVariables();
                    // Refreshes the title and attaches the confirm listener, which updateMenu
                    // skips while permissions are missing.
                    updateMenu();
                } else if ((grantResults[0] == PackageManager.PERMISSION_DENIED) || (grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                    // Permission is denied, close the activity
                    finish();
                }
                break;
            case CAMERA_PERMISSION_REQUEST_CODE:
                // A denied camera request is ignored, and the picker stays open.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
        }
    }

    /**
     * Handles the camera capture started with request code 776; a cancelled capture leaves the
     * grid unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 776: request code of the camera capture started in openCamera()
        if (requestCode == 776 && resultCode == RESULT_OK) {
            if (captureManager == null) {
                // captureManager is created again if it is missing, so the path of the photo just
                // taken can still be read from it.
                captureManager = new ImageCaptureManager(this);
            }
            captureManager.galleryAddPic();
            // The new photo goes first in the grid, unselected, without reloading the album.
            imageObjects.add(0, new Image(captureManager.getCurrentPhotoPath(), false));
            mImagePickerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * If building the capture Intent throws, the error is printed, no Intent is set and no camera
     * is launched.
     */
    private void openCamera() {
        Intent pictureIntent = null;
        try {
            pictureIntent = captureManager.dispatchTakePictureIntent();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (pictureIntent != null) {
            startActivityForResult(pictureIntent, 776);
        }
    }

    /**
     * Depends on imageSelectionMenu, which onCreateOptionsMenu sets. The title shows the label,
     * the selected count and the cap, formatted through the selected_images string resource.
     */
    private void updateMenu() {
        MenuItem menuItem = imageSelectionMenu.findItem(R.id.number_of_selected_images);
        MenuItem takePictureMenuItem = imageSelectionMenu.findItem(R.id.take_picture_menu_item);
        if (hasPermissions()) {
            menuItem.setTitle(String.format(getResources()
                            .getString(R.string.selected_images), languageCode.equals("ar") ? "تم" : "OK", selectedImages.size(),
                    maxNumberOfSelectedImages));
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Disabling the item stops a second tap from starting another processing task
                    // while the first one runs.
                    item.setEnabled(false);
                    getProccessedImagesPaths();
                    return true;
                }
            });
        } else {
            // Without storage access the title shows a count of 0, and no confirm listener is
            // attached, so processing cannot start.
            menuItem.setTitle(getResources()
                    .getString(R.string.selected_images, languageCode.equals("ar") ? "تم" : "OK", 0,
                            maxNumberOfSelectedImages));
        }
        takePictureMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                requestCameraPermission();
                return true;
            }
        });
    }

    /**
     * A null bucket name loads every image path; any other name loads only that album's paths. In
     * both cases imageObjects is replaced with a new list.
     */
    private void updateImageObjects(String bucketName) {
        if (bucketName == null){
            imageObjects = imageManager.getImageObjectsFromPaths(this, imageManager.getAllImagePaths(this));
        } else {
            imageObjects = imageManager.getImageObjectsFromPaths(this, imageManager.getImagePathsFromBucket(this, bucketName));
        }
    }
}
