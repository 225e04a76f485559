/*
 * Shows a live camera preview with a semi-transparent template image from a photo control task
 * laid over it. The user can step between templates, take a photo, and then save or discard it.
 * getImageData reads the template array and position from the arguments, and fillOverlayImageView
 * loads the current template with Picasso and sizes it to the screen. A taken picture is kept in
 * photoResult with isPhotoTaken set, and changeControlButtonsLayout swaps the camera controls for
 * save/delete controls. Saving hands the bitmap to SendPhotoResultTask, which Base64-encodes it
 * off the main thread, uploads it for the current template's imageId and passes the returned URL
 * to the host activity through SetImageResult.
 */
package com.cynorio.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cynorio.R;
import com.cynorio.http.request.HttpPostRequest;
import com.cynorio.http.request.PhotoControlSendImageRequest;
import com.cynorio.json.PhotoControlImage;
import com.cynorio.json.PhotoControlImageResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fragment implementing takePicture functionality. Take a photo from the list of images contain
 * in photo control task item.
 */
public class PhotoControlTaskCameraViewFragment extends BaseFragment implements View.OnClickListener {


    private ImageButton makePhotoButton;
    private ImageButton switchCameraButton;
    private ImageButton switchFlashModeButton;
    private ImageButton previousPhotoButton;
    private ImageButton nextPhotoButton;
    private ImageButton savePhotoButton;
    private ImageButton deletePhotoButton;
    private CameraView cameraView;
    private ImageView resultImageView;
    private ImageView imageView;

    /**
     * images holds the task's templates and photoPosition indexes into it. Navigation, overlay
     * loading, state saving and the upload callback all read the same index.
     */
    private PhotoControlImage[] images;
    private int photoPosition;
    /**
     * Set only by the previous/next navigation methods. Once it is non-null, getImageData returns
     * without re-reading the arguments.
     */
    private String imageUrl;
    /**
     * True while a taken photo waits for save or delete. It drives which branch
     * changeControlButtonsLayout and onSaveInstanceState take.
     */
    private boolean isPhotoTaken;
    private Bitmap photoResult;
    /**
     * Picasso holds a Target only weakly, so the overlay's target is kept here until it fires.
     */
    private Target overlayTarget;

    /**
     * The host activity, cast in onAttach. It receives the template position and the new image URL
     * after a successful upload.
     */
    SetImageResult setImageResult;

