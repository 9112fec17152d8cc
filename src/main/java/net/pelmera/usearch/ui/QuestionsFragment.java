/*
 * Shows one pager page of questions as a paged grid, with a position argument choosing the page. A
 * QuestionListLoader fetches each page, using skip and limit taken from the endless scroll
 * listener. Results collect in a retained per-position RetainQuestionListFragment, which the
 * CollectionView callbacks read by data index. The class also signs the installation user up or
 * in, and chains QuestionsTaskFragment jobs: add question, delayed token requests, delayed answer
 * searches, then an optional web search. Delays are Handler messages whose timing a
 * DelayedMessageStateManager keeps in a file or the saved Bundle. Dialog and message work
 * requested while detached is flagged and replayed in onAttach.
 */
package net.pelmera.usearch.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.pelmera.usearch.Question;
import net.pelmera.usearch.R;
import net.pelmera.usearch.Settings;
import net.pelmera.usearch.UsearchApplication;
import net.pelmera.usearch.camera2.ics.PhotoActivity;
import net.pelmera.usearch.camera2.ics.Storage;
import net.pelmera.usearch.camera2.ics.util.CameraUtil;
import net.pelmera.usearch.loaders.QuestionListLoader;
import net.pelmera.usearch.state.BundleDelayedMessageStateManager;
import net.pelmera.usearch.state.DelayedMessageStateManager;
import net.pelmera.usearch.state.FileDelayedMessageStateManager;
import net.pelmera.usearch.ui.widget.CollectionView;
import net.pelmera.usearch.ui.widget.CollectionViewCallbacks;
import net.pelmera.usearch.util.ErrorLogUtils;
import net.pelmera.usearch.util.NetworkUtils;
import net.pelmera.usearch.util.OfflineUtils;
import net.pelmera.usearch.util.UIUtils;

/**
 * The host activity must implement Callbacks and extend BaseActivity: onAttach casts it to the
 * first, and the loading paths cast getActivity() to the second to toggle swipe refresh. The five
 * interfaces route dialog clicks, loader results, grid binding and task progress back into this
 * one fragment.
 */
