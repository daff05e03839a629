/*
 * Carries one batch's settings to the image processing step: the target width and height, the
 * ratio, the source paths and whether to watermark. Each value is set once in the constructor and
 * afterwards only read; the list is stored as given, not copied.
 */
package com.reactlibrary;

import java.util.List;

/**
 * What ImageProcessingAsyncTask hands to PictureUtils.processImages.
 */
public class ImageProcessingParams {

    private int width;
    private int height;
    private int ratio;
    private List<String> paths;
    private boolean doWatermark;

    public ImageProcessingParams(int width, int height, int ratio, List<String> paths, boolean doWatermark) {
        this.width = width;
        this.height = height;
        this.ratio = ratio;
        this.paths = paths;
        this.doWatermark = doWatermark;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRatio() {
        return ratio;
    }

    public List<String> getPaths() {
        return paths;
    }

    public boolean isDoWatermark() {
        return doWatermark;
    }
}
