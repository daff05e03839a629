/*
 * Mutable holder that pairs an album name with a thumbnail path. It is Serializable so a list of
 * buckets can travel through a fragment argument Bundle. A null name marks the all-pictures album
 * in the albums dialog.
 */
package com.reactlibrary;

import java.io.Serializable;

public class Bucket implements Serializable {


    private String bucketName;
    private String thumbnailPath;

    public Bucket(String bucketName, String thumbnailPath) {
        this.bucketName = bucketName;
        this.thumbnailPath = thumbnailPath;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
