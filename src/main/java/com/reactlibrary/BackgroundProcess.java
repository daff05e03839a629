/*
 * Callback with one method that receives a finished task's list of strings.
 */
package com.reactlibrary;

import java.util.List;

public interface BackgroundProcess{

    public void onBackgroundTaskFinished(List<String> result);

}
