/*
 * Robolectric tests walk the photo-control flow from the main menu. openTaskList logs in, grants
 * the camera permission and opens the task list. Each test then opens the task's preview and the
 * task screen, and takes a picture on the camera screen of one image. The emulator has no camera,
 * so takeStandInPicture builds a noisy JPEG and reflectively passes it to the camera view's
 * callbacks, as its engine would. The tests then poll sent() for the add_photo request recorded by
 * the StandIns HTTP server and check its headers and JSON body. The second test also destroys and
 * restores the screen between taking and saving the picture.
 */
package com.cynorio.account;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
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
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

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
        // Runs after every test, so the screens one test opened are closed before the next test
        // logs in again.
        Screens.close();
    }

    /**
     * The camera is a device that Robolectric does not have: this hands the camera view a plain
     * picture, a JPEG of the given size with a camera's noise, the way its camera engine reports
     * one it has taken.
     */
    private static void takeStandInPicture(CameraView camera, int width, int height) throws Exception {
        // One int per pixel, row after row, as Bitmap.createBitmap reads them: 40×30 gives 1,200
        // pixels and 1000×750 gives 750,000.
        int[] pixels = new int[width * height];
        // The fixed seed gives the same picture bytes on every run, and random pixels keep JPEG
        // from compressing them to almost nothing.
        Random noise = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // Color.BLACK supplies a fully opaque alpha byte, and nextInt(0x1000000) adds any
            // 24-bit RGB value from 0 to 0xFFFFFF.
            pixels[i] = Color.BLACK | noise.nextInt(0x1000000);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // The nested Stub class is loaded by its binary name with '$'. Its no-argument constructor
        // is not public, so setAccessible is needed before newInstance.
        Class<?> stubClass = Class.forName("com.otaliastudios.cameraview.PictureResult$Stub");
        Constructor<?> constructor = stubClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object picture = constructor.newInstance();
        // getField finds only public fields. The size set here matches the bitmap, so the screen
        // sees the same dimensions the JPEG holds.
        stubClass.getField("data").set(picture, jpeg.toByteArray());
        stubClass.getField("format").set(picture, PictureFormat.JPEG);
        stubClass.getField("size").set(picture, new Size(width, height));
        stubClass.getField("facing").set(picture, Facing.BACK);

        // The private mCameraCallbacks field holds the object that the camera engine reports
        // results through. Calling its dispatchOnPictureTaken hands the stub to the listeners
        // registered on this view.
        Field field = CameraView.class.getDeclaredField("mCameraCallbacks");
        field.setAccessible(true);
        Object callbacks = field.get(camera);
        // setAccessible lets the reflective call through whatever the visibility of the callbacks'
        // own class.
        Method taken = callbacks.getClass().getMethod("dispatchOnPictureTaken", stubClass);
        taken.setAccessible(true);
        taken.invoke(callbacks, picture);
    }

    /**
     * The first request the HTTP stand-in received at this path, or null.
     */
    static RecordedRequest sent(String path) {
        // Scans the requests in the order they were recorded and matches the whole path with
        // equals, so a query string would stop a match. Null lets callers poll inside
        // Screens.waitUntil.
        for (RecordedRequest request : StandIns.http().requests()) {
            if (request.getPath().equals(path)) {
                return request;
            }
        }
        return null;
    }

    /**
     * Logs in, lets the app use the camera and opens the photo-control task list from the main menu.
     */
    private static PhotoControlTasksListActivity openTaskList() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        // Granted on Robolectric's shadow application, so the camera screen finds the permission
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        App app = (App) main.getApplication();
        // Polls until the preferences report photo control as active, so the menu entry is opened
        // only after that state is set.
        Screens.waitUntil(() -> app.getPreferences().isPhotoControlActive());
        // The intent that the menu item starts is built into the list activity by hand, because
        // Robolectric does not launch started activities itself. setup() then runs it through
        // create, start and resume.
        return Robolectric.buildActivity(PhotoControlTasksListActivity.class,
                DriverInfoTest.openFromMenu(main, R.id.sheet_item_photo_control)).setup().get();
    }

    @Test
    public void aPictureTakenForATaskImageIsSentAndShownInItsPlace() throws Exception {
        PhotoControlTasksListActivity list = openTaskList();
        // Waits for the task to appear, then checks the exact visible texts in their order.
        Screens.waitUntil(() -> Screens.visibleText(list).contains("Weekly car check"));
        assertEquals(Arrays.asList("Weekly car check", "Complete by", "02.05.24", "09:00",
                "Photograph the car from the front and from the back."), Screens.visibleText(list));

        // The task's preview, then the task itself.
        RecyclerView tasks = list.findViewById(R.id.recyclerview_photo_control_tasks);
        tasks.getChildAt(0).performClick();
        // The preview opens inside the same list activity, which is why its start button is looked
        // up there.
        Screens.waitUntil(() -> list.findViewById(R.id.button_start_task) != null);
        List<String> preview = Screens.visibleText(list);
        assertTrue(preview.containsAll(Arrays.asList("Weekly car check", "02.05.24",
                "Photograph the car from the front and from the back.")));
        list.findViewById(R.id.button_start_task).performClick();
        // The task screen is built from the intent the list activity recorded as started.
        PhotoControlProceedTaskActivity task = Robolectric.buildActivity(PhotoControlProceedTaskActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        RecyclerView images = task.findViewById(R.id.recyclerview_active_task_images);
        Screens.waitUntil(() -> images.getChildCount() == 2);

        // The camera screen of the first image: take the picture, look at it and keep it.
        images.getChildAt(0).findViewById(R.id.image_button_make_photo).performClick();
        Screens.waitUntil(() -> task.findViewById(R.id.do_photo_button) != null);
        task.findViewById(R.id.do_photo_button).performClick();
        // A small 40×30 picture is enough here, since the test only checks that a picture is sent
        // and shown.
        takeStandInPicture(task.findViewById(R.id.photo_control_task_camera_view), 40, 30);
        // Once the picture is taken, the preview image and the save button appear, and the picture
        // is sent only on save.
        Screens.waitUntil(() -> task.findViewById(R.id.save_button).isShown());
        assertTrue(task.findViewById(R.id.taken_photo_image_view).isShown());
        task.findViewById(R.id.save_button).performClick();

        Screens.waitUntil(() -> sent("/api/v1/drivers/photocontrol/add_photo/") != null);
        RecordedRequest sent = sent("/api/v1/drivers/photocontrol/add_photo/");
        assertEquals("5b0f6a52-3f1e-4c4e-9a51-0d7c1f3e0101", sent.getHeader("uuid"));
        JsonObject body = new JsonParser().parse(sent.getBody().readUtf8()).getAsJsonObject();
        // The first of the task's two images has id 11, and the second has id 12, as the next test
        // shows.
        assertEquals(11, body.get("photo_control_image_id").getAsInt());
        assertTrue(body.get("image").getAsString().length() > 0);
        // Back on the task: the first image holds the driver's picture and asks for no other.
        Screens.waitUntil(() -> task.findViewById(R.id.do_photo_button) == null
                && images.getChildAt(0).findViewById(R.id.image_button_make_photo).getVisibility() == View.GONE);
        // Only the first image received a picture, so the second image still offers its camera
        // button.
        assertEquals(View.VISIBLE, images.getChildAt(1).findViewById(R.id.image_button_make_photo).getVisibility());
    }

    @Test
    public void aFullSizePictureTakenForTheNextImageOutlivesTheScreensRecreationAndIsSentForIt() throws Exception {
        PhotoControlTasksListActivity list = openTaskList();
        // Clears the requests recorded while logging in and loading, so sent() sees only what this
        // test triggers.
        StandIns.http().clearRequests();
        RecyclerView tasks = list.findViewById(R.id.recyclerview_photo_control_tasks);
        Screens.waitUntil(() -> tasks.getChildCount() == 1);
        tasks.getChildAt(0).performClick();
        Screens.waitUntil(() -> list.findViewById(R.id.button_start_task) != null);
        list.findViewById(R.id.button_start_task).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        ActivityController<PhotoControlProceedTaskActivity> screen =
                Robolectric.buildActivity(PhotoControlProceedTaskActivity.class, opened).setup();
        RecyclerView images = screen.get().findViewById(R.id.recyclerview_active_task_images);
        Screens.waitUntil(() -> images.getChildCount() == 2);

        // The camera opened for the first image moves on to the second, whose picture is taken.
        images.getChildAt(0).findViewById(R.id.image_button_make_photo).performClick();
        Screens.waitUntil(() -> screen.get().findViewById(R.id.next_photo_button) != null);
        // Moves from the first image to the second before shooting. At 1000×750, the raw ARGB
        // pixels alone would be 3,000,000 bytes.
        screen.get().findViewById(R.id.next_photo_button).performClick();
        takeStandInPicture(screen.get().findViewById(R.id.photo_control_task_camera_view), 1000, 750);
        Screens.waitUntil(() -> screen.get().findViewById(R.id.save_button).isShown());

        // Turned or sent to the background: the saved state must fit the binder's 1 MB buffer.
        Bundle state = new Bundle();
        // Follows the order in which Android saves a screen that is being recreated: the state is
        // captured before destroy.
        screen.pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // Writing the bundle into a Parcel measures it as the binder would carry it, and it must
        // stay under 1,048,576 bytes.
        assertTrue(parcel.dataSize() < 1024 * 1024);
        parcel.recycle();

        // The screen is rebuilt from the same intent with the saved state, as Android recreates an
        // activity.
        PhotoControlProceedTaskActivity task = Robolectric.buildActivity(PhotoControlProceedTaskActivity.class, opened)
                .setup(state).get();
        Screens.waitUntil(() -> task.findViewById(R.id.save_button) != null && task.findViewById(R.id.save_button).isShown());
        task.findViewById(R.id.save_button).performClick();
        Screens.waitUntil(() -> sent("/api/v1/drivers/photocontrol/add_photo/") != null);
        JsonObject body = new JsonParser().parse(sent("/api/v1/drivers/photocontrol/add_photo/").getBody().readUtf8())
                .getAsJsonObject();
        // Id 12 shows that the restored screen still knew the picture belonged to the second
        // image.
        assertEquals(12, body.get("photo_control_image_id").getAsInt());
    }
}
