package com.reactlibrary;

public class StringUtility {

    public static String extractImageNameFromPath(final String path) {
        final String[] pieces = path.split("/");
        final String filename = pieces[pieces.length-1];
        // Drops the 13-digit milliseconds that processImages and the ".jpeg" ending that
        // cacheImage add to the source file's name, so names shorter than that throw.
        return filename.substring(0, filename.length() - 18);
    }

}
