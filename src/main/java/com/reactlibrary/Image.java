package com.reactlibrary;

/**
 * A photo of the grid: its file path and whether the user has checked it. Two Images are equal
 * when they share a path, so a fresh Image built after an album switch finds its selected twin.
 */
public class Image {

    private String path;
    private boolean selected;

    public Image(String path, boolean selected) {
        this.path = path;
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the path alone, so a checked and an unchecked Image of the same photo
        // are equal.
        return o instanceof Image && path.equals(((Image) o).path);
    }

    @Override
    public int hashCode() {
        // Hashes only the path, matching equals, so sets and maps hold one entry per photo.
        return path.hashCode();
    }
}
