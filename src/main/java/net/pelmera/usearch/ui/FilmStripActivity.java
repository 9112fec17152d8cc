/*
 * Shows one question's photo full screen, with its category, text, answer count and age laid over
 * it, all read from the launching intent's extras. A local image path is decoded at once.
 * Otherwise a QuestionImageTaskFragment is added to fetch the URL, and it reports back through
 * onPreExecute, onPostExecute and onCancelled, which hide the progress view and remove that
 * fragment. Every decoded photo goes through showPhoto, which applies the rotation and mirroring
 * from the extras. Tapping the photo toggles the action bar and tells every
 * OnActionBarVisibilityListener view in the layout.
 */
package net.pelmera.usearch.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import net.pelmera.usearch.R;
import net.pelmera.usearch.camera2.ics.app.PlaceholderManager;

/**
 * Shows a question's photo full screen, from a local file or a URL, with the question over it.
 */
public class FilmStripActivity extends FragmentActivity
        implements QuestionImageTaskFragment.QuestionImageTaskCallbacks {
    public static final String TAG = "FilmStripActivity";

    /**
     * A view in the layout that is shown and hidden along with the action bar.
     */
    public interface OnActionBarVisibilityListener {
        /**
         * isVisible is the action bar's state after the change.
         */
        void onActionBarVisibilityChanged(boolean isVisible);
    }

    private View mRootView;
    private ImageView mPhotoView;
    private TextView mErrorView;
    private View mProgressView;
    /**
     * Taken from the extras in onCreate before any photo is shown, and used by showPhoto to turn
     * the decoded bitmap.
     */
    private int mImageOrientation;
    private boolean mImageIsMirror;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView. The overlay lets the action bar
        // float over the photo, so hiding it does not resize the layout.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.usearch_filmstrip);

        Intent intent = getIntent();
        String category = intent.getStringExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY");
        int categoryColor = intent.getIntExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY_COLOR", 0);
        String text = intent.getStringExtra("net.pelmera.usearch.extra.QUESTION_TEXT");
        String imageUrl = intent.getStringExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_URL");
        String imagePath = intent.getStringExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_PATH");
        mImageOrientation = intent.getIntExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_ORIENTATION", 0);
        mImageIsMirror = intent.getBooleanExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_MIRROR", false);
        long answerCount = intent.getLongExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", 0);
        // A missing creation time defaults to now, so the subtitle then shows a time span of about
        // zero.
        long createdAt = intent.getLongExtra("net.pelmera.usearch.extra.QUESTION_CREATED_AT", System.currentTimeMillis());

        mRootView = findViewById(R.id.camera_layout_root);
        mPhotoView = (ImageView) findViewById(R.id.filmstrip_view);
        mPhotoView.setScaleType(SettingsActivity.getPhotoScaleType());
        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleActionBar();
            }
        });
        mErrorView = (TextView) findViewById(R.id.error_text);
        mProgressView = findViewById(R.id.placeholder_progress);

        TextView categoryChip = (TextView) findViewById(R.id.category);
        categoryChip.setText(category);
        categoryChip.setTextColor(categoryColor);
        ((TextView) findViewById(R.id.question_title)).setText(text);
        ((TextView) findViewById(R.id.answer_count)).setText(Formatter.formatShortFileSize(this,
                answerCount).replaceAll("\\.0+", "").replaceAll("[Bb]", "").trim() + " Answers");
        ((TextView) findViewById(R.id.question_subtitle)).setText(DateUtils.getRelativeTimeSpanString(
                createdAt,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE));

        // A local path takes precedence over a URL. decodeFile returns null on failure, and
        // showPhoto turns that into the error text.
        if (!TextUtils.isEmpty(imagePath)) {
            showPhoto(BitmapFactory.decodeFile(imagePath));
        } else if (!TextUtils.isEmpty(imageUrl)) {
            FragmentManager fm = getSupportFragmentManager();
            // After recreation the fragment manager restores the earlier task fragment under this
            // tag. The check stops a second download from starting, and the restored fragment
            // still reports through these callbacks.
            if (fm.findFragmentByTag(QuestionImageTaskFragment.TAG) == null) {
                PlaceholderManager.Session session = new PlaceholderManager.Session(text, imageUrl, createdAt);
                fm.beginTransaction().add(QuestionImageTaskFragment.newInstance(session, imageUrl),
                        QuestionImageTaskFragment.TAG).commit();
            }
        }
    }

    private void showPhoto(Bitmap bitmap) {
        // Null comes from a failed decode of a file or of downloaded bytes.
        if (bitmap == null) {
            showError(getString(R.string.camera2_ics_cannot_load_image));
            return;
        }
        if (mImageOrientation != 0 || mImageIsMirror) {
            Matrix m = new Matrix();
            if (mImageIsMirror) m.setScale(-1, 1);
            // preRotate multiplies the rotation in on the right, so each pixel is rotated first
            // and then flipped horizontally. createBitmap shifts the result back to the origin, so
            // at 90 or 270 degrees the width and height swap.
            m.preRotate(mImageOrientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        }
        mPhotoView.setImageBitmap(bitmap);
    }

    private void showError(String message) {
        mErrorView.setText(message);
        mErrorView.setVisibility(View.VISIBLE);
    }

    private void toggleActionBar() {
        ActionBar actionBar = getActionBar();
        // The new state is the opposite of the current one, and it is also what the listeners
        // receive.
        boolean isVisible = !actionBar.isShowing();
        if (isVisible) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
        notifyActionBarVisibilityChanged(mRootView, isVisible);
    }

    private void notifyActionBarVisibilityChanged(View view, boolean isVisible) {
        // A depth-first walk that visits each view before its children, so listeners at any depth
        // of the layout hear the change.
        if (view instanceof OnActionBarVisibilityListener) {
            ((OnActionBarVisibilityListener) view).onActionBarVisibilityChanged(isVisible);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++ i) {
                notifyActionBarVisibilityChanged(group.getChildAt(i), isVisible);
            }
        }
    }

    private void removeQuestionImageTaskFragment() {
        FragmentManager fm = getSupportFragmentManager();
        QuestionImageTaskFragment taskFragment = (QuestionImageTaskFragment)
                fm.findFragmentByTag(QuestionImageTaskFragment.TAG);
        if (taskFragment != null) {
            // commitAllowingStateLoss is used because the result can arrive after the activity has
            // saved its state, when a plain commit would throw IllegalStateException.
            fm.beginTransaction().remove(taskFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onPreExecute(PlaceholderManager.Session session) {
        mProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostExecute(PlaceholderManager.Session session, Object result, Exception error) {
        removeQuestionImageTaskFragment();
        mProgressView.setVisibility(View.GONE);
        if (error != null) {
            Log.e(TAG, "FilmStripActivity.onPostExecute(): session.getPath() => " + session.getPath() + ", " +
                    "error.getMessage() => " + error.getMessage(), error);
            showError(error.getMessage());
        } else {
            // On success the result is the downloaded bytes. decodeByteArray returns null for data
            // it cannot decode, and showPhoto reports that as an error.
            byte[] data = (byte[]) result;
            showPhoto(BitmapFactory.decodeByteArray(data, 0, data.length));
        }
    }

    @Override
    public void onCancelled(PlaceholderManager.Session session, Object result, Exception error) {
        // A cancelled load only clears the progress view; no error is shown.
        removeQuestionImageTaskFragment();
        mProgressView.setVisibility(View.GONE);
    }
}
