/*
 * Shows a dialog that lists photo albums in a RecyclerView and reports the tapped album's name to
 * the hosting activity. getInstance packs the bucket list, a thumbnail path for the all-pictures
 * row and a language code into the argument Bundle. onCreate unpacks them and takes the host
 * activity as the AlbumChosen receiver. The inner adapter adds one extra row at position 0 for all
 * pictures, with a null bucket name, and the view holder passes the row's name to chosenAlbum on
 * click. Labels use the Arabic strings when the language code is "ar" and English otherwise.
 */
package com.reactlibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AlbumsDialogFragment extends DialogFragment {
    private static final String BUCKET_NAMES_ARG = "BUCKET_NAME_ARGS" ;
    private static final String BUCKET_THUMBNAIL_ARGS = "BUCKET_THUMBNAIL_ARGS";
    private static final String LANGUAGE_CODE = "LANGUAGE_CODE";
    /**
     * Receives the chosen album name; it is set in onCreate from the host activity.
     */
    private AlbumChosen caller;
    private List<Bucket> buckets;
    /**
     * Thumbnail shown only on the all-pictures row at position 0.
     */
    private String thumbnailPath;
    private RecyclerView mAlbumsRecyclerView;
    private String languageCode;

    public AlbumsDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must come from getInstance. A fragment built with the empty constructor alone
        // has null arguments, so this call throws.
        this.buckets = (ArrayList<Bucket>) getArguments().getSerializable(BUCKET_NAMES_ARG);
        this.thumbnailPath = getArguments().getString(BUCKET_THUMBNAIL_ARGS);
        // The host must be a PickerActivity or this cast throws ClassCastException. The assignment
        // compiles only because PickerActivity is an AlbumChosen.
        this.caller = (PickerActivity) getActivity();
        // If no language code was packed, this stays null and the later languageCode.equals calls
        // throw.
        this.languageCode = getArguments().getString(LANGUAGE_CODE);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The root is null because the view is handed to the AlertDialog builder rather than
        // attached to a parent here.
        View view  = inflater.inflate(R.layout.dialog_albums, null);
        mAlbumsRecyclerView = view.findViewById(R.id.albums_recycler_view);
        mAlbumsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAlbumsRecyclerView.setAdapter(new AlbumsAdapter());

        // Cancel only dismisses the dialog; no album is reported to the caller.
        return new AlertDialog.Builder(getActivity()).setView(view).setNegativeButton(languageCode.equals("ar") ? "إلغاء" : "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlbumsDialogFragment.this.dismiss();
            }
        }).create();
    }

    /**
     * The Bundle survives fragment re-creation, while constructor arguments would not, which is
     * why the empty constructor must remain.
     */
    public static AlbumsDialogFragment getInstance(ArrayList<Bucket> buckets, String thumbnailPath, String languageCode){
        AlbumsDialogFragment instance = new AlbumsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUCKET_NAMES_ARG, buckets);
        bundle.putString(BUCKET_THUMBNAIL_ARGS, thumbnailPath);
        bundle.putString(LANGUAGE_CODE, languageCode);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * This interface is used for the communication between the dialog fragment and the parent activity
     */
    public interface AlbumChosen{
        /**
         * This method is called when the user picks an album by clicking on it
         *
         * @param bucketName the name of the bucket (null if it's a all pictures album)
         */
        public void chosenAlbum(String bucketName);
    }

    /**
     * Row 0 is the synthetic all-pictures bucket, and every later row is shifted by one into the
     * buckets list.
     */
    public class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.AlbumsViewHolder>{


        @NonNull
        @Override
        public AlbumsAdapter.AlbumsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.albums_view_holder, parent, false);
            return new AlbumsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AlbumsViewHolder albumsViewHolder, int position) {

            // A position maps to buckets.get(position - 1); position 0 gets a bucket with a null
            // name, which later marks the "all pictures" album.
            if (position != 0) {
                albumsViewHolder.setBucket(AlbumsDialogFragment.this.buckets.get(position - 1));
            }else{
                albumsViewHolder.setBucket(new Bucket(null, thumbnailPath));
            }
           albumsViewHolder.updateItem();


        }

        @Override
        public int getItemCount() {

            // The +1 is the all-pictures row. For example, three buckets give four rows, and
            // positions 1 to 3 map to buckets 0 to 2.
            return AlbumsDialogFragment.this.buckets.size() + 1;
        }

        public class AlbumsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


            private ImageView albumsImageView;
            private TextView albumsTextView;
            private Bucket bucket;

            /**
             * Registers the holder as its own click listener, so a tap anywhere on the row reaches
             * onClick with this row's bucket.
             */
            public AlbumsViewHolder(@NonNull View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                albumsImageView = itemView.findViewById(R.id.album_image_view);
                albumsTextView = itemView.findViewById(R.id.album_text_view);
            }

            public void updateItem(){

                Picasso.get().load("file://" + this.bucket.getThumbnailPath()).fit().into(this.albumsImageView);

                // A null name marks the all-pictures row set up in onBindViewHolder.
                if(this.bucket.getBucketName() != null)
                    this.albumsTextView.setText(this.bucket.getBucketName());
                else {
                    if(languageCode.equals("ar"))
                        this.albumsTextView.setText("كل الصور");
                    else
                        this.albumsTextView.setText("All Pictures");
                }
            }

            public void setBucket(Bucket bucket) {
                this.bucket = bucket;
            }

            @Override
            public void onClick(View v) {

                // Sends null for the all-pictures row. The dialog is not dismissed here.
                AlbumsDialogFragment.this.caller.chosenAlbum(this.bucket.getBucketName());

            }
        }
    }
}
