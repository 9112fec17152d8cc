/*
 * Lets the user build a question from a photo, a category and text, then sends it through a
 * headless QuestionsTaskFragment and runs a two-step delayed follow-up: first a search token is
 * requested for the uploaded photo, then answers are searched with that token. Each step is a
 * delayed message on MainHandler that starts a task fragment, and the fragment reports back
 * through onPreExecute, onPostExecute, onCancelled and onProgressUpdate. When a step succeeds,
 * onPostExecute posts the next one; when it fails, it reposts with a shrinking retry count or
 * shows a retry prompt. Two DelayedMessageStateManager instances keep the timing of both steps in
 * a file or in the saved Bundle, so a step still pending after recreation resumes with only its
 * remaining delay. DecodeTask shrinks, turns, crops and re-saves picked photos off the main
 * thread, and the send button is enabled only when text, photo and a real category are all set.
 */
package net.pelmera.usearch.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Locale;

import net.pelmera.usearch.Question;
import net.pelmera.usearch.R;
import net.pelmera.usearch.Settings;
import net.pelmera.usearch.UsearchApplication;
import net.pelmera.usearch.camera2.ics.Exif;
import net.pelmera.usearch.camera2.ics.PhotoActivity;
import net.pelmera.usearch.camera2.ics.Storage;
import net.pelmera.usearch.camera2.ics.exif.ExifInterface;
import net.pelmera.usearch.camera2.ics.util.CameraUtil;
import net.pelmera.usearch.state.BundleDelayedMessageStateManager;
import net.pelmera.usearch.state.DelayedMessageStateManager;
import net.pelmera.usearch.state.FileDelayedMessageStateManager;
import net.pelmera.usearch.ui.widget.CategoryGalleryAdapter;
import net.pelmera.usearch.ui.widget.SlidingTabLayout;
import net.pelmera.usearch.util.ErrorLogUtils;
import net.pelmera.usearch.util.NetworkUtils;
import net.pelmera.usearch.util.OfflineUtils;

/**
 * Implements the task-fragment callbacks and both dialog listeners, so every network step,
 * progress dialog and prompt in the flow reports back to this class, which owns all of the flow's
 * state.
 */
public class QuestionAddFragment extends FragmentActivity implements QuestionsTaskFragment.QuestionsTaskCallbacks, ProgressDialogFragment.ProgressDialogListener, PromptDialogFragment.PromptDialogListener {
    // Layout references.
    private View mFooterBar;
    private View mFooterBarContainer;
    /**
     * Menu items that the refresh, filter and load-more paths disable while data reloads; each use
     * checks for null first.
     */
    private MenuItem mItemRefresh;
    private MenuItem mItemSettings;
    private MenuItem mItemAbout;
    /**
     * Handler on the main looper that holds the delayed token-request and answer-search messages;
     * its hasMessages results are what the state managers store as pending.
     */
    private Handler mMainHandler;

    /**
     * Message codes for MainHandler. Every post and resume removes the queued message of the same
     * code first, so at most one of each kind waits at a time.
     */
    public static final int MSG_REQUEST_TOKEN = 1;
    public static final int MSG_SEARCH_ANSWERS = 2;
    /**
     * Filter text, status and category that onSaveInstanceState writes; setFilterAndReload
     * replaces the status and category.
     */
    private String mText = null;
    private Question.Status mStatus = Question.Status.ALL;
    private Question.Category mCategory = Question.Category.ALL;
    private Callbacks mCallbacks;
    private List<Question> mPageQuestions;
    /**
     * Retained holder of the question list that pageExists and the subscribe and flag results
     * index into.
     */
    private RetainQuestionListFragment mRetainFrag;
    private int mNextGroupId = 1123;
    /**
     * Set when the activity is rebuilt from saved state; onResume then decodes the photo again
     * into the new, empty ImageView, once, and clears the flag.
     */
    private boolean mDestroyed = false;
    private boolean mPaused = false;
    /**
     * Converts repeat intervals to whole seconds for the pause dialog; the division is on longs,
     * so 2500 ms shows as 2.
     */
    private static final long MS_PER_SECOND = 1000L;
    /**
     * True after requestDataRefresh and false after a filter change or load-more; it is kept
     * across recreation.
     */
    private boolean mDataRefresh = false;
    private boolean mSlidingDrawerOpen = false;
    private boolean mSwipeRefreshEnabled = true;
    private String category;



    /**
     * Contract for a host that reacts when a question is picked, with the view that shows it, and
     * when a data refresh ends.
     */
    public interface Callbacks {
        public void onQuestionSelected(Question question, View view);

        public void onDataRefreshFinished();
    }

    /**
     * Width-to-height aspect of the cropped question photo. DecodeTask uses 1/1.33 ≈ 0.752 as the
     * height-to-width target when it crops an unrotated landscape picture.
     */
    public static final double imageRatio = 1.33;
    ViewPager mViewPager;
    private View mHomeUpView;

