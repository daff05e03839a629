/*
 * Connects a JavaScript call to a picker screen. initatePicker stores the callback and starts
 * PickerActivity for a result, and onActivityResult later answers that stored callback. On success
 * the callback gets an array of paths plus either the first two values of the geolocation extra or
 * two nulls. The constructor registers the module as an activity listener, so results reach it
 * without further wiring.
 */
package com.reactlibrary;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.ArrayList;
import java.util.List;

public class RNImagePickerModule extends ReactContextBaseJavaModule implements ActivityEventListener {

  /**
   * Tags the request so onActivityResult ignores results started by other code.
   */
  private final int PICKER_REQUEST_CODE = 3014;
  private static final String RESULT_GEOLOCATION = "RESULT_GEOLOCATION";

  private final String RESULT = "RESULT";
  private final String WIDTH = "WIDTH";
  private final String HEIGHT = "HEIGHT";
  private final String RATIO = "RATIO";
  private final String MAX_NUMBER_OF_PICTURES = "MAX";

  private final ReactApplicationContext reactContext;

  /**
   * Holds the callback from the latest initatePicker call. A second call before the result arrives
   * replaces it, so only the newest caller is answered.
   */
  private Callback successCallback;

  private ReadableMap options;

  private int maxNumberOfPictures;
  private int compressionRatio;
  private int width;
  private int height;

  public RNImagePickerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    reactContext.addActivityEventListener(this);
  }

  @ReactMethod
  public void initatePicker(ReadableMap options, final Callback callback) {
    this.successCallback = callback;
    Activity currentActivity = getCurrentActivity();
    Intent intent = PickerActivity.newIntent(currentActivity, options);
    reactContext.startActivityForResult(intent, PICKER_REQUEST_CODE, null);
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode == PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      final ArrayList<String> imagePaths = (ArrayList<String>) data.getSerializableExtra(RESULT);
      final double[] geolocation = data.getDoubleArrayExtra(RESULT_GEOLOCATION);
      WritableArray images = getPathsWritableArray(imagePaths);
      if (geolocation != null) {
        // Only indexes 0 and 1 are read, and any further values are dropped.
        successCallback.invoke(images, geolocation[0], geolocation[1]);
      } else {
        successCallback.invoke(images, null, null);
      }
    } else if (requestCode == PICKER_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
      // A non-OK result, such as the user backing out, passes the cancel code as the only
      // argument.
      successCallback.invoke(Activity.RESULT_CANCELED);
    }
  }

  /**
   * Copies the paths in order into a bridge array, since a Java list cannot be passed to the
   * callback.
   */
  private WritableArray getPathsWritableArray(List<String> imagePaths) {
    final WritableArray paths = new WritableNativeArray();
    for (final String path : imagePaths) {
      paths.pushString(path);
    }
    return paths;
  }

  @Override
  public void onNewIntent(Intent intent) {

  }

  @Override
  public String getName() {
    // JavaScript looks the module up by this name.
    return "RNImagePicker";
  }
}
