/*
 * Checks ImageManager's album queries against Robolectric's media store, which the setup fills
 * with three photos in two albums. The ordering assertions rest on the dateAdded values. The
 * map-based overloads are checked against the grouping that the context-based ones produce. The
 * last test checks that the selected set holds one entry per path.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {

    private Application app;
    private ImageManager imageManager;
    private String street;
    private String beach;
    private String chart;

    @Before
    public void addPhotos() throws Exception {
        app = RuntimeEnvironment.getApplication();
        imageManager = ImageManager.getInstance(app);
        // The photos are inserted out of date order (1000, 3000, 2000), so a newest-first result
        // of chart, beach, street shows sorting by dateAdded rather than by insertion order.
        street = PhotoFixtures.addPhoto(app, "Camera", "street.jpg", 16, 12, 1, 1000, null, null);
        chart = PhotoFixtures.addPhoto(app, "Screenshots", "chart.jpg", 16, 12, 1, 3000, null, null);
        beach = PhotoFixtures.addPhoto(app, "Camera", "beach.jpg", 16, 12, 1, 2000, null, null);
    }

    /**
     * Reduces each bucket to name:thumbnail so a whole list compares with one assertEquals; an
     * unset thumbnail prints as null.
     */
    private static List<String> names(List<Bucket> buckets) {
        List<String> names = new ArrayList<>();
        for (Bucket bucket : buckets) {
            names.add(bucket.getBucketName() + ":" + bucket.getThumbnailPath());
        }
        return names;
    }

    @Test
    public void albumQueriesAnswerFromTheMediaStoreNewestFirst() {
        assertEquals(Arrays.asList(chart, beach, street), imageManager.getAllImagePaths(app));
        assertEquals(Arrays.asList(beach, street), imageManager.getImagePathsFromBucket(app, "Camera"));
        // The context-based getAllBuckets leaves thumbnails unset, unlike the map-based overload
        // checked below, which fills in each album's newest photo.
        assertEquals(Arrays.asList("Camera:null", "Screenshots:null"), names(imageManager.getAllBuckets(app)));
        assertEquals(beach, imageManager.getFirstImagePathFromBucket(app, "Camera"));
        assertNull(imageManager.getFirstImagePathFromBucket(app, "Downloads"));
        // The all-photos thumbnail is the newest photo overall: chart, added at 3000.
        assertEquals(chart, imageManager.getThumbnailPathOfAllImagesAlbum(app));
    }

    @Test
    public void albumQueriesCloseTheirCursors() {
        // Clears close-guard errors left by earlier work, so only the five queries below can make
        // the error list non-empty.
        ShadowCloseGuard.reset();
        imageManager.getAllImagePaths(app);
        imageManager.getImagePathsFromBucket(app, "Camera");
        imageManager.getAllBuckets(app);
        imageManager.getAllImagePathsRelativeToBucket(app);
        imageManager.getFirstImagePathFromBucket(app, "Camera");
        assertTrue(ShadowCloseGuard.getErrors().isEmpty());
    }

    @Test
    public void mapsGroupPathsAndImagesByAlbum() {
        Map<String, List<String>> paths = imageManager.getAllImagePathsRelativeToBucket(app);
        assertEquals(Arrays.asList(beach, street), paths.get("Camera"));
        assertEquals(Arrays.asList(chart), paths.get("Screenshots"));
        // These are compared as sets because the order of buckets built from a map is not
        // asserted; Camera's thumbnail is beach, added at 2000 against street's 1000.
        assertEquals(new HashSet<>(Arrays.asList("Camera:" + beach, "Screenshots:" + chart)),
                new HashSet<>(names(imageManager.getAllBuckets(paths))));
        assertEquals(new HashSet<>(Arrays.asList(chart, beach, street)), new HashSet<>(imageManager.getAllImagePaths(paths)));

        Map<String, List<Image>> images = imageManager.getImageObjectsMap(app);
        // Image.equals compares paths only, so this checks the order of beach and street but not
        // their selected flags.
        assertEquals(Arrays.asList(new Image(beach, false), new Image(street, false)), images.get("Camera"));
        assertEquals(3, imageManager.getAllImageObjectsFromObjectsMap(images).size());
    }

    @Test
    public void selectedImagesAreOnePerPhoto() {
        imageManager.addSelectedImage(new Image(beach, true));
        // The second add passes an equal Image, since equality goes by path, so the count stays at
        // 1.
        imageManager.addSelectedImage(new Image(beach, true));
        assertEquals(1, imageManager.getSelectedImageCount());

        // A new, unselected Image with the same path is enough to remove the entry.
        imageManager.removeUnselectedImage(new Image(beach, false));
        assertEquals(0, imageManager.getSelectedImageCount());
    }
}