    /**
     * Views and listeners are wired before initActivity, which may reschedule pending steps, show
     * prompts or start user setup; initData then computes the sample box from the display.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_add);
        findViewAndSetEvent();
        initActivity(savedInstanceState);
        initData();
    }

    /**
     * Sets sampleWidth and sampleHeight from the display. Each axis is its pixel size divided by
     * that size read as dip and converted, and the box is then fitted to imageRatio along
     * whichever axis limits it.
     */
    private void initData() {
        final DisplayMetrics display = getResources().getDisplayMetrics();
        final int wt = display.widthPixels;
        final int ht = display.heightPixels;
        final float ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ht, getResources().getDisplayMetrics());
        final float wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wt, getResources().getDisplayMetrics());
        final float width = (float) wt / wt_px;
        final float height = (float) ht / ht_px;

        final float ratio = width / height;
        // A display at least imageRatio times wider than tall is bounded by its height. Otherwise
        // the width bounds it and the height follows as width × 1.33.
        if (ratio >= imageRatio) {
            sampleWidth = (int) (height * imageRatio);
            sampleHeight = (int) (height);
        } else {
            sampleWidth = (int) (width);
            sampleHeight = (int) (width * imageRatio);
        }

    }

    /**
     * Outputs of initData; they are boxed Integers, so they stay null until it runs.
     */
    private Integer sampleWidth;
    private Integer sampleHeight;

    /**
     * Restores the draft and workflow fields, builds the two delayed-message state managers,
     * reschedules any step still pending, and then checks the network and the Parse user, in that
     * order.
     */
    private void initActivity(Bundle savedInstanceState) {
        mMainHandler = new MainHandler(Looper.getMainLooper());
        if (savedInstanceState != null) {
            // Marks a rebuild, so that onResume decodes the restored photo path again into the
            // freshly inflated view.
            mDestroyed = true;
            mText = savedInstanceState.getString(STATE_FILTER_TEXT, null);
            mDataRefresh = savedInstanceState.getBoolean(STATE_DATA_REFRESH, false);
            mScrollListenerStateBeforeRefresh = savedInstanceState.getBundle(STATE_SCROLL_LISTENER_BEFORE_REFRESH);
            mSlidingDrawerOpen = savedInstanceState.getBoolean(STATE_SLIDING_DRAWER_OPEN, false);
            mSwipeRefreshEnabled = savedInstanceState.getBoolean(STATE_SWIPE_REFRESH_ENABLED, true);
            mFirstVisiblePosition = savedInstanceState.getInt(STATE_FIRST_VISIBLE_POSITION, 0);
            mPromptShown = savedInstanceState.getBoolean(STATE_PROMPT_SHOWN, false);
            mProgressShown = savedInstanceState.getBoolean(STATE_PROGRESS_SHOWN, false);
            mPromptId = savedInstanceState.getByte(STATE_PROMPT_ID, (byte) 0);
            mQuestionsTaskRunning = savedInstanceState.getBoolean(STATE_QUESTIONS_TASK_RUNNING, false);
            mShowNoNetworkOnAttach = savedInstanceState.getBoolean(STATE_SHOW_NO_NETWORK_ON_ATTACH, false);
            mShowNotInitializedOnAttach = savedInstanceState.getBoolean(STATE_SHOW_NOT_INITIALIZED_ON_ATTACH, false);
            mCallDismissOnAttach = savedInstanceState.getBoolean(STATE_CALL_DISMISS_ON_ATTACH, false);
            mResumeRequestTokenMessageOnAttach = savedInstanceState.getBoolean(STATE_RESUME_REQUEST_TOKEN_MESSAGE_ON_ATTACH, false);
            mResumeSearchAnswersMessageOnAttach = savedInstanceState.getBoolean(STATE_RESUME_SEARCH_ANSWERS_MESSAGE_ON_ATTACH, false);
            mConnectionChecked = savedInstanceState.getBoolean(STATE_CONNECTION_CHECKED, false);
            // The category is stored by enum name; a stored name that matches no constant makes
            // valueOf throw IllegalArgumentException.
            mSelectedQuestionCategory = Question.Category.valueOf(savedInstanceState.getString(STATE_QUESTION_CATEGORY, Question.Category.ALL.name()));
            mQuestionPhotoPath = savedInstanceState.getString(STATE_QUESTION_PHOTO_PATH, null);
            mQuestionPhotoOrientation = savedInstanceState.getInt(STATE_QUESTION_PHOTO_ORIENTATION, 0);
            mQuestionPhotoMirror = savedInstanceState.getBoolean(STATE_QUESTION_PHOTO_MIRROR, false);
            // -1 means no photo source; onResume relies on it to skip decoding.
            mQuestionSource = savedInstanceState.getInt(STATE_QUESTION_PHOTO_SOURCE, -1);
            mQuestionId = savedInstanceState.getString(STATE_QUESTION_ID, null);
            mQuestionPhotoUrl = savedInstanceState.getString(STATE_QUESTION_PHOTO_URL, null);
            mAnswerSearchToken = savedInstanceState.getString(STATE_ANSWER_SEARCH_TOKEN, null);
            mRequestTokenRepeatCount = savedInstanceState.getInt(STATE_REQUEST_TOKEN_REPEAT_COUNT, 0);
            mSearchAnswersRepeatCount = savedInstanceState.getInt(STATE_SEARCH_ANSWERS_REPEAT_COUNT, 0);
            mQuestionAnswerCount = savedInstanceState.getInt(STATE_QUESTION_ANSWER_COUNT, 0);
            mQuestionAnswerText = savedInstanceState.getString(STATE_QUESTION_ANSWER_TEXT, null);
            // On a rebuild the storage kind comes from the saved flags, not from settings, so each
            // manager reads its state back from the place it was written, even if the setting
            // changed in between.
            mUseFileForRequestTokenState = savedInstanceState.getBoolean(STATE_USE_FILE_FOR_REQUEST_TOKEN_STATE, true);
            mUseFileForSearchAnswersState = savedInstanceState.getBoolean(STATE_USE_FILE_FOR_SEARCH_ANSWERS_STATE, true);
        } else {
            // On a fresh start both storage kinds follow the current settings.
            mUseFileForRequestTokenState = SettingsActivity.getUseFileForTokenRequestState();
            mUseFileForSearchAnswersState = SettingsActivity.getUseFileForSearchAnswersState();
        }
        if (mUseFileForRequestTokenState) {
            // The file-backed manager keeps the token timer in the app's state directory;
            // onDestroy writes it, so it outlasts the activity instance.
            File file = new File(Storage.getStateDirectory(this), STATE_REQUEST_TOKEN_FILE);
            mRequestTokenStateManager = new FileDelayedMessageStateManager(file.getAbsolutePath(), SettingsActivity.getTokenRequestRepeatInterval());
            // Only a fresh start wipes the file, so a pending step left by an earlier session is
            // not resumed into a new one; a rebuild reads the file back instead.
            if (savedInstanceState == null) mRequestTokenStateManager.resetState();
            mRequestTokenStateManager.restoreState();
        } else {
            // The Bundle-backed manager uses its own three keys for pending, elapsed and total
            // time; on a fresh start it is handed a null Bundle.
            mRequestTokenStateManager = new BundleDelayedMessageStateManager(SettingsActivity.getTokenRequestRepeatInterval(), STATE_KEY_REQUEST_TOKEN_PENDING, STATE_KEY_REQUEST_TOKEN_ELAPSED_TIME, STATE_KEY_REQUEST_TOKEN_TOTAL_TIME);
            mRequestTokenStateManager.restoreState(savedInstanceState);
        }
        if (mUseFileForSearchAnswersState) {
            File file = new File(Storage.getStateDirectory(this), STATE_SEARCH_ANSWERS_FILE);
            mSearchAnswersStateManager = new FileDelayedMessageStateManager(file.getAbsolutePath(), SettingsActivity.getSearchAnswersRepeatInterval());
            if (savedInstanceState == null) mSearchAnswersStateManager.resetState();
            mSearchAnswersStateManager.restoreState();
        } else {
            mSearchAnswersStateManager = new BundleDelayedMessageStateManager(SettingsActivity.getSearchAnswersRepeatInterval(), STATE_KEY_SEARCH_ANSWERS_PENDING, STATE_KEY_SEARCH_ANSWERS_ELAPSED_TIME, STATE_KEY_SEARCH_ANSWERS_TOTAL_TIME);
            mSearchAnswersStateManager.restoreState(savedInstanceState);
        }
        // A step still pending at save time is rescheduled with only its remaining delay, using
        // the photo URL, question id and token restored above; each resume method skips the
        // reschedule while a task is marked running.
        if (mRequestTokenStateManager.getPending()) {
            resumeRequestTokenMessage(mRequestTokenStateManager.getRemainingTime(), mQuestionPhotoUrl);
        }
        if (mSearchAnswersStateManager.getPending()) {
            resumeSearchAnswersMessage(mSearchAnswersStateManager.getRemainingTime(), mQuestionId, mAnswerSearchToken);
        }
        Log.e(TAG, TAG + ".onCreate: mSlidingDrawerOpen => " + mSlidingDrawerOpen);
        // The network check runs unless mConnectionChecked was restored as set. Without a
        // connection a blocking prompt replaces user setup; otherwise setup runs only when no
        // prompt is up, so a restored prompt does not get the initializing dialog stacked on it.
        if (!mConnectionChecked){
            if (!NetworkUtils.checkConnection(this)){
                showNoNetworkPrompt();
            } else {
                if (!mPromptShown) initCurrentUser();
            }
        } else {
            if (!mPromptShown) initCurrentUser();
        }
    }

    /**
     * Offers camera, library or cancel in a list dialog. Choices are matched by their label text,
     * so the labels in items and the comparisons below must change together.
     */
    private void selectImage() {

        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    // Capture goes through the app's PhotoActivity, and its result returns to
                    // onActivityResult under REQUEST_CAMERA.
                    startActivityForResult(new Intent(QuestionAddFragment.this, PhotoActivity.class), REQUEST_CAMERA);
                } else if (items[item].equals("Choose from Library")) {
                    // Picks from external images; setType limits the pick to images, and the
                    // chooser lets the user choose which app handles it.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    /**
     * Looks up every view and attaches the listeners held in fields further down. The send button
     * starts disabled until setActionSendEnabled finds text, photo and category.
     */
    private void findViewAndSetEvent() {


        mQuestionPhoto = (ImageView) findViewById(R.id.question_photo);
        mQuestionPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
        mQuestionCategory = (SlidingTabLayout) findViewById(R.id.question_category);

        mCategoryGalleryAdapter = new CategoryGalleryAdapter(this);
        mQuestionCategory.setAdapter(mCategoryGalleryAdapter);
        mQuestionCategory.setOnItemClickListener(mQuestionCategoryOnItemClickListener);
        // The tab indicator and divider both take the color of the category at that position, so
        // each tab is marked in its own category color.
        mQuestionCategory.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                Question.Category category = (Question.Category) mCategoryGalleryAdapter.getItem(position);
                return category.getColor();
            }

            @Override
            public int getDividerColor(int position) {
                Question.Category category = (Question.Category) mCategoryGalleryAdapter.getItem(position);
                return category.getColor();
            }
        });
        mQuestionText = (EditText) findViewById(R.id.question_text);
        mQuestionText.addTextChangedListener(mQuestionTextWatcher);
        mActionSend = (ImageView) findViewById(R.id.action_send);
        mActionSend.setEnabled(false);
        mActionSend.setOnClickListener(mActionSendClickListener);
        mQuestionPhotoFrame = findViewById(R.id.question_photo_frame);
        mQuestionCategoryName = (TextView) findViewById(R.id.question_category_name);
        mAddQuestionPhotoMenu = findViewById(R.id.add_question_photo_menu);
        mAddQuestionPhotoMenu.setOnClickListener(mAddQuestionPhotoMenuOnClickListener);
        mHomeUpView = findViewById(R.id.btn_home_up);
        // The on-screen up button repeats the home-item logic of onOptionsItemSelected: it
        // synthesizes a task with the browse screen when needed and finishes this activity, or
        // else returns to the parent already below.
        mHomeUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent upIntent = new Intent(QuestionAddFragment.this, BrowseQuestionsActivity.class);
                if (NavUtils.shouldUpRecreateTask(QuestionAddFragment.this, upIntent)) {
                    TaskStackBuilder.from(QuestionAddFragment.this)
                            .addNextIntent(upIntent)
                            .startActivities();
                    QuestionAddFragment.this.finish();
                } else {
                    NavUtils.navigateUpTo(QuestionAddFragment.this, upIntent);
                }
            }
        });
    }

    /**
     * Handles only the home item itself; any other item goes to the superclass, and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventProcessed = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                eventProcessed = true;
                Intent upIntent = new Intent(this, BrowseQuestionsActivity.class);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.from(this)
                            .addNextIntent(upIntent)
                            .startActivities();
                    QuestionAddFragment.this.finish();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            }
        }
        if (!eventProcessed)
            eventProcessed = super.onOptionsItemSelected(item);
        return eventProcessed;
    }

    /**
     * File name and Bundle keys for the token-request timer; which of them is used depends on
     * mUseFileForRequestTokenState.
     */
    private static final String STATE_REQUEST_TOKEN_FILE = "requestTokenState.dat";
    private static final String STATE_KEY_REQUEST_TOKEN_PENDING = "_STATE_KEY_REQUEST_TOKEN_PENDING";
    private static final String STATE_KEY_REQUEST_TOKEN_ELAPSED_TIME = "_STATE_KEY_REQUEST_TOKEN_ELAPSED_TIME";
    private static final String STATE_KEY_REQUEST_TOKEN_TOTAL_TIME = "_STATE_KEY_REQUEST_TOKEN_TOTAL_TIME";

    /**
     * Both photo sources store the path, orientation, mirror flag and source, start DecodeTask,
     * and then re-evaluate the send button with the raw path before the decoded copy replaces it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA) {
            // PhotoActivity returns the file path, the rotation in degrees and whether the picture
            // is mirrored; missing extras fall back to 0 and false.
            mQuestionPhotoPath = data.getStringExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_PATH");
            mQuestionPhotoOrientation = data.getIntExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_ORIENTATION", 0);
            mQuestionPhotoMirror = data.getBooleanExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_MIRROR", false);
            // The request code also serves as the source code that DecodeTask switches on.
            mQuestionSource = requestCode;
            Log.e(TAG, TAG + ".onActivityResult(): " +
                    "mQuestionPhotoPath => " + mQuestionPhotoPath + ", " +
                    "mQuestionPhotoOrientation => " + mQuestionPhotoOrientation + ", " +
                    "mQuestionPhotoMirror => " + mQuestionPhotoMirror);
            DecodeTask task = new DecodeTask(mQuestionPhotoPath, mQuestionPhotoOrientation, mQuestionPhotoMirror, requestCode);
            task.execute();
            setActionSendEnabled(mQuestionText.getText().toString().trim(), mQuestionPhotoPath, mSelectedQuestionCategory);
        } else if (resultCode == RESULT_OK && requestCode == SELECT_FILE) {
            Uri selectedImageUri = data.getData();
            // Tries the provider's DATA column through getPath first, and falls back to
            // getRealPathFromURI when that yields null.
            mQuestionPhotoPath = getPath(selectedImageUri, this);
            if (mQuestionPhotoPath == null) mQuestionPhotoPath = getRealPathFromURI(this, selectedImageUri);
            // Library pictures are decoded without rotation or mirroring.
            mQuestionPhotoOrientation = 0;
            mQuestionPhotoMirror = false;
            mQuestionSource = requestCode;
            Log.e(TAG, TAG + ".onActivityResult(): " +
                    "mQuestionPhotoPath => " + mQuestionPhotoPath + ", " +
                    "mQuestionPhotoOrientation => " + mQuestionPhotoOrientation + ", " +
                    "mQuestionPhotoMirror => " + mQuestionPhotoMirror);
            DecodeTask task = new DecodeTask(mQuestionPhotoPath, mQuestionPhotoOrientation, mQuestionPhotoMirror, requestCode);
            task.execute();
            setActionSendEnabled(mQuestionText.getText().toString().trim(), mQuestionPhotoPath, mSelectedQuestionCategory);
        }
    }

    /**
     * Used both as activity request codes and as mQuestionSource values, with -1 kept for no
     * source; the two numbers must stay distinct from each other and from -1.
     */
    private static final int REQUEST_CAMERA = 0;
    private static final int SELECT_FILE = 1;

    /**
     * Queries the provider for its DATA column with a managed cursor and reads the first row; it
     * returns null when the provider has no such column.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = activity
                .managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndex(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        return column_index == -1 ? null : cursor.getString(column_index);
    }

    /**
     * Returns the URI's own path when the resolver gives no cursor or no DATA column; otherwise it
     * reads DATA from the first row and closes the cursor before returning.
     */
    public static String getRealPathFromURI(Activity act, Uri contentURI) {
        Cursor cursor = act.getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = idx == -1 ? contentURI.getPath() : cursor.getString(idx);
            cursor.close();
            return path;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Decodes again only after a rebuild, and only when a non-empty path and a known source were
     * restored; clearing mDestroyed keeps later resumes from decoding again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mDestroyed && mQuestionPhotoPath != null && !TextUtils.isEmpty(mQuestionPhotoPath) && mQuestionSource != -1) {
            DecodeTask task = new DecodeTask(mQuestionPhotoPath, mQuestionPhotoOrientation, mQuestionPhotoMirror, mQuestionSource);
            task.execute();
            mDestroyed = false;
        }
    }

    /**
     * Dismisses the photo popup so it does not stay showing over the paused activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
        if (mAddQuestionPhotoMenuPopup != null)
            mAddQuestionPhotoMenuPopup.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Saves the file-backed timer state. Pending is read from the handler queue before the queue
     * is cleared; after removeCallbacksAndMessages, hasMessages would always report false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUseFileForRequestTokenState)
            mRequestTokenStateManager.setPending(mMainHandler.hasMessages(MSG_REQUEST_TOKEN));
        if (mUseFileForSearchAnswersState)
            mSearchAnswersStateManager.setPending(mMainHandler.hasMessages(MSG_SEARCH_ANSWERS));
        // Empties the queue so no delayed step fires into the destroyed activity; the saved
        // pending flag lets the next instance reschedule it.
        mMainHandler.removeCallbacksAndMessages(null);
        // Bundle-backed managers were already written in onSaveInstanceState, so only the
        // file-backed ones are saved here.
        if (mUseFileForRequestTokenState)
            mRequestTokenStateManager.saveState();
        if (mUseFileForSearchAnswersState)
            mSearchAnswersStateManager.saveState();
    }

    /**
     * Bundle keys for onSaveInstanceState; every key read in initActivity must match the one
     * written here.
     */
    private static final String STATE_FILTER_TEXT = "_STATE_FILTER_TEXT";
    private static final String STATE_FILTER_STATUS = "_STATE_FILTER_STATUS";
    private static final String STATE_FILTER_CATEGORY = "_STATE_FILTER_CATEGORY";
    private static final String STATE_DATA_REFRESH = "_STATE_DATA_REFRESH";
    private static final String STATE_SCROLL_LISTENER_BEFORE_REFRESH = "_STATE_SCROLL_LISTENER_BEFORE_REFRESH";
    private static final String STATE_SLIDING_DRAWER_OPEN = "_STATE_SLIDING_DRAWER_OPEN";
    private static final String STATE_SWIPE_REFRESH_ENABLED = "_STATE_SWIPE_REFRESH_ENABLED";
    private static final String STATE_FIRST_VISIBLE_POSITION = "_STATE_FIRST_VISIBLE_POSITION";
    private static final String STATE_PROMPT_SHOWN = "_STATE_PROMPT_SHOWN";
    private static final String STATE_PROGRESS_SHOWN = "_STATE_PROGRESS_SHOWN";
    private static final String STATE_PROMPT_ID = "_STATE_PROMPT_ID";
    private static final String STATE_QUESTIONS_TASK_RUNNING = "_STATE_QUESTIONS_TASK_RUNNING";
    private static final String STATE_SHOW_NO_NETWORK_ON_ATTACH = "_STATE_SHOW_NO_NETWORK_ON_ATTACH";
    private static final String STATE_CONNECTION_CHECKED = "_STATE_CONNECTION_CHECKED";
    private static final String STATE_SHOW_NOT_INITIALIZED_ON_ATTACH = "_STATE_SHOW_NOT_INITIALIZED_ON_ATTACH";
    private static final String STATE_CALL_DISMISS_ON_ATTACH = "_STATE_CALL_DISMISS_ON_ATTACH";
    private static final String STATE_RESUME_REQUEST_TOKEN_MESSAGE_ON_ATTACH = "_STATE_RESUME_REQUEST_TOKEN_MESSAGE_ON_ATTACH";
    private static final String STATE_RESUME_SEARCH_ANSWERS_MESSAGE_ON_ATTACH = "_STATE_RESUME_SEARCH_ANSWERS_MESSAGE_ON_ATTACH";
    private static final String STATE_QUESTION_CATEGORY = "_STATE_QUESTION_CATEGORY";
    private static final String STATE_QUESTION_PHOTO_PATH = "_STATE_QUESTION_PHOTO_PATH";
    private static final String STATE_QUESTION_PHOTO_ORIENTATION = "_STATE_QUESTION_PHOTO_ORIENTATION";
    private static final String STATE_QUESTION_PHOTO_MIRROR = "_STATE_QUESTION_PHOTO_MIRROR";
    private static final String STATE_QUESTION_PHOTO_SOURCE = "_STATE_QUESTION_PHOTO_SOURCE";
    private static final String STATE_QUESTION_ID = "_STATE_QUESTION_ID";
    private static final String STATE_QUESTION_PHOTO_URL = "_STATE_QUESTION_PHOTO_URL";
    private static final String STATE_ANSWER_SEARCH_TOKEN = "_STATE_ANSWER_SEARCH_TOKEN";
    private static final String STATE_REQUEST_TOKEN_REPEAT_COUNT = "_STATE_REQUEST_TOKEN_REPEAT_COUNT";
    private static final String STATE_SEARCH_ANSWERS_REPEAT_COUNT = "_STATE_SEARCH_ANSWERS_REPEAT_COUNT";
    private static final String STATE_QUESTION_ANSWER_COUNT = "_STATE_QUESTION_ANSWER_COUNT";
    private static final String STATE_QUESTION_ANSWER_TEXT = "_STATE_QUESTION_ANSWER_TEXT";
    private static final String STATE_USE_FILE_FOR_REQUEST_TOKEN_STATE = "_STATE_USE_FILE_FOR_REQUEST_TOKEN_STATE";
    private static final String STATE_USE_FILE_FOR_SEARCH_ANSWERS_STATE = "_STATE_USE_FILE_FOR_SEARCH_ANSWERS_STATE";

    /**
     * Writes the draft, dialog flags, workflow ids, retry counts and storage flags. Bundle-backed
     * timer state is also written here, with pending taken from the live handler queue, because
     * queued messages do not survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FILTER_TEXT, mText);
        outState.putString(STATE_FILTER_STATUS, mStatus.name());
        outState.putString(STATE_FILTER_CATEGORY, mCategory.name());
        outState.putBoolean(STATE_DATA_REFRESH, mDataRefresh);
        outState.putBundle(STATE_SCROLL_LISTENER_BEFORE_REFRESH, mScrollListenerStateBeforeRefresh);
        outState.putBoolean(STATE_SWIPE_REFRESH_ENABLED, mSwipeRefreshEnabled);
        outState.putBoolean(STATE_PROMPT_SHOWN, mPromptShown);
        outState.putBoolean(STATE_PROGRESS_SHOWN, mProgressShown);
        outState.putByte(STATE_PROMPT_ID, mPromptId);
        outState.putBoolean(STATE_QUESTIONS_TASK_RUNNING, mQuestionsTaskRunning);
        outState.putBoolean(STATE_SHOW_NO_NETWORK_ON_ATTACH, mShowNoNetworkOnAttach);
        outState.putBoolean(STATE_SHOW_NOT_INITIALIZED_ON_ATTACH, mShowNotInitializedOnAttach);
        outState.putBoolean(STATE_CALL_DISMISS_ON_ATTACH, mCallDismissOnAttach);
        outState.putBoolean(STATE_RESUME_REQUEST_TOKEN_MESSAGE_ON_ATTACH, mResumeRequestTokenMessageOnAttach);
        outState.putBoolean(STATE_RESUME_SEARCH_ANSWERS_MESSAGE_ON_ATTACH, mResumeSearchAnswersMessageOnAttach);
        outState.putBoolean(STATE_CONNECTION_CHECKED, mConnectionChecked);
        // Saved by enum name, so that initActivity can rebuild it with valueOf.
        outState.putString(STATE_QUESTION_CATEGORY, mSelectedQuestionCategory.name());
        outState.putString(STATE_QUESTION_PHOTO_PATH, mQuestionPhotoPath);
        outState.putInt(STATE_QUESTION_PHOTO_ORIENTATION, mQuestionPhotoOrientation);
        outState.putBoolean(STATE_QUESTION_PHOTO_MIRROR, mQuestionPhotoMirror);
        outState.putInt(STATE_QUESTION_PHOTO_SOURCE, mQuestionSource);
        outState.putString(STATE_QUESTION_ID, mQuestionId);
        outState.putString(STATE_QUESTION_PHOTO_URL, mQuestionPhotoUrl);
        outState.putString(STATE_ANSWER_SEARCH_TOKEN, mAnswerSearchToken);
        outState.putInt(STATE_REQUEST_TOKEN_REPEAT_COUNT, mRequestTokenRepeatCount);
        outState.putInt(STATE_SEARCH_ANSWERS_REPEAT_COUNT, mSearchAnswersRepeatCount);
        outState.putInt(STATE_QUESTION_ANSWER_COUNT, mQuestionAnswerCount);
        outState.putString(STATE_QUESTION_ANSWER_TEXT, mQuestionAnswerText);
        // The storage flags are saved so the rebuilt activity creates the same kind of manager
        // that wrote the timer state.
        outState.putBoolean(STATE_USE_FILE_FOR_REQUEST_TOKEN_STATE, mUseFileForRequestTokenState);
        outState.putBoolean(STATE_USE_FILE_FOR_SEARCH_ANSWERS_STATE, mUseFileForSearchAnswersState);
        if (!mUseFileForRequestTokenState) {
            mRequestTokenStateManager.setPending(mMainHandler.hasMessages(MSG_REQUEST_TOKEN));
            mRequestTokenStateManager.saveState(outState);
        }
        if (!mUseFileForSearchAnswersState) {
            mSearchAnswersStateManager.setPending(mMainHandler.hasMessages(MSG_SEARCH_ANSWERS));
            mSearchAnswersStateManager.saveState(outState);
        }
    }

    /**
     * Supplies Question.Category items for the tab strip; the listeners cast each item at a
     * position to Question.Category.
     */
    private CategoryGalleryAdapter mCategoryGalleryAdapter;

    private static final String TAG = "QuestionAddFragment";

    private int mFirstVisiblePosition = 0;

    private void setCollectionViewSelectionFromTop() {
        int position = mFirstVisiblePosition;
    }

    /**
     * True only when a whole page fits in the retained list. Page 2 with 10 items needs indices 20
     * to 29, so a list of 30 passes and a list of 29 fails; page -1 or no list returns false.
     */
    private boolean pageExists(int requestedPage, int pageItemCount) {
        List<Question> questions = mRetainFrag.getQuestions();
        if (questions == null || (questions != null && requestedPage == -1)) {
            return false;
        }
        int firstItem = requestedPage * pageItemCount;
        int lastItem = firstItem + (pageItemCount - 1);
        int listItemSize = questions.size();
        if (lastItem >= listItemSize) {
            return false;
        }
        return true;
    }


    Bundle mScrollListenerStateBeforeRefresh;

    /**
     * Stores the category without touching any view; the tab click listener does the full visual
     * update.
     */
    private void onQuestionCategorySelected(Question.Category category) {
        if (mSelectedQuestionCategory != category)
            mSelectedQuestionCategory = category;
    }

    private void hideFooterBar() {
        mFooterBarContainer.setVisibility(View.INVISIBLE);
    }

    private void showFooterBar() {
        mFooterBarContainer.setVisibility(View.VISIBLE);
    }

    private static final int ANIM_DURATION = 250;

    /**
     * Only clears the shown flag; any running task and any queued message keep going.
     */
    @Override
    public void onProgressDialogCancelClick(DialogFragment dialog) {
        if (mProgressShown) {
            mProgressShown = false;
        }
    }

    /**
     * Acts only while mPromptShown is set, so a second click on the same prompt is ignored. It
     * clears the prompt state first and then retries or opens the web search for that prompt id.
     */
    @Override
    public void onPromptDialogPositiveClick(byte promptId, DialogFragment dialog) {
        if (mPromptShown) {
            mPromptShown = false;
            mPromptId = 0;
            switch (promptId) {
                // Retrying from the prompt sets the count to 0, so a failure of this single
                // attempt goes straight back to the prompt instead of retrying automatically.
                case PROMPT_REQUEST_TOKEN: {
                    mRequestTokenRepeatCount = 0;
                    Log.e(TAG, TAG + ".onPromptDialogPositiveClick." +
                                    "PROMPT_REQUEST_TOKEN(): " +
                                    "mRequestTokenRepeatCount => " + mRequestTokenRepeatCount + ", " +
                                    "mRequestTokenRepeatCount => " + mSearchAnswersRepeatCount + ", " +
                                    "mQuestionId => " + (mQuestionId == null ? "(null)" : mQuestionId) + ", " +
                                    "mQuestionPhotoUrl => " + (mQuestionPhotoUrl == null ? "(null)" : mQuestionPhotoUrl) + ", " +
                                    "mAnswerSearchToken => " + (mAnswerSearchToken == null ? "(null)" : mAnswerSearchToken) + ", " +
                                    "calling => postRequestTokenMessage(mQuestionPhotoUrl)"
                    );
                    postRequestTokenMessage(mQuestionPhotoUrl);
                    break;
                }
                // Answers follow the same rule: one more delayed search, with no automatic repeats
                // after it.
                case PROMPT_SEARCH_ANSWERS: {
                    mSearchAnswersRepeatCount = 0;
                    Log.e(TAG, TAG + ".onPromptDialogPositiveClick." +
                                    "PROMPT_SEARCH_ANSWERS(): " +
                                    "mRequestTokenRepeatCount => " + mRequestTokenRepeatCount + ", " +
                                    "mRequestTokenRepeatCount => " + mSearchAnswersRepeatCount + ", " +
                                    "mQuestionId => " + (mQuestionId == null ? "(null)" : mQuestionId) + ", " +
                                    "mQuestionPhotoUrl => " + (mQuestionPhotoUrl == null ? "(null)" : mQuestionPhotoUrl) + ", " +
                                    "mAnswerSearchToken => " + (mAnswerSearchToken == null ? "(null)" : mAnswerSearchToken) + ", " +
                                    "calling => postSearchAnswersMessage(mQuestionId, mAnswerSearchToken)"
                    );
                    postSearchAnswersMessage(mQuestionId, mAnswerSearchToken);
                    break;
                }
                // The web search runs before the stored answer is cleared, because
                // searchGoogleWithAnswer reads mQuestionAnswerText.
                case PROMPT_GOOGLE_ANSWER: {
                    Log.e(TAG, TAG + ".onPromptDialogPositiveClick." +
                                    "PROMPT_GOOGLE_ANSWER(): " +
                                    "mQuestionAnswerCount => " + mQuestionAnswerCount + ", " +
                                    "mQuestionAnswerText => " + (mQuestionAnswerText == null ? "(null)" : mQuestionAnswerText)
                    );
                    searchGoogleWithAnswer();
                    mQuestionAnswerCount = 0;
                    mQuestionAnswerText = null;
                    break;
                }
            }
        }
    }

    /**
     * Uses the same guard as the positive handler. On the not-initialized and no-network prompts
     * the negative button is the only one, and pressing it closes the activity.
     */
    @Override
    public void onPromptDialogNegativeClick(byte promptId, DialogFragment dialog) {
        if (mPromptShown) {
            mPromptShown = false;
            mPromptId = 0;
            switch (promptId) {
                case PROMPT_NOT_INITIALIZED: {
                    finish();
                    break;
                }
                case PROMPT_NO_NETWORK: {
                    finish();
                    break;
                }
                // Giving up on the token drops the photo URL and wipes the token timer state, so
                // no later restore reschedules the step.
                case PROMPT_REQUEST_TOKEN: {
                    mQuestionPhotoUrl = null;
                    mRequestTokenRepeatCount = 0;
                    mRequestTokenStateManager.resetState();
                    Log.e(TAG, TAG + ".onPromptDialogNegativeClick." +
                                    "PROMPT_REQUEST_TOKEN(): " +
                                    "mRequestTokenRepeatCount => " + mRequestTokenRepeatCount + ", " +
                                    "mRequestTokenRepeatCount => " + mSearchAnswersRepeatCount + ", " +
                                    "mQuestionId => " + (mQuestionId == null ? "(null)" : mQuestionId) + ", " +
                                    "mQuestionPhotoUrl => " + (mQuestionPhotoUrl == null ? "(null)" : mQuestionPhotoUrl) + ", " +
                                    "mAnswerSearchToken => " + (mAnswerSearchToken == null ? "(null)" : mAnswerSearchToken)
                    );
                    break;
                }
                // Giving up on answers drops the question id and token and wipes the search timer
                // state.
                case PROMPT_SEARCH_ANSWERS: {
                    mQuestionId = null;
                    mAnswerSearchToken = null;
                    mSearchAnswersRepeatCount = 0;
                    mSearchAnswersStateManager.resetState();
                    Log.e(TAG, TAG + ".onPromptDialogNegativeClick." +
                                    "PROMPT_SEARCH_ANSWERS(): " +
                                    "mRequestTokenRepeatCount => " + mRequestTokenRepeatCount + ", " +
                                    "mRequestTokenRepeatCount => " + mSearchAnswersRepeatCount + ", " +
                                    "mQuestionId => " + (mQuestionId == null ? "(null)" : mQuestionId) + ", " +
                                    "mQuestionPhotoUrl => " + (mQuestionPhotoUrl == null ? "(null)" : mQuestionPhotoUrl) + ", " +
                                    "mAnswerSearchToken => " + (mAnswerSearchToken == null ? "(null)" : mAnswerSearchToken)
                    );
                    break;
                }
                // Declining the web search only drops the stored answer count and text.
                case PROMPT_GOOGLE_ANSWER: {
                    mQuestionAnswerCount = 0;
                    mQuestionAnswerText = null;
                    Log.e(TAG, TAG + ".onPromptDialogPositiveClick." +
                                    "PROMPT_GOOGLE_ANSWER(): " +
                                    "mQuestionAnswerCount => " + mQuestionAnswerCount + ", " +
                                    "mQuestionAnswerText => " + (mQuestionAnswerText == null ? "(null)" : mQuestionAnswerText)
                    );
                    break;
                }
            }
        }
    }

    /**
     * Shows a ProgressDialogFragment under the fixed tag that dismissProgressDialog and
     * updateProgressDialog look up, and marks it shown.
     */
    public void showProgressDialog(String title, String message, boolean cancellable) {
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(title, message, cancellable);
        progressDialog.setCancelable(cancellable);
        progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
        mProgressShown = true;
    }

    /**
     * Finds the dialog by tag, so it also reaches a dialog that the fragment manager restored
     * after recreation; when no dialog is found, only the flags are cleared.
     */
    public void dismissProgressDialog() {
        mCallDismissOnAttach = false;
        ProgressDialogFragment progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
        if (progressDialog != null)
            progressDialog.dismiss();
        mProgressShown = false;
    }

    /**
     * Replaces the text of the shown dialog's text1 view; an empty or null message, or no dialog,
     * leaves it unchanged.
     */
    public void updateProgressDialog(String message) {
        if (!TextUtils.isEmpty(message)) {
            ProgressDialogFragment progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
            if (progressDialog != null) {
                TextView text1 = (TextView) progressDialog.getDialog().findViewById(R.id.text1);
                text1.setText(message);
                text1.invalidate();
            }
        }
    }

    /**
     * Records the prompt id and the shown flag. Both are saved across recreation, and they gate
     * both click handlers and the user setup in initActivity.
     */
    public void showPromptDialog(byte promptId, String title, String message, String positiveTitle, String negativeTitle, boolean cancellable) {
        DialogFragment dialog = PromptDialogFragment.newInstance(promptId, title, message, positiveTitle, negativeTitle);
        dialog.setCancelable(cancellable);
        dialog.show(getSupportFragmentManager(), "PromptDialogFragment");
        mPromptId = promptId;
        mPromptShown = true;
    }


    /**
     * Prompt ids that go to the dialog and come back to the click handlers; mPromptId 0 means no
     * prompt.
     */
    private static final byte PROMPT_NO_NETWORK = 1;
    private static final byte PROMPT_NOT_INITIALIZED = 2;
    private static final byte PROMPT_REQUEST_TOKEN = 3;
    private static final byte PROMPT_SEARCH_ANSWERS = 4;
    private static final byte PROMPT_GOOGLE_ANSWER = 5;
    private boolean mPromptShown;
    private boolean mProgressShown;
    private byte mPromptId;
    private boolean mQuestionsTaskRunning;
    /**
     * Flags that are saved across recreation; each show, resume or dismiss method clears its own
     * flag when it runs.
     */
    private boolean mShowNoNetworkOnAttach;
    private boolean mConnectionChecked;
    private boolean mShowNotInitializedOnAttach;
    private boolean mCallDismissOnAttach;
    private boolean mResumeRequestTokenMessageOnAttach;
    private boolean mResumeSearchAnswersMessageOnAttach;

    /**
     * Non-cancellable prompt whose only button is the negative one, carrying the positive-action
     * label; pressing it finishes the activity.
     */
    public void showNotInitializedPrompt(String message) {
        mShowNotInitializedOnAttach = false;
        String title = getResources().getString(R.string.app_name);
        String positiveTitle = null;
        String negativeTitle = getResources().getString(R.string.prompt_dialog_positive_action);
        showPromptDialog(PROMPT_NOT_INITIALIZED, title, message, positiveTitle, negativeTitle, false);
    }

    /**
     * Same one-button, non-cancellable layout, with the no-connection text as its message.
     */
    public void showNoNetworkPrompt() {
        mShowNoNetworkOnAttach = false;
        String title = getResources().getString(R.string.app_name);
        String message = getResources().getString(R.string.no_network_connection_toast);
        String positiveTitle = null;
        String negativeTitle = getResources().getString(R.string.prompt_dialog_positive_action);
        showPromptDialog(PROMPT_NO_NETWORK, title, message, positiveTitle, negativeTitle, false);
    }

    /**
     * Makes sure a Parse user exists. With none cached, it signs up with the installation id and
     * password under a blocking progress dialog and falls back to logging in when the name is
     * taken; with one cached, it only pins its relations when the local datastore is on.
     */
    public void initCurrentUser() {
        final ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {
            String title = null;
            String message = getResources().getString(R.string.progress_dialog_message_initializing);
            showProgressDialog(title, message, false);
            final ParseUser user = new ParseUser();
            final String installationId = UsearchApplication.getInstallationId();
            final String password = UsearchApplication.getInstallationPassword();
            user.setUsername(installationId);
            user.setPassword(password);
            // userType is stored as the enum ordinal, so reordering the installation type
            // constants changes what new users record.
            user.put("userType", UsearchApplication.getInstallationType().ordinal());
            user.signUpInBackground(new SignUpCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        if (Settings.getEnableLocalDatastore())
                            OfflineUtils.pinUserRelations(user);
                        dismissProgressDialog();
                    } else {
                        // If username exists, sign in
                        if (e.getCode() == ParseException.USERNAME_TAKEN) {
                            // The username is the installation id, so a taken name means this
                            // installation signed up before; logging in with the same credentials
                            // recovers that account.
                            ParseUser.logInInBackground(installationId, password, new LogInCallback() {
                                public void done(final ParseUser user, ParseException e) {
                                    if (e == null && user != null) {
                                        if (Settings.getEnableLocalDatastore())
                                            OfflineUtils.pinUserRelations(user);
                                        // Links the installation record to the user and saves it;
                                        // the progress dialog stays up until that save reports
                                        // back.
                                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                        installation.put("user", user);
                                        installation.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    dismissProgressDialog();
                                                } else {
                                                    dismissProgressDialog();
                                                    // Connection failures show the no-network prompt.
                                                    // Other errors are logged and shown with the
                                                    // friendly text for their code, or with the raw
                                                    // message when no such text exists.
                                                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                                                        showNoNetworkPrompt();
                                                    } else {
                                                        ErrorLogUtils.addErrorLog(TAG, TAG + ".initCurrentUser.1", e);
                                                        String errorMessage = ErrorLogUtils.getFriendlyMessage(QuestionAddFragment.this, e.getCode());
                                                        showNotInitializedPrompt(errorMessage == null ? e.getMessage() : errorMessage);
                                                    }
                                                }
                                            }
                                        });
                                    } else if (e == null) {
                                        // No error but no user either: the dialog closes and no
                                        // prompt follows.
                                        dismissProgressDialog();
                                    } else {
                                        dismissProgressDialog();
                                        if (e.getCode() == ParseException.CONNECTION_FAILED) {
                                            showNoNetworkPrompt();
                                        } else {
                                            ErrorLogUtils.addErrorLog(TAG, TAG + ".initCurrentUser.2", e);
                                            String errorMessage = ErrorLogUtils.getFriendlyMessage(QuestionAddFragment.this, e.getCode());
                                            showNotInitializedPrompt(errorMessage == null ? e.getMessage() : errorMessage);
                                        }
                                    }
                                }
                            });
                        } else {
                            dismissProgressDialog();
                            if (e.getCode() == ParseException.CONNECTION_FAILED) {
                                showNoNetworkPrompt();
                            } else {
                                ErrorLogUtils.addErrorLog(TAG, TAG + ".initCurrentUser.3", e);
                                String errorMessage = ErrorLogUtils.getFriendlyMessage(QuestionAddFragment.this, e.getCode());
                                showNotInitializedPrompt(errorMessage == null ? e.getMessage() : errorMessage);
                            }
                        }
                    }
                }
            });
        } else {
            // A cached user needs no network step; only its relations are pinned.
            if (Settings.getEnableLocalDatastore())
                OfflineUtils.pinUserRelations(ParseUser.getCurrentUser());
        }
    }

    public boolean canCollectionViewScrollUp() {
        return true;
    }

    public void setContentTopClearance(int clearance) {
    }

    public void setContentBottomClearance(int clearance) {
    }

    /**
     * Puts the screen into a busy state: it hides the footer, disables the refresh, settings and
     * about items when present, and sets mDataRefresh to true.
     */
    public void requestDataRefresh() {
        Log.e(TAG, TAG + ".requestDataRefresh");
        hideFooterBar();
        if (mItemRefresh != null)
            mItemRefresh.setEnabled(false);
        if (mItemSettings != null)
            mItemSettings.setEnabled(false);
        if (mItemAbout != null)
            mItemAbout.setEnabled(false);
        mDataRefresh = true;
    }

    /**
     * Stores the new filter and enters the same busy state as a refresh, but with mDataRefresh
     * false.
     */
    public void setFilterAndReload(Question.Status status, Question.Category category) {
        Log.e(TAG, TAG + ".setFilterAndReload: status => " + status.toString() +
                ", category => " + category.toString());
        mStatus = status;
        mCategory = category;
        hideFooterBar();
        if (mItemRefresh != null)
            mItemRefresh.setEnabled(false);
        if (mItemSettings != null)
            mItemSettings.setEnabled(false);
        if (mItemAbout != null)
            mItemAbout.setEnabled(false);
        mDataRefresh = false;
    }

    public void animateReload() {
    }

    /**
     * Same busy state as a refresh, with mDataRefresh false.
     */
    public void loadMore() {
        Log.e(TAG, TAG + ".loadMore");
        hideFooterBar();
        if (mItemRefresh != null)
            mItemRefresh.setEnabled(false);
        if (mItemSettings != null)
            mItemSettings.setEnabled(false);
        if (mItemAbout != null)
            mItemAbout.setEnabled(false);
        mDataRefresh = false;
    }

    /**
     * Runs the delayed steps. Each message carries its arguments in a Bundle and starts a
     * QuestionsTaskFragment for its step.
     */
    private class MainHandler extends Handler {
        public MainHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_TOKEN: {
                    // Drops any other queued message of this kind, so one step never starts two
                    // tasks.
                    removeMessages(MSG_REQUEST_TOKEN);
                    Bundle bundle = msg.getData();
                    String photoUrl = bundle.getString("photoUrl", null);
                    // The language and country of the current configuration go along with the
                    // token request.
                    Locale locale = getResources().getConfiguration().locale;
                    Log.e(TAG, TAG + ".handleMessage.MSG_REQUEST_TOKEN(): " +
                                    "photoUrl => " + photoUrl + ", " +
                                    "locale => " + locale.toString() + ", " +
                                    "locale.getLanguage() => " + locale.getLanguage() + ", " +
                                    "locale.getCountry() => " + locale.getCountry()
                    );
                    addQuestionsTaskFragment(QuestionsTaskFragment.TASK_REQUEST_TOKEN, photoUrl, locale.getLanguage(), locale.getCountry());
                    break;
                }
                case MSG_SEARCH_ANSWERS: {
                    removeMessages(MSG_SEARCH_ANSWERS);
                    Bundle bundle = msg.getData();
                    // The id and token come from the Bundle captured when the message was posted,
                    // not from the fields, so later field changes do not alter this request.
                    String questionId = bundle.getString("questionId", null);
                    String searchToken = bundle.getString("searchToken", null);
                    Log.e(TAG, TAG + ".handleMessage.MSG_SEARCH_ANSWERS(): " +
                                    "questionId => " + questionId + ", " +
                                    "searchToken => " + searchToken + ", " +
                                    "msg => " + msg.toString()
                    );
                    addQuestionsTaskFragment(QuestionsTaskFragment.TASK_SEARCH_ANSWERS, questionId, searchToken);
                    break;
                }
            }
        }
    }

    /**
     * Ignores a tap on the category already selected. Otherwise it paints the photo frame and the
     * label for the new category, redraws the tabs and re-evaluates the send button.
     */
    private AdapterView.OnItemClickListener mQuestionCategoryOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final Question.Category category = (Question.Category) mCategoryGalleryAdapter.getItem(position);
            if (mSelectedQuestionCategory != category) {
                mSelectedQuestionCategory = category;
                if (mQuestionPhotoFrame != null)
                    mQuestionPhotoFrame.setBackgroundColor(mSelectedQuestionCategory.getColor());
                if (mQuestionCategoryName != null)
                    mQuestionCategoryName.setText(mSelectedQuestionCategory.name());
                mQuestionCategory.invalidate();
                mQuestionCategory.requestLayout();
                setActionSendEnabled(mQuestionText.getText().toString().trim(), mQuestionPhotoPath, mSelectedQuestionCategory);
            }
        }
    };

    /**
     * ALL means no category has been picked; both setActionSendEnabled and the view-photo action
     * refuse it.
     */
    private Question.Category mSelectedQuestionCategory = Question.Category.ALL;

    private ImageView mActionSend;
    private View mQuestionPhotoFrame;
    private SlidingTabLayout mQuestionCategory;
    private TextView mQuestionCategoryName;
    private PopupMenu mAddQuestionPhotoMenuPopup;
    private EditText mQuestionText;
    private ImageView mDrawerHandle;
    private ImageView mQuestionPhoto;
    private View mAddQuestionPhotoMenu;
    /**
     * Rotation in degrees and mirror flag of the file at mQuestionPhotoPath; both return to 0 and
     * false once DecodeTask saves an upright copy.
     */
    private int mQuestionPhotoOrientation = 0;
    private boolean mQuestionPhotoMirror = false;
    /**
     * REQUEST_CAMERA or SELECT_FILE for the current photo, -1 for none; DecodeTask applies
     * rotation and mirroring only for the camera source.
     */
    private int mQuestionSource = -1;

    /**
     * Re-evaluates the send button on every edit; the text is trimmed, so whitespace alone keeps
     * the button disabled.
     */
    private TextWatcher mQuestionTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setActionSendEnabled(s.toString().trim(), mQuestionPhotoPath, mSelectedQuestionCategory);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Starts the add-question task with the trimmed text, the category name, the photo path and
     * its orientation and mirror flag; onPostExecute chains the token and answer steps from its
     * result.
     */
    private View.OnClickListener mActionSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String questionText = mQuestionText.getText().toString().trim();
            if (!TextUtils.isEmpty(questionText))
                addQuestionsTaskFragment(QuestionsTaskFragment.TASK_ADD_QUESTION, questionText, mSelectedQuestionCategory.toString(), mQuestionPhotoPath, mQuestionPhotoOrientation, mQuestionPhotoMirror);
        }
    };

    /**
     * Each branch dismisses the popup first and reports the item as handled; unknown ids return
     * false.
     */
    private PopupMenu.OnMenuItemClickListener mAddQuestionPhotoMenuPopupOnMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean eventProcessed = false;
            switch (item.getItemId()) {
                case R.id.action_add_question_photo: {
                    eventProcessed = true;
                    if (mAddQuestionPhotoMenuPopup != null) mAddQuestionPhotoMenuPopup.dismiss();
                    // Same camera path as selectImage; the result is handled under REQUEST_CAMERA.
                    startActivityForResult(new Intent(QuestionAddFragment.this, PhotoActivity.class), REQUEST_CAMERA);
                    break;
                }
                case R.id.action_clear_question_photo: {
                    eventProcessed = true;
                    if (mAddQuestionPhotoMenuPopup != null) mAddQuestionPhotoMenuPopup.dismiss();
                    // Clearing the photo can disable sending, so the button is re-evaluated right
                    // away.
                    clearQuestionPhoto();
                    setActionSendEnabled(mQuestionText.getText().toString().trim(), mQuestionPhotoPath, mSelectedQuestionCategory);
                    break;
                }
                case R.id.action_view_question_photo: {
                    eventProcessed = true;
                    if (mAddQuestionPhotoMenuPopup != null) mAddQuestionPhotoMenuPopup.dismiss();
                    // The preview needs both a photo and a real category; when either is missing,
                    // a toast is shown instead.
                    if (mQuestionPhotoPath != null && !TextUtils.isEmpty(mQuestionPhotoPath)) {
                        if (!mSelectedQuestionCategory.equals(Question.Category.valueOf(Question.Category.ALL.name()))) {
                            final Intent intent = new Intent(QuestionAddFragment.this, FilmStripActivity.class);
                            intent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY", mSelectedQuestionCategory.toString());
                            intent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY_COLOR", mSelectedQuestionCategory.getColor());
                            // An empty question text is previewed as a default question.
                            intent.putExtra("net.pelmera.usearch.extra.QUESTION_TEXT", TextUtils.isEmpty(mQuestionText.getText().toString()) ? "What is this?" : mQuestionText.getText().toString());
                            intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_PATH", mQuestionPhotoPath);
                            intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_ORIENTATION", mQuestionPhotoOrientation);
                            intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_MIRROR", mQuestionPhotoMirror);
                            intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_SOURCE", mQuestionSource);
                            // The answer count is sent as a long zero and the creation time as the
                            // current time, as for a question not yet saved.
                            intent.putExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", (long) 0);
                            intent.putExtra("net.pelmera.usearch.extra.QUESTION_CREATED_AT", System.currentTimeMillis());
                            startActivity(intent);
                        } else {
                            Toast.makeText(QuestionAddFragment.this, "Select question category!", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(QuestionAddFragment.this, "Add question photo!", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.action_edit_question_photo: {
                    eventProcessed = true;
                    if (mAddQuestionPhotoMenuPopup != null) mAddQuestionPhotoMenuPopup.dismiss();
                    break;
                }
            }
            return eventProcessed;
        }
    };
    /**
     * Builds a new popup, anchored to the tapped view, on every click and keeps it in a field so
     * that onPause can dismiss it.
     */
    private View.OnClickListener mAddQuestionPhotoMenuOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mAddQuestionPhotoMenuPopup = new PopupMenu(QuestionAddFragment.this, view);
            mAddQuestionPhotoMenuPopup.setOnMenuItemClickListener(mAddQuestionPhotoMenuPopupOnMenuItemClickListener);
            MenuInflater inflater = mAddQuestionPhotoMenuPopup.getMenuInflater();
            Menu menu = mAddQuestionPhotoMenuPopup.getMenu();
            inflater.inflate(R.menu.menu_add_question_photo_popup, menu);
            // Clear, view and edit are enabled only when a photo path is set; each lookup is
            // null-checked in case the menu resource lacks that item.
            boolean hasPhoto = mQuestionPhotoPath != null && !TextUtils.isEmpty(mQuestionPhotoPath);
            Log.e(TAG, TAG + ".mAddQuestionPhotoMenuOnClickListener.onClick().1: hasPhoto => " + hasPhoto + ", (mQuestionPhotoPath != null) => " + (mQuestionPhotoPath != null) + ", (!TextUtils.isEmpty(mQuestionPhotoPath)) => " + (!TextUtils.isEmpty(mQuestionPhotoPath)) + ", (mQuestionPhotoPath != null && !TextUtils.isEmpty(mQuestionPhotoPath)) => " + (mQuestionPhotoPath != null && !TextUtils.isEmpty(mQuestionPhotoPath)));
            MenuItem itemClearPhoto = menu.findItem(R.id.action_clear_question_photo);
            if (itemClearPhoto != null) {
                Log.e(TAG, TAG + ".mAddQuestionPhotoMenuOnClickListener.onClick().2");
                itemClearPhoto.setEnabled(hasPhoto);
            }
            MenuItem itemViewPhoto = menu.findItem(R.id.action_view_question_photo);
            if (itemViewPhoto != null) {
                Log.e(TAG, TAG + ".mAddQuestionPhotoMenuOnClickListener.onClick().3");
                itemViewPhoto.setEnabled(hasPhoto);
            }
            MenuItem itemEditPhoto = menu.findItem(R.id.action_edit_question_photo);
            if (itemEditPhoto != null) {
                Log.e(TAG, TAG + ".mAddQuestionPhotoMenuOnClickListener.onClick().4");
                itemEditPhoto.setEnabled(hasPhoto);
            }
            mAddQuestionPhotoMenuPopup.show();
        }
    };
    /**
     * Path of the current photo. After a decode it points to the app's own saved copy, which
     * clearQuestionPhoto deletes.
     */
    private String mQuestionPhotoPath = null;
    /**
     * Workflow data: the id and photo URL come from the added question and the token from the
     * token step; each is cleared once its step succeeds or is abandoned.
     */
    private String mQuestionId = null;
    private String mQuestionPhotoUrl = null;
    private String mAnswerSearchToken = null;
    /**
     * Automatic retries left for each step. Each is set to its limit minus one when the step
     * starts, so with a limit of 3 a step runs at most 3 times before the prompt.
     */
    private int mRequestTokenRepeatCount = 0;
    private int mSearchAnswersRepeatCount = 0;
    /**
     * Answer found by the search step, kept until the web search runs or is declined.
     */
    private int mQuestionAnswerCount = 0;
    private String mQuestionAnswerText = null;

    /**
     * Keep the post time and the pending flag of each delayed message, so a rebuilt activity can
     * reschedule it with the remaining time.
     */
    private DelayedMessageStateManager mRequestTokenStateManager;
    private DelayedMessageStateManager mSearchAnswersStateManager;
    /**
     * Whether each manager persists to a file, written in onDestroy, or to the saved Bundle,
     * written in onSaveInstanceState.
     */
    private boolean mUseFileForRequestTokenState = true;
    private boolean mUseFileForSearchAnswersState = true;

    /**
     * File name and Bundle keys for the answer-search timer, chosen by
     * mUseFileForSearchAnswersState.
     */
    private static final String STATE_SEARCH_ANSWERS_FILE = "searchAnswersState.dat";
    private static final String STATE_KEY_SEARCH_ANSWERS_PENDING = "_STATE_KEY_SEARCH_ANSWERS_PENDING";
    private static final String STATE_KEY_SEARCH_ANSWERS_ELAPSED_TIME = "_STATE_KEY_SEARCH_ANSWERS_ELAPSED_TIME";
    private static final String STATE_KEY_SEARCH_ANSWERS_TOTAL_TIME = "_STATE_KEY_SEARCH_ANSWERS_TOTAL_TIME";

    /**
     * Schedules a token request after the full repeat interval. It replaces any queued request,
     * records the start time with the manager, and shows a blocking dialog that states the wait.
     */
    public void postRequestTokenMessage(String photoUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("photoUrl", photoUrl);
        Message msg = mMainHandler.obtainMessage(MSG_REQUEST_TOKEN);
        msg.setData(bundle);
        mMainHandler.removeMessages(MSG_REQUEST_TOKEN);
        // The start time recorded here is what the manager measures elapsed and remaining time
        // from on the next save and restore.
        mRequestTokenStateManager.setStartTime(System.currentTimeMillis());
        mMainHandler.sendMessageDelayed(msg, mRequestTokenStateManager.getRepeatIntervalMs());
        Log.e(TAG, TAG + ".postRequestTokenMessage(): " +
                "photoUrl => " + photoUrl + ", " +
                "message => " + msg.toString() + ", " +
                "startTime => " + mRequestTokenStateManager.getStartTime()
        );
        // With a 5000 ms interval the dialog text gets 5; 5500 ms also gives 5, because the
        // division is on longs.
        showProgressDialog(null, String.format(getResources().getString(R.string.pause_toast), (mRequestTokenStateManager.getRepeatIntervalMs() / MS_PER_SECOND)), false);
    }

    /**
     * Reschedules after a rebuild with the remaining delay and without a dialog. It is skipped
     * while a task is marked running, so the step is not started twice; the start time is reset to
     * now for the next save.
     */
    public void resumeRequestTokenMessage(long delayMs, String photoUrl) {
        mResumeRequestTokenMessageOnAttach = false;
        if (!mQuestionsTaskRunning) {
            Bundle bundle = new Bundle();
            bundle.putString("photoUrl", photoUrl);
            Message msg = mMainHandler.obtainMessage(MSG_REQUEST_TOKEN);
            msg.setData(bundle);
            mMainHandler.removeMessages(MSG_REQUEST_TOKEN);
            mRequestTokenStateManager.setStartTime(System.currentTimeMillis());
            mMainHandler.sendMessageDelayed(msg, delayMs);
            Log.e(TAG, TAG + ".postRequestTokenMessage(): " +
                    "delay => " + delayMs + ", " +
                    "photoUrl => " + photoUrl + ", " +
                    "message => " + msg.toString() + ", " +
                    "startTime => " + mRequestTokenStateManager.getStartTime()
            );
        }
    }

    /**
     * Non-cancellable retry prompt; its buttons lead to the click handlers with
     * PROMPT_REQUEST_TOKEN.
     */
    public void promptRetryRequestToken(String message) {
        String title = getResources().getString(R.string.app_name);
        String positiveTitle = getResources().getString(R.string.prompt_dialog_retry_action);
        String negativeTitle = getResources().getString(R.string.prompt_dialog_negative_action);
        showPromptDialog(PROMPT_REQUEST_TOKEN, title, message, positiveTitle, negativeTitle, false);
    }

    /**
     * Schedules an answer search after the full search interval. It replaces any queued search,
     * records the start time and shows the blocking pause dialog.
     */
    public void postSearchAnswersMessage(String questionId, String searchToken) {
        Bundle bundle = new Bundle();
        bundle.putString("questionId", questionId);
        bundle.putString("searchToken", searchToken);
        Message msg = mMainHandler.obtainMessage(MSG_SEARCH_ANSWERS);
        msg.setData(bundle);
        mMainHandler.removeMessages(MSG_SEARCH_ANSWERS);
        mSearchAnswersStateManager.setStartTime(System.currentTimeMillis());
        mMainHandler.sendMessageDelayed(msg, mSearchAnswersStateManager.getRepeatIntervalMs());
        Log.e(TAG, TAG + ".postSearchAnswersMessage(): " +
                "questionId => " + questionId + ", " +
                "searchToken => " + searchToken + ", " +
                "message => " + msg.toString() + ", " +
                "startTime => " + mSearchAnswersStateManager.getStartTime()
        );
        showProgressDialog(null, String.format(getResources().getString(R.string.pause_toast), (mSearchAnswersStateManager.getRepeatIntervalMs() / MS_PER_SECOND)), false);
    }

    /**
     * Answer-search counterpart of resumeRequestTokenMessage: it uses the remaining delay, shows
     * no dialog, and is skipped while a task is marked running.
     */
    public void resumeSearchAnswersMessage(long delayMs, String questionId, String searchToken) {
        mResumeSearchAnswersMessageOnAttach = false;
        if (!mQuestionsTaskRunning) {
            Bundle bundle = new Bundle();
            bundle.putString("questionId", questionId);
            bundle.putString("searchToken", searchToken);
            Message msg = mMainHandler.obtainMessage(MSG_SEARCH_ANSWERS);
            msg.setData(bundle);
            mMainHandler.removeMessages(MSG_SEARCH_ANSWERS);
            mSearchAnswersStateManager.setStartTime(System.currentTimeMillis());
            mMainHandler.sendMessageDelayed(msg, delayMs);
            Log.e(TAG, TAG + ".resumeSearchAnswersMessage(): " +
                    "delay => " + delayMs + ", " +
                    "questionId => " + questionId + ", " +
                    "searchToken => " + searchToken + ", " +
                    "message => " + msg.toString() + ", " +
                    "startTime => " + mSearchAnswersStateManager.getStartTime()
            );
        }
    }

    /**
     * Non-cancellable prompt used both after a failed search and after a search that found no
     * answers.
     */
    public void promptRetrySearchAnswers(String message) {
        String title = getResources().getString(R.string.app_name);
        String positiveTitle = getResources().getString(R.string.prompt_dialog_retry_action);
        String negativeTitle = getResources().getString(R.string.prompt_dialog_negative_action);
        showPromptDialog(PROMPT_SEARCH_ANSWERS, title, message, positiveTitle, negativeTitle, false);
    }

    /**
     * Asks before opening a web search for the answer; it is used only when the
     * prompt-before-search setting is on.
     */
    public void promptGoogleSearchAnswer(String message) {
        String title = getResources().getString(R.string.app_name);
        String positiveTitle = getResources().getString(R.string.prompt_dialog_google_action);
        String negativeTitle = getResources().getString(R.string.prompt_dialog_negative_action);
        showPromptDialog(PROMPT_GOOGLE_ANSWER, title, message, positiveTitle, negativeTitle, false);
    }

    /**
     * Every overload adds a headless QuestionsTaskFragment under one shared tag, which
     * removeQuestionsTaskFragment looks up, and sets mQuestionsTaskRunning, which every callback
     * checks before it acts.
     */
    public void addQuestionsTaskFragment(byte taskId, String questionText, String questionCategory, String photoPath, int photoOrientation, boolean photoIsMirror) {
        FragmentManager fm = getSupportFragmentManager();
        QuestionsTaskFragment taskFragment = QuestionsTaskFragment.newInstance(taskId, questionText, questionCategory, photoPath, photoOrientation, photoIsMirror);
        fm.beginTransaction().add(taskFragment, "QuestionsTaskFragment").commit();
        mQuestionsTaskRunning = true;
    }

    /**
     * Token-request overload: photo URL plus language and country.
     */
    public void addQuestionsTaskFragment(byte taskId, String photoUrl, String language, String country) {
        FragmentManager fm = getSupportFragmentManager();
        QuestionsTaskFragment taskFragment = QuestionsTaskFragment.newInstance(taskId, photoUrl, language, country);
        fm.beginTransaction().add(taskFragment, "QuestionsTaskFragment").commit();
        mQuestionsTaskRunning = true;
    }

    /**
     * Answer-search overload: question id and search token.
     */
    public void addQuestionsTaskFragment(byte taskId, String questionId, String searchToken) {
        FragmentManager fm = getSupportFragmentManager();
        QuestionsTaskFragment taskFragment = QuestionsTaskFragment.newInstance(taskId, questionId, searchToken);
        fm.beginTransaction().add(taskFragment, "QuestionsTaskFragment").commit();
        mQuestionsTaskRunning = true;
    }

    /**
     * Page-based overload carrying a question id and a subscribe flag.
     */
    public void addQuestionsTaskFragment(byte taskId, int pageIndex, String questionId, boolean subscribe) {
        FragmentManager fm = getSupportFragmentManager();
        QuestionsTaskFragment taskFragment = QuestionsTaskFragment.newInstance(taskId, pageIndex, questionId, subscribe);
        fm.beginTransaction().add(taskFragment, "QuestionsTaskFragment").commit();
        mQuestionsTaskRunning = true;
    }

    public void addQuestionsTaskFragment(byte taskId, int pageIndex, String questionId) {
        FragmentManager fm = getSupportFragmentManager();
        QuestionsTaskFragment taskFragment = QuestionsTaskFragment.newInstance(taskId, pageIndex, questionId);
        fm.beginTransaction().add(taskFragment, "QuestionsTaskFragment").commit();
        mQuestionsTaskRunning = true;
    }

    /**
     * Removes the task fragment if present and clears the running flag in every case, so later
     * callbacks from an old task are ignored.
     */
    public void removeQuestionsTaskFragment() {
        FragmentManager fm = getSupportFragmentManager();
        QuestionsTaskFragment taskFragment = (QuestionsTaskFragment) fm.findFragmentByTag("QuestionsTaskFragment");
        if (taskFragment != null)
            fm.beginTransaction().remove(taskFragment).commit();
        mQuestionsTaskRunning = false;
    }

    /**
     * Shows a blocking progress dialog with the text for the step. The token request returns
     * early, so any dialog already up stays in place.
     */
    @Override
    public void onPreExecute(byte taskId) {
        if (mQuestionsTaskRunning) {
            String message = null;
            switch (taskId) {
                case QuestionsTaskFragment.TASK_ADD_QUESTION: {
                    message = getString(R.string.add_question_progress_message_adding_question);
                    break;
                }
                case QuestionsTaskFragment.TASK_REQUEST_TOKEN: {
                    // No progress dialog is shown while the token is requested.
                    message = getString(R.string.add_question_progress_message_requesting_token);
                    return;
                }
                case QuestionsTaskFragment.TASK_SEARCH_ANSWERS: {
                    // The pause dialog from postSearchAnswersMessage is closed first, so the
                    // searching dialog does not stack on top of it.
                    dismissProgressDialog();
                    message = getString(R.string.add_question_progress_message_searching_answers);
                    break;
                }
                case QuestionsTaskFragment.TASK_TOGGLE_SUBSCRIBE: {
                    message = getString(R.string.toggle_subscription_progress_message);
                    break;
                }
                case QuestionsTaskFragment.TASK_TOGGLE_FLAG: {
                    message = getString(R.string.toggle_flag_progress_message);
                    break;
                }
            }
            showProgressDialog(null, message, false);
        }
    }

    /**
     * Clears the task fragment and the dialog, then chains the next step on success or retries or
     * prompts on failure. Dismissal comes first because the post methods called below show a new
     * pause dialog.
     */
    @Override
    public void onPostExecute(byte taskId, int pageIndex, Object result, Exception e) {
        if (mQuestionsTaskRunning) {
            removeQuestionsTaskFragment();
            dismissProgressDialog();
            switch (taskId) {
                case QuestionsTaskFragment.TASK_ADD_QUESTION: {
                    if (e == null) {
                        // A new question provides the id and image URL that the token and answer
                        // steps need.
                        Question question = (Question) result;
                        mQuestionId = question.getObjectId();
                        mQuestionPhotoUrl = question.getImageUrl();
                        Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                        "TASK_ADD_QUESTION.success().1: " +
                                        "mRequestTokenRepeatCount => " + mRequestTokenRepeatCount + ", " +
                                        "mRequestTokenRepeatCount => " + mSearchAnswersRepeatCount + ", " +
                                        "mQuestionId => " + (mQuestionId == null ? "(null)" : mQuestionId) + ", " +
                                        "mQuestionPhotoUrl => " + (mQuestionPhotoUrl == null ? "(null)" : mQuestionPhotoUrl) + ", " +
                                        "mAnswerSearchToken => " + (mAnswerSearchToken == null ? "(null)" : mAnswerSearchToken)
                        );
                        // Retries left for the token step: a limit of 3 leaves 2, which allows the
                        // first request plus two automatic retries.
                        mRequestTokenRepeatCount = SettingsActivity.getTokenRequestRepeatLimit();
                        mRequestTokenRepeatCount--;
                        Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                        "TASK_ADD_QUESTION.success().2: " +
                                        "mRequestTokenRepeatCount => " + mRequestTokenRepeatCount + ", " +
                                        "mRequestTokenRepeatCount => " + mSearchAnswersRepeatCount + ", " +
                                        "mQuestionId => " + (mQuestionId == null ? "(null)" : mQuestionId) + ", " +
                                        "mQuestionPhotoUrl => " + (mQuestionPhotoUrl == null ? "(null)" : mQuestionPhotoUrl) + ", " +
                                        "mAnswerSearchToken => " + (mAnswerSearchToken == null ? "(null)" : mAnswerSearchToken) + ", " +
                                        "calling => postRequestTokenMessage(mQuestionPhotoUrl)"
                        );
                        postRequestTokenMessage(mQuestionPhotoUrl);
                    } else {
                        ErrorLogUtils.addErrorLog(TAG, TAG + ".QuestionsTask.onPostExecute.TASK_ADD_QUESTION()", e);
                        String errorMessage = null;
                        // Parse errors get the friendly text for their code; any other exception,
                        // or a code without such text, falls back to the exception message.
                        if (e instanceof ParseException) errorMessage = ErrorLogUtils.getFriendlyMessage(this, ((ParseException) e).getCode());
                        if (errorMessage == null) errorMessage = e.getMessage();
                        String message = String.format(getResources().getString(R.string.question_failed_toast), errorMessage);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        // A failed upload starts no token step, so no retries remain.
                        mRequestTokenRepeatCount = 0;
                        Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                        "TASK_ADD_QUESTION.error().1: " +
                                        "message => " + message + ", " +
                                        "mRequestTokenRepeatCount => " + mRequestTokenRepeatCount + ", " +
                                        "mRequestTokenRepeatCount => " + mSearchAnswersRepeatCount + ", " +
                                        "mQuestionId => " + (mQuestionId == null ? "(null)" : mQuestionId) + ", " +
                                        "mQuestionPhotoUrl => " + (mQuestionPhotoUrl == null ? "(null)" : mQuestionPhotoUrl) + ", " +
                                        "mAnswerSearchToken => " + (mAnswerSearchToken == null ? "(null)" : mAnswerSearchToken)
                        );
                    }
                    break;
                }
                case QuestionsTaskFragment.TASK_REQUEST_TOKEN: {
                    if (e == null) {
                        // The token task's result is the search token string.
                        mAnswerSearchToken = (String) result;
                        Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                        "TASK_REQUEST_TOKEN.success().1: " +
                                        "mAnswerSearchToken => " + mAnswerSearchToken
                        );
                        // Retries for the answer search also start at the limit minus one.
                        mSearchAnswersRepeatCount = SettingsActivity.getSearchAnswersRepeatLimit();
                        mSearchAnswersRepeatCount--;
                        Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                        "TASK_REQUEST_TOKEN.success().2: " +
                                        "mAnswerSearchToken => " + mAnswerSearchToken + ", " +
                                        "mQuestionId => " + mQuestionId + ", " +
                                        "mSearchAnswersRepeatCount => " + mSearchAnswersRepeatCount + ", " +
                                        "calling => postSearchAnswersMessage(mQuestionId, mAnswerSearchToken)"
                        );
                        // The answer search is scheduled first; the photo URL and the token timer
                        // are no longer needed once a token exists.
                        postSearchAnswersMessage(mQuestionId, mAnswerSearchToken);
                        mQuestionPhotoUrl = null;
                        mRequestTokenRepeatCount = 0;
                        mRequestTokenStateManager.resetState();
                        Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                "TASK_REQUEST_TOKEN.success().3: " +
                                "mQuestionPhotoUrl => (null), " +
                                "mRequestTokenRepeatCount => " + mRequestTokenRepeatCount
                        );
                    } else {
                        ErrorLogUtils.addErrorLog(TAG, TAG + ".QuestionsTask.onPostExecute.TASK_REQUEST_TOKEN()", e);
                        String errorMessage = null;
                        if (e instanceof ParseException) errorMessage = ErrorLogUtils.getFriendlyMessage(this, ((ParseException) e).getCode());
                        if (errorMessage == null) errorMessage = e.getMessage();
                        String message = String.format(getResources().getString(R.string.search_token_failed_toast), errorMessage);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                        "TASK_REQUEST_TOKEN.error().1: " +
                                        "message => " + message + ", " +
                                        "mRequestTokenRepeatCount => " + mRequestTokenRepeatCount
                        );
                        // Trace with a limit of 3: after the add the count is 2; the first two
                        // failures take it to 1 and then 0 with a repost each, and the third
                        // failure finds 0 and goes to the prompt branch.
                        if (mRequestTokenRepeatCount > 0) {
                            mRequestTokenRepeatCount--;
                            Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                            "TASK_REQUEST_TOKEN.error().2: " +
                                            "message => " + message + ", " +
                                            "mRequestTokenRepeatCount => " + mRequestTokenRepeatCount + ", " +
                                            "mQuestionPhotoUrl => " + mQuestionPhotoUrl + ", " +
                                            "calling => postRequestTokenMessage(mQuestionPhotoUrl)"
                            );
                            postRequestTokenMessage(mQuestionPhotoUrl);
                        } else {
                            // With prompting off, a token step that has used up its retries ends
                            // after the toast, and the photo URL stays set.
                            if (SettingsActivity.getTokenRequestPromptOnFail()) {
                                Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                        "TASK_REQUEST_TOKEN.error().3: " +
                                        "message => " + message + ", " +
                                        "mRequestTokenRepeatCount => " + mRequestTokenRepeatCount + ", " +
                                        "calling => promptRetryRequestToken(" +
                                        "String.format(getResources().getString(R.string.search_token_failed_toast), errorMessage))"
                                );
                                promptRetryRequestToken(String.format(getResources().getString(R.string.search_token_failed_toast), errorMessage));
                            }
                        }
                    }
                    break;
                }
                case QuestionsTaskFragment.TASK_SEARCH_ANSWERS: {
                    if (e == null) {
                        Question question = (Question) result;
                        // The returned question carries the answer count and the answer text of
                        // the search.
                        int answerCount = question.getCamFindCount();
                        String answerText = question.getCamFindAnswer();
                        Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                        "TASK_SEARCH_ANSWERS.success().1: " +
                                        "answerCount => " + answerCount + ", " +
                                        "answerText => " + (answerText == null ? "(null)" : answerText)
                        );
                        Toast.makeText(this, String.format(getResources().getString(R.string.answers_found_toast), answerCount), Toast.LENGTH_LONG).show();
                        // Any search result that arrives without an error ends automatic retries,
                        // whether or not it found answers.
                        mSearchAnswersRepeatCount = 0;
                        Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                        "TASK_SEARCH_ANSWERS.success().2: " +
                                        "answerCount => " + answerCount + ", " +
                                        "answerText => " + (answerText == null ? "(null)" : answerText) + ", " +
                                        "mSearchAnswersRepeatCount => " + mSearchAnswersRepeatCount
                        );
                        // Zero answers is not treated as an error: the user is asked whether to
                        // search again, and the question id and token are kept for that.
                        if (answerCount <= 0) {
                            Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                            "TASK_SEARCH_ANSWERS.success().3: " +
                                            "answerCount => " + answerCount + ", " +
                                            "answerText => " + (answerText == null ? "(null)" : answerText) + ", " +
                                            "mSearchAnswersRepeatCount => " + mSearchAnswersRepeatCount + ", " +
                                            "calling => promptRetrySearchAnswers(" +
                                            "String.format(getResources().getString(R.string.answers_found_toast), answerCount))"
                            );
                            promptRetrySearchAnswers(String.format(getResources().getString(R.string.answers_found_toast), answerCount));
                        } else {
                            // When answers are found, the workflow ids and the search timer state
                            // are no longer needed.
                            mQuestionId = null;
                            mAnswerSearchToken = null;
                            mSearchAnswersStateManager.resetState();
                            Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                            "TASK_SEARCH_ANSWERS.success().4: " +
                                            "answerCount => " + answerCount + ", " +
                                            "answerText => " + (answerText == null ? "(null)" : answerText) + ", " +
                                            "mSearchAnswersRepeatCount => " + mSearchAnswersRepeatCount + ", " +
                                            "mQuestionId => (null), " +
                                            "mAnswerSearchToken => (null)"
                            );
                            // Only a non-null answer text leads to a web search, either directly
                            // or after a prompt, depending on the setting.
                            if (answerText != null) {
                                mQuestionAnswerCount = answerCount;
                                mQuestionAnswerText = answerText;
                                if (SettingsActivity.getPromptBeforeGoogle()) {
                                    promptGoogleSearchAnswer(String.format(getResources().getString(R.string.answers_found_google_prompt), mQuestionAnswerText));
                                } else {
                                    searchGoogleWithAnswer();
                                }
                            }
                        }
                    } else {
                        ErrorLogUtils.addErrorLog(TAG, TAG + ".QuestionsTask.onPostExecute.TASK_SEARCH_ANSWERS()", e);
                        String errorMessage = null;
                        if (e instanceof ParseException) errorMessage = ErrorLogUtils.getFriendlyMessage(this, ((ParseException) e).getCode());
                        if (errorMessage == null) errorMessage = e.getMessage();
                        String message = String.format(getResources().getString(R.string.answers_failed_toast), errorMessage);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                        "TASK_SEARCH_ANSWERS.error().1: " +
                                        "message => " + message + ", " +
                                        "mSearchAnswersRepeatCount => " + mSearchAnswersRepeatCount
                        );
                        // Same countdown as the token step; at 0 the prompt appears only when the
                        // setting asks for it.
                        if (mSearchAnswersRepeatCount > 0) {
                            mSearchAnswersRepeatCount--;
                            Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                            "TASK_SEARCH_ANSWERS.error().2: " +
                                            "message => " + message + ", " +
                                            "mSearchAnswersRepeatCount => " + mSearchAnswersRepeatCount + ", " +
                                            "mQuestionId => " + mQuestionId + ", " +
                                            "mAnswerSearchToken => " + mAnswerSearchToken + ", " +
                                            "calling => postSearchAnswersMessage(mQuestionId, mAnswerSearchToken)"
                            );
                            postSearchAnswersMessage(mQuestionId, mAnswerSearchToken);
                        } else {
                            if (SettingsActivity.getSearchAnswersPromptOnFail()) {
                                Log.e(TAG, TAG + ".QuestionsTask.onPostExecute." +
                                                "TASK_SEARCH_ANSWERS.error().3: " +
                                                "message => " + message + ", " +
                                                "mSearchAnswersRepeatCount => " + mSearchAnswersRepeatCount + ", " +
                                                "calling => promptRetrySearchAnswers(" +
                                                "String.format(getResources().getString(R.string.answers_failed_toast), errorMessage))"
                                );
                                promptRetrySearchAnswers(String.format(getResources().getString(R.string.answers_failed_toast), errorMessage));
                            }
                        }
                    }
                    break;
                }
                case QuestionsTaskFragment.TASK_TOGGLE_SUBSCRIBE: {
                    if (e == null) {
                        // pageIndex picks the question in the retained list; the subscribed state
                        // is flipped locally and the count is taken from the question the server
                        // returned.
                        Question question = mRetainFrag.getQuestions().get(pageIndex);
                        question.setSubscribed(!question.getSubscribed());
                        question.setSubscribes(((Question) result).getSubscribes());
                        if (question.getSubscribed())
                            Toast.makeText(this, getString(R.string.subscription_added_toast), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(this, getString(R.string.subscription_removed_toast), Toast.LENGTH_LONG).show();
                        TextView subscribesView = question.getSubscribesView();
                        if (subscribesView != null) {
                            // Shortens the count with formatShortFileSize and then strips a ".0"
                            // fraction and any letter B, so a text such as "2.0 KB" shows as "2
                            // K".
                            subscribesView.setText(Formatter.formatShortFileSize(QuestionAddFragment.this, question.getSubscribes()).replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                            if (question.getSubscribed())
                                subscribesView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_important_hover, 0, 0, 0);
                            else
                                subscribesView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_important, 0, 0, 0);
                        }
                        // Pins the user's subscriptions to the local datastore when it is enabled.
                        if (Settings.getEnableLocalDatastore())
                            OfflineUtils.pinUserSubscribes();
                    } else {
                        ErrorLogUtils.addErrorLog(TAG, TAG + ".QuestionsTask.onPostExecute.TASK_TOGGLE_SUBSCRIBE()", e);
                        String errorMessage = null;
                        if (e instanceof ParseException) errorMessage = ErrorLogUtils.getFriendlyMessage(this, ((ParseException) e).getCode());
                        if (errorMessage == null) errorMessage = e.getMessage();
                        String message = String.format(getResources().getString(R.string.subscription_failed_toast), errorMessage);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case QuestionsTaskFragment.TASK_TOGGLE_FLAG: {
                    if (e == null) {
                        // Same pattern as subscribe: flip the flagged state locally, take the flag
                        // count from the result, refresh the view and the icon, and pin the flags.
                        Question question = mRetainFrag.getQuestions().get(pageIndex);
                        question.setFlagged(!question.getFlagged());
                        question.setFlags(((Question) result).getFlags());
                        if (question.getFlagged())
                            Toast.makeText(this, getString(R.string.flag_added_toast), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(this, getString(R.string.flag_removed_toast), Toast.LENGTH_LONG).show();
                        TextView flagsView = question.getFlagsView();
                        if (flagsView != null) {
                            // Shortened the same way as the subscription count.
                            flagsView.setText(Formatter.formatShortFileSize(QuestionAddFragment.this, question.getFlags()).replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                            if (question.getFlagged())
                                flagsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_flag_hover_b1, 0, 0, 0);
                            else
                                flagsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_flag1, 0, 0, 0);
                        }
                        if (Settings.getEnableLocalDatastore())
                            OfflineUtils.pinUserFlags();
                    } else {
                        ErrorLogUtils.addErrorLog(TAG, TAG + ".QuestionsTask.onPostExecute.TASK_TOGGLE_FLAG()", e);
                        String errorMessage = null;
                        if (e instanceof ParseException) errorMessage = ErrorLogUtils.getFriendlyMessage(this, ((ParseException) e).getCode());
                        if (errorMessage == null) errorMessage = e.getMessage();
                        String message = String.format(getResources().getString(R.string.flag_failed_toast), errorMessage);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Clears the task and the dialog like onPostExecute. Only the three question-flow tasks show a
     * cancelled toast, and no retry or next step is scheduled.
     */
    @Override
    public void onCancelled(byte taskId, int pageIndex, Object result, Exception e) {
        if (mQuestionsTaskRunning) {
            removeQuestionsTaskFragment();
            dismissProgressDialog();
            switch (taskId) {
                case QuestionsTaskFragment.TASK_ADD_QUESTION:
                case QuestionsTaskFragment.TASK_REQUEST_TOKEN:
                case QuestionsTaskFragment.TASK_SEARCH_ANSWERS: {
                    Toast.makeText(this, getString(R.string.question_cancelled_toast), Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    }

    /**
     * Resets the dialog text for the step by task id; ids outside these three give null, which
     * updateProgressDialog ignores.
     */
    @Override
    public void onProgressUpdate(byte taskId, Byte... values) {
        if (mQuestionsTaskRunning) {
            String message = null;
            switch (taskId) {
                case QuestionsTaskFragment.TASK_ADD_QUESTION: {
                    message = getString(R.string.add_question_progress_message_adding_question);
                    break;
                }
                case QuestionsTaskFragment.TASK_REQUEST_TOKEN: {
                    message = getString(R.string.add_question_progress_message_requesting_token);
                    break;
                }
                case QuestionsTaskFragment.TASK_SEARCH_ANSWERS: {
                    message = getString(R.string.add_question_progress_message_searching_answers);
                    break;
                }
            }
            updateProgressDialog(message);
        }
    }

    /**
     * Returns the photo view to the camera-button background and forgets the photo and its source,
     * deleting the file first when it lies in the app's camera directory.
     */
    public void clearQuestionPhoto() {
        mQuestionPhoto.setImageDrawable(null);
        Drawable drawable = getResources().getDrawable(R.drawable.btn_camera_bg);
        mQuestionPhoto.setBackgroundDrawable(drawable);
        // only the app's own pictures: a library photo is the user's
        if (mQuestionPhotoPath != null && !TextUtils.isEmpty(mQuestionPhotoPath)
                && new File(mQuestionPhotoPath).getParent().equals(Storage.getCameraDirectory(this))) {
            File f = new File(mQuestionPhotoPath);
            f.delete();
        }
        mQuestionPhotoPath = null;
        mQuestionPhotoOrientation = 0;
        mQuestionPhotoMirror = false;
        mQuestionSource = -1;
    }

    /**
     * Goes back to ALL with a white frame and an empty label, which keeps the send button
     * disabled.
     */
    public void clearQuestionCategory() {
        mSelectedQuestionCategory = Question.Category.valueOf(Question.Category.ALL.name());
        if (mQuestionPhotoFrame != null)
            mQuestionPhotoFrame.setBackgroundColor(getResources().getColor(android.R.color.white));
        if (mQuestionCategoryName != null)
            mQuestionCategoryName.setText("");
    }

    public void clearQuestionText() {
        mQuestionText.setText("");
    }

    /**
     * Resets photo, category and text, then re-evaluates the send button, which ends up disabled
     * because the category is now ALL.
     */
    public void clearNewQuestion() {
        clearQuestionPhoto();
        clearQuestionCategory();
        clearQuestionText();
        setActionSendEnabled(mQuestionText.getText().toString().trim(), mQuestionPhotoPath, mSelectedQuestionCategory);
    }

    /**
     * Enables the button and tints it with the category color only when the trimmed text is
     * non-empty, a photo path is set and a category other than ALL is chosen; otherwise it removes
     * the tint and disables the button. Callers pass non-null text.
     */
    public void setActionSendEnabled(String questionText, String questionPhotoPath, Question.Category selectedQuestionCategory) {
        if (TextUtils.isEmpty(questionText.trim()) || questionPhotoPath == null || TextUtils.isEmpty(questionPhotoPath) ||
                selectedQuestionCategory.equals(Question.Category.valueOf(Question.Category.ALL.name()))) {
            mActionSend.clearColorFilter();
            mActionSend.setEnabled(false);
        } else {
            mActionSend.setColorFilter(selectedQuestionCategory.getColor());
            mActionSend.setEnabled(true);
        }
    }
    /**
     * Decodes the photo off the main thread at a reduced size, applies its rotation and mirroring,
     * crops it around the center to imageRatio, and then, on the main thread, saves the result as
     * a new JPEG and shows it.
     */
    private class DecodeTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mPath;
        private int mOrientation;
        private boolean mMirror;
        private int mSource;
        private static final int DOWN_SAMPLE_FACTOR = 4;

        public DecodeTask(String path, int orientation, boolean mirror, int source) {
            mPath = path;
            mOrientation = orientation;
            mMirror = mirror;
            mSource = source;
        }

        /**
         * Reference size for the down-sample factor: the limiting side is divided by 1200 for
         * width or by 768 for height.
         */
        private double defWidth = 1200.0d;
        private double defHeight = 768.0d;

        /**
         * Returns how many whole times the limiting side exceeds the reference. An image
         * relatively wider than the target (imgRatio < orRatio) is limited by height: 4000×3000
         * against 0.752 gives 3000/768 → 3, 3000×4000 gives 3000/1200 → 2, and 800×600 gives 0.
         */
        private int getDownSample(double imgRatio, double orRatio, double width, double height) {
            int downSample = 0;
            if (imgRatio < orRatio) {
                downSample = (int) (height / defHeight);
            } else {
                downSample = (int) (width / defWidth);
            }
            return downSample;
        }

        private Bitmap getScaledBitmap() {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds-only decode: only the size is read into opts, with no pixels allocated.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPath, opts);
            int width = opts.outWidth;
            int height = opts.outHeight;
            // Ratios in this method are height over width.
            double imgRatio = ((double) height) / ((double) width);
            double orRatio = imageRatio;
            Matrix m = new Matrix();
            int downSample = 0;
            switch (mSource) {
                case REQUEST_CAMERA: {
                    // The mirror scale is set first and preRotate puts the rotation ahead of it,
                    // so the pixels are turned before they are flipped horizontally.
                    if (mOrientation != 0 || mMirror) {
                        if (mMirror) {
                            m.setScale(-1, 1);
                        }
                        m.preRotate(mOrientation);
                    }
                    // The crop is measured on the unrotated bitmap. For 0 or 180 degrees the
                    // height-to-width target is 1/1.33; for 90 or 270 it stays 1.33 and the axes
                    // are swapped for the factor, so after rotation the picture comes out wider
                    // than tall in both cases.
                    if (mOrientation == 0 || mOrientation == 180) {
                        orRatio = 1 / orRatio;
                        downSample = getDownSample(imgRatio, orRatio, (double) width, (double) height);
                    } else {
                        downSample = getDownSample(1 / imgRatio, 1 / orRatio, (double) height, (double) width);
                    }
                    break;
                }
                default:{
                    // Library pictures are not rotated, so only the inverted ratio applies.
                    orRatio = 1 / orRatio;
                    downSample = getDownSample(imgRatio, orRatio, (double) width, (double) height);
                    break;
                }
            }

            Bitmap bitmap = CameraUtil.downSample(mPath, downSample);
            // A failed decode ends with null, and onPostExecute then drops the photo path.
            if (bitmap == null) return null;
            int bmW = bitmap.getWidth(), bmH = bitmap.getHeight();
            int x = 0, y = 0, w = bmW, h = bmH;
            m.postScale(1.0f, 1.0f);
            // Center crop on the down-sampled bitmap. A 1600×1200 bitmap with orRatio 0.752 has
            // ratio 0.75, so its width is cut to 1596 with x = 2; a 1200×1600 bitmap keeps its
            // width, with h = 902 and y = 349.
            float ratio = (float) bmH / (float) bmW;
            if (ratio >= orRatio) {
                w = bmW;
                h = (int) (bmW * orRatio);
                y = (bmH - h) / 2;
            } else {
                w = (int) (bmH / orRatio);
                h = bmH;
                x = (bmW - w) / 2;
            }
            // createBitmap cuts out the rectangle first and then applies the rotation and mirror
            // matrix, without filtering.
            return Bitmap.createBitmap(bitmap, x, y, w, h, m, false);
        }

        /**
         * Any exception during decoding is logged and turned into a null result.
         */
        @Override
        protected Bitmap doInBackground(Void... arg) {
            Bitmap bitmap = null;
            try {
                bitmap = getScaledBitmap();
            } catch (Exception e) {
                ErrorLogUtils.addErrorLog(TAG, TAG + ".DecodeTask.doInBackground()", e);
                Log.e(TAG, TAG + ".DecodeTask.doInBackground(): " +
                        "bitmap => " + (bitmap == null ? "(null)" : "(bitmap)") + ", " +
                        "e.getMessage() => " + e.getMessage(), e);
            }
            return bitmap;
        }

        /**
         * Re-encodes the cropped bitmap as JPEG at quality 70, builds EXIF from those bytes, and
         * stores the image in the app's camera directory with the name "uSearch"; only a
         * successful save switches the photo fields and the view to the new copy.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                byte[] jpegData = baos.toByteArray();
                ExifInterface jpegExif = Exif.getExif(jpegData);
                String path = Storage.addImage(Storage.getCameraDirectory(QuestionAddFragment.this), jpegData, jpegExif, "uSearch");
                if (path != null) {
                    // the saved copy is already turned and mirrored
                    mQuestionPhotoPath = path;
                    mQuestionPhotoOrientation = 0;
                    mQuestionPhotoMirror = false;
                    mQuestionPhoto.setBackgroundDrawable(null);
                    mQuestionPhoto.setImageBitmap(bitmap);
                }
            } else {
                // A failed decode drops the path, so the photo counts as missing from then on.
                mQuestionPhotoPath = null;
            }
        }
    }

    /**
     * Opens a web search with the stored answer text as the query.
     */
    private void searchGoogleWithAnswer() {
        final Intent i = new Intent(Intent.ACTION_WEB_SEARCH);
        i.putExtra(SearchManager.QUERY, mQuestionAnswerText);
        startActivity(i);
    }
}
