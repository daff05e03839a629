/*
 * Runs the module end to end. initatePicker starts PickerActivity from the resumed host activity,
 * and the test taps photos and OK in that activity. The picker's result is then routed back
 * through the React context, so the module calls the JavaScript callback. Every test uses the same
 * three 1600x1200 photos; beach carries EXIF orientation 6, and it is the only one with a
 * location.
 */
package com.reactlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNImagePickerModuleTest {

    private Application app;
    private Activity host;
    private ReactApplicationContext context;
    /**
     * Holds the arguments of the latest callback call: the result paths at index 0, and the
     * latitude and longitude at 1 and 2.
     */
    private Object[] received;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PhotoFixtures.startApp(app, true);
        PhotoFixtures.addPhoto(app, "Camera", "street.jpg", 1600, 1200, 1, 1000, null, null);
        PhotoFixtures.addPhoto(app, "Camera", "beach.jpg", 1600, 1200, 6, 2000, 24.7, 46.7);
        PhotoFixtures.addPhoto(app, "Screenshots", "chart.jpg", 1600, 1200, 1, 3000, null, null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(app);
        // Resuming the host makes it the context's current activity, so the picker's start can be
        // read back from the host's shadow.
        context.onHostResume(host);
    }

    /** JavaScript calls initatePicker; returns the picker that Android starts for it. */
    private ShadowActivity.IntentForResult initatePicker(boolean doWatermark) {
        // Builds a new package and module on each call, bound to this context.
        List<NativeModule> modules = new RNImagePickerPackage().createNativeModules(context);
        ((RNImagePickerModule) modules.get(0)).initatePicker(JavaOnlyMap.of("width", 800, "height", 600,
                "compressionRatio", 70, "maxNumberOfPictures", 5, "languageCode", "en",
                "doWatermark", doWatermark), new Callback() {
            @Override
            public void invoke(Object... args) {
                received = args;
            }
        });
        return shadowOf(host).getNextStartedActivityForResult();
    }

    /** React Native's activity hands the closed picker's result to the context. */
    private void handBack(ShadowActivity.IntentForResult started, PickerActivity picker) {
        // Stands in for React Native's activity forwarding onActivityResult, which is what leads
        // the module to call the callback; the request code goes back unchanged.
        context.onActivityResult(host, started.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The user taps the photos at these positions, then OK; returns the callback's paths. */
    private List<Object> pick(boolean doWatermark, int... positions) throws Exception {
        ShadowActivity.IntentForResult started = initatePicker(doWatermark);
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
        for (int position : positions) {
            PhotoFixtures.tap(picker, position);
        }
        PhotoFixtures.pressOk(picker);
        handBack(started, picker);
        // The cast assumes OK was reached; a canceled result puts an Integer at index 0 instead,
        // as the last test shows.
        return ((WritableArray) received[0]).toArrayList();
    }

    private static String size(Object path) {
        assertTrue(new File((String) path).isFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without loading the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((String) path, bounds);
        return bounds.outWidth + "x" + bounds.outHeight;
    }

    @Test
    public void packageGivesTheRNImagePickerModule() {
        RNImagePickerPackage imagePickerPackage = new RNImagePickerPackage();

        List<NativeModule> modules = imagePickerPackage.createNativeModules(context);

        assertEquals(1, modules.size());
        // The module registers under this name, which is the name JavaScript uses to reach it.
        assertEquals("RNImagePicker", modules.get(0).getName());
        assertTrue(imagePickerPackage.createViewManagers(context).isEmpty());
    }

    @Test
    public void initatePickerStartsThePickerWithTheSixOptions() {
        Intent intent = initatePicker(true).intent;

        assertEquals(PickerActivity.class.getName(), intent.getComponent().getClassName());
        // Each option maps to its own extra: compressionRatio becomes RATIO and
        // maxNumberOfPictures becomes MAX.
        assertEquals(800, intent.getIntExtra("WIDTH", 0));
        assertEquals(600, intent.getIntExtra("HEIGHT", 0));
        assertEquals(70, intent.getIntExtra("RATIO", 0));
        assertEquals(5, intent.getIntExtra("MAX", 0));
        assertEquals("en", intent.getStringExtra("LANGUAGE_CODE"));
        assertTrue(intent.getBooleanExtra("DO_WATERMARK", false));
    }

    @Test
    public void okReturnsWatermarkedPathsInTappingOrderWithTheFirstLocation() throws Exception {
        // Positions 0 and 1 are chart and beach, the two newest photos.
        List<Object> paths = pick(true, 0, 1);

        assertEquals(2, paths.size());
        assertTrue(paths.get(0).toString().contains("/cache/chart"));
        assertTrue(paths.get(1).toString().contains("/cache/beach"));
        // The 1600x1200 photo is scaled down to the requested 800x600.
        assertEquals("800x600", size(paths.get(0)));
        // the beach photo's EXIF says "turn 90 degrees"
        assertEquals("600x800", size(paths.get(1)));
        // chart has no location, so these coordinates are beach's.
        assertEquals(24.7, (Double) received[1], 1e-9);
        assertEquals(46.7, (Double) received[2], 1e-9);
    }

    @Test
    public void okWithoutLocationReturnsPathsAndNulls() throws Exception {
        List<Object> paths = pick(false, 2);

        assertEquals(1, paths.size());
        // Position 2 is street, the oldest photo; it has no location, so both coordinates come
        // back null.
        assertTrue(paths.get(0).toString().contains("/cache/street"));
        assertEquals("800x600", size(paths.get(0)));
        assertArrayEquals(new Object[]{null, null}, new Object[]{received[1], received[2]});
    }

    @Test
    public void leavingThePickerCallsBackCanceled() {
        ShadowActivity.IntentForResult started = initatePicker(false);
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();

        // Pressing back leaves the picker without a result list, so the callback receives only
        // RESULT_CANCELED.
        picker.onBackPressed();
        handBack(started, picker);

        assertArrayEquals(new Object[]{Activity.RESULT_CANCELED}, received);
    }
}
