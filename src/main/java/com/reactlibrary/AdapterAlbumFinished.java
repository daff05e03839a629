/*
 * Declares one no-argument callback, adapterAlbumChosen, for implementers to provide.
 */
package com.reactlibrary;

public interface AdapterAlbumFinished {
    void adapterAlbumChosen();
}
