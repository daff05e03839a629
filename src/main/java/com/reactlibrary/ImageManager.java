/*
 * Queries the MediaStore external images table for file paths and their album (bucket display
 * name) grouping, and keeps the set of images the user has selected. One shared instance comes
 * from getInstance. Most query methods take their own Context and return fresh lists or maps,
 * sorted newest first by DATE_ADDED where a sort order is given. The path-by-bucket map from
 * getAllImagePathsRelativeToBucket feeds the overloads that take a map, which build Bucket lists,
 * flattened path lists and Image objects. The selected-image set persists across calls on the
 * shared instance.
 */
package com.reactlibrary;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageManager {


    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static ImageManager instance;

    /**
     * Holds the context from the first getInstance call only; contexts passed to later calls are
     * ignored.
     */
    private Context mImageManagerContext;
    /**
     * Membership and duplicate collapsing depend on Image's equals and hashCode.
     */
    private Set<Image> selectedImages = new HashSet<>();
    private Map<String, List<String>> imagePathsMap;


    private ImageManager(Context context) {
        this.mImageManagerContext = context;
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public synchronized static ImageManager getInstance(Context context){

        if (instance == null) {
            instance = new ImageManager(context);
        }
        return instance;
    }

    /**
     * Returns the paths of images whose bucket display name equals bucketName, newest first. If no
     * rows match, the list is empty.
     */
    public List<String> getImagePathsFromBucket(Context context, String bucketName){

        List<String> imagesPathsList = new ArrayList<>();
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED
        };

        // The ? placeholder binds bucketName through selectionArgs instead of splicing it into the
        // query text.
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
        String[] selectionArgs = {bucketName};
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
        ContentResolver contentResolver = context.getContentResolver();
        Uri external_content_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // A null cursor from the resolver throws NullPointerException here.
        Cursor cursor = contentResolver.query(external_content_uri,
                projection, selection, selectionArgs, sortOrder);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // moveToFirst is false on an empty cursor, so the do-while reads rows only when at least
        // one exists.
        if(cursor.moveToFirst()){
            do {
                imagesPathsList.add(cursor.getString(columnIndex));
            }while (cursor.moveToNext());
        }
        cursor.close();
        return imagesPathsList;
    }

    /**
     * Collects distinct bucket names in cursor order, each with a null thumbnail.
     */
    public List<Bucket> getAllBuckets(Context context){

        List<Bucket> bucketNames = new ArrayList<>();
        String[] projection = {
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };

        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        ContentResolver contentResolver = context.getContentResolver();
        Uri external_content_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = contentResolver.query(external_content_uri,
                projection, selection, selectionArgs, sortOrder);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        if(cursor.moveToFirst()){
            do {
                String columnValue = cursor.getString(columnIndex);
                Bucket bucket = new Bucket(columnValue, null);
                boolean bucketNameFound = false;
                for(Bucket existingBucket: bucketNames){
                    // Names are compared with equals, and a null name never matches. For example,
                    // rows Camera, Screenshots, Camera give [Camera, Screenshots], but every
                    // null-named row adds its own bucket.
                    if(existingBucket != null && existingBucket.getBucketName() != null && bucket.getBucketName() != null &&existingBucket.getBucketName().equals(bucket.getBucketName())){
                        bucketNameFound = true;
                        break;
                    }
                }
                if(!bucketNameFound) bucketNames.add(bucket);
            }while (cursor.moveToNext());
        }
        cursor.close();

        return bucketNames;
    }

    public String getThumbnailPathOfAllImagesAlbum(Context context) {

        // Returns the newest image overall. With no images, get(0) throws
        // IndexOutOfBoundsException.
        return getAllImagePaths(context).get(0);
    }

    /**
     * Groups every image path under its bucket name. Rows arrive newest first, so each list keeps
     * that order. HashMap accepts a null key, so images without a bucket name group under null.
     */
    public Map<String, List<String>> getAllImagePathsRelativeToBucket(Context context){

        Map<String, List<String>> map = new HashMap<>();
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED
        };
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
        ContentResolver contentResolver = context.getContentResolver();
        Uri external_content_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = contentResolver.query(external_content_uri,
                projection, selection, selectionArgs, sortOrder);
        int[] columnIndices = {cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA),
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)};

        if(cursor.moveToFirst()){
            do {
                String imagePath = cursor.getString(columnIndices[0]);
                String bucketDisplayName = cursor.getString(columnIndices[1]);
                // The first image of a bucket creates its list; later images append to it.
                if(map.containsKey(bucketDisplayName)){
                    map.get(bucketDisplayName).add(imagePath);
                }else{
                    map.put(bucketDisplayName, new ArrayList<String>());
                    map.get(bucketDisplayName).add(imagePath);
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        return map;
    }

    /**
     * Re-runs the grouped query and wraps each path in a new Image with false, keeping the bucket
     * keys. The objects are new on each call, so matching against selectedImages relies on Image
     * equality.
     */
    public Map<String, List<Image>> getImageObjectsMap(Context context){
        Map<String, List<Image>> imageObjectsMap = new HashMap<>();
        Map<String, List<String>> imagePathsMap = getAllImagePathsRelativeToBucket(context);
        for(String imageBucket : imagePathsMap.keySet()){

            for (String imagePath : imagePathsMap.get(imageBucket)){
                Image image = new Image(imagePath, false);
                if(imageObjectsMap.containsKey(imageBucket))
                    imageObjectsMap.get(imageBucket).add(image);
                else{
                    imageObjectsMap.put(imageBucket, new ArrayList<Image>());
                    imageObjectsMap.get(imageBucket).add(image);
                }
            }
        }
        return imageObjectsMap;
    }

    /**
     * Wraps each path in a new Image with false, in the same order. The context is not read.
     */
    public List<Image> getImageObjectsFromPaths(Context context, List<String> paths){
        List<Image> imageObjects = new LinkedList<>();
        for (String imagePath : paths){
           Image image = new Image(imagePath, false);
            imageObjects.add(image);
        }
        return imageObjects;
    }

    public List<String> getAllImagePaths(Context context) {

        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED
        };
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
        ContentResolver contentResolver = context.getContentResolver();
        Uri external_content_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = contentResolver.query(external_content_uri,
                projection, selection, selectionArgs, sortOrder);

        // Presized to the row count, since each row adds exactly one path.
        List<String> imagepaths = new ArrayList<>(cursor.getCount());

        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        if(cursor.moveToFirst()){

            do {
                imagepaths.add(cursor.getString(columnIndex));
            }while (cursor.moveToNext());
        }
        cursor.close();

        return imagepaths;
    }

    /**
     * Each bucket's thumbnail is the first path in its list. With a map from
     * getAllImagePathsRelativeToBucket, that is the newest image, and every list is non-empty. The
     * order of buckets follows HashMap iteration.
     */
    public List<Bucket> getAllBuckets(Map<String, List<String>> imagePathsMap){

        List<Bucket> buckets = new ArrayList<>();
        for(String bucketName : imagePathsMap.keySet()){
            buckets.add(new Bucket(bucketName, imagePathsMap.get(bucketName).get(0)));
        }
        return buckets;
    }

    public String getPathOfThumbnailOfBucket(List<String> bucketImagePaths){

        // Throws IndexOutOfBoundsException on an empty list.
        return bucketImagePaths.get(0);
    }

    /**
     * Returns null when either argument is null or the bucket has no images.
     */
    public String getFirstImagePathFromBucket(Context context, String bucketDisplayName) {
        String path = null;
        if(!(bucketDisplayName == null || context == null)){


            String[] projection = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_ADDED
            };

            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            String[] selectionArgs = {bucketDisplayName};
            // Appending LIMIT 1 to the ORDER BY text keeps only the newest row.
            String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC LIMIT 1";
            ContentResolver contentResolver = context.getContentResolver();
            Uri external_content_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = contentResolver.query(external_content_uri,
                    projection, selection, selectionArgs, sortOrder);

            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            if(cursor.moveToFirst()){
                path= cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return path;

    }

    /**
     * Concatenates the per-bucket lists in HashMap key order. Each bucket's run stays newest
     * first, but the whole list is not globally sorted.
     */
    public List<String> getAllImagePaths(Map<String, List<String>> imagePathsMap){
        List<String> imagePaths =  new ArrayList<>();
        for (String bucketName : imagePathsMap.keySet()){
            imagePaths.addAll(imagePathsMap.get(bucketName));
        }
        return imagePaths;
    }



    /**
     * Returns the live set, so changes made by callers change the shared selection.
     */
    public Set<Image> getSelectedImages() {
        return selectedImages;
    }

    public void addSelectedImage(Image selectedImage){
        this.selectedImages.add(selectedImage);
        // Prints the new selection count to standard output after each add.
        System.out.println(getSelectedImageCount());
    }

    public void removeUnselectedImage(Image unselectedImage){
        // Removal matches by Image equals and hashCode, so an equal but distinct object removes
        // the stored one.
        this.selectedImages.remove(unselectedImage);

    }

    public int getSelectedImageCount(){
        return this.selectedImages.size();
    }
    /**
     * Flattens the map in HashMap key order, like the path-based getAllImagePaths overload.
     */
    public List<Image> getAllImageObjectsFromObjectsMap(Map<String, List<Image>> imageObjectsMap){
        List<Image> imageObjects = new ArrayList<>();
        for (String bucketName : imageObjectsMap.keySet()){
            imageObjects.addAll(imageObjectsMap.get(bucketName));
        }
        return imageObjects;
    }


}
