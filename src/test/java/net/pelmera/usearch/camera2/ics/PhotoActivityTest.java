/*
 * Drives PhotoActivity with a shadowed camera whose takePicture hands back fixed JPEG bytes at
 * once. A front-facing camera with orientation 270 is registered before each test and cleared
 * after it. The tests press the shutter and expect a result intent whose file holds those bytes,
 * along with the orientation and the mirror flag. Without external storage, a toast shows and the
 * activity cancels, and pressing back also cancels.
 */
package net.pelmera.usearch.camera2.ics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;

import java.nio.file.Files;
import java.nio.file.Paths;

import net.pelmera.usearch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoActivityTest.ShadowPictureCamera.class)
public class PhotoActivityTest {

    /** The camera of the test: a picture yields the bytes the test gives it. */
    @Implements(Camera.class)
    public static class ShadowPictureCamera extends ShadowCamera {
        /**
         * This field is static and stays set between tests, so each test that takes a picture
         * assigns it before building the activity.
         */
        static byte[] sJpeg;
        /**
         * Robolectric injects the real Camera, so the callback receives the camera object the
         * activity opened.
         */
        @RealObject private Camera mRealCamera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks are never called. The jpeg callback runs synchronously
            // on the clicking thread.
            jpeg.onPictureTaken(sJpeg, mRealCamera);
        }
    }

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        // Camera id 0 is registered as front-facing with orientation 270, which the first test
        // expects back in the result.
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void tearDown() {
        // Camera info is static shadow state, and clearing it keeps the tests independent.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void shutterReturnsTheStoredPictureWithOrientationAndMirror() throws Exception {
        ShadowPictureCamera.sJpeg = TestPhotos.jpeg(4, 2);
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();

        activity.findViewById(R.id.camera2_ics_shutter_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent data = shadow.getResultIntent();
        String path = data.getStringExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_PATH");
        // The activity wrote the picture to a file, and its bytes must equal exactly what the
        // camera returned.
        assertArrayEquals(ShadowPictureCamera.sJpeg, Files.readAllBytes(Paths.get(path)));
        assertEquals(270, data.getIntExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_ORIENTATION", 0));
        assertTrue(data.getBooleanExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_MIRROR", false));
    }

    @Test
    public void shutterWithoutExternalStorageShowsTheFailureAndFinishesWithoutResult() throws Exception {
        ShadowPictureCamera.sJpeg = TestPhotos.jpeg(4, 2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);  // no external files directory
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();

        activity.findViewById(R.id.camera2_ics_shutter_button).performClick();

        assertEquals(activity.getString(R.string.camera2_ics_access_sd_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // RESULT_CANCELED is an activity's result when setResult was never called.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void backCancels() {
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
