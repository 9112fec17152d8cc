/*
 * Captures one still photo for a question and returns it as the activity result. Preview starts
 * when both the camera, opened in onResume, and the surface, created by the callback, exist;
 * whichever arrives last starts it. The shutter disables itself and takes a JPEG. The callback
 * saves it under the app's external pictures directory and returns the path, the camera's
 * orientation and whether the camera faces front, then finishes. onPause stops and releases the
 * camera.
 */
package net.pelmera.usearch.camera2.ics;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

import net.pelmera.usearch.R;
import net.pelmera.usearch.camera2.ics.exif.ExifInterface;

/**
 * Takes a question photo with the camera and returns its path, orientation and mirroring.
 * The activity is kept in portrait, so the picture needs the camera's own orientation.
 */
public class PhotoActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "PhotoActivity";

    /**
     * Camera 0 is the first camera. mCameraInfo is filled for it in onResume and is later read
     * when the result is built.
     */
    private final int mCameraId = 0;
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;
    private View mShutterButton;

    /**
     * If saving fails, the activity finishes without calling setResult.
     */
    private Camera.PictureCallback mJpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] jpegData, Camera camera) {
            ExifInterface exif = Exif.getExif(jpegData);
            // The path is null when there is no external pictures directory or the file cannot be
            // written.
            String path = Storage.addImage(Storage.getCameraDirectory(PhotoActivity.this), jpegData, exif, "uSearch");
            if (path == null) {
                Toast.makeText(PhotoActivity.this, R.string.camera2_ics_access_sd_fail, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            Intent data = new Intent();
            data.putExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_PATH", path);
            // CameraInfo.orientation is the image rotation in degrees (0, 90, 180 or 270), passed
            // on for the caller to apply.
            data.putExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_ORIENTATION", mCameraInfo.orientation);
            data.putExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_MIRROR",
                    mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera2_ics_photo_module);

        SurfaceView preview = (SurfaceView) findViewById(R.id.camera2_ics_preview_content);
        preview.getHolder().addCallback(this);
        mShutterButton = findViewById(R.id.camera2_ics_shutter_button);
        mShutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button blocks a second takePicture while the first capture is
                // running. onResume enables it again.
                mShutterButton.setEnabled(false);
                mCamera.takePicture(null, null, mJpegPictureCallback);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "PhotoActivity.onResume(): e.getMessage() => " + e.getMessage(), e);
            Toast.makeText(this, R.string.camera2_ics_cannot_connect_camera, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The display rotation comes from this info. For example, a front camera at 270 gives
        // (360-270)%360 = 90, and a back camera at 90 stays 90.
        Camera.getCameraInfo(mCameraId, mCameraInfo);
        // the front camera's preview is mirrored, so it turns the other way
        mCamera.setDisplayOrientation(mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - mCameraInfo.orientation) % 360 : mCameraInfo.orientation);
        // If the surface is not ready yet, surfaceCreated starts the preview later.
        if (mSurfaceHolder != null) startPreview();
        mShutterButton.setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is null here when opening failed in onResume.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Clearing the reference stops surfaceCreated from using a released camera.
            mCamera = null;
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "PhotoActivity.startPreview(): e.getMessage() => " + e.getMessage(), e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mCamera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder keeps onResume from starting a preview on a surface that is gone.
        mSurfaceHolder = null;
    }
}