public class QuestionsFragment extends Fragment implements ProgressDialogFragment.ProgressDialogListener, PromptDialogFragment.PromptDialogListener,
        LoaderManager.LoaderCallbacks<List<Question>>, CollectionViewCallbacks, QuestionsTaskFragment.QuestionsTaskCallbacks {

    /**
     * Tag for every Log and ErrorLogUtils call in this class.
     */
    private static final String TAG = "QuestionsFragment";

    /**
     * Argument key for the page index. That one index picks the category from
     * BrowseQuestionsActivity.Categories, forms the retained list fragment's tag and serves as the
     * loader id.
     */
    private static final String ARG_POSITION = "position";

    /**
     * Keys for the list filter, reload and scroll state; onSaveInstanceState writes them and
     * onCreate reads them back.
     */
    private static final String STATE_FILTER_TEXT = "_STATE_FILTER_TEXT";
    private static final String STATE_FILTER_STATUS = "_STATE_FILTER_STATUS";
    private static final String STATE_FILTER_CATEGORY = "_STATE_FILTER_CATEGORY";
    private static final String STATE_DATA_REFRESH = "_STATE_DATA_REFRESH";
    private static final String STATE_SCROLL_LISTENER_BEFORE_REFRESH = "_STATE_SCROLL_LISTENER_BEFORE_REFRESH";
    private static final String STATE_SLIDING_DRAWER_OPEN = "_STATE_SLIDING_DRAWER_OPEN";
    private static final String STATE_SWIPE_REFRESH_ENABLED = "_STATE_SWIPE_REFRESH_ENABLED";
    private static final String STATE_FIRST_VISIBLE_POSITION = "_STATE_FIRST_VISIBLE_POSITION";

    /**
     * Prompt ids passed to PromptDialogFragment and handed back to the two click handlers, which
     * switch on them; mPromptId holds 0 when no prompt is recorded.
     */
    private static final byte PROMPT_NO_NETWORK = 1;
    private static final byte PROMPT_NOT_INITIALIZED = 2;
    private static final byte PROMPT_REQUEST_TOKEN = 3;
    private static final byte PROMPT_SEARCH_ANSWERS = 4;
    private static final byte PROMPT_GOOGLE_ANSWER = 5;

    /**
     * Keys for the dialog flags and for the flags that let work requested while detached be
     * replayed in onAttach.
     */
    private static final String STATE_PROMPT_SHOWN = "_STATE_PROMPT_SHOWN";
    private static final String STATE_PROGRESS_SHOWN = "_STATE_PROGRESS_SHOWN";
    private static final String STATE_PROMPT_ID = "_STATE_PROMPT_ID";
    private static final String STATE_QUESTIONS_TASK_RUNNING = "_STATE_QUESTIONS_TASK_RUNNING";
    private static final String STATE_SHOW_NO_NETWORK_ON_ATTACH = "_STATE_SHOW_NO_NETWORK_ON_ATTACH";
    private static final String STATE_SHOW_NOT_INITIALIZED_ON_ATTACH = "_STATE_SHOW_NOT_INITIALIZED_ON_ATTACH";
    private static final String STATE_CALL_DISMISS_ON_ATTACH = "_STATE_CALL_DISMISS_ON_ATTACH";
    private static final String STATE_CONNECTION_CHECKED = "_STATE_CONNECTION_CHECKED";

    /**
     * Message codes for mMainHandler. Every post and resume in this class removes queued messages
     * with the same code first, so at most one of each kind waits at a time.
     */
    public static final int MSG_REQUEST_TOKEN = 1;
    public static final int MSG_SEARCH_ANSWERS = 2;

    /**
     * Bundle keys handed to BundleDelayedMessageStateManager when a delay's pending state and
     * timing live in the saved instance state instead of a file.
     */
    private static final String STATE_KEY_REQUEST_TOKEN_PENDING = "_STATE_KEY_REQUEST_TOKEN_PENDING";
    private static final String STATE_KEY_REQUEST_TOKEN_ELAPSED_TIME = "_STATE_KEY_REQUEST_TOKEN_ELAPSED_TIME";
    private static final String STATE_KEY_REQUEST_TOKEN_TOTAL_TIME = "_STATE_KEY_REQUEST_TOKEN_TOTAL_TIME";
    private static final String STATE_KEY_SEARCH_ANSWERS_PENDING = "_STATE_KEY_SEARCH_ANSWERS_PENDING";
    private static final String STATE_KEY_SEARCH_ANSWERS_ELAPSED_TIME = "_STATE_KEY_SEARCH_ANSWERS_ELAPSED_TIME";
    private static final String STATE_KEY_SEARCH_ANSWERS_TOTAL_TIME = "_STATE_KEY_SEARCH_ANSWERS_TOTAL_TIME";

    /**
     * Keys for the flags that make onAttach restart a delayed message requested while the fragment
     * was not added.
     */
    private static final String STATE_RESUME_REQUEST_TOKEN_MESSAGE_ON_ATTACH = "_STATE_RESUME_REQUEST_TOKEN_MESSAGE_ON_ATTACH";
    private static final String STATE_RESUME_SEARCH_ANSWERS_MESSAGE_ON_ATTACH = "_STATE_RESUME_SEARCH_ANSWERS_MESSAGE_ON_ATTACH";

    /**
     * Keys for the draft question: chosen category, local photo path and the orientation and
     * mirror values the photo screen returned.
     */
    private static final String STATE_QUESTION_CATEGORY = "_STATE_QUESTION_CATEGORY";
    private static final String STATE_QUESTION_PHOTO_PATH = "_STATE_QUESTION_PHOTO_PATH";
    private static final String STATE_QUESTION_PHOTO_ORIENTATION = "_STATE_QUESTION_PHOTO_ORIENTATION";
    private static final String STATE_QUESTION_PHOTO_MIRROR = "_STATE_QUESTION_PHOTO_MIRROR";

    /**
     * Keys for the add-question pipeline: the saved question's id and photo URL, the search token,
     * the retry counters and the found answer.
     */
    private static final String STATE_QUESTION_ID = "_STATE_QUESTION_ID";
    private static final String STATE_QUESTION_PHOTO_URL = "_STATE_QUESTION_PHOTO_URL";
    private static final String STATE_ANSWER_SEARCH_TOKEN = "_STATE_ANSWER_SEARCH_TOKEN";
    private static final String STATE_REQUEST_TOKEN_REPEAT_COUNT = "_STATE_REQUEST_TOKEN_REPEAT_COUNT";
    private static final String STATE_SEARCH_ANSWERS_REPEAT_COUNT = "_STATE_SEARCH_ANSWERS_REPEAT_COUNT";
    private static final String STATE_QUESTION_ANSWER_COUNT = "_STATE_QUESTION_ANSWER_COUNT";
    private static final String STATE_QUESTION_ANSWER_TEXT = "_STATE_QUESTION_ANSWER_TEXT";

    /**
     * The storage mode is saved with the instance, so a recreated fragment keeps the mode it
     * started with instead of re-reading the settings, which could have changed meanwhile.
     */
    private static final String STATE_USE_FILE_FOR_REQUEST_TOKEN_STATE = "_STATE_USE_FILE_FOR_REQUEST_TOKEN_STATE";
    private static final String STATE_USE_FILE_FOR_SEARCH_ANSWERS_STATE = "_STATE_USE_FILE_FOR_SEARCH_ANSWERS_STATE";

    /**
     * Fade-in length in milliseconds for animateReload.
     */
    private static final int ANIM_DURATION = 250;

    /**
     * Host activity, set in onAttach and nulled in onDetach; onLoadFinished and item clicks call
     * into it.
     */
    private Callbacks mCallbacks;

    /**
     * Page index from the arguments, read in both onAttach and initData.
     */
    private int position;
    /**
     * mText, mStatus and mCategory form the filter handed to every new QuestionListLoader;
     * setFilterAndReload replaces the last two.
     */
    private String mText = null;
    private Question.Status mStatus = Question.Status.ALL;
    private Question.Category mCategory = Question.Category.ALL;

    /**
     * String form of the page category as set in initData.
     */
    private String category;

    /**
     * Holds the current page index, page size, column count and loading flags; onCreateLoader
     * derives skip and limit from it and the onLoadFinished branches depend on its flags.
     */
    private ListViewEndlessScrollListener mEndlessScrollListener;
    /**
     * Owner of the accumulated question list for this position; it is found or added by tag in
     * onAttach so the list can outlive this fragment instance.
     */
    private RetainQuestionListFragment mRetainFrag;
    /**
     * Runs on the main looper, so delayed messages can touch dialogs and fragments; onDestroy
     * clears its whole queue.
     */
    private Handler mMainHandler;
    /**
     * Each inventory group takes the current value and increments it, so groups built by
     * prepareInventory and addPageToInventory never share an id.
     */
    private int mNextGroupId = 1123;
    /**
     * Carries a freshly loaded page from onLoadFinished into addPageToCollectionView, which
     * appends it and sets this back to null.
     */
    private List<Question> mPageQuestions;

    /**
     * True when onCreate ran with saved state, i.e. this instance was recreated. It makes onResume
     * decode the draft photo again, lets prepareCollectionView restore the scroll position and
     * lets onLoadFinished redraw from the retained list; the first load result for this page
     * clears it.
     */
    private boolean mDestroyed = false;
    /**
     * Set in onPause and cleared together with mDestroyed after a load result.
     */
    private boolean mPaused = false;
    /**
     * True only from requestDataRefresh until its result; it picks the onLoadFinished branch that
     * also calls onDataRefreshFinished.
     */
    private boolean mDataRefresh = false;
    /**
     * Scroll listener state captured before each full reload and put back if that reload fails, so
     * the page index returns to where it was.
     */
    Bundle mScrollListenerStateBeforeRefresh;
    private boolean mSlidingDrawerOpen = false;
    private boolean mSwipeRefreshEnabled = true;

    /**
     * First visible grid position captured before each reload and restored in onCreate;
     * setCollectionViewSelectionFromTop scrolls back to it.
     */
    private int mFirstVisiblePosition = 0;
    private CollectionView mCollectionView;
    private TextView mEmptyView;
    private TextView mErrorView;
    private View mLoadingView;
    private View mLoadingProgressView;
    private MenuItem mItemRefresh;
    private MenuItem mItemSettings;
    private MenuItem mItemAbout;

    /**
     * Dialog bookkeeping; mPromptShown guards the click handlers so each prompt is acted on once.
     */
    private boolean mProgressShown;
    private ProgressDialogFragment mProgressDialog;
    private boolean mPromptShown;
    private byte mPromptId;
    private boolean mConnectionChecked;
    /**
     * True from adding a QuestionsTaskFragment until removeQuestionsTaskFragment; the task
     * callbacks ignore calls while it is false, and the resume methods do not queue a new message
     * while it is true.
     */
    private boolean mQuestionsTaskRunning;
    /**
     * Set when the matching show, dismiss or resume method runs while isAdded() is false; onAttach
     * replays the action and the method clears its own flag once it runs attached.
     */
    private boolean mShowNoNetworkOnAttach;
    private boolean mShowNotInitializedOnAttach;
    private boolean mCallDismissOnAttach;
    private boolean mResumeRequestTokenMessageOnAttach;
    private boolean mResumeSearchAnswersMessageOnAttach;

    /**
     * Passed to each Question to turn its location into text while binding a grid item.
     */
    private Geocoder geocoder;

    /**
     * Typefaces created from assets once in initData and reused for every bound item.
     */
    private Typeface myriadproregularTypeface;
    private Typeface segoeuiTypeface;
    private Typeface arialuniTypeface;

    /**
     * Recreated on each click of the photo button and dismissed in onPause so it does not outlive
     * the visible screen.
     */
    private PopupMenu mAddQuestionPhotoMenuPopup;
    /**
     * Handles the photo popup's items; it returns true for the four known ids and false otherwise.
     */
    private PopupMenu.OnMenuItemClickListener mAddQuestionPhotoMenuPopupOnMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean handled = false;

            switch (item.getItemId()) {

                // Request code 0 is the one onActivityResult checks to accept the photo result.
                case R.id.action_add_question_photo:
                    if (mAddQuestionPhotoMenuPopup != null) mAddQuestionPhotoMenuPopup.dismiss();
                    Intent photoIntent = new Intent(getActivity(), PhotoActivity.class);
                    startActivityForResult(photoIntent, 0);
                    handled = true;
                    break;

                case R.id.action_edit_question_photo:
                    if (mAddQuestionPhotoMenuPopup != null) mAddQuestionPhotoMenuPopup.dismiss();
                    handled = true;
                    break;

                // Previewing requires both a photo and a chosen category; each missing part gives
                // its own toast.
                case R.id.action_view_question_photo:
                    if (mAddQuestionPhotoMenuPopup != null) mAddQuestionPhotoMenuPopup.dismiss();
                    if (mQuestionPhotoPath != null && !TextUtils.isEmpty(mQuestionPhotoPath)) {
                        // valueOf(ALL.name()) returns the ALL constant itself, so this simply
                        // tests whether a category has been picked yet.
                        if (mSelectedQuestionCategory.equals(Question.Category.valueOf(Question.Category.ALL.name()))) {
                            Toast.makeText(getActivity(), "Select question category!", Toast.LENGTH_LONG).show();
                            handled = true;
                        } else {
                            // The preview describes the local draft, so the answer count is 0 and
                            // the creation time is now.
                            Intent viewIntent = new Intent(getActivity(), FilmStripActivity.class);
                            viewIntent.putExtra(
                                    "net.pelmera.usearch.extra.QUESTION_CATEGORY",
                                    mSelectedQuestionCategory.toString());
                            viewIntent.putExtra(
                                    "net.pelmera.usearch.extra.QUESTION_CATEGORY_COLOR",
                                    mSelectedQuestionCategory.getColor());
                            viewIntent.putExtra(
                                    "net.pelmera.usearch.extra.QUESTION_IMAGE_PATH",
                                    mQuestionPhotoPath);
                            viewIntent.putExtra(
                                    "net.pelmera.usearch.extra.QUESTION_IMAGE_ORIENTATION",
                                    mQuestionPhotoOrientation);
                            viewIntent.putExtra(
                                    "net.pelmera.usearch.extra.QUESTION_IMAGE_MIRROR",
                                    mQuestionPhotoMirror);
                            viewIntent.putExtra(
                                    "net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT",
                                    (long) 0);
                            viewIntent.putExtra(
                                    "net.pelmera.usearch.extra.QUESTION_CREATED_AT",
                                    System.currentTimeMillis());
                            startActivity(viewIntent);
                            handled = true;
                        }
                    } else {
                        Toast.makeText(getActivity(), "Add question photo!", Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                    break;

                case R.id.action_clear_question_photo:
                    if (mAddQuestionPhotoMenuPopup != null) mAddQuestionPhotoMenuPopup.dismiss();
                    // Deletes the photo file and resets path, orientation and mirror.
                    clearQuestionPhoto();
                    handled = true;
                    break;
            }
            return handled;
        }
    };
    private View.OnClickListener mAddQuestionPhotoMenuOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new popup is anchored to the clicked view on every click, so the enabled state of
            // its items always reflects the current photo path.
            mAddQuestionPhotoMenuPopup = new PopupMenu(QuestionsFragment.this.getActivity(), v);
            mAddQuestionPhotoMenuPopup.setOnMenuItemClickListener(mAddQuestionPhotoMenuPopupOnMenuItemClickListener);
            MenuInflater menuInflater = mAddQuestionPhotoMenuPopup.getMenuInflater();
            Menu menu = mAddQuestionPhotoMenuPopup.getMenu();
            menuInflater.inflate(R.menu.menu_add_question_photo_popup, menu);
            // TextUtils.isEmpty is also true for null, so hasPhoto is false for both a null and an
            // empty path.
            boolean hasPhoto = mQuestionPhotoPath != null && !TextUtils.isEmpty(mQuestionPhotoPath);
            Log.e(TAG, new StringBuilder(256)
                    .append("QuestionsFragment.mAddQuestionPhotoMenuOnClickListener.onClick().1: ")
                    .append("hasPhoto => ")
                    .append(hasPhoto)
                    .append(", (mQuestionPhotoPath != null) => ")
                    .append(mQuestionPhotoPath != null)
                    .append(", (!TextUtils.isEmpty(mQuestionPhotoPath)) => ")
                    .append(!TextUtils.isEmpty(mQuestionPhotoPath))
                    .append(", (mQuestionPhotoPath != null && !TextUtils.isEmpty(mQuestionPhotoPath)) => ")
                    .append(mQuestionPhotoPath != null && !TextUtils.isEmpty(mQuestionPhotoPath))
                    .toString());
            MenuItem itemClearPhoto = menu.findItem(R.id.action_clear_question_photo);
            if (itemClearPhoto != null) {
                Log.e(TAG, "QuestionsFragment.mAddQuestionPhotoMenuOnClickListener.onClick().2");
                // Clear, view and edit make sense only with a photo; findItem may return null if
                // the menu resource lacks an id, hence the checks.
                itemClearPhoto.setEnabled(hasPhoto);
            }
            MenuItem itemViewPhoto = menu.findItem(R.id.action_view_question_photo);
            if (itemViewPhoto != null) {
                Log.e(TAG, "QuestionsFragment.mAddQuestionPhotoMenuOnClickListener.onClick().3");
                itemViewPhoto.setEnabled(hasPhoto);
            }
            MenuItem itemEditPhoto = menu.findItem(R.id.action_edit_question_photo);
            if (itemEditPhoto != null) {
                Log.e(TAG, "QuestionsFragment.mAddQuestionPhotoMenuOnClickListener.onClick().4");
                itemEditPhoto.setEnabled(hasPhoto);
            }
            mAddQuestionPhotoMenuPopup.show();
        }
    };
    /**
     * Draft photo as returned by PhotoActivity; a null or empty path means no photo.
     */
    private String mQuestionPhotoPath = null;
    private int mQuestionPhotoOrientation = 0;
    private boolean mQuestionPhotoMirror = false;
    /**
     * Pipeline state: the saved question id and photo URL feed the token request, the token feeds
     * the answer search, and the answer count and text feed the web search prompt.
     */
    private String mQuestionId = null;
    private String mQuestionPhotoUrl = null;
    private String mAnswerSearchToken = null;
    /**
     * Remaining automatic retries for each delayed step; a failure retries while the count is
     * above 0 and decrements it.
     */
    private int mRequestTokenRepeatCount = 0;
    private int mSearchAnswersRepeatCount = 0;
    private int mQuestionAnswerCount = 0;
    private String mQuestionAnswerText = null;

    /**
     * Divides a repeat interval in milliseconds down to the whole seconds shown in the countdown
     * dialog.
     */
    private static final long MS_PER_SECOND = 1000;
    /**
     * Tracks whether a token request is pending and its timing, kept in requestTokenState.dat
     * under the state directory or in the Bundle, depending on mUseFileForRequestTokenState.
     */
    private DelayedMessageStateManager mRequestTokenStateManager;
    private static final String STATE_REQUEST_TOKEN_FILE = "requestTokenState.dat";
    /**
     * Same as above for the answer search, with searchAnswersState.dat.
     */
    private DelayedMessageStateManager mSearchAnswersStateManager;
    private static final String STATE_SEARCH_ANSWERS_FILE = "searchAnswersState.dat";
    private boolean mUseFileForRequestTokenState = true;
    private boolean mUseFileForSearchAnswersState = true;

    /**
     * ALL stands for no category chosen yet.
     */
    private Question.Category mSelectedQuestionCategory = Question.Category.ALL;
    private TextWatcher mQuestionTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            return;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!mEndlessScrollListener.isLoading()) setActionSendEnabled(s.toString().trim(), mQuestionPhotoPath, mSelectedQuestionCategory);
        }

        @Override
        public void afterTextChanged(Editable s) {
            return;
        }
    };

    /**
     * Implemented by the host activity; onQuestionSelected is fired by a grid item click and
     * onDataRefreshFinished after a refresh result.
     */
    public interface Callbacks {

        void onCategorySelected(Question.Category category, Question.Status status);

        void onQuestionSelected(Question question, View photo);

        void onDataRefreshFinished();
    }

    /**
     * Turns each delayed message into a QuestionsTaskFragment job when its delay runs out.
     */
    private class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_TOKEN:
                    // Closes the countdown dialog that the post method showed before the task's
                    // own progress dialog appears.
                    dismissProgressDialog();
                    // Drops any copy of the same message still queued so the task is started only
                    // once.
                    removeMessages(MSG_REQUEST_TOKEN);
                    String photoUrl = msg.getData().getString("photoUrl", null);
                    // The current configuration locale supplies the language and country sent with
                    // the token request.
                    Locale locale = getResources().getConfiguration().locale;
                    Log.e(TAG, new StringBuilder(256)
                            .append("QuestionsFragment.handleMessage.MSG_REQUEST_TOKEN(): ")
                            .append("photoUrl => ")
                            .append(photoUrl)
                            .append(", locale => ")
                            .append(locale.toString())
                            .append(", locale.getLanguage() => ")
                            .append(locale.getLanguage())
                            .append(", locale.getCountry() => ")
                            .append(locale.getCountry())
                            .toString());
                    addQuestionsTaskFragment(QuestionsTaskFragment.TASK_REQUEST_TOKEN, photoUrl, locale.getLanguage(), locale.getCountry());
                    break;

                case MSG_SEARCH_ANSWERS:
                    dismissProgressDialog();
                    removeMessages(MSG_SEARCH_ANSWERS);
                    // Keys match those written by postSearchAnswersMessage and
                    // resumeSearchAnswersMessage.
                    Bundle data = msg.getData();
                    String questionId = data.getString("questionId", null);
                    String searchToken = data.getString("searchToken", null);
                    Log.e(TAG, new StringBuilder(256)
                            .append("QuestionsFragment.handleMessage.MSG_SEARCH_ANSWERS(): ")
                            .append("questionId => ")
                            .append(questionId)
                            .append(", searchToken => ")
                            .append(searchToken)
                            .append(", msg => ")
                            .append(msg.toString())
                            .toString());
                    addQuestionsTaskFragment(QuestionsTaskFragment.TASK_SEARCH_ANSWERS, questionId, searchToken);
                    break;

                default:
                    break;
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from the photo popup's add action; with RESULT_OK the data intent
        // is assumed to be present.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            mQuestionPhotoPath = data.getStringExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_PATH");
            mQuestionPhotoOrientation = data.getIntExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_ORIENTATION", 0);
            mQuestionPhotoMirror = data.getBooleanExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_MIRROR", false);
            Log.e(TAG, new StringBuilder(128)
                    .append("QuestionsFragment.onActivityResult(): ")
                    .append("mQuestionPhotoPath => ")
                    .append(mQuestionPhotoPath)
                    .append(", mQuestionPhotoOrientation => ")
                    .append(mQuestionPhotoOrientation)
                    .append(", mQuestionPhotoMirror => ")
                    .append(mQuestionPhotoMirror)
                    .toString());
            // Decoding runs on an AsyncTask so the main thread does not block on the file.
            DecodeTask task = new DecodeTask(mQuestionPhotoPath, mQuestionPhotoOrientation, mQuestionPhotoMirror);
            task.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
        }
        // The cast throws ClassCastException if the activity does not implement Callbacks.
        mCallbacks = (Callbacks) activity;
        FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
        // onAttach runs before onCreate, so the page index is read here too, before the retained
        // fragment is looked up.
        position = getArguments().getInt(ARG_POSITION);
        // The tag joins the class's simple name and the position, e.g. RetainQuestionListFragment3
        // for page 3, so each page keeps its own list.
        mRetainFrag = (RetainQuestionListFragment) fm.findFragmentByTag(RetainQuestionListFragment.class.getSimpleName() + String.valueOf(position));
        if (mRetainFrag == null) {
            mRetainFrag = new RetainQuestionListFragment();
            fm.beginTransaction().add(mRetainFrag, RetainQuestionListFragment.class.getSimpleName() + String.valueOf(position)).commit();
        }

        // Deferred work is replayed in a fixed order: the dismiss first so it cannot close a
        // prompt shown just after, then the no-network prompt in preference to the not-initialized
        // one, then the two delayed messages with their remaining time.
        if (mCallDismissOnAttach) {
            dismissProgressDialog();
        }
        if (mShowNoNetworkOnAttach) {
            showNoNetworkPrompt();
        } else if (mShowNotInitializedOnAttach) {
            showNotInitializedPrompt("from on attach");
        }
        if (mResumeRequestTokenMessageOnAttach) {
            resumeRequestTokenMessage(mRequestTokenStateManager.getRemainingTime(), mQuestionPhotoUrl);
        }
        if (mResumeSearchAnswersMessageOnAttach) {
            resumeSearchAnswersMessage(mSearchAnswersStateManager.getRemainingTime(), mQuestionId, mAnswerSearchToken);
        }
    }

    /**
     * Sets the geocoder, the page category and the typefaces; onCreate calls it before restoring
     * state so restored values win.
     */
    private void initData() {
        geocoder = new Geocoder(getActivity());

        position = getArguments().getInt(ARG_POSITION);

        mStatus = Question.Status.ALL;
        // A position outside the Categories array throws ArrayIndexOutOfBoundsException.
        mCategory = BrowseQuestionsActivity.Categories[position];
        this.category = mCategory.toString();

        AssetManager am = getActivity().getAssets();
        myriadproregularTypeface = Typeface.createFromAsset(am, "fonts/myriadproregular.otf");
        segoeuiTypeface = Typeface.createFromAsset(am, "fonts/segoeui.ttf");
        arialuniTypeface = Typeface.createFromAsset(am, "fonts/arialuni.ttf");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

		// The column count comes from resources and can differ by configuration; that is why
		// setCollectionViewSelectionFromTop scales positions by the previous and current column
		// counts.
		int displayCols = getResources().getInteger(R.integer.explore_1st_level_grid_columns);

        // The scroll listener gets the column count and 25; onCreateLoader multiplies its
        // getPageSize() by getDisplayCols() to get the items per page, and reaching the end calls
        // loadMore.
        mEndlessScrollListener = new ListViewEndlessScrollListener(displayCols, 25) {

            @Override
            public void onLoadMore() {
                QuestionsFragment.this.loadMore();
            }
        };

        // Dialog flags start clear and are overwritten below only when saved state exists.
        mPromptShown = false;
        mProgressShown = false;
        mConnectionChecked = false;

        // The handler must exist before the resume calls and the posted network prompt below use
        // it.
        mMainHandler = new MainHandler(Looper.getMainLooper());

        initData();

        if (savedInstanceState != null) {
            // Marks recreation; see the field for what it drives.
            mDestroyed = true;
            mText = savedInstanceState.getString(STATE_FILTER_TEXT, null);
            mStatus = Question.Status.valueOf(savedInstanceState.getString(STATE_FILTER_STATUS, mStatus.name()));
            mCategory = Question.Category.valueOf(savedInstanceState.getString(STATE_FILTER_CATEGORY, mCategory.name()));
            mDataRefresh = savedInstanceState.getBoolean(STATE_DATA_REFRESH, false);
            mScrollListenerStateBeforeRefresh = savedInstanceState.getBundle(STATE_SCROLL_LISTENER_BEFORE_REFRESH);
            mSlidingDrawerOpen = savedInstanceState.getBoolean(STATE_SLIDING_DRAWER_OPEN, false);
            mSwipeRefreshEnabled = savedInstanceState.getBoolean(STATE_SWIPE_REFRESH_ENABLED, true);
            mFirstVisiblePosition = savedInstanceState.getInt(STATE_FIRST_VISIBLE_POSITION, 0);

            mPromptShown = savedInstanceState.getBoolean(STATE_PROMPT_SHOWN, false);
            mProgressShown = savedInstanceState.getBoolean(STATE_PROGRESS_SHOWN, false);
            mPromptId = savedInstanceState.getByte(STATE_PROMPT_ID, (byte) 0x00);

            mQuestionsTaskRunning = savedInstanceState.getBoolean(STATE_QUESTIONS_TASK_RUNNING, false);

            mShowNoNetworkOnAttach = savedInstanceState.getBoolean(STATE_SHOW_NO_NETWORK_ON_ATTACH, false);
            mShowNotInitializedOnAttach = savedInstanceState.getBoolean(STATE_SHOW_NOT_INITIALIZED_ON_ATTACH, false);
            mCallDismissOnAttach = savedInstanceState.getBoolean(STATE_CALL_DISMISS_ON_ATTACH, false);
            mResumeRequestTokenMessageOnAttach = savedInstanceState.getBoolean(STATE_RESUME_REQUEST_TOKEN_MESSAGE_ON_ATTACH, false);
            mResumeSearchAnswersMessageOnAttach = savedInstanceState.getBoolean(STATE_RESUME_SEARCH_ANSWERS_MESSAGE_ON_ATTACH, false);
            mConnectionChecked = savedInstanceState.getBoolean(STATE_CONNECTION_CHECKED, false);

            // The scroll listener restores its page index and loading flags from the same Bundle
            // it wrote in onSaveInstanceState.
            mEndlessScrollListener.onRestoreInstanceState(savedInstanceState);

            mSelectedQuestionCategory = Question.Category.valueOf(savedInstanceState.getString(STATE_QUESTION_CATEGORY, Question.Category.ALL.name()));
            mQuestionPhotoPath = savedInstanceState.getString(STATE_QUESTION_PHOTO_PATH, null);
            mQuestionPhotoOrientation = savedInstanceState.getInt(STATE_QUESTION_PHOTO_ORIENTATION, 0);
            mQuestionPhotoMirror = savedInstanceState.getBoolean(STATE_QUESTION_PHOTO_MIRROR, false);

            mQuestionId = savedInstanceState.getString(STATE_QUESTION_ID, null);
            mQuestionPhotoUrl = savedInstanceState.getString(STATE_QUESTION_PHOTO_URL, null);
            mAnswerSearchToken = savedInstanceState.getString(STATE_ANSWER_SEARCH_TOKEN, null);
            mRequestTokenRepeatCount = savedInstanceState.getInt(STATE_REQUEST_TOKEN_REPEAT_COUNT, 0);
            mSearchAnswersRepeatCount = savedInstanceState.getInt(STATE_SEARCH_ANSWERS_REPEAT_COUNT, 0);
            mQuestionAnswerCount = savedInstanceState.getInt(STATE_QUESTION_ANSWER_COUNT, 0);
            mQuestionAnswerText = savedInstanceState.getString(STATE_QUESTION_ANSWER_TEXT, null);

            mUseFileForRequestTokenState = savedInstanceState.getBoolean(STATE_USE_FILE_FOR_REQUEST_TOKEN_STATE, true);
            mUseFileForSearchAnswersState = savedInstanceState.getBoolean(STATE_USE_FILE_FOR_SEARCH_ANSWERS_STATE, true);
        } else {
            // Only a fresh start reads the storage mode from the settings.
            mUseFileForRequestTokenState = SettingsActivity.getUseFileForTokenRequestState();
            mUseFileForSearchAnswersState = SettingsActivity.getUseFileForSearchAnswersState();
        }

        if (mUseFileForRequestTokenState) {
            File requestTokenStateFile = new File(Storage.getStateDirectory(getActivity()), STATE_REQUEST_TOKEN_FILE);
            mRequestTokenStateManager = new FileDelayedMessageStateManager(requestTokenStateFile.getAbsolutePath(), SettingsActivity.getTokenRequestRepeatInterval());
            // On a fresh start the file is reset so state left by an earlier run is not resumed;
            // on recreation it is read as saved in onDestroy.
            if (savedInstanceState == null) mRequestTokenStateManager.resetState();
            mRequestTokenStateManager.restoreState();
        } else {
            mRequestTokenStateManager = new BundleDelayedMessageStateManager(SettingsActivity.getTokenRequestRepeatInterval(),
                    STATE_KEY_REQUEST_TOKEN_PENDING, STATE_KEY_REQUEST_TOKEN_ELAPSED_TIME, STATE_KEY_REQUEST_TOKEN_TOTAL_TIME);
            // Bundle mode reads its pending flag and timing back from the saved instance state.
            mRequestTokenStateManager.restoreState(savedInstanceState);
        }

        if (mUseFileForSearchAnswersState) {
            File searchAnswersStateFile = new File(Storage.getStateDirectory(getActivity()), STATE_SEARCH_ANSWERS_FILE);
            mSearchAnswersStateManager = new FileDelayedMessageStateManager(searchAnswersStateFile.getAbsolutePath(), SettingsActivity.getSearchAnswersRepeatInterval());
            if (savedInstanceState == null) mSearchAnswersStateManager.resetState();
            mSearchAnswersStateManager.restoreState();
        } else {
            mSearchAnswersStateManager = new BundleDelayedMessageStateManager(SettingsActivity.getSearchAnswersRepeatInterval(),
                    STATE_KEY_SEARCH_ANSWERS_PENDING, STATE_KEY_SEARCH_ANSWERS_ELAPSED_TIME, STATE_KEY_SEARCH_ANSWERS_TOTAL_TIME);
            mSearchAnswersStateManager.restoreState(savedInstanceState);
        }

        // A delay still pending when the old instance went away is queued again for its remaining
        // time, with the URL, id and token restored above.
        if (mRequestTokenStateManager.getPending()) {
            resumeRequestTokenMessage(mRequestTokenStateManager.getRemainingTime(), mQuestionPhotoUrl);
        }
        if (mSearchAnswersStateManager.getPending()) {
            resumeSearchAnswersMessage(mSearchAnswersStateManager.getRemainingTime(), mQuestionId, mAnswerSearchToken);
        }

        Log.e(TAG, "QuestionsFragment.onCreate: mSlidingDrawerOpen => " + mSlidingDrawerOpen);
        if (!mConnectionChecked) {
            // Without a connection the prompt is shown and user setup is skipped; otherwise the
            // user is set up unless a prompt is recorded as shown.
            if (!NetworkUtils.checkConnection(getActivity())) {
                // posted: the support library creates a pager's page before it adds it (isAdded() is false here)
                mMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showNoNetworkPrompt();
                    }
                });
            } else {
                if (!mPromptShown) initCurrentUser();
            }
        } else {
            if (!mPromptShown) initCurrentUser();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the reload and settings items so the loading paths can disable and re-enable them;
        // they stay null until this runs, hence the null checks elsewhere.
        inflater.inflate(R.menu.browse_questions, menu);
        mItemRefresh = menu.findItem(R.id.menu_reload);
        mItemSettings = menu.findItem(R.id.menu_settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reload:
                // Reload runs the same refresh path as swipe refresh would through
                // requestDataRefresh.
                requestDataRefresh();
                return true;

            case R.id.menu_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_questions, container, false);
        mCollectionView = (CollectionView) root.findViewById(R.id.questions_collection_view);

        // The footer progress view is added to the grid and handed to the scroll listener, which
        // shows it while a further page loads.
        mLoadingProgressView = inflater.inflate(R.layout.loading_progress_view, mCollectionView, false);
        mCollectionView.addFooterView(mLoadingProgressView);
        mEndlessScrollListener.setLoadingProgressView(mLoadingProgressView);
        mCollectionView.setOnScrollListener(mEndlessScrollListener);

        mEmptyView = (TextView) root.findViewById(R.id.empty_text);
        mErrorView = (TextView) root.findViewById(R.id.error_text);
        mLoadingView = root.findViewById(R.id.loading);

        if (!mSelectedQuestionCategory.equals(Question.Category.valueOf(Question.Category.ALL.name()))) {
        }

        // After recreation a load may still be running. Loading more shows only the footer; a
        // refresh or filter reload shows the full loading view and hides the footer. In both cases
        // the menu and swipe refresh stay disabled until the result arrives.
        if (mEndlessScrollListener.isLoading()) {
            Log.e(TAG, "QuestionsFragment.onCreateView.1: mEndlessScrollListener.isLoading() == true");
            if (mEndlessScrollListener.isLoadingMore()) {
                Log.e(TAG, "QuestionsFragment.onCreateView.2: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true");
                hideLoadingView();
                if (mDataRefresh) {
                    Log.e(TAG, "QuestionsFragment.onCreateView.3: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true && mDataRefresh == true. Should never happen as loadingMore and refreshing are mutually exclusive!");

                } else {
                    Log.e(TAG, "QuestionsFragment.onCreateView.4: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true && mDataRefresh == false");
                    if (mItemRefresh != null) mItemRefresh.setEnabled(false);
                    if (mItemSettings != null) mItemSettings.setEnabled(false);
                    if (mItemAbout != null) mItemAbout.setEnabled(false);
                    ((BaseActivity) getActivity()).setSwipeRefreshLayoutEnabled(false);
                    hideLoadingView();
                    mLoadingProgressView.setVisibility(View.VISIBLE);
                }
            } else {
                Log.e(TAG, "QuestionsFragment.onCreateView.5: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == false");
                if (mDataRefresh) {
                    Log.e(TAG, "QuestionsFragment.onCreateView.6: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == false && mDataRefresh == true");
                    if (mItemRefresh != null) mItemRefresh.setEnabled(false);
                    if (mItemSettings != null) mItemSettings.setEnabled(false);
                    if (mItemAbout != null) mItemAbout.setEnabled(false);
                    ((BaseActivity) getActivity()).setSwipeRefreshLayoutEnabled(false);
                    mLoadingProgressView.setVisibility(View.GONE);
                    showLoadingView();
                } else {
                    Log.e(TAG, "QuestionsFragment.onCreateView.7: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == false && mDataRefresh == false");
                    if (mItemRefresh != null) mItemRefresh.setEnabled(false);
                    if (mItemSettings != null) mItemSettings.setEnabled(false);
                    if (mItemAbout != null) mItemAbout.setEnabled(false);
                    ((BaseActivity) getActivity()).setSwipeRefreshLayoutEnabled(false);
                    mLoadingProgressView.setVisibility(View.GONE);
                    showLoadingView();
                }
            }
        } else {
            Log.e(TAG, "QuestionsFragment.onCreateView.8: mEndlessScrollListener.isLoading() == false");
        }

        // Draws whatever list the retained fragment already holds, so a recreated page shows its
        // data at once.
        prepareCollectionView();

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After recreation the draft photo is decoded again from its saved path.
        if (mDestroyed && mQuestionPhotoPath != null && !TextUtils.isEmpty(mQuestionPhotoPath)) {
            DecodeTask task = new DecodeTask(mQuestionPhotoPath, mQuestionPhotoOrientation, mQuestionPhotoMirror);
            task.execute();
        }

        // initLoader reuses an existing loader with this id and redelivers its last result to
        // onLoadFinished, or creates one through onCreateLoader if none exists.
        getLoaderManager().initLoader(position, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recorded so onLoadFinished can tell a result that arrives after a pause; cleared with
        // mDestroyed.
        mPaused = true;
        if (mAddQuestionPhotoMenuPopup != null) mAddQuestionPhotoMenuPopup.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mUseFileForRequestTokenState) {
            mRequestTokenStateManager.setPending(mMainHandler.hasMessages(MSG_REQUEST_TOKEN));
        }
        if (mUseFileForSearchAnswersState) {
            mSearchAnswersStateManager.setPending(mMainHandler.hasMessages(MSG_SEARCH_ANSWERS));
        }

        // Clears every queued message so no delay fires into a destroyed fragment.
        mMainHandler.removeCallbacksAndMessages(null);

        if (mUseFileForRequestTokenState) {
            mRequestTokenStateManager.saveState();
        }
        if (mUseFileForSearchAnswersState) {
            mSearchAnswersStateManager.saveState();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FILTER_TEXT, mText);
        outState.putString(STATE_FILTER_STATUS, mStatus.name());
        outState.putString(STATE_FILTER_CATEGORY, mCategory.name());
        outState.putBoolean(STATE_DATA_REFRESH, mDataRefresh);
        outState.putBundle(STATE_SCROLL_LISTENER_BEFORE_REFRESH, mScrollListenerStateBeforeRefresh);
        outState.putBoolean(STATE_SWIPE_REFRESH_ENABLED, mSwipeRefreshEnabled);
        // The live grid position is saved rather than the field, so the restore lands where the
        // user last scrolled.
        outState.putInt(STATE_FIRST_VISIBLE_POSITION, mCollectionView.getFirstVisiblePosition());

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

        // The scroll listener writes its own keys into the same Bundle.
        mEndlessScrollListener.onSaveInstanceState(outState);

        outState.putString(STATE_QUESTION_CATEGORY, mSelectedQuestionCategory.name());
        outState.putString(STATE_QUESTION_PHOTO_PATH, mQuestionPhotoPath);
        outState.putInt(STATE_QUESTION_PHOTO_ORIENTATION, mQuestionPhotoOrientation);
        outState.putBoolean(STATE_QUESTION_PHOTO_MIRROR, mQuestionPhotoMirror);

        outState.putString(STATE_QUESTION_ID, mQuestionId);
        outState.putString(STATE_QUESTION_PHOTO_URL, mQuestionPhotoUrl);
        outState.putString(STATE_ANSWER_SEARCH_TOKEN, mAnswerSearchToken);
        outState.putInt(STATE_REQUEST_TOKEN_REPEAT_COUNT, mRequestTokenRepeatCount);
        outState.putInt(STATE_SEARCH_ANSWERS_REPEAT_COUNT, mSearchAnswersRepeatCount);
        outState.putInt(STATE_QUESTION_ANSWER_COUNT, mQuestionAnswerCount);
        outState.putString(STATE_QUESTION_ANSWER_TEXT, mQuestionAnswerText);

        outState.putBoolean(STATE_USE_FILE_FOR_REQUEST_TOKEN_STATE, mUseFileForRequestTokenState);
        outState.putBoolean(STATE_USE_FILE_FOR_SEARCH_ANSWERS_STATE, mUseFileForSearchAnswersState);

        // In Bundle mode the pending flag is taken from the handler queue at save time and stored
        // with the timing in outState.
        if (!mUseFileForRequestTokenState) {
            mRequestTokenStateManager.setPending(mMainHandler.hasMessages(MSG_REQUEST_TOKEN));
            mRequestTokenStateManager.saveState(outState);
        }
        if (!mUseFileForSearchAnswersState) {
            mSearchAnswersStateManager.setPending(mMainHandler.hasMessages(MSG_SEARCH_ANSWERS));
            mSearchAnswersStateManager.saveState(outState);
        }
    }

    private void onQuestionCategorySelected(Question.Category category) {
        if (mSelectedQuestionCategory != category) {
            mSelectedQuestionCategory = category;
        }
    }

    @Override
    public void onProgressDialogCancelClick(DialogFragment dialog) {
        // Only clears the flag; the dialog closes itself.
        if (mProgressShown) {
            mProgressShown = false;
        }
    }

    @Override
    public void onPromptDialogPositiveClick(byte promptId, DialogFragment dialog) {
        // The mPromptShown guard makes a second click on the same prompt do nothing; the id is
        // reset before acting.
        if (mPromptShown) {
            mPromptShown = false;
            mPromptId = 0;
            switch (promptId) {
                case PROMPT_NO_NETWORK:
                    break;

                case PROMPT_NOT_INITIALIZED:
                    break;

                case PROMPT_REQUEST_TOKEN:
                    // With the counter at 0, a failure of this single retry goes straight to the
                    // prompt branch in onPostExecute instead of retrying again.
                    mRequestTokenRepeatCount = 0;
                    Log.e(TAG, new StringBuilder(256)
                            .append("QuestionsFragment.onPromptDialogPositiveClick.PROMPT_REQUEST_TOKEN(): ")
                            .append("mRequestTokenRepeatCount => ")
                            .append(mRequestTokenRepeatCount)
                            .append(", mRequestTokenRepeatCount => ")
                            .append(mSearchAnswersRepeatCount)
                            .append(", mQuestionId => ")
                            .append(mQuestionId == null? "(null)" : mQuestionId)
                            .append(", mQuestionPhotoUrl => ")
                            .append(mQuestionPhotoUrl == null? "(null)" : mQuestionPhotoUrl)
                            .append(", mAnswerSearchToken => ")
                            .append(mAnswerSearchToken == null? "(null)" : mAnswerSearchToken)
                            .append(", calling => postRequestTokenMessage(mQuestionPhotoUrl)")
                            .toString());
                    postRequestTokenMessage(mQuestionPhotoUrl);
                    break;

                case PROMPT_SEARCH_ANSWERS:
                    // Same as the token retry: one attempt, then a prompt again on failure.
                    mSearchAnswersRepeatCount = 0;
                    Log.e(TAG, new StringBuilder(256)
                            .append("QuestionsFragment.onPromptDialogPositiveClick.PROMPT_SEARCH_ANSWERS(): ")
                            .append("mRequestTokenRepeatCount => ")
                            .append(mRequestTokenRepeatCount)
                            .append(", mRequestTokenRepeatCount => ")
                            .append(mSearchAnswersRepeatCount)
                            .append(", mQuestionId => ")
                            .append(mQuestionId == null? "(null)" : mQuestionId)
                            .append(", mQuestionPhotoUrl => ")
                            .append(mQuestionPhotoUrl == null? "(null)" : mQuestionPhotoUrl)
                            .append(", mAnswerSearchToken => ")
                            .append(mAnswerSearchToken == null? "(null)" : mAnswerSearchToken)
                            .append(", calling => postSearchAnswersMessage(mQuestionId, mAnswerSearchToken)")
                            .toString());
                    postSearchAnswersMessage(mQuestionId, mAnswerSearchToken);
                    break;

                case PROMPT_GOOGLE_ANSWER:
                    Log.e(TAG, new StringBuilder(256)
                            .append("QuestionsFragment.onPromptDialogPositiveClick.PROMPT_GOOGLE_ANSWER(): ")
                            .append("mQuestionAnswerCount => ")
                            .append(mQuestionAnswerCount)
                            .append(", mQuestionAnswerText => ")
                            .append(mQuestionAnswerText == null? "(null)" : mQuestionAnswerText)
                            .toString());
                    // Launches the web search with the stored answer text before that text is
                    // cleared.
                    searchGoogleWithAnswer();
                    mQuestionAnswerCount = 0;
                    mQuestionAnswerText = null;
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onPromptDialogNegativeClick(byte promptId, DialogFragment dialog) {
        // Same one-shot guard as the positive handler.
        if (mPromptShown) {
            mPromptShown = false;
            mPromptId = 0;
            switch (promptId) {
                case PROMPT_NO_NETWORK:
                    // The no-network and not-initialized prompts put their only label in the
                    // negative slot, so their button ends up here and closes the activity.
                    getActivity().finish();
                    break;

                case PROMPT_NOT_INITIALIZED:
                    getActivity().finish();
                    break;

                case PROMPT_REQUEST_TOKEN:
                    // Giving up on the token drops the photo URL, the counter and the persisted
                    // pending state, so a later recreation does not resume it.
                    mQuestionPhotoUrl = null;
                    mRequestTokenRepeatCount = 0;
                    mRequestTokenStateManager.resetState();
                    Log.e(TAG, new StringBuilder(256)
                            .append("QuestionsFragment.onPromptDialogNegativeClick.PROMPT_REQUEST_TOKEN(): ")
                            .append("mRequestTokenRepeatCount => ")
                            .append(mRequestTokenRepeatCount)
                            .append(", mRequestTokenRepeatCount => ")
                            .append(mSearchAnswersRepeatCount)
                            .append(", mQuestionId => ")
                            .append(mQuestionId == null? "(null)" : mQuestionId)
                            .append(", mQuestionPhotoUrl => ")
                            .append(mQuestionPhotoUrl == null? "(null)" : mQuestionPhotoUrl)
                            .append(", mAnswerSearchToken => ")
                            .append(mAnswerSearchToken == null? "(null)" : mAnswerSearchToken)
                            .toString());
                    break;

                case PROMPT_SEARCH_ANSWERS:
                    // Giving up on the search drops the question id, token, counter and persisted
                    // state.
                    mQuestionId = null;
                    mAnswerSearchToken = null;
                    mSearchAnswersRepeatCount = 0;
                    mSearchAnswersStateManager.resetState();
                    Log.e(TAG, new StringBuilder(256)
                            .append("QuestionsFragment.onPromptDialogNegativeClick.PROMPT_SEARCH_ANSWERS(): ")
                            .append("mRequestTokenRepeatCount => ")
                            .append(mRequestTokenRepeatCount)
                            .append(", mRequestTokenRepeatCount => ")
                            .append(mSearchAnswersRepeatCount)
                            .append(", mQuestionId => ")
                            .append(mQuestionId == null? "(null)" : mQuestionId)
                            .append(", mQuestionPhotoUrl => ")
                            .append(mQuestionPhotoUrl == null? "(null)" : mQuestionPhotoUrl)
                            .append(", mAnswerSearchToken => ")
                            .append(mAnswerSearchToken == null? "(null)" : mAnswerSearchToken)
                            .toString());
                    break;

                case PROMPT_GOOGLE_ANSWER:
                    // Declining the web search just forgets the found answer.
                    mQuestionAnswerCount = 0;
                    mQuestionAnswerText = null;
                    Log.e(TAG, new StringBuilder(256)
                            .append("QuestionsFragment.onPromptDialogPositiveClick.PROMPT_GOOGLE_ANSWER(): ")
                            .append("mQuestionAnswerCount => ")
                            .append(mQuestionAnswerCount)
                            .append(", mQuestionAnswerText => ")
                            .append(mQuestionAnswerText == null? "(null)" : mQuestionAnswerText)
                            .toString());
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows the dialog under the shared tag and keeps a reference to it, so dismissProgressDialog
     * closes this very dialog.
     */
    public void showProgressDialog(String title, String message, boolean cancellable) {
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(title, message, cancellable);
        progressDialog.setCancelable(cancellable);
        progressDialog.show(getActivity().getSupportFragmentManager(), "ProgressDialogFragment");
        mProgressDialog = progressDialog;
        mProgressShown = true;
    }

    /**
     * When detached the dismiss is deferred to onAttach; when attached the kept reference is
     * preferred and the tag lookup is the fallback.
     */
    public void dismissProgressDialog() {
        if (!isAdded()) {
            mCallDismissOnAttach = true;
        } else {
            mCallDismissOnAttach = false;
            // its own dialog: two pages that register the user at once show one each under the same tag
            ProgressDialogFragment progressDialog = mProgressDialog != null ? mProgressDialog : (ProgressDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
            mProgressDialog = null;
            mProgressShown = false;
        }
    }

    /**
     * An empty message changes nothing; otherwise the dialog found by tag gets the new text in its
     * text1 view.
     */
    public void updateProgressDialog(String message) {
        if (!TextUtils.isEmpty(message)) {
            ProgressDialogFragment progressDialog = (ProgressDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
            if (null != progressDialog) {
                TextView text1 = (TextView) progressDialog.getDialog().findViewById(R.id.text1);
                text1.setText(message);
                text1.invalidate();
            }
        }
    }

    /**
     * Records the prompt id and shown flag that the click handlers check.
     */
    public void showPromptDialog(byte promptId, String title, String message, String positiveTitle, String negativeTitle, boolean cancellable) {
        DialogFragment dialog = PromptDialogFragment.newInstance(promptId, title, message, positiveTitle, negativeTitle);
        dialog.setCancelable(cancellable);
        dialog.show(getActivity().getSupportFragmentManager(), "PromptDialogFragment");
        mPromptId = promptId;
        mPromptShown = true;
    }

    /**
     * Deferred to onAttach when not added; the dialog is not cancellable, so the user must press
     * its single button.
     */
    public void showNotInitializedPrompt(String message) {
        if (!isAdded()) {
            mShowNotInitializedOnAttach = true;
        } else {
            mShowNotInitializedOnAttach = false;
            String title = getResources().getString(R.string.app_name);
            String positiveTitle = null;
            String negativeTitle = getResources().getString(R.string.prompt_dialog_positive_action);
            showPromptDialog(PROMPT_NOT_INITIALIZED, title, message, positiveTitle, negativeTitle, false);
        }
    }

    /**
     * Same deferral and single button as the not-initialized prompt, with the no-network text.
     */
    public void showNoNetworkPrompt() {
        if (!isAdded()) {
            mShowNoNetworkOnAttach = true;
        } else {
            mShowNoNetworkOnAttach = false;
            String title = getResources().getString(R.string.app_name);
            String message = getResources().getString(R.string.no_network_connection_toast);
            String positiveTitle = null;
            String negativeTitle = getResources().getString(R.string.prompt_dialog_positive_action);
            showPromptDialog(PROMPT_NO_NETWORK, title, message, positiveTitle, negativeTitle, false);
        }
    }

    public void initCurrentUser() {
        // Signs up a user named after the installation id with the installation password when no
        // user is cached; if the name is taken, it logs in with the same values instead.
        if (ParseUser.getCurrentUser() == null) {
            String title = null;
            String message = getResources().getString(R.string.progress_dialog_message_initializing);
            // Not cancellable; every outcome below dismisses it.
            showProgressDialog(title, message, false);
            final ParseUser user = new ParseUser();
            final String installationId = UsearchApplication.getInstallationId();
            final String password = UsearchApplication.getInstallationPassword();
            user.setUsername(installationId);
            user.setPassword(password);
            // The installation type is stored as its enum ordinal.
            user.put("userType", UsearchApplication.getInstallationType().ordinal());
            user.signUpInBackground(new SignUpCallback() {

                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        if (Settings.getEnableLocalDatastore()) OfflineUtils.pinUserRelations(user);
                        dismissProgressDialog();
                    } else if (e.getCode() == ParseException.USERNAME_TAKEN) {
                        ParseUser.logInInBackground(installationId, password, new LogInCallback() {

                            @Override
                            public void done(ParseUser user, ParseException e) {
                                if (e == null && user != null) {
                                    if (Settings.getEnableLocalDatastore()) OfflineUtils.pinUserRelations(user);
                                    // After login the current installation is linked to the user
                                    // and saved in the background.
                                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                    installation.put("user", user);
                                    installation.saveInBackground(new SaveCallback() {

                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                dismissProgressDialog();
                                            } else {
                                                dismissProgressDialog();
                                                // A connection failure leads to the no-network
                                                // prompt; any other error is logged and shown with
                                                // its friendly message, or its raw message if none
                                                // exists.
                                                if (e.getCode() == ParseException.CONNECTION_FAILED) {
                                                    showNoNetworkPrompt();
                                                } else {
                                                    ErrorLogUtils.addErrorLog(TAG, "QuestionsFragment.initCurrentUser.1", e);
                                                    String friendlyMessage = ErrorLogUtils.getFriendlyMessage(getActivity(), e.getCode());
                                                    showNotInitializedPrompt(friendlyMessage == null?  e.getMessage() : friendlyMessage);
                                                }
                                            }
                                        }
                                    });
                                } else if (e == null) {
                                    // No error and no user: only the dialog is closed.
                                    dismissProgressDialog();
                                } else {
                                    dismissProgressDialog();
                                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                                        showNoNetworkPrompt();
                                    } else {
                                        ErrorLogUtils.addErrorLog(TAG, "QuestionsFragment.initCurrentUser.2", e);
                                        String friendlyMessage = ErrorLogUtils.getFriendlyMessage(getActivity(), e.getCode());
                                        showNotInitializedPrompt(friendlyMessage == null?  e.getMessage() : friendlyMessage);
                                    }
                                }
                            }
                        });
                    } else {
                        dismissProgressDialog();
                        if (e.getCode() == ParseException.CONNECTION_FAILED) {
                            showNoNetworkPrompt();
                        } else {
                            ErrorLogUtils.addErrorLog(TAG, "QuestionsFragment.initCurrentUser.3", e);
                            String friendlyMessage = ErrorLogUtils.getFriendlyMessage(getActivity(), e.getCode());
                            showNotInitializedPrompt(friendlyMessage == null?  e.getMessage() : friendlyMessage);
                        }
                    }
                }
            });
        } else {
            // With a cached user only the local pinning runs, and only if the local datastore is
            // enabled.
            if (Settings.getEnableLocalDatastore()) OfflineUtils.pinUserRelations(ParseUser.getCurrentUser());
        }
    }

    public boolean canCollectionViewScrollUp() {
        // Direction -1 asks whether the grid can scroll toward its top.
        return ViewCompat.canScrollVertically(mCollectionView, -1);
    }

    public void setContentTopClearance(int topClearance) {
        mCollectionView.setContentTopClearance(topClearance);
    }

    public void setContentBottomClearance(int bottomClearance) {
        mCollectionView.setContentBottomClearance(bottomClearance);
    }

    /**
     * Resets the scroll listener to page -1, so the next loader gets page index 0 and skips
     * nothing. mDataRefresh is set so the result replaces the list and notifies the host.
     */
    public void requestDataRefresh() {
        Log.e(TAG, "QuestionsFragment.requestDataRefresh");
        if (mItemRefresh != null) mItemRefresh.setEnabled(false);
        if (mItemSettings != null) mItemSettings.setEnabled(false);
        if (mItemAbout != null) mItemAbout.setEnabled(false);
        showLoadingView();
        mDataRefresh = true;
        // Snapshot taken before the reset, so a failed refresh can restore the old page index and
        // flags.
        mScrollListenerStateBeforeRefresh = mEndlessScrollListener.onSaveInstanceState();
        mEndlessScrollListener.setMoreItems(false);
        mEndlessScrollListener.setCurrentPage(-1);
        mEndlessScrollListener.setLoading(true);
        mEndlessScrollListener.setLoadingMore(false);
        mFirstVisiblePosition = mCollectionView.getFirstVisiblePosition();
        // restartLoader drops the current loader so onCreateLoader builds a new one with the reset
        // skip value.
        getLoaderManager().restartLoader(position, null, this);
    }

    /**
     * Same reset as a refresh with a new status and category, but mDataRefresh stays false, so the
     * result takes the non-refresh branch and onDataRefreshFinished is not called.
     */
    public void setFilterAndReload(Question.Status status, Question.Category category) {
        Log.e(TAG, new StringBuilder(128)
                .append("QuestionsFragment.setFilterAndReload: ")
                .append("status => ")
                .append(status.toString())
                .append(", category => ")
                .append(category.toString())
                .toString());
        mStatus = status;
        mCategory = category;
        if (mItemRefresh != null) mItemRefresh.setEnabled(false);
        if (mItemSettings != null) mItemSettings.setEnabled(false);
        if (mItemAbout != null) mItemAbout.setEnabled(false);
        showLoadingView();
        mDataRefresh = false;
        mScrollListenerStateBeforeRefresh = mEndlessScrollListener.onSaveInstanceState();
        mEndlessScrollListener.setMoreItems(false);
        mEndlessScrollListener.setCurrentPage(-1);
        mEndlessScrollListener.setLoading(true);
        mEndlessScrollListener.setLoadingMore(false);
        mFirstVisiblePosition = mCollectionView.getFirstVisiblePosition();
        getLoaderManager().restartLoader(position, null, this);
    }

    /**
     * Same reload with the current filter unchanged.
     */
    public void setFilterAndReload() {
        if (mItemRefresh != null) mItemRefresh.setEnabled(false);
        if (mItemSettings != null) mItemSettings.setEnabled(false);
        if (mItemAbout != null) mItemAbout.setEnabled(false);
        showLoadingView();
        mDataRefresh = false;
        mScrollListenerStateBeforeRefresh = mEndlessScrollListener.onSaveInstanceState();
        mEndlessScrollListener.setMoreItems(false);
        mEndlessScrollListener.setCurrentPage(-1);
        mEndlessScrollListener.setLoading(true);
        mEndlessScrollListener.setLoadingMore(false);
        mFirstVisiblePosition = mCollectionView.getFirstVisiblePosition();
        getLoaderManager().restartLoader(position, null, this);
    }

    public void animateReload() {
        // Starts fully transparent and fades to opaque over ANIM_DURATION with a decelerating
        // curve.
        mCollectionView.setAlpha(0);
        mCollectionView
                .animate()
                .alpha(1)
                .setDuration(ANIM_DURATION)
                .setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Leaves the page index as it is, so the new loader asks for the next page; the scroll
     * listener's own loading flags decide that onLoadFinished appends.
     */
    public void loadMore() {
        Log.e(TAG, "QuestionsFragment.loadMore");
        hideLoadingView();
        if (mItemRefresh != null) mItemRefresh.setEnabled(false);
        if (mItemSettings != null) mItemSettings.setEnabled(false);
        if (mItemAbout != null) mItemAbout.setEnabled(false);
        mDataRefresh = false;
        mFirstVisiblePosition = mCollectionView.getFirstVisiblePosition();
        getLoaderManager().restartLoader(position, null, this);
    }

    @Override
    public Loader<List<Question>> onCreateLoader(int id, Bundle args) {
        int position = this.position;
        int pageIndex = mEndlessScrollListener.getCurrentPage() + 1;
        int rowsInPage = mEndlessScrollListener.getPageSize();
        int columnsInRow = mEndlessScrollListener.getDisplayCols();
        int itemsInPage = rowsInPage * columnsInRow;
        int itemsToSkip = pageIndex * itemsInPage;
        return new QuestionListLoader(getActivity(), itemsToSkip, itemsInPage, mText, mStatus, mCategory);
    }

    @Override
    public void onLoadFinished(Loader<List<Question>> loader, List<Question> questions) {
        int id = loader.getId();
        // Results from loaders with another id are ignored.
        if (id == position) {
            if (mEndlessScrollListener.isLoading()) {
                Log.e(TAG, "QuestionsFragment.onLoadFinished.1: mEndlessScrollListener.isLoading() == true");
                if (mEndlessScrollListener.isLoadingMore()) {
                    Log.e(TAG, "QuestionsFragment.onLoadFinished.2: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true");
                    if (mDataRefresh) {
                        Log.e(TAG, "QuestionsFragment.onLoadFinished.3: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true && mDataRefresh == true. Should never happen as loadingMore and refreshing are mutually exclusive!");

                    } else {
                        Log.e(TAG, "QuestionsFragment.onLoadFinished.4: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true && mDataRefresh == false");
                        // A page while loading more is appended to the retained list rather than
                        // replacing it.
                        if (questions != null) {
                            int pageIndex = mEndlessScrollListener.getCurrentPage() + 1;
                            int rowsInPage = mEndlessScrollListener.getPageSize();
                            int columnsInRow = mEndlessScrollListener.getDisplayCols();
                            int itemsInPage = rowsInPage * columnsInRow;
                            boolean moreItems = false;
                            // A full page means more may follow: with 50 items per page, 50
                            // results keep loading on and 37 stop it.
                            if (questions.size() == itemsInPage) {
                                moreItems = true;
                            }
                            mPageQuestions = questions;
                            addPageToCollectionView();
                            mEndlessScrollListener.onLoadDone(moreItems);
                            // Emptiness is judged on the whole accumulated list, not on this page.
                            if (mRetainFrag.getQuestionsSize() > 0) {
                            } else {
                                showEmptyView();
                            }
                        } else {
                            // A failed page keeps what was already loaded and scrolls back; the
                            // error view appears only if no list was ever loaded.
                            mEndlessScrollListener.onLoadError();
                            if (mRetainFrag.getQuestions() != null) {
                                if (mRetainFrag.getQuestionsSize() > 0) {
                                    setCollectionViewSelectionFromTop();
                                } else {
                                    showEmptyView();
                                }
                            } else {
                                showErrorView(((QuestionListLoader) loader).getError());
                            }
                        }
                        // Each finished branch re-enables the menu and puts swipe refresh back to
                        // its saved setting.
                        if (mItemRefresh != null) mItemRefresh.setEnabled(true);
                        if (mItemSettings != null) mItemSettings.setEnabled(true);
                        if (mItemAbout != null) mItemAbout.setEnabled(true);
                        ((BaseActivity) getActivity()).setSwipeRefreshLayoutEnabled(mSwipeRefreshEnabled);
                    }
                } else {
                    Log.e(TAG, "QuestionsFragment.onLoadFinished.5: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == false");
                    if (mDataRefresh) {
                        Log.e(TAG, "QuestionsFragment.onLoadFinished.6: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == false && mDataRefresh == true");
                        if (questions != null) {
                            int pageIndex = mEndlessScrollListener.getCurrentPage() + 1;
                            int rowsInPage = mEndlessScrollListener.getPageSize();
                            int columnsInRow = mEndlessScrollListener.getDisplayCols();
                            int itemsInPage = rowsInPage * columnsInRow;
                            boolean moreItems = false;
                            if (questions.size() == itemsInPage) {
                                moreItems = true;
                            }
                            // A refresh replaces the whole list and rebuilds the inventory from
                            // it.
                            mRetainFrag.setQuestions(questions);
                            prepareCollectionView();
                            mEndlessScrollListener.onLoadDone(moreItems);
                            if (questions.size() > 0) {
                                hideLoadingView();
                            } else {
                                showEmptyView();
                            }
                        } else {
                            mEndlessScrollListener.onLoadError();
                            // The snapshot from requestDataRefresh puts the page index and flags
                            // back as they were before the refresh.
                            mEndlessScrollListener.onRestoreInstanceState(mScrollListenerStateBeforeRefresh);
                            mScrollListenerStateBeforeRefresh = null;
                            if (mRetainFrag.getQuestions() != null) {
                                if (mRetainFrag.getQuestionsSize() > 0) {
                                    hideLoadingView();
                                    setCollectionViewSelectionFromTop();
                                } else {
                                    showEmptyView();
                                }
                            } else {
                                showErrorView(((QuestionListLoader) loader).getError());
                            }
                        }
                        mDataRefresh = false;
                        if (mItemRefresh != null) mItemRefresh.setEnabled(true);
                        if (mItemSettings != null) mItemSettings.setEnabled(true);
                        if (mItemAbout != null) mItemAbout.setEnabled(true);
                            ((BaseActivity) getActivity()).setSwipeRefreshLayoutEnabled(mSwipeRefreshEnabled);
                        // Tells the host the refresh is over, whether it succeeded or failed.
                        mCallbacks.onDataRefreshFinished();
                    } else {
                        Log.e(TAG, "QuestionsFragment.onLoadFinished.7: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == false && mDataRefresh == false");
                        if (questions != null) {
                            int pageIndex = mEndlessScrollListener.getCurrentPage() + 1;
                            int rowsInPage = mEndlessScrollListener.getPageSize();
                            int columnsInRow = mEndlessScrollListener.getDisplayCols();
                            int itemsInPage = rowsInPage * columnsInRow;
                            boolean moreItems = false;
                            if (questions.size() == itemsInPage) {
                                moreItems = true;
                            }
                            // A filter reload also replaces the list, like a refresh.
                            mRetainFrag.setQuestions(questions);
                            prepareCollectionView();
                            mEndlessScrollListener.onLoadDone(moreItems);
                            if (questions.size() > 0) {
                                hideLoadingView();
                            } else {
                                showEmptyView();
                            }
                        } else {
                            mEndlessScrollListener.onLoadError();
                            // The snapshot is restored only if one exists, then discarded either
                            // way.
                            if (mScrollListenerStateBeforeRefresh != null) {
                                mEndlessScrollListener.onRestoreInstanceState(mScrollListenerStateBeforeRefresh);
                            }
                            mScrollListenerStateBeforeRefresh = null;
                            if (mRetainFrag.getQuestions() != null) {
                                if (mRetainFrag.getQuestionsSize() > 0) {
                                    hideLoadingView();
                                    setCollectionViewSelectionFromTop();
                                } else {
                                    showEmptyView();
                                }
                            } else {
                                showErrorView(((QuestionListLoader) loader).getError());
                            }
                        }
                        if (mItemRefresh != null) mItemRefresh.setEnabled(true);
                        if (mItemSettings != null) mItemSettings.setEnabled(true);
                        if (mItemAbout != null) mItemAbout.setEnabled(true);
                            ((BaseActivity) getActivity()).setSwipeRefreshLayoutEnabled(mSwipeRefreshEnabled);
                    }
                }
            } else {
                Log.e(TAG, new StringBuilder(128)
                        .append("QuestionsFragment.onLoadFinished.8: mEndlessScrollListener.isLoading() == false, ")
                        .append("(mRetainFrag.getAnswers() == null) => ")
                        .append(mRetainFrag.getQuestions() == null)
                        .append(", mRetainFrag.getAnswersSize() => ")
                        .append(mRetainFrag.getQuestionsSize())
                        .toString());
                // Not loading means a cached result was redelivered, e.g. by initLoader after
                // recreation; the grid is redrawn from the retained list without touching it.
                if (mDestroyed) {
                    if (mPaused) {
                    } else {
                    }
                    if (mRetainFrag.getQuestions() != null) {
                        if (mRetainFrag.getQuestionsSize() > 0) {
                            setCollectionViewSelectionFromTop();
                        } else {
                            showEmptyView();
                        }
                    }
                } else {
                    if (mPaused) {
                    } else {
                    }
                }
            }
            // Any result for this page ends the recreation state.
            mDestroyed = false;
            mPaused = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Question>> loader) {
    }

    private void setCollectionViewSelectionFromTop() {
        // Scales the old position by the column change, truncating: position 21 with 2 old columns
        // and 4 new gives 21 × 0.5 = 10. A previous column count of 0 or less uses the position
        // unchanged.
        int previousFirstVisiblePosition = mFirstVisiblePosition;
        int previousCols = mEndlessScrollListener.getPreviousCols();
        int displayCols = mEndlessScrollListener.getDisplayCols();
        int selectionTop = previousCols <= 0? previousFirstVisiblePosition : (int) (previousFirstVisiblePosition * ((float) previousCols/(float) displayCols));
        mCollectionView.setSelectionFromTop(selectionTop, 0);
    }

    private boolean pageExists(int pageIndex, int itemsInPage) {
        boolean exists = false;
        List<Question> questions = mRetainFrag.getQuestions();
        if (questions != null && pageIndex != -1) {
            int startIndex = pageIndex * itemsInPage;
            int endIndex = startIndex + (itemsInPage - 1);
            if (endIndex < questions.size()) {
                exists = true;
            }
        }
        return exists;
    }

    private void prepareCollectionView() {
        // Nothing is drawn until a list exists. An empty list still gets an empty inventory so the
        // grid clears, and after recreation the scroll position is restored.
        if (mRetainFrag.getQuestions() != null) {
            int itemCount = mRetainFrag.getQuestions().size();
            CollectionView.Inventory inv;
            if (itemCount == 0) {
                inv = new CollectionView.Inventory();
            } else {
                inv = prepareInventory();
            }
            mCollectionView.setCollectionAdapter(this);
            mCollectionView.updateInventory(inv, false);

            if (itemCount > 0 && mDestroyed) {
                setCollectionViewSelectionFromTop();
            }
        }
    }

    private void addPageToCollectionView() {
        // An empty page is dropped. Otherwise its group must be built before addAll, since
        // addPageToInventory numbers the new items from the list's current size.
        if (mRetainFrag.getQuestions() != null && mPageQuestions != null) {
            if (mPageQuestions.size() == 0) {
                mPageQuestions = null;
            } else {
                CollectionView.InventoryGroup grp = addPageToInventory();
                // The grid's state is saved before the inventory update and restored after it, so
                // appending does not move the scroll position.
                Parcelable state = mCollectionView.onSaveInstanceState();
                mRetainFrag.getQuestions().addAll(mPageQuestions);
                mPageQuestions = null;
                mCollectionView.getInventory().addGroup(grp);
                mCollectionView.updateInventory(mCollectionView.getInventory(), false);
                if (state != null) {
                    mCollectionView.onRestoreInstanceState(state);
                }
            }
        }
    }

    /**
     * Each of these helpers sets all three status views, so only the one named, or none, stays
     * visible.
     */
    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        mEmptyView.setText(R.string.no_matching_questions);
        mEmptyView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    private void hideLoadingView() {
        mLoadingView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
    }

    private void showLoadingView() {
        mLoadingView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
    }

    private void hideErrorView() {
        mErrorView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * A ParseException gets the friendly text for its code; if there is none, the exception's own
     * message is shown.
     */
    private void showErrorView(Exception error) {
        String friendlyMessage = error.getMessage();
        if (error instanceof ParseException) {
            friendlyMessage = ErrorLogUtils.getFriendlyMessage(getActivity(), ((ParseException) error).getCode());
        }
        mErrorView.setText(friendlyMessage == null?  error.getMessage() : friendlyMessage);
        mErrorView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    private CollectionView.Inventory prepareInventory() {
        // One headerless group holding every retained question, with data indices 0 to size-1, so
        // item n binds question n.
        final CollectionView.InventoryGroup group = new CollectionView.InventoryGroup(mNextGroupId++);
        group.setDisplayCols(mEndlessScrollListener.getDisplayCols());
        group.setShowHeader(false);
        group.setHeaderLabel("");
        int dataIndex = 0;
        for (@SuppressWarnings("unused") Question question : mRetainFrag.getQuestions()) {
            group.addItemWithCustomDataIndex(dataIndex++);
        }
        CollectionView.Inventory inventory = new CollectionView.Inventory();
        inventory.addGroup(group);

        return inventory;
    }

    private CollectionView.InventoryGroup addPageToInventory() {
        // New items take data indices from the current list size onward: with 50 loaded and a page
        // of 50, they get 50 to 99, matching their places after addAll.
        final CollectionView.InventoryGroup group = new CollectionView.InventoryGroup(mNextGroupId++);
        group.setDisplayCols(mEndlessScrollListener.getDisplayCols());
        group.setShowHeader(false);
        group.setHeaderLabel("");
        // new items continue the data indices after the already loaded questions
        int dataIndex = mRetainFrag.getQuestions().size();
        for (@SuppressWarnings("unused") Question question : mPageQuestions) {
            group.addItemWithCustomDataIndex(dataIndex++);
        }

        return group;
    }

    @Override
    public View newCollectionHeaderView(Context context, ViewGroup parent) {
        // Header view for a group; groups here hide their header.
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(R.layout.list_item_explore_header, parent, false);
    }

    @Override
    public void bindCollectionHeaderView(Context context, View view, int groupId, String groupLabel) {
        // The label is set only if the layout has a text1 view.
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        if (tv != null) tv.setText(groupLabel);
    }

    @Override
    public View newCollectionItemView(Context context, int groupId, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(R.layout.list_item_question, parent, false);
    }

    @Override
    public void bindCollectionItemView(Context context, View view, int groupId, int indexInGroup, final int dataIndex, Object tag) {

        if (mRetainFrag.getQuestions() == null || (dataIndex < 0 || dataIndex >= mRetainFrag.getQuestions().size())) {
            return;
        }
        final Question q = mRetainFrag.getQuestions().get(dataIndex);

        final String id = q.getObjectId();
        final String text = q.getText();
        final String category = q.getCategory();
        int categoryColor = q.getCategoryColor();
        // A stored color of 0 means none was computed yet; setCategoryColor derives it from the
        // category and returns it.
        if (categoryColor == 0) categoryColor = q.setCategoryColor(category);
        final boolean answered = q.getAnswered();
        final String imageUrl = q.getImageUrl();
        final long answerCount = q.getAnswerCount().longValue();
        final Date createdAt = q.getCreatedAt();
        final long subscribes = q.getSubscribes().longValue();
        final long flags = q.getFlags().longValue();
        final boolean subscribed = q.getSubscribed();
        final boolean flagged = q.getFlagged();
        final int dataPos = dataIndex;

        String location = q.getLocationText(geocoder);

        TextView titleView = (TextView) view.findViewById(R.id.question_title);
        TextView subtitleView = (TextView) view.findViewById(R.id.question_subtitle);
        TextView categoryView = (TextView) view.findViewById(R.id.question_category);

        View boxView = view.findViewById(R.id.info_box);
        View questionTargetView = view.findViewById(R.id.question_target);
        TextView answerCountChipView = (TextView) view.findViewById(R.id.answer_count);
        TextView categoryChipView = (TextView) view.findViewById(R.id.category);
        TextView subscribeChipView = (TextView) view.findViewById(R.id.subscribe);
        // The chip views are stored on the Question, so a later subscribe or flag result can
        // update the visible chip without a rebind.
        q.setSubscribesView(subscribeChipView);
        TextView flagChipView = (TextView) view.findViewById(R.id.flag);
        q.setFlagsView(flagChipView);

        final ImageView photoView = (ImageView) view.findViewById(R.id.question_photo);
        final RelativeLayout photoViewLayout = (RelativeLayout) view.findViewById(R.id.question_photo_layout);
        photoView.setScaleType(ImageView.ScaleType.FIT_XY);
        TextView locationView = (TextView) view.findViewById(R.id.question_location);

        // The category color is adjusted for the default background before it is used as text and
        // box color.
        categoryColor = UIUtils.scaleCategoryColorToDefaultBG(categoryColor);
        categoryView.setTextColor(categoryColor);
    	// Glide loads the URL fitted and cross-faded; without a URL the image and its click
    	// listener are cleared so a recycled cell does not keep old ones.
    	if (!TextUtils.isEmpty(imageUrl)) {
			Glide.with(this).load(imageUrl).fitCenter().crossFade().into(photoView);
    	} else {
            photoView.setImageDrawable(null);
            photoView.setOnClickListener(null);
    	}
    	
        if (text == null) {
            titleView.setText("?");
        } else {
            titleView.setText(text);
        }
        // Creation time as a relative span at minute resolution, abbreviated and upper-cased.
        subtitleView.setText(DateUtils.getRelativeTimeSpanString(q.getCreatedAt().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString().toUpperCase());
        categoryView.setText(category);
        categoryView.setVisibility(View.VISIBLE);
        
        // Counts are formatted with the file size formatter, then runs of ".0" and the letter B
        // are stripped, so a result such as "2.0 KB" becomes "2 K".
        subscribeChipView.setText(Formatter.formatShortFileSize(getActivity(), subscribes).replaceAll("\\.0+","").replaceAll("[Bb]", ""));
        if (subscribed) {
        	subscribeChipView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_important_hover, 0, 0, 0);        	
        } else {
        	subscribeChipView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_important, 0, 0, 0);            	
        }
        subscribeChipView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The subscribed state is read when the chip is clicked, not when it was bound, so
				// the task gets the current value.
				addQuestionsTaskFragment(QuestionsTaskFragment.TASK_TOGGLE_SUBSCRIBE, dataPos, id, q.getSubscribed());
			}
        });
        flagChipView.setText(Formatter.formatShortFileSize(getActivity(), flags).replaceAll("\\.0+","").replaceAll("[Bb]", ""));
        if (flagged) {
        	flagChipView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_flag_hover_b1, 0, 0, 0);        	
        } else {
        	flagChipView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_flag1, 0, 0, 0);            	
        }
        flagChipView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts a flag toggle for this row; onPostExecute updates the question at the
				// same data index.
				addQuestionsTaskFragment(QuestionsTaskFragment.TASK_TOGGLE_FLAG, dataPos, id);
			}
        });
        answerCountChipView.setText(Formatter.formatShortFileSize(getActivity(), answerCount).replaceAll("\\.0+","").replaceAll("[Bb]", "") + " " + "ANSWERS");
        locationView.setText(location);
        categoryChipView.setText(category);
        if (position == -1) {
            boxView.setBackgroundColor(categoryColor);
        }
        questionTargetView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Passes the photo view along with the question to the host.
                mCallbacks.onQuestionSelected(q, photoView);
            }
        });


        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width is half the screen width and height keeps a 1.33 ratio: 1080 pixels gives 540 by
        // 406.
        int width = size.x / 2;
        int height = (int) (width/1.33);

        ViewGroup.LayoutParams lp = photoView.getLayoutParams();
        lp.height = height;
        lp.width = width;
        photoView.setLayoutParams(lp);

        lp = photoViewLayout.getLayoutParams();
        lp.height = height;
        lp.width = width;
        photoViewLayout.setLayoutParams(lp);

        categoryView.setTypeface(arialuniTypeface);
        titleView.setTypeface(myriadproregularTypeface);
        subtitleView.setTypeface(segoeuiTypeface);
        answerCountChipView.setTypeface(segoeuiTypeface);
        locationView.setTypeface(segoeuiTypeface);

    }

    private void onToggleSubscription(final int dataIndex) {
        String title = null;
        String message = getResources().getString(R.string.toggle_subscription_progress_message);
        showProgressDialog(title, message, false);
        final Question q = mRetainFrag.getQuestions().get(dataIndex);
        if (q.getSubscribed()) {
            ParsePush.unsubscribeInBackground(new StringBuffer().append("q").append(q.getObjectId()).toString(), new SaveCallback() {

                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        q.setSubscribed(false);
                        Log.e(TAG, "QuestionsFragment.onToggleSubscription(): successfully unsubscribed from the broadcast channel.");
                        Activity parent = getActivity();
                        if (parent != null) {
                            Toast.makeText(parent, parent.getString(R.string.subscription_removed_toast), Toast.LENGTH_LONG).show();
                        }
                        mCollectionView.notifyAdapterDataSetChanged();
                    } else {
                        ErrorLogUtils.addErrorLog(TAG, "QuestionsFragment.onToggleSubscription(): failed to unsubscribe from push.", e);
                        Log.e(TAG, "QuestionsFragment.onToggleSubscription(): failed to unsubscribe from push.", e);
                        Activity parent = getActivity();
                        if (parent != null) {
                            String friendlyMessage = ErrorLogUtils.getFriendlyMessage(parent, e.getCode());
                            Toast.makeText(parent, friendlyMessage == null?  e.getMessage() : friendlyMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    dismissProgressDialog();
                }
            });
        } else {
            ParsePush.subscribeInBackground(new StringBuffer().append("q").append(q.getObjectId()).toString(), new SaveCallback() {

                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        q.setSubscribed(true);
                        Log.e(TAG, "QuestionsFragment.onToggleSubscription(): successfully subscribed to the broadcast channel.");
                        Activity parent = getActivity();
                        if (parent != null) {
                            Toast.makeText(parent, parent.getString(R.string.subscription_added_toast), Toast.LENGTH_LONG).show();
                        }
                        mCollectionView.notifyAdapterDataSetChanged();
                    } else {
                        ErrorLogUtils.addErrorLog(TAG, "QuestionsFragment.onToggleSubscription(): failed to subscribe for push.", e);
                        Log.e(TAG, "QuestionsFragment.onToggleSubscription(): failed to subscribe for push.", e);
                        Activity parent = getActivity();
                        if (parent != null) {
                            String friendlyMessage = ErrorLogUtils.getFriendlyMessage(parent, e.getCode());
                            Toast.makeText(parent, friendlyMessage == null?  e.getMessage() : friendlyMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    dismissProgressDialog();
                }
            });
        }
    }
    
    private void onPhotoClick(final int dataIndex) {
        Intent intent = new Intent(getActivity(), FilmStripActivity.class);
        Question q = mRetainFrag.getQuestions().get(dataIndex);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_OBJECT_ID", q.getObjectId());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY", q.getCategory());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY_COLOR", q.getCategoryColor());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_TEXT", q.getText());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_ANSWERED", q.getAnswered());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_URL", q.getImageUrl());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_ORIENTATION", q.getImageOrientation());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_MIRROR", q.getImageIsMirror());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", q.getAnswerCount().longValue());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CREATED_AT", q.getCreatedAt().getTime());
        startActivity(intent);
    }
    
    private void searchGoogleWithAnswer() {
        Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
        search.putExtra(SearchManager.QUERY, mQuestionAnswerText);
        startActivity(search);
    }
    
    public void clearQuestionPhoto() {
        // Deletes the draft photo file, if a path is set, and resets all three photo fields.
        if (mQuestionPhotoPath != null && !TextUtils.isEmpty(mQuestionPhotoPath)) {
            File photoFile = new File(mQuestionPhotoPath);
            photoFile.delete();
        }
        mQuestionPhotoPath = null;
        mQuestionPhotoOrientation = 0;
        mQuestionPhotoMirror = false;
    }
    
    public void clearQuestionCategory() {
    	// Resets the draft category to ALL, the value that means none chosen.
    	mSelectedQuestionCategory = Question.Category.valueOf(Question.Category.ALL.name());
    }

    public void clearQuestionText() {
    }
    
	/**
	 * Resets the draft through the three clear methods; onPostExecute calls it after a question is
	 * added.
	 */
	public void clearNewQuestion() {
		clearQuestionPhoto();
		clearQuestionCategory();
		clearQuestionText();
	}
	
    public void setActionSendEnabled(String qText, String qPhotoPath, Question.Category qCategory) {
        if (!TextUtils.isEmpty(qText.trim())
                && qPhotoPath != null && !TextUtils.isEmpty(qPhotoPath)
                && !qCategory.equals(Question.Category.valueOf(Question.Category.ALL.name()))) {
        } else {
        }
    }
	
	/**
	 * Schedules a token request after the configured repeat interval, replacing any queued one.
	 * The start time is recorded first so the state manager can later report the remaining time.
	 */
	public void postRequestTokenMessage(String photoUrl) {
		Bundle data = new Bundle();
		data.putString("photoUrl", photoUrl);
		Message msg = mMainHandler.obtainMessage(QuestionsFragment.MSG_REQUEST_TOKEN);
		msg.setData(data);
		mMainHandler.removeMessages(QuestionsFragment.MSG_REQUEST_TOKEN);
		mRequestTokenStateManager.setStartTime(System.currentTimeMillis());
		mMainHandler.sendMessageDelayed(msg, mRequestTokenStateManager.getRepeatIntervalMs());
        Log.e(TAG, new StringBuilder(128)
                .append("QuestionsFragment.postRequestTokenMessage(): ")
                .append("photoUrl => ")
                .append(photoUrl)
                .append(", message => ")
                .append(msg.toString())
                .append(", startTime => ")
                .append(mRequestTokenStateManager.getStartTime())
                .toString());
		// The countdown text shows whole seconds by integer division: 30000 ms gives 30, 45500 ms
		// gives 45.
		showProgressDialog(null, String.format(getResources().getString(R.string.pause_toast), mRequestTokenStateManager.getRepeatIntervalMs() / MS_PER_SECOND), false);
	}

	/**
	 * Queues the request again for the given remaining delay. When not added, it defers to
	 * onAttach; while a task is running it queues nothing.
	 */
	public void resumeRequestTokenMessage(long delay, String photoUrl) {
		if (!isAdded()) {
			mResumeRequestTokenMessageOnAttach = true;
		} else {
			mResumeRequestTokenMessageOnAttach = false;
			if (!mQuestionsTaskRunning) {
				Bundle data = new Bundle();
				data.putString("photoUrl", photoUrl);
				Message msg = mMainHandler.obtainMessage(QuestionsFragment.MSG_REQUEST_TOKEN);
				msg.setData(data);
				mMainHandler.removeMessages(QuestionsFragment.MSG_REQUEST_TOKEN);
				mRequestTokenStateManager.setStartTime(System.currentTimeMillis());
				mMainHandler.sendMessageDelayed(msg, delay);
		        Log.e(TAG, new StringBuilder(128)
		                .append("QuestionsFragment.postRequestTokenMessage(): ")
		                .append("delay => ")
		                .append(delay)
		                .append(", photoUrl => ")
		                .append(photoUrl)
		                .append(", message => ")
		                .append(msg.toString())
		                .append(", startTime => ")
		                .append(mRequestTokenStateManager.getStartTime())
		                .toString());
			}
		}
	}
	
	/**
	 * The retry button leads to onPromptDialogPositiveClick and the other to the give-up branch of
	 * the negative handler.
	 */
	public void promptRetryRequestToken(String message) {
		String title = getResources().getString(R.string.app_name);
		String positiveTitle = getResources().getString(R.string.prompt_dialog_retry_action);
		String negativeTitle = getResources().getString(R.string.prompt_dialog_negative_action);
		showPromptDialog(PROMPT_REQUEST_TOKEN, title, message, positiveTitle, negativeTitle, false);
	}

	/**
	 * Like postRequestTokenMessage, for the answer search with the question id and token.
	 */
	public void postSearchAnswersMessage(String questionId, String searchToken) {
		Bundle data = new Bundle();
		data.putString("questionId", questionId);
		data.putString("searchToken", searchToken);
		Message msg = mMainHandler.obtainMessage(QuestionsFragment.MSG_SEARCH_ANSWERS);
		msg.setData(data);
		mMainHandler.removeMessages(QuestionsFragment.MSG_SEARCH_ANSWERS);
		mSearchAnswersStateManager.setStartTime(System.currentTimeMillis());
		mMainHandler.sendMessageDelayed(msg, mSearchAnswersStateManager.getRepeatIntervalMs());
        Log.e(TAG, new StringBuilder(128)
                .append("QuestionsFragment.postSearchAnswersMessage(): ")
                .append("questionId => ")
                .append(questionId)
                .append(", searchToken => ")
                .append(searchToken)
                .append(", message => ")
                .append(msg.toString())
                .append(", startTime => ")
                .append(mSearchAnswersStateManager.getStartTime())
                .toString());
		showProgressDialog(null, String.format(getResources().getString(R.string.pause_toast), mSearchAnswersStateManager.getRepeatIntervalMs() / MS_PER_SECOND), false);
	}

	/**
	 * Like resumeRequestTokenMessage, for the answer search.
	 */
	public void resumeSearchAnswersMessage(long delay, String questionId, String searchToken) {
		if (!isAdded()) {
			mResumeSearchAnswersMessageOnAttach = true;
		} else {
			mResumeSearchAnswersMessageOnAttach = false;
			if (!mQuestionsTaskRunning) {
				Bundle data = new Bundle();
				data.putString("questionId", questionId);
				data.putString("searchToken", searchToken);
				Message msg = mMainHandler.obtainMessage(QuestionsFragment.MSG_SEARCH_ANSWERS);
				msg.setData(data);
				mMainHandler.removeMessages(QuestionsFragment.MSG_SEARCH_ANSWERS);
				mSearchAnswersStateManager.setStartTime(System.currentTimeMillis());
				mMainHandler.sendMessageDelayed(msg, delay);
		        Log.e(TAG, new StringBuilder(128)
		                .append("QuestionsFragment.resumeSearchAnswersMessage(): ")
		                .append("delay => ")
		                .append(delay)
		                .append(", questionId => ")
		                .append(questionId)
		                .append(", searchToken => ")
		                .append(searchToken)
		                .append(", message => ")
		                .append(msg.toString())
		                .append(", startTime => ")
		                .append(mSearchAnswersStateManager.getStartTime())
		                .toString());
			}
		}
	}
	
	/**
	 * Used both after a failed search and after a search that found no answers.
	 */
	public void promptRetrySearchAnswers(String message) {
		String title = getResources().getString(R.string.app_name);
		String positiveTitle = getResources().getString(R.string.prompt_dialog_retry_action);
		String negativeTitle = getResources().getString(R.string.prompt_dialog_negative_action);
		showPromptDialog(PROMPT_SEARCH_ANSWERS, title, message, positiveTitle, negativeTitle, false);
	}

	/**
	 * The positive button runs the web search with the stored answer; the negative one forgets it.
	 */
	public void promptGoogleSearchAnswer(String message) {
		String title = getResources().getString(R.string.app_name);
		String positiveTitle = getResources().getString(R.string.prompt_dialog_google_action);
		String negativeTitle = getResources().getString(R.string.prompt_dialog_negative_action);
		showPromptDialog(PROMPT_GOOGLE_ANSWER, title, message, positiveTitle, negativeTitle, false);
	}

	/**
	 * Each overload adds a headless task fragment under the same tag and raises
	 * mQuestionsTaskRunning, which gates the callbacks below.
	 */
	public void addQuestionsTaskFragment(byte taskId, String text, String category, String photoPath, int photoOrientation, boolean photoIsMirror) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		QuestionsTaskFragment taskFragment = QuestionsTaskFragment.newInstance(taskId, text, category, photoPath, photoOrientation, photoIsMirror);		
		fm.beginTransaction().add(taskFragment, "QuestionsTaskFragment").commit();
		mQuestionsTaskRunning = true;
	}

	public void addQuestionsTaskFragment(byte taskId, String photoUrl, String language, String country) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		QuestionsTaskFragment taskFragment = QuestionsTaskFragment.newInstance(taskId, photoUrl, language, country);		
		fm.beginTransaction().add(taskFragment, "QuestionsTaskFragment").commit();
		mQuestionsTaskRunning = true;
	}

	public void addQuestionsTaskFragment(byte taskId, String questionId, String searchToken) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		QuestionsTaskFragment taskFragment = QuestionsTaskFragment.newInstance(taskId, questionId, searchToken);
		fm.beginTransaction().add(taskFragment, "QuestionsTaskFragment").commit();
		mQuestionsTaskRunning = true;
	}

	public void addQuestionsTaskFragment(byte taskId, int dataIndex, String questionId, boolean subscribed) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		QuestionsTaskFragment taskFragment = QuestionsTaskFragment.newInstance(taskId, dataIndex, questionId, subscribed);
		fm.beginTransaction().add(taskFragment, "QuestionsTaskFragment").commit();
		mQuestionsTaskRunning = true;
	}

	public void addQuestionsTaskFragment(byte taskId, int dataIndex, String questionId) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		QuestionsTaskFragment taskFragment = QuestionsTaskFragment.newInstance(taskId, dataIndex, questionId);
		fm.beginTransaction().add(taskFragment, "QuestionsTaskFragment").commit();
		mQuestionsTaskRunning = true;
	}

	/**
	 * Removes the task fragment found by the shared tag, if any, and clears the running flag.
	 */
	public void removeQuestionsTaskFragment() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		QuestionsTaskFragment taskFragment = (QuestionsTaskFragment) fm.findFragmentByTag("QuestionsTaskFragment");
		if (taskFragment != null) {
			fm.beginTransaction().remove(taskFragment).commit();
		}
		mQuestionsTaskRunning = false;
	}

	@Override
	public void onPreExecute(byte taskId) {
		if (mQuestionsTaskRunning) {
			String message = null;
			switch(taskId) {
				case QuestionsTaskFragment.TASK_ADD_QUESTION:
					message = getActivity().getString(R.string.add_question_progress_message_adding_question);
					break;
				case QuestionsTaskFragment.TASK_REQUEST_TOKEN:
					message = getActivity().getString(R.string.add_question_progress_message_requesting_token);
					break;
				case QuestionsTaskFragment.TASK_SEARCH_ANSWERS:
					message = getActivity().getString(R.string.add_question_progress_message_searching_answers);
					break;
				case QuestionsTaskFragment.TASK_TOGGLE_SUBSCRIBE:
					message = getActivity().getString(R.string.toggle_subscription_progress_message);
					break;
				case QuestionsTaskFragment.TASK_TOGGLE_FLAG:
					message = getActivity().getString(R.string.toggle_flag_progress_message);
					break;
				default:
					break;
			}
			showProgressDialog(null, message, false);
		}
	}

	@Override
	public void onPostExecute(byte taskId, int dataIndex, Object payload, Exception exception) {
		if (mQuestionsTaskRunning) {
			// The task fragment and its dialog go first, so a countdown or prompt shown below is
			// not closed by this dismiss.
			removeQuestionsTaskFragment();
			dismissProgressDialog();
			
			String message;
			switch(taskId) {
				case QuestionsTaskFragment.TASK_ADD_QUESTION:
					if (exception == null) {
			            Question q = (Question) payload;
			            // The new question's id and photo URL are kept for the token request and
			            // answer search that follow.
			            mQuestionId = q.getObjectId();
			            mQuestionPhotoUrl = q.getImageUrl();
                        Log.e(TAG, new StringBuilder(256)
                                .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_ADD_QUESTION.success().1: ")
                                .append("mRequestTokenRepeatCount => ")
                                .append(mRequestTokenRepeatCount)
                                .append(", mRequestTokenRepeatCount => ")
                                .append(mSearchAnswersRepeatCount)
                                .append(", mQuestionId => ")
                                .append(mQuestionId == null? "(null)" : mQuestionId)
                                .append(", mQuestionPhotoUrl => ")
                                .append(mQuestionPhotoUrl == null? "(null)" : mQuestionPhotoUrl)
                                .append(", mAnswerSearchToken => ")
                                .append(mAnswerSearchToken == null? "(null)" : mAnswerSearchToken)
                                .toString());
			            // The draft is cleared, which also deletes the local photo file.
			            clearNewQuestion();
                        // The first post counts as one attempt, so the counter starts at limit
                        // minus 1. With a limit of 3 it starts at 2; two failures retry, going 2
                        // to 1 to 0, and the third failure reaches the prompt branch.
                        mRequestTokenRepeatCount = SettingsActivity.getTokenRequestRepeatLimit();
                        mRequestTokenRepeatCount--;
                        Log.e(TAG, new StringBuilder(256)
                                .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_ADD_QUESTION.success().2: ")
                                .append("mRequestTokenRepeatCount => ")
                                .append(mRequestTokenRepeatCount)
                                .append(", mRequestTokenRepeatCount => ")
                                .append(mSearchAnswersRepeatCount)
                                .append(", mQuestionId => ")
                                .append(mQuestionId == null? "(null)" : mQuestionId)
                                .append(", mQuestionPhotoUrl => ")
                                .append(mQuestionPhotoUrl == null? "(null)" : mQuestionPhotoUrl)
                                .append(", mAnswerSearchToken => ")
                                .append(mAnswerSearchToken == null? "(null)" : mAnswerSearchToken)
                                .append(", calling => postRequestTokenMessage(mQuestionPhotoUrl)")
                                .toString());
			            postRequestTokenMessage(mQuestionPhotoUrl);
			            message = getActivity().getString(R.string.question_added_toast);
			            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					} else {
						ErrorLogUtils.addErrorLog(TAG, "QuestionsFragment.QuestionsTask.onPostExecute.TASK_ADD_QUESTION()", exception instanceof ParseException? (ParseException) exception : exception);
						String errorMessage = null;
						if (exception instanceof ParseException) {
							errorMessage = ErrorLogUtils.getFriendlyMessage(getActivity(), ((ParseException) exception).getCode());
						}
						if (errorMessage == null) {
							errorMessage = exception.getMessage();
						}
						message = String.format(getResources().getString(R.string.question_failed_toast), errorMessage);
			            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        // A failed add starts no token chain, so no retries remain.
                        mRequestTokenRepeatCount = 0;
                        Log.e(TAG, new StringBuilder(256)
                                .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_ADD_QUESTION.error().1: ")
                                .append("message => ")
                                .append(message)
                                .append(", mRequestTokenRepeatCount => ")
                                .append(mRequestTokenRepeatCount)
                                .append(", mRequestTokenRepeatCount => ")
                                .append(mSearchAnswersRepeatCount)
                                .append(", mQuestionId => ")
                                .append(mQuestionId == null? "(null)" : mQuestionId)
                                .append(", mQuestionPhotoUrl => ")
                                .append(mQuestionPhotoUrl == null? "(null)" : mQuestionPhotoUrl)
                                .append(", mAnswerSearchToken => ")
                                .append(mAnswerSearchToken == null? "(null)" : mAnswerSearchToken)
                                .toString());
					}
					break;
					
				case QuestionsTaskFragment.TASK_REQUEST_TOKEN:
                    if (exception == null) {
                        // The payload of a token request is the search token string.
                        mAnswerSearchToken = (String) payload;
                        Log.e(TAG, "QuestionsFragment.QuestionsTask.onPostExecute.TASK_REQUEST_TOKEN.success().1: mAnswerSearchToken => " + mAnswerSearchToken);
                        // Same counting as for the token: limit minus 1 retries after the first
                        // search.
                        mSearchAnswersRepeatCount = SettingsActivity.getSearchAnswersRepeatLimit();
                        mSearchAnswersRepeatCount--;
                        Log.e(TAG, new StringBuilder(256)
                                .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_REQUEST_TOKEN.success().2: ")
                                .append("mAnswerSearchToken => ")
                                .append(mAnswerSearchToken)
                                .append(", mQuestionId => ")
                                .append(mQuestionId)
                                .append(", mSearchAnswersRepeatCount => ")
                                .append(mSearchAnswersRepeatCount)
                                .append(", calling => postSearchAnswersMessage(mQuestionId, mAnswerSearchToken)")
                                .toString());
                        postSearchAnswersMessage(mQuestionId, mAnswerSearchToken);
                        message = getResources().getString(R.string.search_token_received_toast);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        // The token step is finished, so its URL, counter and persisted state are
                        // cleared, and a recreation will not resume it.
                        mQuestionPhotoUrl = null;
                        mRequestTokenRepeatCount = 0;
                        mRequestTokenStateManager.resetState();
                        Log.e(TAG, new StringBuilder(256)
                                .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_REQUEST_TOKEN.success().3: ")
                                .append("mQuestionPhotoUrl => ")
                                .append("(null)")
                                .append(", mRequestTokenRepeatCount => ")
                                .append(mRequestTokenRepeatCount)
                                .toString());
                    } else {
                        ErrorLogUtils.addErrorLog(TAG, "QuestionsFragment.QuestionsTask.onPostExecute.TASK_REQUEST_TOKEN()", exception instanceof ParseException? (ParseException) exception : exception);
                        String errorMessage = null;
                        if (exception instanceof ParseException) {
                            errorMessage = ErrorLogUtils.getFriendlyMessage(getActivity(), ((ParseException) exception).getCode());
                        }
                        if (errorMessage == null) {
                            errorMessage = exception.getMessage();
                        }
                        message = String.format(getResources().getString(R.string.search_token_failed_toast), errorMessage);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        Log.e(TAG, new StringBuilder(256)
                                .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_REQUEST_TOKEN.error().1: ")
                                .append("message => ")
                                .append(message)
                                .append(", mRequestTokenRepeatCount => ")
                                .append(mRequestTokenRepeatCount)
                                .toString());
                        // Retries while the counter is above 0. Once it runs out, a prompt appears
                        // only if the setting asks for one; otherwise the chain stops after the
                        // toast.
                        if (mRequestTokenRepeatCount > 0) {
                            mRequestTokenRepeatCount--;
                            Log.e(TAG, new StringBuilder(256)
                                    .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_REQUEST_TOKEN.error().2: ")
                                    .append("message => ")
                                    .append(message)
                                    .append(", mRequestTokenRepeatCount => ")
                                    .append(mRequestTokenRepeatCount)
                                    .append(", mQuestionPhotoUrl => ")
                                    .append(mQuestionPhotoUrl)
                                    .append(", calling => postRequestTokenMessage(mQuestionPhotoUrl)")
                                    .toString());
                            postRequestTokenMessage(mQuestionPhotoUrl);
                        } else if (SettingsActivity.getTokenRequestPromptOnFail()) {
                            Log.e(TAG, new StringBuilder(256)
                                    .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_REQUEST_TOKEN.error().3: ")
                                    .append("message => ")
                                    .append(message)
                                    .append(", mRequestTokenRepeatCount => ")
                                    .append(mRequestTokenRepeatCount)
                                    .append(", calling => promptRetryRequestToken(String.format(getResources().getString(R.string.search_token_failed_toast), errorMessage))")
                                    .toString());
                            promptRetryRequestToken(String.format(getResources().getString(R.string.search_token_failed_toast), errorMessage));
                        }
                    }
					break;
					
				case QuestionsTaskFragment.TASK_SEARCH_ANSWERS:
                    if (exception == null) {
                        Question q = (Question) payload;
                        // The payload of a search is a Question carrying the answer count and
                        // text.
                        int answerCount = q.getCamFindCount().intValue();
                        String answerText = q.getCamFindAnswer();
                        Log.e(TAG, new StringBuilder(256)
                                .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_SEARCH_ANSWERS.success().1: ")
                                .append("answerCount => ")
                                .append(answerCount)
                                .append(", answerText => ")
                                .append(answerText == null? "(null)" : answerText)
                                .toString());
                        message = String.format(getResources().getString(R.string.answers_found_toast), answerCount);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        // A search that returned, even with zero answers, ends the automatic
                        // retries; more tries come only through the prompt's retry button.
                        mSearchAnswersRepeatCount = 0;
                        Log.e(TAG, new StringBuilder(256)
                                .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_SEARCH_ANSWERS.success().2: ")
                                .append("answerCount => ")
                                .append(answerCount)
                                .append(", answerText => ")
                                .append(answerText == null? "(null)" : answerText)
                                .append(", mSearchAnswersRepeatCount => ")
                                .append(mSearchAnswersRepeatCount)
                                .toString());
                        // Zero or fewer answers offers a retry; the id and token are kept for it.
                        if (answerCount <= 0) {
                            Log.e(TAG, new StringBuilder(256)
                                    .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_SEARCH_ANSWERS.success().3: ")
                                    .append("answerCount => ")
                                    .append(answerCount)
                                    .append(", answerText => ")
                                    .append(answerText == null? "(null)" : answerText)
                                    .append(", mSearchAnswersRepeatCount => ")
                                    .append(mSearchAnswersRepeatCount)
                                    .append(", calling => promptRetrySearchAnswers(String.format(getResources().getString(R.string.answers_found_toast), answerCount))")
                                    .toString());
                            promptRetrySearchAnswers(String.format(getResources().getString(R.string.answers_found_toast), answerCount));
                        } else {
                            // Answers were found, so the search state is cleared and not resumed
                            // later.
                            mQuestionId = null;
                            mAnswerSearchToken = null;
                            mSearchAnswersStateManager.resetState();
                            Log.e(TAG, new StringBuilder(256)
                                    .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_SEARCH_ANSWERS.success().4: ")
                                    .append("answerCount => ")
                                    .append(answerCount)
                                    .append(", answerText => ")
                                    .append(answerText == null? "(null)" : answerText)
                                    .append(", mSearchAnswersRepeatCount => ")
                                    .append(mSearchAnswersRepeatCount)
                                    .append(", mQuestionId => ")
                                    .append("(null)")
                                    .append(", mAnswerSearchToken => ")
                                    .append("(null)")
                                    .toString());
                            // Answer text is kept for the web search, which runs at once or after
                            // a prompt depending on the setting.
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
                        ErrorLogUtils.addErrorLog(TAG, "QuestionsFragment.QuestionsTask.onPostExecute.TASK_SEARCH_ANSWERS()", exception instanceof ParseException? (ParseException) exception : exception);
                        String errorMessage = null;
                        if (exception instanceof ParseException) {
                            errorMessage = ErrorLogUtils.getFriendlyMessage(getActivity(), ((ParseException) exception).getCode());
                        }
                        if (errorMessage == null) {
                            errorMessage = exception.getMessage();
                        }
                        message = String.format(getResources().getString(R.string.answers_failed_toast), errorMessage);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        Log.e(TAG, new StringBuilder(256)
                                .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_SEARCH_ANSWERS.error().1: ")
                                .append("message => ")
                                .append(message)
                                .append(", mSearchAnswersRepeatCount => ")
                                .append(mSearchAnswersRepeatCount)
                                .toString());
                        // Same countdown and prompt rule as for the token request.
                        if (mSearchAnswersRepeatCount > 0) {
                            mSearchAnswersRepeatCount--;
                            Log.e(TAG, new StringBuilder(256)
                                    .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_SEARCH_ANSWERS.error().2: ")
                                    .append("message => ")
                                    .append(message)
                                    .append(", mSearchAnswersRepeatCount => ")
                                    .append(mSearchAnswersRepeatCount)
                                    .append(", mQuestionId => ")
                                    .append(mQuestionId)
                                    .append(", mAnswerSearchToken => ")
                                    .append(mAnswerSearchToken)
                                    .append(", calling => postSearchAnswersMessage(mQuestionId, mAnswerSearchToken)")
                                    .toString());
                            postSearchAnswersMessage(mQuestionId, mAnswerSearchToken);
                        } else if (SettingsActivity.getSearchAnswersPromptOnFail()) {
                            Log.e(TAG, new StringBuilder(256)
                                    .append("QuestionsFragment.QuestionsTask.onPostExecute.TASK_SEARCH_ANSWERS.error().3: ")
                                    .append("message => ")
                                    .append(message)
                                    .append(", mSearchAnswersRepeatCount => ")
                                    .append(mSearchAnswersRepeatCount)
                                    .append(", calling => promptRetrySearchAnswers(String.format(getResources().getString(R.string.answers_failed_toast), errorMessage))")
                                    .toString());
                            promptRetrySearchAnswers(String.format(getResources().getString(R.string.answers_failed_toast), errorMessage));
                        }
                    }
					break;
					
				case QuestionsTaskFragment.TASK_TOGGLE_SUBSCRIBE:
					if (exception == null) {
						// The local flag is flipped and the count taken from the payload, then the
						// chip stored during binding is updated if it still exists.
						Question current = mRetainFrag.getQuestions().get(dataIndex);
						current.setSubscribed(!current.getSubscribed());
						current.setSubscribes(((Question) payload).getSubscribes());
						if (current.getSubscribed()) {
							message = getActivity().getString(R.string.subscription_added_toast);
				            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						} else {
							message = getActivity().getString(R.string.subscription_removed_toast);
				            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						}
						TextView subscribesView = current.getSubscribesView();
						if (subscribesView != null) {
							subscribesView.setText(Formatter.formatShortFileSize(getActivity(), current.getSubscribes().longValue()).replaceAll("\\.0+","").replaceAll("[Bb]", ""));
							if (current.getSubscribed()) {
								subscribesView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_important_hover, 0, 0, 0);
							} else {
								subscribesView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_important, 0, 0, 0);
							}
						}
						// Local pinning runs only with the local datastore enabled.
						if (Settings.getEnableLocalDatastore()) OfflineUtils.pinUserSubscribes();
					} else {
						ErrorLogUtils.addErrorLog(TAG, "QuestionsFragment.QuestionsTask.onPostExecute.TASK_TOGGLE_SUBSCRIBE()", exception instanceof ParseException? (ParseException) exception : exception);
						String errorMessage = null;
						if (exception instanceof ParseException) {
							errorMessage = ErrorLogUtils.getFriendlyMessage(getActivity(), ((ParseException) exception).getCode());
						}
						if (errorMessage == null) {
							errorMessage = exception.getMessage();
						}
                        message = String.format(getResources().getString(R.string.subscription_failed_toast), errorMessage);
				        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					}
					break;
					
				case QuestionsTaskFragment.TASK_TOGGLE_FLAG:
					if (exception == null) {
						// Same handling as the subscribe toggle, for flags.
						Question current = mRetainFrag.getQuestions().get(dataIndex);
						current.setFlagged(!current.getFlagged());
						current.setFlags(((Question) payload).getFlags());
						if (current.getFlagged()) {
							message = getActivity().getString(R.string.flag_added_toast);
				            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						} else {
							message = getActivity().getString(R.string.flag_removed_toast);
				            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						}
						TextView flagsView = current.getFlagsView();
						if (flagsView != null) {
							flagsView.setText(Formatter.formatShortFileSize(getActivity(), current.getFlags().longValue()).replaceAll("\\.0+","").replaceAll("[Bb]", ""));
							if (current.getFlagged()) {
								flagsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_flag_hover_b1, 0, 0, 0);
							} else {
								flagsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_flag1, 0, 0, 0);
							}
						}
						if (Settings.getEnableLocalDatastore()) OfflineUtils.pinUserFlags();
					} else {
						ErrorLogUtils.addErrorLog(TAG, "QuestionsFragment.QuestionsTask.onPostExecute.TASK_TOGGLE_FLAG()", exception instanceof ParseException? (ParseException) exception : exception);
						String errorMessage = null;
						if (exception instanceof ParseException) {
							errorMessage = ErrorLogUtils.getFriendlyMessage(getActivity(), ((ParseException) exception).getCode());
						}
						if (errorMessage == null) {
							errorMessage = exception.getMessage();
						}
                        message = String.format(getResources().getString(R.string.flag_failed_toast), errorMessage);
				        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					}
					break;
					
				default:
					break;
			}
		}
	}
	
	@Override
	public void onCancelled(byte taskId, int dataIndex, Object payload, Exception exception) {
		// Drops the task and its dialog; only the three question steps show a cancelled toast.
		if (mQuestionsTaskRunning) {
			removeQuestionsTaskFragment();
			dismissProgressDialog();
			
			switch(taskId) {
				case QuestionsTaskFragment.TASK_ADD_QUESTION:
				case QuestionsTaskFragment.TASK_REQUEST_TOKEN:
				case QuestionsTaskFragment.TASK_SEARCH_ANSWERS:
					Toast.makeText(getActivity(), getActivity().getString(R.string.question_cancelled_toast), Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onProgressUpdate(byte taskId, Byte... values) {
		if (mQuestionsTaskRunning) {
			String message = null;
			switch(taskId) {
				case QuestionsTaskFragment.TASK_ADD_QUESTION:
					message = getActivity().getString(R.string.add_question_progress_message_adding_question);
		            updateProgressDialog(message);
		       		break;

		       	case QuestionsTaskFragment.TASK_REQUEST_TOKEN:
					message = getActivity().getString(R.string.add_question_progress_message_requesting_token);
		            updateProgressDialog(message);
		       		break;
		       		
		       	case QuestionsTaskFragment.TASK_SEARCH_ANSWERS:
					message = getActivity().getString(R.string.add_question_progress_message_searching_answers);
		            updateProgressDialog(message);
		       		break;
				default:
					break;
			}
		}
	}

    /**
     * The position is stored as an argument, so it survives recreation and onAttach and initData
     * can read it.
     */
    public static QuestionsFragment newInstance(int position) {
        QuestionsFragment fragment = new QuestionsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * Loads the draft photo on a background thread, then mirrors and rotates it as PhotoActivity
	 * reported.
	 */
	private class DecodeTask extends AsyncTask<Void, Void, Bitmap> {

	    private final static int DOWN_SAMPLE_FACTOR = 4;
	    private final String mPath;
	    private int mOrientation;
	    private boolean mMirror;

	    public DecodeTask(String path, int orientation, boolean mirror) {
	        mPath = path;
	        mOrientation = orientation;
	        mMirror = mirror;
	    }

	    @Override
	    protected Bitmap doInBackground(Void... params) {
	        // The file is read through CameraUtil.downSample with a factor of 4.
	        Bitmap bitmap = CameraUtil.downSample(mPath, DOWN_SAMPLE_FACTOR);
	        
	        try {
		        // A matrix is built only when a rotation or a mirror is requested and the bitmap
		        // is not null.
		        if ((mOrientation != 0 || mMirror) && bitmap != null) {
		        	Matrix m = new Matrix();
		            // setScale(-1, 1) flips horizontally; preRotate places the rotation before
		            // that flip, so pixels are rotated first and mirrored second.
		            if (mMirror) m.setScale(-1, 1);
		            m.preRotate(mOrientation);
		            if (bitmap != null) bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
		        }
	        } catch (Exception e) {
	        	ErrorLogUtils.addErrorLog(TAG, "QuestionsFragment.DecodeTask.doInBackground()", e);
	        	Log.e(TAG, new StringBuilder(256).append("QuestionsFragment.DecodeTask.doInBackground(): bitmap => ").append(bitmap == null ? "(null)" : "(bitmap)").append(", e.getMessage() => ").append(e.getMessage()).toString(), e);
	        }
	        return bitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	    }
	}
}
