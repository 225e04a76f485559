package com.cynorio.account;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.photocontrol.PhotoControlProceedTaskActivity;
import com.cynorio.ui.activity.photocontrol.PhotoControlTasksListActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photo control from the main menu: the task list, a task's preview, the camera screen of one of
 * its images and the picture sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoControlTest {

    @After
    public void tearDown() {
        Screens.close();
    }

    /**
     * The camera is a device that Robolectric does not have: this hands the camera view a plain
     * picture, a small solid JPEG, the way its camera engine reports one it has taken.
     */
    private static void takeStandInPicture(CameraView camera) throws Exception {
        // 40 by 30 matches the Size set on the picture below.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // PictureResult$Stub is not public API, so it is reached by name, and any change to
        // CameraView's internals breaks this helper first.
        Class<?> stubClass = Class.forName("com.otaliastudios.cameraview.PictureResult$Stub");
        Constructor<?> constructor = stubClass.getDeclaredConstructor();
        // The constructor is not public.
        constructor.setAccessible(true);
        Object picture = constructor.newInstance();
        // getField finds only public fields, including inherited ones.
        stubClass.getField("data").set(picture, jpeg.toByteArray());
        stubClass.getField("format").set(picture, PictureFormat.JPEG);
        stubClass.getField("size").set(picture, new Size(40, 30));
        stubClass.getField("facing").set(picture, Facing.BACK);

        // The engine reports a taken picture through this private field. Calling it directly
        // bypasses the camera engine entirely.
        Field field = CameraView.class.getDeclaredField("mCameraCallbacks");
        field.setAccessible(true);
        Object callbacks = field.get(camera);
        Method taken = callbacks.getClass().getMethod("dispatchOnPictureTaken", stubClass);
        // The method is public, but its class may not be accessible from here. setAccessible lets
        // invoke go through either way.
        taken.setAccessible(true);
        taken.invoke(callbacks, picture);
    }

    /**
     * The first request the HTTP stand-in received at this path, or null.
     */
    static RecordedRequest sent(String path) {
        // Requests are kept in the order they arrived, so the earliest match wins.
        for (RecordedRequest request : StandIns.http().requests()) {
            if (request.getPath().equals(path)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void aPictureTakenForATaskImageIsSentAndShownInItsPlace() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        // Granted before the camera screen opens, which needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        App app = (App) main.getApplication();
        // The menu item is tapped only once photo control is active in the preferences.
        Screens.waitUntil(() -> app.getPreferences().isPhotoControlActive());
        PhotoControlTasksListActivity list = Robolectric.buildActivity(PhotoControlTasksListActivity.class,
                DriverInfoTest.openFromMenu(main, R.id.sheet_item_photo_control)).setup().get();
        Screens.waitUntil(() -> Screens.visibleText(list).contains("Weekly car check"));
        // This compares the whole visible text, so any extra line on the list screen fails the
        // test.
        assertEquals(Arrays.asList("Weekly car check", "Complete by", "02.05.24", "09:00",
                "Photograph the car from the front and from the back."), Screens.visibleText(list));

        // The task's preview, then the task itself.
        RecyclerView tasks = list.findViewById(R.id.recyclerview_photo_control_tasks);
        tasks.getChildAt(0).performClick();
        // The start button exists only after the preview has opened.
        Screens.waitUntil(() -> list.findViewById(R.id.button_start_task) != null);
        List<String> preview = Screens.visibleText(list);
        assertTrue(preview.containsAll(Arrays.asList("Weekly car check", "02.05.24",
                "Photograph the car from the front and from the back.")));
        list.findViewById(R.id.button_start_task).performClick();
        PhotoControlProceedTaskActivity task = Robolectric.buildActivity(PhotoControlProceedTaskActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        RecyclerView images = task.findViewById(R.id.recyclerview_active_task_images);
        // The task has two images. Row 0 is used below, and row 1 must stay untouched.
        Screens.waitUntil(() -> images.getChildCount() == 2);

        // The camera screen of the first image: take the picture, look at it and keep it.
        images.getChildAt(0).findViewById(R.id.image_button_make_photo).performClick();
        Screens.waitUntil(() -> task.findViewById(R.id.do_photo_button) != null);
        task.findViewById(R.id.do_photo_button).performClick();
        takeStandInPicture(task.findViewById(R.id.photo_control_task_camera_view));
        // The save button shows once the picture has been handled.
        Screens.waitUntil(() -> task.findViewById(R.id.save_button).isShown());
        assertTrue(task.findViewById(R.id.taken_photo_image_view).isShown());
        task.findViewById(R.id.save_button).performClick();

        // The upload runs asynchronously after save.
        Screens.waitUntil(() -> sent("/api/v1/drivers/photocontrol/add_photo/") != null);
        RecordedRequest sent = sent("/api/v1/drivers/photocontrol/add_photo/");
        assertEquals("5b0f6a52-3f1e-4c4e-9a51-0d7c1f3e0101", sent.getHeader("uuid"));
        JsonObject body = new JsonParser().parse(sent.getBody().readUtf8()).getAsJsonObject();
        assertEquals(11, body.get("photo_control_image_id").getAsInt());
        // Only non-emptiness is checked. The encoded picture is not compared.
        assertTrue(body.get("image").getAsString().length() > 0);
        // Back on the task: the first image holds the driver's picture and asks for no other.
        Screens.waitUntil(() -> task.findViewById(R.id.do_photo_button) == null
                && images.getChildAt(0).findViewById(R.id.image_button_make_photo).getVisibility() == View.GONE);
        // The second image has no picture yet, so its button stays visible.
        assertEquals(View.VISIBLE, images.getChildAt(1).findViewById(R.id.image_button_make_photo).getVisibility());
    }
}
