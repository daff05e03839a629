package com.reactlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The example: a React Native app's part around the picker. It puts three photos in two albums
 * on the device, calls initatePicker as JavaScript would, picks two photos as the user would, and
 * prints what the JavaScript callback receives. Run it with: mvn test -Dtest=PickerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PickerExample {

    @Test
    public void pickTwoPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is granted at start, so no permission prompt interrupts the run.
        PhotoFixtures.startApp(app, true);
        PhotoFixtures.addPhoto(app, "Camera", "street.jpg", 1600, 1200, ExifInterface.ORIENTATION_NORMAL, 1000, null, null);
        // Rotated with a location, so the output shows a turned size and a latitude and longitude.
        PhotoFixtures.addPhoto(app, "Camera", "beach.jpg", 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90, 2000, 24.7136, 46.6753);
        PhotoFixtures.addPhoto(app, "Screenshots", "chart.jpg", 1600, 1200, ExifInterface.ORIENTATION_NORMAL, 3000, null, null);

        // React Native's host activity and its context
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // onHostResume makes host the current activity, which initatePicker starts the picker
        // from.
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.onHostResume(host);
        // Taken from the package, as a React Native app would get it.
        RNImagePickerModule module = (RNImagePickerModule) new RNImagePickerPackage().createNativeModules(context).get(0);

        // JavaScript: RNImagePicker.initatePicker(options, callback)
        module.initatePicker(JavaOnlyMap.of("width", 800, "height", 600, "compressionRatio", 80,
                "maxNumberOfPictures", 5, "languageCode", "en", "doWatermark", true), new Callback() {
            @Override
            public void invoke(Object... args) {
                // On cancel, the first argument is the result code rather than an array.
                if (!(args[0] instanceof WritableArray)) {
                    System.out.println("callback: " + args[0]);
                    return;
                }
                for (Object path : ((WritableArray) args[0]).toArrayList()) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // Reads only the size, without decoding the pixels.
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile((String) path, bounds);
                    System.out.println("callback path: " + path + " (" + new File((String) path).length()
                            + " bytes, " + bounds.outWidth + "x" + bounds.outHeight + ")");
                }
                // Latitude and longitude come from the picked photos; both are null when none has
                // a location.
                System.out.println("callback lat: " + args[1] + ", lon: " + args[2]);
            }
        });

        // Android starts the picker; the user taps the newest photo, then the beach, then OK
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Robolectric only records the start, so the picker is built from the recorded intent.
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
        PhotoFixtures.idle();
        // Position 0 is chart, the newest; position 1 is beach.
        PhotoFixtures.tap(picker, 0);
        PhotoFixtures.tap(picker, 1);
                PhotoFixtures.pressOk(picker);

        // React Native's activity hands the picker's result to the context
        ShadowActivity shadowPicker = shadowOf(picker);
        // The context routes the result to the module, which then calls the callback.
        context.onActivityResult(host, started.requestCode, shadowPicker.getResultCode(), shadowPicker.getResultIntent());
    }
}