    private static final String RESTORED_IMAGES = "restoredImages";
    private static final String RESTORED_POSITION = "restoredPosition";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first branch restores a pending photo on top of the images array that onCreateView
        // already read from the arguments. The second branch restores only the template array and
        // position.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("savePhotoFile") &&
                    savedInstanceState.containsKey("saveIsPhotoTaken") &&
                    savedInstanceState.getString("savePhotoFile") != null &&
                    savedInstanceState.getBoolean("saveIsPhotoTaken")) {
                // The bitmap was stored as a lossless PNG file, so decoding gives back the same
                // pixels; the views already exist here because onCreateView runs first.
                photoResult = BitmapFactory.decodeFile(savedInstanceState.getString("savePhotoFile"));
                isPhotoTaken = savedInstanceState.getBoolean("saveIsPhotoTaken");
                // The photo belongs to the template it was taken for, not to the argument's.
                photoPosition = savedInstanceState.getInt(RESTORED_POSITION);
                // Reloads the overlay for the restored position so the template matches the saved
                // photo.
                fillOverlayImageView(imageView, images[photoPosition].imageUrl);
                // Passing true hides and closes the camera and shows the save/delete buttons, so
                // the user lands on the review screen again.
                changeControlButtonsLayout(isPhotoTaken);
                resultImageView.setImageBitmap(photoResult);
            } else if (savedInstanceState.containsKey(RESTORED_IMAGES) &&
                    savedInstanceState.getParcelableArray(RESTORED_IMAGES) != null) {
                // Replaces the array read from the arguments with the saved one before the overlay
                // is reloaded for the saved position.
                images = (PhotoControlImage[]) savedInstanceState.getParcelableArray(RESTORED_IMAGES);
                photoPosition = savedInstanceState.getInt(RESTORED_POSITION);
                fillOverlayImageView(imageView, images[photoPosition].imageUrl);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending photo is saved with its template position, so after recreation the user
        // returns to the save/delete screen.
        if (photoResult != null && isPhotoTaken) {
            // PNG ignores the quality value of 100; a full-size bitmap is too large for the saved
            // state, so it goes to a file in the cache and the state keeps the file's path.
            File photoFile = new File(requireContext().getCacheDir(), "photo_control_photo.png");
            // Try-with-resources closes the stream. If writing throws, none of the keys are put,
            // so after recreation onActivityCreated keeps the state read from the arguments.
            try (FileOutputStream out = new FileOutputStream(photoFile)) {
                photoResult.compress(Bitmap.CompressFormat.PNG, 100, out);
                outState.putString("savePhotoFile", photoFile.getPath());
                outState.putBoolean("saveIsPhotoTaken", isPhotoTaken);
                outState.putInt(RESTORED_POSITION, photoPosition);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (images != null) {
            outState.putParcelableArray(RESTORED_IMAGES, this.images);
            outState.putInt(RESTORED_POSITION, photoPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate
                (R.layout.fragment_photo_control_camera_view, container, false);

        imageView = rootView.findViewById(R.id.image_camera_frame);
        resultImageView = rootView.findViewById(R.id.taken_photo_image_view);
        makePhotoButton = rootView.findViewById(R.id.do_photo_button);
        switchCameraButton = rootView.findViewById(R.id.switch_camera_button);
        switchFlashModeButton = rootView.findViewById(R.id.switch_flash_mode_button);
        previousPhotoButton = rootView.findViewById(R.id.previous_photo_button);
        nextPhotoButton = rootView.findViewById(R.id.next_photo_button);
        savePhotoButton = rootView.findViewById(R.id.save_button);
        deletePhotoButton = rootView.findViewById(R.id.delete_button);

        //set section for transparent background on buttons
        makePhotoButton.getBackground().setAlpha(75);

        //front and rare camera should be checked
        if (hasFrontCamera()) {
            switchCameraButton.getBackground().setAlpha(75);
        } else {
            // Without a front camera the switch button is hidden. changeControlButtonsLayout
            // checks hasFrontCamera again, so the button is never shown later.
            switchCameraButton.setVisibility(View.GONE);
        }

        checkCameraFlashModes(requireActivity(), switchFlashModeButton);

        previousPhotoButton.getBackground().setAlpha(75);
        nextPhotoButton.getBackground().setAlpha(75);
        // 40% opacity lets the camera preview show through the template overlay.
        imageView.setAlpha((float) 0.4);

        cameraView = rootView.findViewById(R.id.photo_control_task_camera_view);
        // The preview size must satisfy both minimums, given in dp. For example, a 1080 by 1920 px
        // screen at density 3.0 asks for at least 360 by 640.
        SizeSelector width = SizeSelectors.minWidth(calculateScreenWidth());
        SizeSelector height = SizeSelectors.minHeight(calculateScreenHeight());
        SizeSelector dimensions = SizeSelectors.and(width, height);
        cameraView.setPreviewStreamSize(dimensions);
        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                // toBitmap decodes asynchronously. If it yields null, isPhotoTaken keeps its
                // previous value and the result view is cleared.
                result.toBitmap(bitmap -> {
                    if (bitmap != null) {
                        photoResult = bitmap;
                        isPhotoTaken = true;
                    }

                    changeControlButtonsLayout(isPhotoTaken);
                    resultImageView.setImageBitmap(bitmap);
                });
            }
        });

        // Must run before the next line, which indexes images with photoPosition.
        getImageData();
        fillOverlayImageView(imageView, images[photoPosition].imageUrl);

        initButtons();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The camera is opened here and again in onResume, closed in onPause and destroyed with
        // the view.
        cameraView.open();
    }

    @Override
    public void onResume() {
        super.onResume();

        cameraView.open();
    }

    @Override
    public void onPause() {
        super.onPause();

        cameraView.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        cameraView.destroy();
    }

    private void initButtons() {
        previousPhotoButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        makePhotoButton.setOnClickListener(this);
        switchFlashModeButton.setOnClickListener(this);
        nextPhotoButton.setOnClickListener(this);
        deletePhotoButton.setOnClickListener(this);
        savePhotoButton.setOnClickListener(this);
    }

    /**
     * Change the visibility of the control button of the TakePicture fragment.
     * If the user had make a picture it changes to visible all the buttons connected with
     * saving, removing the image and changes to invisible the buttons connected with making a photo,
     * changing camera gallery.
     *
     * @param isPhotoTaken - identify if the photo has been made
     */
    private void changeControlButtonsLayout(boolean isPhotoTaken) {
        // Closing the camera while a photo is reviewed releases it; the false branch reopens it.
        if (isPhotoTaken) {
            cameraView.setVisibility(View.GONE);
            cameraView.close();
            previousPhotoButton.setVisibility(View.GONE);
            previousPhotoButton.setEnabled(false);
            switchCameraButton.setVisibility(View.GONE);
            switchCameraButton.setEnabled(false);
            makePhotoButton.setVisibility(View.GONE);
            makePhotoButton.setEnabled(false);
            switchFlashModeButton.setVisibility(View.GONE);
            switchFlashModeButton.setEnabled(false);
            nextPhotoButton.setVisibility(View.GONE);
            nextPhotoButton.setEnabled(false);
            savePhotoButton.setEnabled(true);
            savePhotoButton.setVisibility(View.VISIBLE);
            deletePhotoButton.setEnabled(true);
            deletePhotoButton.setVisibility(View.VISIBLE);
            resultImageView.setVisibility(View.VISIBLE);
        } else {
            cameraView.setVisibility(View.VISIBLE);
            cameraView.open();
            previousPhotoButton.setVisibility(View.VISIBLE);
            previousPhotoButton.setEnabled(true);

            //front and rare camera should be checked
            if (hasFrontCamera()) {
                switchCameraButton.setVisibility(View.VISIBLE);
                switchCameraButton.setEnabled(true);
            }

            makePhotoButton.setVisibility(View.VISIBLE);
            makePhotoButton.setEnabled(true);
            switchFlashModeButton.setVisibility(View.VISIBLE);
            switchFlashModeButton.setEnabled(true);
            nextPhotoButton.setVisibility(View.VISIBLE);
            nextPhotoButton.setEnabled(true);
            savePhotoButton.setEnabled(false);
            savePhotoButton.setVisibility(View.GONE);
            deletePhotoButton.setEnabled(false);
            deletePhotoButton.setVisibility(View.GONE);
            resultImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the width in dp, truncated. For example, 1080 px at density 2.75 gives 392. The same
     * value sizes both the preview selector and the overlay resize.
     */
    private int calculateScreenWidth() {
        DisplayMetrics metrics = requireActivity().getResources().getDisplayMetrics();
        Log.d("SCREEN", metrics.widthPixels / metrics.density + "");
        return (int) (metrics.widthPixels / metrics.density);
    }

    private int calculateScreenHeight() {
        DisplayMetrics metrics = requireActivity().getResources().getDisplayMetrics();
        Log.d("SCREEN", metrics.heightPixels / metrics.density + "");
        return (int) (metrics.heightPixels / metrics.density);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_button:
                // The task compresses photoResult and then recycles it. The layout is reset before
                // the fragment removes itself, and the upload result still reaches the activity
                // through setImageResult.
                new SendPhotoResultTask().execute(photoResult);
                isPhotoTaken = false;
                changeControlButtonsLayout(isPhotoTaken);
                requireActivity().getSupportFragmentManager().beginTransaction().remove
                        (PhotoControlTaskCameraViewFragment.this).commit();
                Toast.makeText(getActivity(), R.string.wait_for_photo_download, Toast.LENGTH_LONG).show();
                break;

            case R.id.delete_button:
                isPhotoTaken = false;
                changeControlButtonsLayout(isPhotoTaken);
                // Frees the bitmap's pixel memory. photoResult keeps pointing at the recycled
                // bitmap until the next picture replaces it.
                photoResult.recycle();
                break;

            case R.id.do_photo_button:
                // The picture arrives later in the onPictureTaken listener registered in
                // onCreateView.
                cameraView.takePicture();
                break;

            case R.id.previous_photo_button:
                setPreviousPhotoTemplate();
                break;

            case R.id.next_photo_button:
                setNextPhotoTemplate();
                break;

            case R.id.switch_camera_button:
                switchCameraMode();
                break;

            case R.id.switch_flash_mode_button:
                switchCameraFlashMode();
                break;
        }
    }

    private void switchCameraMode() {
        if (cameraView.getFacing() == Facing.BACK) {
            cameraView.setFacing(Facing.FRONT);
        } else {
            cameraView.setFacing(Facing.BACK);
        }

        Log.d("CAMERA_MODE", cameraView.getFacing() + "");
    }

    private void switchCameraFlashMode() {
        // Cycles AUTO to ON to OFF and back to AUTO, showing the icon of the new mode. Any other
        // Flash value matches no case and changes nothing.
        switch (cameraView.getFlash()) {
            case AUTO:
                cameraView.setFlash(Flash.ON);
                switchFlashModeButton.setImageResource(R.drawable.ic_outline_flash_on_48);
                break;

            case ON:
                cameraView.setFlash(Flash.OFF);
                switchFlashModeButton.setImageResource(R.drawable.ic_outline_flash_off_48);
                break;

            case OFF:
                cameraView.setFlash(Flash.AUTO);
                switchFlashModeButton.setImageResource(R.drawable.ic_outline_flash_auto_48);
                break;
        }

    }

    /**
     * Reads the task images and the current image position from the arguments.
     */
    private void getImageData() {
        // Returns without touching images or photoPosition when the arguments or the array are
        // missing, the position is negative, or navigation has already set imageUrl.
        if (getArguments() == null || getArguments().getParcelableArray("taskImages") == null ||
                getArguments().getInt("image_position") < 0 || imageUrl != null) {
            return;
        }

        images = (PhotoControlImage[]) getArguments().getParcelableArray("taskImages");
        photoPosition = getArguments().getInt("image_position");
    }

    /**
     * fill ImageView with image from server, rotated and resized to fit the phone screen
     */
    private void fillOverlayImageView(View view, String imageUrl) {
        // One-element arrays because the anonymous Target may only capture effectively final
        // locals.
        final Bitmap[] imageBitmap = new Bitmap[1];
        final int[] imageBitmapWidth = new int[1];
        final int[] imageBitmapHeight = new int[1];

        //resize image by height or width
        Picasso.with(view.getContext()).load(imageUrl).into(overlayTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // A load that ends after the fragment was removed has no screen to fit.
                if (!isAdded()) {
                    return;
                }
                imageBitmap[0] = bitmap;
                imageBitmapWidth[0] = imageBitmap[0].getWidth();
                imageBitmapHeight[0] = imageBitmap[0].getHeight();
                int orientation = getResources().getConfiguration().orientation;

                // A bitmap is rotated 90 degrees when its long side disagrees with the screen
                // orientation. Landscape uses 90% of the width and portrait 83% of the height. For
                // example, on a 360 by 640 dp portrait screen a 1600 by 1200 bitmap is rotated and
                // resized to 360 by 531.
                if (imageBitmapWidth[0] > imageBitmapHeight[0]) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Picasso.with(view.getContext()).load(imageUrl)
                                .resize((int) (calculateScreenWidth() * 0.90), calculateScreenHeight())
                                .into(imageView);
                    } else {
                        Picasso.with(view.getContext()).load(imageUrl)
                                .rotate(90)
                                .resize(calculateScreenWidth(), (int) (calculateScreenHeight() * 0.83))
                                .into(imageView);
                    }

                } else {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Picasso.with(view.getContext()).load(imageUrl)
                                .rotate(90)
                                .resize((int) (calculateScreenWidth() * 0.90), calculateScreenHeight())
                                .into(imageView);
                    } else {
                        Picasso.with(view.getContext()).load(imageUrl)
                                .resize(calculateScreenWidth(), (int) (calculateScreenHeight() * 0.83))
                                .into(imageView);
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
    }

    /**
     * Checking if the current device can use the flash lights.
     * In case it is not the button with flash modes is hidden, otherwise its background
     * is made transparent.
     *
     * @param context           - getActivity() or getApplicationContext() sending this parameter
     * @param flashModeImgView- the switcher button with flash modes
     */
    private void checkCameraFlashModes(Context context, ImageButton flashModeImgView) {

        // Asks the package manager whether the device declares a camera flash at all.
        boolean camFlashFeature = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);

        if (camFlashFeature) {
            flashModeImgView.getBackground().setAlpha(75);
        } else {
            flashModeImgView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement SetImageResult.
        setImageResult = (SetImageResult) activity;
    }

    /**
     * Implemented by the host activity to show the uploaded photo for a given template position.
     */
    public interface SetImageResult {
        void setNewImageToImageView(int position, String newImageUrl);
    }

    /**
     * Steps backward with wraparound, skipping templates whose sentByDriverImageUrl is set. If
     * every other template is filled, it stops back at the start. For example, with 4 templates at
     * position 0 and only images[3] filled, it ends at 2.
     */
    private void setPreviousPhotoTemplate() {
        int currentPosition = photoPosition;

        photoPosition = photoPosition - 1;
        if (photoPosition < 0) {
            photoPosition = images.length - 1;
        }

        while (images[photoPosition].sentByDriverImageUrl != null) {
            if (photoPosition == currentPosition) {
                break;
            }

            photoPosition--;
            if (photoPosition < 0) {
                photoPosition = images.length - 1;
            }
        }
        imageUrl = images[photoPosition].imageUrl;
        fillOverlayImageView(imageView, imageUrl);

        Log.d("PHOTO_POSITION", photoPosition + "");
    }

    /**
     * Steps forward with wraparound, skipping filled templates. For example, with 3 templates at
     * position 2 and images[0] and images[1] both filled, it wraps around to 2 and reloads that
     * overlay.
     */
    private void setNextPhotoTemplate() {
        int currentPosition = photoPosition;

        photoPosition++;
        if (photoPosition == images.length) {
            photoPosition = 0;
        }

        while (images[photoPosition].sentByDriverImageUrl != null) {
            if (photoPosition == currentPosition) {
                break;
            }

            photoPosition++;
            if (photoPosition == images.length) {
                photoPosition = 0;
            }
        }

        imageUrl = images[photoPosition].imageUrl;
        fillOverlayImageView(imageView, imageUrl);

        Log.d("PHOTO_POSITION", photoPosition + "");
    }

    /**
     * @return true if the phone has the front camera
     */
    private boolean hasFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        // Returns on the first camera reported as front-facing. A device with zero cameras returns
        // false.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * AsyncTask for encoding received bitmap from PictureResult. As result new encoded bitmap image
     * will bee sent to the server.
     */
    private class SendPhotoResultTask extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected String doInBackground(Bitmap... params) {

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            params[0].compress(Bitmap.CompressFormat.PNG, 100, bytes);
            byte[] bitmap = bytes.toByteArray();
            // Recycles the same bitmap that photoResult references, once its bytes are copied.
            params[0].recycle();
            // Convert byte array to string
            return Base64.encodeToString(bitmap, 0);
        }

        @Override
        protected void onPostExecute(final String encodedImage) {
            // Runs on the main thread after encoding and builds the upload for the template at the
            // current photoPosition.
            String driverUuid = app.getPreferences().getPrefDriverUuid();

            PhotoControlSendImageRequest request = new PhotoControlSendImageRequest(app, 0,
                    images[photoPosition].imageId, driverUuid, encodedImage);
            request.setOnResponseListener(new HttpPostRequest
                    .OnResponseListenerForPostRequest<PhotoControlImageResult>() {
                @Override
                public void onResponse(PhotoControlImageResult object) {

                    // A null response shows an error toast and skips the activity callback.
                    if (object == null) {
                        Toast.makeText(app, R.string.carInfoAndEmpSettingsResponseError, Toast.LENGTH_LONG).show();
                        return;
                    }

                    String imageUrl = object.imageUrl;

                    // photoPosition is read when the response arrives, and that value goes to the
                    // activity with the new URL.
                    int position = photoPosition;
                    setImageResult.setNewImageToImageView(position, imageUrl);
                }

                @Override
                public void onException(Exception ex) {
                    Toast.makeText(app, R.string.request_execution_exeption, Toast.LENGTH_LONG).show();
                }
            });

            request.execute();
        }
    }
}
