/*
 * Shows photo-control images in a RecyclerView, each resized to a square 30% of the screen width,
 * with an optional make-photo button over it. The isMakePhotoButtonEnabled flag, together with
 * whether the driver has already sent a photo for an item, decides three things: which URL Picasso
 * loads, whether the reference image is blurred, and whether the button shows. Button taps are
 * reported by adapter position to an OnImageClickListener set after construction.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.cynorio.R;
import com.cynorio.json.PhotoControlImage;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class PhotoControlTaskImageAdapter extends RecyclerView.Adapter<PhotoControlTaskImageAdapter.PhotoControlTaskImageViewHolder> {

    /**
     * Public and read on every bind; replacing the array or the flag needs a notify call on the
     * adapter before rows rebind.
     */
    public PhotoControlImage[] photoControlImages;
    public boolean isMakePhotoButtonEnabled;
    /**
     * Used only to build the BlurTransformation.
     */
    public Context context;

    private OnImageClickListener onImageClickListener;

    public PhotoControlTaskImageAdapter(PhotoControlImage[] photoControlImages, boolean isMakePhotoButtonEnabled, Context context) {
        this.photoControlImages = photoControlImages;
        this.isMakePhotoButtonEnabled = isMakePhotoButtonEnabled;
        this.context = context;
    }

    public void setOnImageClickListener(OnImageClickListener onClickListener) {
        onImageClickListener = onClickListener;
    }

    @Override
    public PhotoControlTaskImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_photo_control_task_image_template, parent, false);

        return new PhotoControlTaskImageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PhotoControlTaskImageViewHolder holder, int position) {
        PhotoControlImage imagestring = photoControlImages[position];
        // The same pixel value is used for width and height, so Picasso resizes every image to a
        // square.
        int size = holder.calculateImageWidth();

        // With the button disabled it is always hidden, and the driver's sent photo is preferred
        // over the reference imageUrl.
        if (!isMakePhotoButtonEnabled) {
            holder.taskMakePhotoButton.setVisibility(View.GONE);
            if (imagestring.sentByDriverImageUrl != null) {
                Picasso.with(holder.taskImageView.getContext())
                        .load(imagestring.sentByDriverImageUrl)
                        .resize(size, size)
                        .into(holder.taskImageView);
            } else {
                Picasso.with(holder.taskImageView.getContext())
                        .load(imagestring.imageUrl)
                        .resize(size, size)
                        .into(holder.taskImageView);
            }
        } else {
            // With the button enabled, an item the driver has already photographed shows that
            // photo and hides the button.
            if (imagestring.sentByDriverImageUrl != null) {
                Picasso.with(holder.taskImageView.getContext())
                        .load(imagestring.sentByDriverImageUrl)
                        .resize(size, size)
                        .into(holder.taskImageView);

                holder.taskMakePhotoButton.setVisibility(View.GONE);

            } else {
                // Otherwise the button shows with its background at alpha 50 of 255, about 20%
                // opacity, over a blurred reference image.
                holder.taskMakePhotoButton.setVisibility(View.VISIBLE);
                holder.taskMakePhotoButton.getBackground().setAlpha(50);
                // The blur uses radius 25 and sampling 1.
                Picasso.with(holder.taskImageView.getContext())
                        .load(imagestring.imageUrl)
                        .transform(new BlurTransformation(context, 25, 1))
                        .resize(size, size)
                        .into(holder.taskImageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        // photoControlImages must be non-null; its length is the row count.
        return photoControlImages.length;
    }

    public class PhotoControlTaskImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView taskImageView;

        private ImageButton taskMakePhotoButton;

        public PhotoControlTaskImageViewHolder(View itemView) {
            super(itemView);

            taskImageView = itemView.findViewById(R.id.task_image0);

            taskMakePhotoButton = itemView.findViewById(R.id.image_button_make_photo);
            taskMakePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the make-photo button reports taps, and only while the holder has a
                    // valid position; taps on the image itself are not handled here.
                    if (onImageClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        onImageClickListener.onImageClick(getAdapterPosition());
                    }
                }
            });
        }

        /**
         * Width is the screen width in pixels times 0.3, as resize takes pixels; a 1080 px screen
         * gives 324.
         */
        private int calculateImageWidth() {
            DisplayMetrics metrics = itemView.getContext().getResources().getDisplayMetrics();
            // dpWidth feeds only the debug log: a 1080 px screen at density 3 gives 360 dp, logged
            // as about 104.4.
            int dpWidth = (int) (metrics.widthPixels / metrics.density);
            Log.d("ScreenSize", "" + dpWidth * 0.29);
            return (int) (metrics.widthPixels * 0.3);
        }
    }

    public interface OnImageClickListener {
        void onImageClick(int position);
    }
}
