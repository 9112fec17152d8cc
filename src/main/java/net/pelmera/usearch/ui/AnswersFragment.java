/*
 * Shows one question's detail header above a paged, endlessly scrolling list of its answers, and
 * lets the user post answers and toggle plus or minus ratings on them. The question's fields
 * arrive as activity intent extras in onCreate. Answer pages come from an AnswerListLoader whose
 * offset is derived from the endless scroll listener's current page. onLoadFinished branches on
 * the listener's loading flags and mDataRefresh to replace, append or redisplay the list held in a
 * retained fragment. Writes run in a separate AnswersTaskFragment that reports back through
 * onPreExecute and onPostExecute, and several flags go into the saved instance state so a
 * recreated fragment can restore its loading, progress and scroll state.
 */
package net.pelmera.usearch.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.parse.ParseException;

import java.util.List;

import net.pelmera.usearch.Answer;
import net.pelmera.usearch.Question;
import net.pelmera.usearch.R;
import net.pelmera.usearch.Settings;
import net.pelmera.usearch.loaders.AnswerListLoader;
import net.pelmera.usearch.ui.widget.CollectionView;
import net.pelmera.usearch.ui.widget.CollectionViewCallbacks;
import net.pelmera.usearch.util.ErrorLogUtils;
import net.pelmera.usearch.util.OfflineUtils;
import net.pelmera.usearch.util.UIUtils;

/**
 * Serves as loader callbacks, collection adapter and task callbacks at once, so the loader
 * results, the item binding and the rating updates all read and write the same answer list in
 * mRetainFrag and the same view fields.
 */
public class AnswersFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Answer>>,
        CollectionViewCallbacks, AnswersTaskFragment.AnswersTaskCallbacks {
	private static final String TAG = "AnswersFragment";
    private static final float PHOTO_ASPECT_RATIO = 1.7777777f;
    private static final float GAP_FILL_DISTANCE_MULTIPLIER = 1.5f;

    // TaskFragment methods
    @Override
    public void onPreExecute(byte taskId, int dataIndex) {
        // The task fragment calls this before its work starts. The dialog appears only while this
        // fragment marks a task as running, and a task id not matched by the switch leaves the
        // message null.
        if (mAnswersTaskRunning) {
            String message = null;
            switch (taskId) {
                case AnswersTaskFragment.ADD_ANSWER:
                    message = getActivity().getString(R.string.add_answer_progress_message);
                    break;
                case AnswersTaskFragment.TOGGLE_PLUS_RATING:
                    message = getActivity().getString(R.string.toggle_plus_rating_progress_message);
                    break;
                case AnswersTaskFragment.TOGGLE_MINUS_RATING:
                    message = getActivity().getString(R.string.toggle_minus_rating_progress_message);
                    break;
            }
            showProgressDialog(null, message, false);
        }
    }

    /**
     * Receives the outcome of an add-answer or rating task. On success it updates the local model
     * and any bound views; on failure it shows a toast built from the best available error text.
     */
    @Override
    public void onPostExecute(byte taskId, int dataIndex, Object result, Exception error) {
        // Results are handled only while the running flag is set. removeAnswersTaskFragment clears
        // that flag and drops the task fragment before the dialog is dismissed and the outcome is
        // applied.
        if (mAnswersTaskRunning) {
            removeAnswersTaskFragment();
            dismissProgressDialog();
            switch (taskId) {
                case AnswersTaskFragment.ADD_ANSWER:
                    if (error == null) {
                        // For ADD_ANSWER the task result is the updated Question, so the count
                        // shown comes from the server rather than from adding one locally.
                        mAnswerCount = ((Question) result).getAnswerCount().longValue();
                        // Writing the new count back into the activity's intent means onCreate of
                        // a recreated fragment reads the updated value from the extras instead of
                        // the stale one.
                        getActivity().getIntent().putExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", mAnswerCount);
                        // formatShortFileSize is used only for compact number formatting. The
                        // first regex drops a trailing ".0" and the second drops the byte unit
                        // letter, so a value the formatter renders as "2.0 kB" becomes "2 k" and a
                        // small count like 5 renders as "5 B" and ends as "5 ".
                        mAnswerCountChip.setText(Formatter.formatShortFileSize(getActivity(),
                                mAnswerCount).replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                        // The pending flag is set before the refresh starts: showRefreshFab reads
                        // it, and the refresh branch of onLoadFinished clears it once new data has
                        // loaded.
                        mPendingRefresh = true;
                        requestDataRefresh();
                        Toast.makeText(getActivity(), getActivity().
                                getString(R.string.answer_added_toast), Toast.LENGTH_LONG).show();
                    } else {
                        // The failure is logged first. The message then prefers the friendly text
                        // mapped from a ParseException code and falls back to the exception's own
                        // message when no mapping exists or the error is of another type.
                        ErrorLogUtils.addErrorLog(TAG,
                                "AnswersFragment.AnswersTask.onPostExecute.ADD_ANSWER()", error);
                        String errorMessage = null;
                        if (error instanceof ParseException) {
                            errorMessage = ErrorLogUtils.getFriendlyMessage(getActivity(),
                                    ((ParseException) error).getCode());
                        }
                        if (errorMessage == null) {
                            errorMessage = error.getMessage();
                        }
                        String message = String.format(getResources().getString(R.string.answer_failed_toast), errorMessage);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                    break;
                case AnswersTaskFragment.TOGGLE_PLUS_RATING:
                    if (error == null) {
                        // dataIndex is the position in the retained answer list that
                        // bindCollectionItemView captured when it wired the rating chip's click
                        // listener.
                        final Answer answer = mRetainFrag.getAnswers().get(dataIndex);
                        // The local flag is flipped, and turning plus on also clears minus, so an
                        // answer is never shown as both plus and minus rated; for example plus
                        // false and minus true becomes plus true and minus false.
                        answer.setPlusRated(!answer.getPlusRated());
                        if (answer.getPlusRated()) {
                            answer.setMinusRated(false);
                        }
                        // Both counts are copied from the server's Answer, because toggling plus
                        // can also have removed a minus rating and changed that count.
                        answer.setPlusRating(((Answer) result).getPlusRating());
                        answer.setMinusRating(((Answer) result).getMinusRating());
                        if (answer.getPlusRated()) {
                            Toast.makeText(getActivity(), getActivity().
                                    getString(R.string.plus_rating_added_toast), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), getActivity().
                                    getString(R.string.plus_rating_removed_toast), Toast.LENGTH_LONG).show();
                        }
                        // The chip views were stored on the answer by bindCollectionItemView, so
                        // the visible row updates in place without rebuilding the inventory; they
                        // are null if this answer was never bound.
                        final TextView plusRatingView = answer.getPlusRatingView();
                        if (plusRatingView != null) {
                            plusRatingView.setText(Formatter.formatShortFileSize(getActivity(),
                                    answer.getPlusRating().longValue()).replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                            if (answer.getPlusRated()) {
                                plusRatingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_good_highlight, 0, 0, 0);
                            } else {
                                plusRatingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_good, 0, 0, 0);
                            }
                        }
                        final TextView minusRatingView = answer.getMinusRatingView();
                        if (minusRatingView != null) {
                            minusRatingView.setText(Formatter.formatShortFileSize(getActivity(),
                                    answer.getMinusRating().longValue()).replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                            if (answer.getMinusRated()) {
                                minusRatingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bad_highlight, 0, 0, 0);
                            } else {
                                minusRatingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bad, 0, 0, 0);
                            }
                        }
                        // When the local datastore is enabled the user's plus ratings are pinned
                        // again so the offline copy matches the new state.
                        if (Settings.getEnableLocalDatastore()) {
                            OfflineUtils.pinUserPlusRatings();
                        }
                    } else {
                        // Same error text resolution as for ADD_ANSWER, formatted into the
                        // plus-rating failure string.
                        ErrorLogUtils.addErrorLog(TAG,
                                "AnswersFragment.AnswersTask.onPostExecute.TOGGLE_PLUS_RATING()", error);
                        String errorMessage = null;
                        if (error instanceof ParseException) {
                            errorMessage = ErrorLogUtils.getFriendlyMessage(getActivity(),
                                    ((ParseException) error).getCode());
                        }
                        if (errorMessage == null) {
                            errorMessage = error.getMessage();
                        }
                        String message = String.format(getResources().getString(R.string.plus_rating_failed_toast), errorMessage);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                    break;
                case AnswersTaskFragment.TOGGLE_MINUS_RATING:
                    if (error == null) {
                        // Mirror of the plus toggle: turning minus on clears plus, then both
                        // counts are taken from the server result.
                        final Answer answer = mRetainFrag.getAnswers().get(dataIndex);
                        answer.setMinusRated(!answer.getMinusRated());
                        if (answer.getMinusRated()) {
                            answer.setPlusRated(false);
                        }
                        answer.setMinusRating(((Answer) result).getMinusRating());
                        answer.setPlusRating(((Answer) result).getPlusRating());
                        if (answer.getMinusRated()) {
                            Toast.makeText(getActivity(), getActivity().
                                    getString(R.string.minus_rating_added_toast), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), getActivity().
                                    getString(R.string.minus_rating_removed_toast), Toast.LENGTH_LONG).show();
                        }
                        final TextView plusRatingView = answer.getPlusRatingView();
                        if (plusRatingView != null) {
                            plusRatingView.setText(Formatter.formatShortFileSize(getActivity(),
                                    answer.getPlusRating().longValue()).replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                            if (answer.getPlusRated()) {
                                plusRatingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_good_highlight, 0, 0, 0);
                            } else {
                                plusRatingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_good, 0, 0, 0);
                            }
                        }
                        // Both chips are refreshed because either count or highlight may have
                        // changed through the toggle.
                        final TextView minusRatingView = answer.getMinusRatingView();
                        if (minusRatingView != null) {
                            minusRatingView.setText(Formatter.formatShortFileSize(getActivity(),
                                    answer.getMinusRating().longValue()).replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                            if (answer.getMinusRated()) {
                                minusRatingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bad_highlight, 0, 0, 0);
                            } else {
                                minusRatingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bad, 0, 0, 0);
                            }
                        }
                        // Keeps the offline copy of the user's minus ratings in step with the new
                        // state.
                        if (Settings.getEnableLocalDatastore()) {
                            OfflineUtils.pinUserMinusRatings();
                        }
                    } else {
                        // Same error resolution as the other tasks, formatted into the
                        // minus-rating failure string.
                        ErrorLogUtils.addErrorLog(TAG,
                                "AnswersFragment.AnswersTask.onPostExecute.TOGGLE_MINUS_RATING()", error);
                        String errorMessage = null;
                        if (error instanceof ParseException) {
                            errorMessage = ErrorLogUtils.getFriendlyMessage(getActivity(),
                                    ((ParseException) error).getCode());
                        }
                        if (errorMessage == null) {
                            errorMessage = error.getMessage();
                        }
                        String message = String.format(getResources().getString(R.string.minus_rating_failed_toast), errorMessage);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    @Override
    public void onProgressUpdate(byte taskId, int dataIndex, Integer... values) {
    }

    @Override
    public void onCancelled(byte taskId, int dataIndex, Object result, Exception error) {
    }
    // End TaskFragment methods

    // Retained Fragment containing loaded answers
    private RetainAnswerListFragment mRetainFrag;
    /**
     * True from addAnswersTaskFragment until removeAnswersTaskFragment; it gates the task
     * callbacks and is saved so a recreated fragment still accepts the pending result.
     */
    private boolean mAnswersTaskRunning;

    /**
     * Keys under which onSaveInstanceState stores the flags that onCreate restores.
     */
    private static final String STATE_DATA_REFRESH = "_STATE_DATA_REFRESH";
    private static final String STATE_SCROLL_LISTENER_BEFORE_REFRESH = "_STATE_SCROLL_LISTENER_BEFORE_REFRESH";
    private static final String STATE_PENDING_REFRESH = "_STATE_PENDING_REFRESH";
    private static final String STATE_SLIDING_DRAWER_OPEN = "_STATE_SLIDING_DRAWER_OPEN";
    private static final String STATE_FIRST_VISIBLE_POSITION = "_STATE_FIRST_VISIBLE_POSITION";
    private static final String STATE_PROGRESS_SHOWN = "_STATE_PROGRESS_SHOWN";
    private static final String STATE_ANSWERS_TASK_RUNNING = "_STATE_ANSWERS_TASK_RUNNING";

    /**
     * Single loader id used by initLoader, restartLoader and the switch in onCreateLoader.
     */
    private static final int ANSWER_LOADER = 0;

    /**
     * Each inventory group takes the next value and increments it, so groups built for the full
     * list and for appended pages carry distinct ids.
     */
    private int mNextGroupId = 1123;
    boolean mGapFillShown;
    private float mFABElevation;
    private float mMaxHeaderElevation;
    /**
     * Photo, header and clearance sizes in pixels, computed by recomputePhotoAndScrollingMetrics
     * from the action bar size and the header box.
     */
    private int mPhotoHeightPixels;
    private int mHeaderHeightPixels;
    private int mHeaderTopClearance;
    private String mQuestionId;
    private String mCategory;
    private int mCategoryColor;
    private String mText;
    private String mLocationText;
    private boolean mAnswered;
    private String mImageUrl;
    private int mImageOrientation;
    private boolean mImageIsMirror;
    /**
     * Answer count first read from the intent extra and replaced after a successful ADD_ANSWER.
     */
    private long mAnswerCount;
    private long mCreatedAt;
    private boolean mHasPhoto;
    /**
     * Set when onCreate restores saved state and cleared at the end of onLoadFinished; while true,
     * list rebuilds also restore the previous scroll position.
     */
    private boolean mDestroyed = false;
    /**
     * Set in onPause and cleared at the end of onLoadFinished, so it marks a load result delivered
     * right after the fragment came back from pause.
     */
    private boolean mPaused = false;
    /**
     * True while a full refresh is in flight, false for the first load and for load-more;
     * onLoadFinished uses it to choose between replacing and appending.
     */
    private boolean mDataRefresh = false;
    /**
     * Marks that the list should be reloaded; cleared only after a refresh succeeds.
     */
    private boolean mPendingRefresh = false;
    private boolean mSlidingDrawerOpen = false;
    /**
     * First visible position captured before each load so setCollectionViewSelectionFromTop can
     * scroll back there afterwards.
     */
    private int mFirstVisiblePosition = 0;
    /**
     * Tracks whether the progress dialog is showing so the value survives recreation through the
     * saved state.
     */
    private boolean mProgressShown;

    private Typeface myriadproregularTypeface;
    private Typeface segoeuiTypeface;
    private Typeface arialuniTypeface;

    // Views
    private ViewGroup mRootView;
    private CollectionView mCollectionView;
    private View mCollectionViewContainer;
    private ImageView mPhotoView;
    private View mPhotoViewContainer;
    private TextView mTitle;
    private TextView mLocation;
    private TextView mSubtitle;
    private TextView mCategoryChip;
    private TextView mAnswerCountChip;
    private TextView mEmptyView;
    private TextView mErrorView;
    private View mLoadingView;
    private View mLoadingProgressView;
    private EditText mAnswerText;
    private ImageView mActionSend;
    private View mHeaderContentBox;
    private View mDetailsContainer;
    private View mHomeUpView;
    private View mHomeRefresh;

    // ActionBar menu item
    private MenuItem mItemRefresh;

    // List page
    private int mDistanceToScroll;
    /**
     * Drives paging: it tracks the current page, page size and columns, calls loadMore near the
     * end of the list, and its loading flags steer onLoadFinished.
     */
    private ListViewEndlessScrollListener mEndlessScrollListener;
    /**
     * Snapshot of the scroll listener taken before a refresh, restored if that refresh fails so
     * paging continues where it was.
     */
    Bundle mScrollListenerStateBeforeRefresh;
    /**
     * Holds a just-loaded page only between onLoadFinished and addPageToCollectionView, which
     * appends it and resets this to null.
     */
    private List<Answer> mPageAnswers;

    /**
     * Recomputes the header and padding metrics on each global layout pass of the tree it is
     * attached to.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recomputePhotoAndScrollingMetrics();
                }
            };

    /**
     * Returning false never consumes the touch, so events continue to the views' normal handling.
     */
    private View.OnTouchListener mFooterOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };

    private TextWatcher mAnswerTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The send button is only toggled while no load is running; during a load it keeps
            // whatever enabled state it had.
            if (!mEndlessScrollListener.isLoading()) {
                // Enable the send button only when the text is not empty
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    mActionSend.setEnabled(true);
                } else {
                    mActionSend.setEnabled(false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnClickListener mActionSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Text is trimmed and the field cleared before the check, so whitespace-only input
            // clears the field without starting a task.
            final String answer = mAnswerText.getText().toString().trim();
            mAnswerText.setText("");
            if (!TextUtils.isEmpty(answer)) {
                // Item index 0 and a null answer id are passed because adding an answer concerns
                // the question, not a row.
                addAnswersTaskFragment(AnswersTaskFragment.ADD_ANSWER, 0, mQuestionId, null, answer);
            }
        }
    };

    /**
     * Glide listener for the header photo; both methods return false, so Glide still applies its
     * default handling of the error or the loaded image.
     */
    RequestListener<String, GlideDrawable> mImageLoaderListener = new RequestListener<String, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            // A failed load marks the question as having no photo even though bindQuestionDetail
            // set the flag before loading.
            mHasPhoto = false;
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            // The photo becomes clickable, opening the film strip, only once an image has actually
            // loaded and a URL is present.
            if (!TextUtils.isEmpty(mImageUrl)) {
                mPhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPhotoClick();
                    }
                });
            } else {
                mPhotoView.setOnClickListener(null);
            }
            return false;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Retrieve or create the retained fragment
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // The retained list fragment is looked up by tag so a recreated fragment reuses the
        // instance already in the manager rather than adding a second one.
        mRetainFrag = (RetainAnswerListFragment) fm.findFragmentByTag("RetainAnswerListFragment");
        if (mRetainFrag == null) {
            mRetainFrag = new RetainAnswerListFragment();
            fm.beginTransaction().add(mRetainFrag, "RetainAnswerListFragment").commit();
        }
    }

    /**
     * Colors the activity action bar with the question's category color scaled toward the default
     * background.
     */
    private void setupActionBar() {
        // Make the category color opaque
        mCategoryColor = UIUtils.setColorAlpha(mCategoryColor, 255f);

        ColorDrawable cd = new ColorDrawable(UIUtils.scaleCategoryColorToDefaultBG(mCategoryColor));
        getActivity().getActionBar().setBackgroundDrawable(cd);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which is where mItemRefresh gets its value.
        setHasOptionsMenu(true);

        // Missing extras fall back to null for strings, 0 for numbers and false for flags.
        Intent intent = getActivity().getIntent();
        mQuestionId = intent.getStringExtra("net.pelmera.usearch.extra.QUESTION_OBJECT_ID");
        mCategory = intent.getStringExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY");
        mCategoryColor = intent.getIntExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY_COLOR", 0);
        mText = intent.getStringExtra("net.pelmera.usearch.extra.QUESTION_TEXT");
        mLocationText = intent.getStringExtra("net.pelmera.usearch.extra.QUESTION_LOCATION");
        mAnswered = intent.getBooleanExtra("net.pelmera.usearch.extra.QUESTION_ANSWERED", false);
        mImageUrl = intent.getStringExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_URL");
        mImageOrientation = intent.getIntExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_ORIENTATION", 0);
        mImageIsMirror = intent.getBooleanExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_MIRROR", false);
        mAnswerCount = intent.getLongExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", 0);
        mCreatedAt = intent.getLongExtra("net.pelmera.usearch.extra.QUESTION_CREATED_AT", 0);

        // The three typefaces are created once here and applied to the header views in
        // bindQuestionDetail.
        AssetManager am = getActivity().getAssets();
        myriadproregularTypeface = Typeface.createFromAsset(am, "fonts/myriadproregular.otf");
        segoeuiTypeface = Typeface.createFromAsset(am, "fonts/segoeui.ttf");
        arialuniTypeface = Typeface.createFromAsset(am, "fonts/arialuni.ttf");

        // Pixel sizes are read from resources so they scale with screen density.
        mFABElevation = getResources()
                .getDimensionPixelSize(R.dimen.fab_elevation);
        mMaxHeaderElevation = getResources()
                .getDimensionPixelSize(R.dimen.question_detail_max_header_elevation);

        // Endless scrolling
        int displayCols = getResources().getInteger(R.integer.
                explore_2nd_level_grid_columns);
        // The listener is created here, before onCreateView, because the view setup and the saved
        // state restore both need it.
        int pageSize = getResources().getInteger(R.integer.
                explore_2nd_level_grid_page_size);
        mEndlessScrollListener = new ListViewEndlessScrollListener(displayCols, pageSize) {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        };

        // Restore the previous state if any
        if (savedInstanceState != null) {
            // A non-null bundle means recreation, so mDestroyed tells onLoadFinished to redisplay
            // cached answers and restore the scroll position.
            mDestroyed = true;
            mDataRefresh = savedInstanceState.getBoolean(STATE_DATA_REFRESH,
                    false);
            mScrollListenerStateBeforeRefresh = savedInstanceState
                    .getBundle(STATE_SCROLL_LISTENER_BEFORE_REFRESH);
            mPendingRefresh = savedInstanceState.getBoolean(STATE_PENDING_REFRESH,
                    false);
            mSlidingDrawerOpen = savedInstanceState.getBoolean(STATE_SLIDING_DRAWER_OPEN,
                    false);
            mFirstVisiblePosition = savedInstanceState.getInt(STATE_FIRST_VISIBLE_POSITION,
                    0);
            mProgressShown = savedInstanceState.getBoolean(STATE_PROGRESS_SHOWN,
                    false);
            mAnswersTaskRunning = savedInstanceState.getBoolean(STATE_ANSWERS_TASK_RUNNING,
                    false);

            // The listener restores its own page and loading flags from the same bundle, which
            // onCreateView then uses to pick the loading UI.
            mEndlessScrollListener.onRestoreInstanceState(savedInstanceState);
        }

        Log.e(TAG, TAG + ".onCreate: mSlidingDrawerOpen => " + mSlidingDrawerOpen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout, wires the list, footer and answer input, then picks the loading UI
        // from the listener's restored flags before binding the header.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_answers, container, false);
        mCollectionView = (CollectionView) mRootView.findViewById(R.id.answers_collection_view);
        mCollectionViewContainer = mRootView.findViewById(R.id.collection_view_container);
        // The footer progress row is attached to the collection view and handed to the scroll
        // listener, which uses it while loading more.
        mLoadingProgressView = inflater.inflate(R.layout.loading_progress_view, mCollectionView, false /* don't attach to root */);
        mCollectionView.addFooterView(mLoadingProgressView);
        mEndlessScrollListener.setLoadingProgressView(mLoadingProgressView);
        mCollectionView.setOnScrollListener(mEndlessScrollListener);

        mEmptyView = (TextView) mRootView.findViewById(R.id.empty_text);
        mErrorView = (TextView) mRootView.findViewById(R.id.error_text);
        mLoadingView = mRootView.findViewById(R.id.loading);

        mHeaderContentBox = mRootView.findViewById(R.id.header_question_contents);
        mTitle = (TextView) mRootView.findViewById(R.id.question_title);
        mLocation = (TextView) mRootView.findViewById(R.id.question_location);
        mSubtitle = (TextView) mRootView.findViewById(R.id.question_subtitle);
        mAnswerCountChip = (TextView) mRootView.findViewById(R.id.answer_count);
        mCategoryChip = (TextView) mRootView.findViewById(R.id.category);
        mPhotoViewContainer = mRootView.findViewById(R.id.question_photo_container);
        mPhotoView = (ImageView) mRootView.findViewById(R.id.question_photo);
        mPhotoView.setScaleType(ImageView.ScaleType.FIT_XY);

        mAnswerText = (EditText) mRootView.findViewById(R.id.answer_text);
        mAnswerText.addTextChangedListener(mAnswerTextWatcher);
        mActionSend = (ImageView) mRootView.findViewById(R.id.action_send);
        // Starts disabled because the answer field is empty; the text watcher enables it once
        // non-blank text is typed.
        mActionSend.setEnabled(false);
        mActionSend.setOnClickListener(mActionSendClickListener);

        getActivity().getResources().getDimensionPixelSize(R.dimen.refresh_fab_button_translationy);

        // After recreation a load may still be running: load-more keeps the main loading view
        // hidden and shows the footer spinner, while a first load or refresh shows the full
        // loading view instead.
        if (mEndlessScrollListener.isLoading()) {
            Log.e(TAG, TAG + ".onCreateView.1: mEndlessScrollListener.isLoading() == true");
            if (mEndlessScrollListener.isLoadingMore()) {
                Log.e(TAG, TAG + ".onCreateView.2: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true");
                hideLoadingView();
                if (mDataRefresh) {
                    Log.e(TAG, TAG + ".onCreateView.3: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true && mDataRefresh == true. Should never happen as loadingMore and refreshing are mutually exclusive!");
                } else {
                    Log.e(TAG, TAG + ".onCreateView.4: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true && mDataRefresh == false");
                    hideFooterBar();
                    hideRefreshFab();
                    // mItemRefresh is null until the options menu has been created, hence the
                    // check.
                    if (mItemRefresh != null) {
                        mItemRefresh.setEnabled(false);
                    }
                    hideLoadingView();
                    mLoadingProgressView.setVisibility(View.VISIBLE);
                }
            } else {
                Log.e(TAG, TAG + ".onCreateView.5: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == false");
                if (mDataRefresh) {
                    hideFooterBar();
                    hideRefreshFab();
                    if (mItemRefresh != null) {
                        mItemRefresh.setEnabled(false);
                    }
                    mLoadingProgressView.setVisibility(View.GONE);
                    showLoadingView();
                } else {
                    hideFooterBar();
                    hideRefreshFab();
                    if (mItemRefresh != null) {
                        mItemRefresh.setEnabled(false);
                    }
                    mLoadingProgressView.setVisibility(View.GONE);
                    showLoadingView();
                }
            }
        } else {
            Log.e(TAG, TAG + ".onCreateView.8: mEndlessScrollListener.isLoading() == false");
            hideFooterBar();
            hideRefreshFab();
        }

        // The header is bound and the list prepared from any cached answers before the photo is
        // sized and the action bar auto-hide is hooked to the collection view.
        bindQuestionDetail();
        setupCustomScrolling();
        prepareCollectionView();

        layoutPhotoView();

        ((BaseActivity) getActivity()).enableActionBarAutoHide(mCollectionView);
        initActionBar(mRootView);

        return mRootView;
    }

    /**
     * Wires the in-layout up and refresh buttons, which repeat what the options menu items do.
     */
    private void initActionBar(ViewGroup rootView) {
        // find here the action bar views we want to manage:
         mHomeUpView = (ImageView) rootView.findViewById(R.id.btn_home_up);
        mHomeRefresh = (ImageView) rootView.findViewById(R.id.btn_home_refresh);

        mHomeUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent upIntent = new Intent(getActivity(), BrowseQuestionsActivity.class);
                if (NavUtils.shouldUpRecreateTask(getActivity(), upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.from(getActivity())
                            // Add all of this activity's parents to the back stack
                            .addNextIntent(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                    getActivity().finish();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(getActivity(), upIntent);
                }
            }
        });

        mHomeRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as the reload menu item: a full reload from page zero.
                requestDataRefresh();
            }
        });
    }

    /**
     * Sizes the photo and its container to the full display width with a height of width divided
     * by 1.33; for a 1080-pixel wide display that is 812 pixels after truncation.
     */
    private void layoutPhotoView() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        int photoHeight = (int) (width / 1.33);
        ViewGroup.LayoutParams lp;

        // mPhotoView
        lp = mPhotoView.getLayoutParams();
        lp.height = photoHeight;
        lp.width = width;
        mPhotoView.setLayoutParams(lp);

        // mPhotoViewContainer
        lp = mPhotoViewContainer.getLayoutParams();
        lp.height = photoHeight;
        lp.width = width;
        mPhotoViewContainer.setLayoutParams(lp);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with this id and redelivers its last result, so
        // after recreation or resume onLoadFinished runs again with the cached data rather than
        // starting a new query.
        getLoaderManager().initLoader(ANSWER_LOADER, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the pause so the next onLoadFinished call can tell it follows a resume.
        mPaused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_DATA_REFRESH, mDataRefresh);
        outState.putBundle(STATE_SCROLL_LISTENER_BEFORE_REFRESH,
                mScrollListenerStateBeforeRefresh);
        outState.putBoolean(STATE_PENDING_REFRESH, mPendingRefresh);
        // The position is read from the live view rather than the field, so the state holds where
        // the user actually is.
        outState.putInt(STATE_FIRST_VISIBLE_POSITION, mCollectionView.getFirstVisiblePosition());
        outState.putBoolean(STATE_PROGRESS_SHOWN, mProgressShown);
        outState.putBoolean(STATE_ANSWERS_TASK_RUNNING, mAnswersTaskRunning);
        // The scroll listener adds its own page and loading flags to the same bundle, which
        // onCreate hands back to it.
        mEndlessScrollListener.onSaveInstanceState(outState);
        Log.e(TAG, TAG + ".onSaveInstanceState: mSlidingDrawerOpen => " + mSlidingDrawerOpen);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.browse_answers, menu);
        // Held so the refresh item can be disabled while a load runs and enabled when
        // onLoadFinished completes.
        mItemRefresh = menu.findItem(R.id.menu_reload);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up navigation to the question list, handled the same way as the in-layout up button.
            case android.R.id.home:
                // This ID represents the Home or Up button.
                Intent upIntent = new Intent(getActivity(), BrowseQuestionsActivity.class);
                if (NavUtils.shouldUpRecreateTask(getActivity(), upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.from(getActivity())
                            // Add all of this activity's parents to the back stack
                            .addNextIntent(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                    getActivity().finish();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(getActivity(), upIntent);
                }
                return true;
            // Reload runs the same full refresh as the in-layout refresh button.
            case R.id.menu_reload:
                requestDataRefresh();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void hideFooterBar() {
    }

    private void showFooterBar() {
    }

    private void hideRefreshFab() {
        BaseActivity activity = (BaseActivity) getActivity();
    }

    private void showRefreshFab() {
        if (mPendingRefresh) {
            BaseActivity activity = (BaseActivity) getActivity();
        }
    }

    /**
     * A negative direction asks about scrolling up, so this is true whenever the list is not at
     * its top.
     */
    public boolean canScrollViewScrollUp() {
        return ViewCompat.canScrollVertically(mCollectionView, -1);
    }

    /**
     * Clearances are passed straight through to the collection view so its content can sit below
     * or above overlaid bars.
     */
    public void setContentTopClearance(int topClearance) {
        mCollectionView.setContentTopClearance(topClearance);
    }

    public void setContentBottomClearance(int bottomClearance) {
        mCollectionView.setContentBottomClearance(bottomClearance);
    }

    /**
     * Fills the header from the intent values, starts the photo load if there is a URL, and
     * applies the category colors and fonts.
     */
    private void bindQuestionDetail() {
        mTitle.setText(mText);
        mLocation.setText(mLocationText);

        // Relative time with minute resolution and abbreviated units, measured against the current
        // clock.
        mSubtitle.setText(DateUtils.getRelativeTimeSpanString(
                mCreatedAt,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE));

        // Uses the same compact number trick as the rating chips, followed by a label.
        mAnswerCountChip.setText(Formatter.formatShortFileSize(getActivity(),
                mAnswerCount).replaceAll("\\.0+", "").replaceAll("[Bb]", "") + " Answers");
        mCategoryChip.setText(mCategory);

        mCategoryChip.setTextColor(mCategoryColor);
        mHeaderContentBox.setBackgroundColor(UIUtils.scaleCategoryColorToDefaultBG(mCategoryColor));

        // mHasPhoto is set optimistically here; the image listener resets it to false if the load
        // fails.
        if (!TextUtils.isEmpty(mImageUrl)) {
            mHasPhoto = true;
            Glide.with(this)
                    .load(mImageUrl)
                    .fitCenter()
                    .crossFade()
                    .listener(mImageLoaderListener)
                    .into(mPhotoView);
        } else {
            mHasPhoto = false;
        }

        mCategoryChip.setTypeface(arialuniTypeface);
        mTitle.setTypeface(myriadproregularTypeface);
        mSubtitle.setTypeface(segoeuiTypeface);
        mAnswerCountChip.setTypeface(segoeuiTypeface);
        mLocation.setTypeface(segoeuiTypeface);
    }

    private void setupCustomScrolling() {
    }

    /**
     * Derives the header clearance from the action bar size minus the header's top padding, then
     * pads the list container so its content starts below header and photo.
     */
    private void recomputePhotoAndScrollingMetrics() {
        final int actionBarSize = UIUtils.calculateActionBarSize(getActivity());
        mHeaderTopClearance = actionBarSize - mHeaderContentBox.getPaddingTop();
        mHeaderHeightPixels = mHeaderContentBox.getHeight();

        // Because the photo height is set equal to the clearance, mDistanceToScroll comes out as
        // zero.
        mPhotoHeightPixels = mHeaderTopClearance;
        mDistanceToScroll = mPhotoHeightPixels - mHeaderTopClearance;

        ViewGroup.LayoutParams lp;
        lp = mPhotoViewContainer.getLayoutParams();
        if (lp.height != mHeaderHeightPixels) {
            lp.height = mHeaderHeightPixels;
        }
        // Padding is set only when it differs, avoiding another layout pass; with a 200-pixel
        // header and a 48-pixel clearance the top padding becomes 248.
        if (mCollectionViewContainer.getPaddingTop() != (mHeaderHeightPixels + mPhotoHeightPixels)) {
            mCollectionViewContainer.setPadding(mCollectionViewContainer.getPaddingLeft(), mHeaderHeightPixels + mPhotoHeightPixels,
                    mCollectionViewContainer.getPaddingRight(), mCollectionViewContainer.getPaddingBottom());
        }
    }

    /**
     * Starts a full reload from the first page, keeping enough state to fall back to the current
     * list if it fails.
     */
    public void requestDataRefresh() {
        Log.e(TAG, TAG + ".requestDataRefresh");

        // Set the loading more/refresh state
        hideFooterBar();
        hideRefreshFab();

        if (mItemRefresh != null) {
            mItemRefresh.setEnabled(false);
        }

        showLoadingView();

        // Set the flag
        mDataRefresh = true;

        // Save the current state of the scroll listener before a
        // refresh is requested
        mScrollListenerStateBeforeRefresh = mEndlessScrollListener
                .onSaveInstanceState();
        // Reset the scroll listener so that it can be started from a
        // clean state
        mEndlessScrollListener.setMoreItems(false);
        // onCreateLoader loads page current plus one, so -1 makes the refresh start at offset 0;
        // the listener must be reset before restartLoader because the new loader reads this page
        // at creation.
        mEndlessScrollListener.setCurrentPage(-1);
        mEndlessScrollListener.setLoading(true);
        mEndlessScrollListener.setLoadingMore(false);

        // Save the current first visible position, so we can restore it
        // once the data refresh is complete
        mFirstVisiblePosition = mCollectionView.getFirstVisiblePosition();
        // restartLoader drops the old loader and creates a new one through onCreateLoader, so the
        // new offset takes effect.
        getLoaderManager().restartLoader(ANSWER_LOADER, null, this);
    }

    /**
     * Called by the scroll listener near the end of the list; unlike a refresh it keeps the
     * current page, so the new loader fetches the next one.
     */
    public void loadMore() {
        Log.e(TAG, TAG + ".loadMore");

        // Set the loading more/refresh state
        hideFooterBar();
        hideRefreshFab();
        hideLoadingView();

        if (mItemRefresh != null) {
            mItemRefresh.setEnabled(false);
        }

        // Set the flag
        mDataRefresh = false;
        mFirstVisiblePosition = mCollectionView.getFirstVisiblePosition();
        getLoaderManager().restartLoader(ANSWER_LOADER, null, this);
    }

    /**
     * Derives the loader's offset from the scroll listener's paging state.
     */
    @Override
    public Loader<List<Answer>> onCreateLoader(int id, Bundle args) {
        Loader<List<Answer>> loader = null;
        switch (id) {
            case ANSWER_LOADER:
                // With a page size of 10 rows and 2 columns, a page holds 20 items; current page
                // -1 gives page 0 and skips 0, and current page 1 gives page 2 and skips 40.
                int pageIndex = mEndlessScrollListener.getCurrentPage() + 1;
                int rowsInPage = mEndlessScrollListener.getPageSize();
                int columnsInRow = mEndlessScrollListener.getDisplayCols();
                int itemsInPage = rowsInPage * columnsInRow;
                int itemsToSkip = pageIndex * itemsInPage;
                loader = new AnswerListLoader(getActivity(),
                        itemsToSkip, itemsInPage, mQuestionId);
                break;
        }
        return loader;
    }

    /**
     * Chooses one of four paths from the listener's loading flags and mDataRefresh: append a page,
     * replace after a refresh, replace after a first load, or redisplay cached data delivered
     * again after recreation.
     */
    @Override
    public void onLoadFinished(Loader<List<Answer>> loader, List<Answer> answers) {
        if (mEndlessScrollListener.isLoading()) {
            Log.e(TAG, TAG + ".onLoadFinished.1: mEndlessScrollListener.isLoading() == true");
            if (mEndlessScrollListener.isLoadingMore()) {
                Log.e(TAG, TAG + ".onLoadFinished.2: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true");
                if (mDataRefresh) {
                    Log.e(TAG, TAG + ".onLoadFinished.3: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true && mDataRefresh == true. Should never happen as loadingMore and refreshing are mutually exclusive!");
                } else {
                    Log.e(TAG, TAG + ".onLoadFinished.4: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true && mDataRefresh == false");
                    // Try to determine if all items have been loaded
                    if (answers != null) {
                        // A full page suggests more may follow: with 20 items per page, 20 results
                        // mean more items and 13 mean the end was reached.
                        int pageIndex = mEndlessScrollListener.getCurrentPage() + 1;
                        int rowsInPage = mEndlessScrollListener.getPageSize();
                        int columnsInRow = mEndlessScrollListener.getDisplayCols();
                        int itemsInPage = rowsInPage * columnsInRow;
                        boolean hasMoreItems = false;
                        if (answers.size() == itemsInPage) {
                            hasMoreItems = true;
                        }
                        // The page is parked in mPageAnswers because addPageToCollectionView reads
                        // it and then clears it.
                        mPageAnswers = answers;
                        addPageToCollectionView();
                        mEndlessScrollListener.onLoadDone(hasMoreItems);
                        // The empty view is shown only when even the combined list has no answers.
                        if (mRetainFrag.getAnswersSize() <= 0) {
                            showEmptyView();
                        }
                    } else {
                        // A null result means the load failed; existing answers stay visible at
                        // the saved position and the error view appears only when no list was ever
                        // loaded.
                        mEndlessScrollListener.onLoadError();
                        if (mRetainFrag.getAnswers() != null) {
                            if (mRetainFrag.getAnswersSize() > 0) {
                                setCollectionViewSelectionFromTop();
                            } else {
                                showEmptyView();
                            }
                        } else {
                            showErrorView(((AnswerListLoader) loader).getError());
                        }
                    }
                    showFooterBar();
                    showRefreshFab();
                    if (mItemRefresh != null) {
                        mItemRefresh.setEnabled(true);
                    }
                }
            } else {
                Log.e(TAG, TAG + ".onLoadFinished.5: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == false");
                // Refresh path: on success the retained list is replaced wholesale and the
                // inventory rebuilt from it.
                if (mDataRefresh) {
                    Log.e(TAG, TAG + ".onLoadFinished.6: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == false && mDataRefresh == true");
                    if (answers != null) {
                        int pageIndex = mEndlessScrollListener.getCurrentPage() + 1;
                        int rowsInPage = mEndlessScrollListener.getPageSize();
                        int columnsInRow = mEndlessScrollListener.getDisplayCols();
                        int itemsInPage = rowsInPage * columnsInRow;
                        boolean hasMoreItems = false;
                        if (answers.size() == itemsInPage) {
                            hasMoreItems = true;
                        }
                        mRetainFrag.setAnswers(answers);
                        prepareCollectionView();
                        mEndlessScrollListener.onLoadDone(hasMoreItems);
                        if (answers.size() > 0) {
                            hideLoadingView();
                        } else {
                            showEmptyView();
                        }
                        // The pending refresh is satisfied only when the reload succeeded; a
                        // failed reload leaves it set.
                        mPendingRefresh = false;
                    } else {
                        // On failure the listener returns to the snapshot taken in
                        // requestDataRefresh, so paging continues from the pre-refresh page, and
                        // the snapshot is then dropped.
                        mEndlessScrollListener.onLoadError();
                        mEndlessScrollListener
                                .onRestoreInstanceState(mScrollListenerStateBeforeRefresh);
                        mScrollListenerStateBeforeRefresh = null;
                        if (mRetainFrag.getAnswers() != null) {
                            if (mRetainFrag.getAnswersSize() > 0) {
                                hideLoadingView();
                                setCollectionViewSelectionFromTop();
                            } else {
                                showEmptyView();
                            }
                        } else {
                            showErrorView(((AnswerListLoader) loader).getError());
                        }
                    }
                    // Cleared on both outcomes so the next load is not mistaken for a refresh.
                    mDataRefresh = false;
                    showFooterBar();
                    showRefreshFab();
                    if (mItemRefresh != null) {
                        mItemRefresh.setEnabled(true);
                    }
                } else {
                    // First load path: same replace-and-rebuild as a refresh, but with no snapshot
                    // to restore on failure.
                    if (answers != null) {
                        int pageIndex = mEndlessScrollListener.getCurrentPage() + 1;
                        int rowsInPage = mEndlessScrollListener.getPageSize();
                        int columnsInRow = mEndlessScrollListener.getDisplayCols();
                        int itemsInPage = rowsInPage * columnsInRow;
                        boolean hasMoreItems = false;
                        if (answers.size() == itemsInPage) {
                            hasMoreItems = true;
                        }
                        mRetainFrag.setAnswers(answers);
                        prepareCollectionView();
                        mEndlessScrollListener.onLoadDone(hasMoreItems);
                        if (answers.size() > 0) {
                            hideLoadingView();
                        } else {
                            showEmptyView();
                        }
                    } else {
                        mEndlessScrollListener.onLoadError();
                        showErrorView(((AnswerListLoader) loader)
                                .getError());
                    }
                    showFooterBar();
                    showRefreshFab();
                    if (mItemRefresh != null) {
                        mItemRefresh.setEnabled(true);
                    }
                }
            }
        } else {
            // Nothing was loading, so this is a redelivered result from initLoader; only the UI is
            // rebuilt from cached answers, and only when the fragment was recreated.
            Log.e(TAG, TAG + ".onLoadFinished.8: mEndlessScrollListener.isLoading() == false, (mRetainFrag.getAnswers() == null) => " + (mRetainFrag.getAnswers() == null) + ", mRetainFrag.getAnswersSize() => " + mRetainFrag.getAnswersSize());
            // Do not alter mEndlessScrollListener or getLoaderManager() in this
            // block
            // Do not do anything if we have no saved instance.
            if (mDestroyed) {
                if (mPaused) {
                }
                if (mRetainFrag.getAnswers() != null) {
                    // Have cached items, show collection view
                    if (mRetainFrag.getAnswersSize() > 0) {
                        setCollectionViewSelectionFromTop();
                    } else {
                        showEmptyView();
                    }
                } else {
                    showErrorView(((AnswerListLoader) loader).getError());
                }
                showFooterBar();
                showRefreshFab();
            } else if (mPaused) {
                // Do nothing in this case
            }
        }

        // Both flags are single-use and apply only to the first load result after recreation or
        // pause.
        mDestroyed = false;
        mPaused = false;
    }

    @Override
    public void onLoaderReset(Loader<List<Answer>> loader) {
    }

    /**
     * Restores the saved first visible position, scaled when the column count changed: with 2
     * previous columns, 3 current columns and position 9, the factor is 0.666 and the list scrolls
     * to 6; a previous count of 0 or less keeps the position as is.
     */
    private void setCollectionViewSelectionFromTop() {
        int previousFirstVisiblePosition = mFirstVisiblePosition;
        int previousCols = mEndlessScrollListener.getPreviousCols();
        int displayCols = mEndlessScrollListener.getDisplayCols();
        int mappedFirstVisiblePosition;
        if (previousCols <= 0) {
            mappedFirstVisiblePosition = previousFirstVisiblePosition;
        } else {
            float proportion = ((float) previousCols / (float) displayCols);
            mappedFirstVisiblePosition = (int) (previousFirstVisiblePosition * proportion);
        }
        mCollectionView.setSelectionFromTop(mappedFirstVisiblePosition, 0);
    }

    /**
     * True when the whole page lies within the loaded list: with 20 items per page, page 1 spans
     * 20 to 39 and exists only if at least 40 answers are loaded; page -1 or a null list gives
     * false.
     */
    private boolean pageExists(int pageIndex, int itemsInPage) {
        boolean pageExists = false;
        List<Answer> answers = mRetainFrag.getAnswers();
        if (answers != null && pageIndex != -1) {
            int itemsToStart = pageIndex * itemsInPage;
            int itemsToEnd = itemsToStart + (itemsInPage - 1);
            if (itemsToEnd < answers.size()) {
                pageExists = true;
            }
        }
        return pageExists;
    }

    /**
     * Rebuilds the whole inventory from the retained list; an empty list gets an empty inventory,
     * and a null list leaves the view untouched.
     */
    private void prepareCollectionView() {
        if (mRetainFrag.getAnswers() != null) {
            int itemCount = mRetainFrag.getAnswers().size();
            CollectionView.Inventory inv;
            if (itemCount == 0) {
                inv = new CollectionView.Inventory();
            } else {
                inv = prepareInventory();
            }
            // The fragment itself is the adapter, so row creation and binding go through
            // newCollectionItemView and bindCollectionItemView.
            mCollectionView.setCollectionAdapter(AnswersFragment.this);
            mCollectionView.updateInventory(inv, false);
            if (itemCount > 0) {
                // Only after recreation is the old scroll position restored; a normal first load
                // starts at the top.
                if (mDestroyed) {
                    setCollectionViewSelectionFromTop();
                }
            }
        }
    }

    /**
     * Appends the parked page as a new inventory group instead of rebuilding, so existing rows
     * keep their indexes; an empty page is just discarded.
     */
    private void addPageToCollectionView() {
        if (mRetainFrag.getAnswers() != null && mPageAnswers != null) {
            if (mPageAnswers.size() == 0) {
                mPageAnswers = null;
            } else {
                // The group must be built before addAll, because addPageToInventory numbers items
                // from the current list size; with 20 answers loaded and 20 new ones, the new
                // indexes run 20 to 39.
                CollectionView.InventoryGroup grp = addPageToInventory();
                // The view state is saved before updating the inventory and restored afterwards so
                // the scroll position does not jump when the page is appended.
                Parcelable state = mCollectionView.onSaveInstanceState();
                mRetainFrag.getAnswers().addAll(mPageAnswers);
                mPageAnswers = null;
                mCollectionView.getInventory().addGroup(grp);
                mCollectionView.updateInventory(mCollectionView.getInventory(), false);
                if (state != null) {
                    mCollectionView.onRestoreInstanceState(state);
                }
            }
        }
    }

    /**
     * The empty, error and loading views are mutually exclusive: each helper shows at most one of
     * them and hides the others.
     */
    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        mEmptyView.setText(R.string.no_matching_answers);
        mEmptyView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    private void hideLoadingView() {
        mLoadingView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
    }

    private void showLoadingView() {
        mLoadingView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
    }

    private void hideErrorView() {
        mErrorView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Prefers the friendly text for a ParseException code and falls back to the exception's
     * message when no mapping is found.
     */
    private void showErrorView(Exception error) {
        String errorMessage = error.getMessage();
        if (error instanceof ParseException) {
            errorMessage = ErrorLogUtils.getFriendlyMessage(getActivity(),
                    ((ParseException) error).getCode());
        }
        mErrorView.setText(errorMessage != null ? errorMessage : error
                .getMessage());
        mErrorView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Puts every loaded answer into one headerless group whose items map one-to-one onto list
     * positions 0 to size minus one.
     */
    private CollectionView.Inventory prepareInventory() {
        CollectionView.InventoryGroup group = new CollectionView.InventoryGroup(mNextGroupId++);
        group.setDisplayCols(mEndlessScrollListener.getDisplayCols());
        group.setShowHeader(false);
        group.setHeaderLabel("");

        int dataIndex = 0;
        for (Answer answer : mRetainFrag.getAnswers()) {
            group.addItemWithCustomDataIndex(dataIndex++);
        }
        CollectionView.Inventory inventory = new CollectionView.Inventory();
        inventory.addGroup(group);
        return inventory;
    }

    /**
     * Builds a headerless group for the parked page whose data indexes continue after the answers
     * already in the retained list.
     */
    private CollectionView.InventoryGroup addPageToInventory() {
        CollectionView.InventoryGroup group = new CollectionView.InventoryGroup(mNextGroupId++);
        group.setDisplayCols(mEndlessScrollListener.getDisplayCols());
        group.setShowHeader(false);
        group.setHeaderLabel("");
        // New items continue after the answers already loaded
        int dataIndex = mRetainFrag.getAnswers().size();
        for (Answer answer : mPageAnswers) {
            group.addItemWithCustomDataIndex(dataIndex++);
        }
        return group;
    }

    /**
     * Headers are created for the adapter contract, though the groups built here set showHeader to
     * false.
     */
    @Override
    public View newCollectionHeaderView(Context context, ViewGroup parent) {
        return ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.list_item_explore_header, parent, false);
    }

    @Override
    public void bindCollectionHeaderView(Context context, View view,
                                         int groupId, String headerLabel) {
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        if (tv != null) {
            tv.setText(headerLabel);
        }
    }

    @Override
    public View newCollectionItemView(Context context, int groupId, ViewGroup parent) {
        return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.list_item_answer, parent, false);
    }

    /**
     * Binds one answer row: the comment text, both rating chips with their counts and highlight
     * icons, and the click handlers for rating and web search.
     */
    @Override
    public void bindCollectionItemView(Context context, View view,
                                       int groupId, int indexInGroup, int dataIndex,
                                       Object tag) {
        if (mRetainFrag.getAnswers() != null) {
            // Out-of-range indexes are skipped rather than bound, leaving the row as it was.
            if (dataIndex >= 0 && dataIndex < mRetainFrag.getAnswers().size()) {
                final Answer answer = mRetainFrag.getAnswers().get(dataIndex);
                final String id = answer.getObjectId();
                final String comment = answer.getComment();
                final long plusRating = answer.getPlusRating().longValue();
                final long minusRating = answer.getMinusRating().longValue();
                answer.getIsCamfind();
                answer.getCreatedAt();
                final int categoryColor = mCategoryColor;
                final String category = mCategory;
                final boolean plusRated = answer.getPlusRated();
                final boolean minusRated = answer.getMinusRated();
                // The index is copied to a final local so the click listeners can send it to the
                // task and back into onPostExecute.
                final int dataPos = dataIndex;

                TextView titleView = (TextView) view.findViewById(R.id.answer_title);
                TextView plusRatingChipView = (TextView) view.findViewById(R.id.plus_rating);
                // Storing the chip views on the answer lets onPostExecute update them directly
                // when a rating toggle completes.
                answer.setPlusRatingView(plusRatingChipView);
                TextView minusRatingChipView = (TextView) view.findViewById(R.id.minus_rating);
                answer.setMinusRatingView(minusRatingChipView);
                TextView googleSearchView = (TextView) view.findViewById(R.id.google_search_badge);

                int bgColor = UIUtils.scaleCategoryColorToDefaultBG(categoryColor);
                googleSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onGoogleSearchClick(dataPos);
                    }
                });
                googleSearchView.setVisibility(View.VISIBLE);

                // A null comment is shown as a question mark.
                titleView.setText(comment != null ? comment : "?");
                plusRatingChipView.setText(Formatter.formatShortFileSize(getActivity(),
                        plusRating).replaceAll("\\.0+", "").replaceAll("[Bb]", ""));

                if (plusRated) {
                    plusRatingChipView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_good_highlight, 0, 0, 0);
                } else {
                    plusRatingChipView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_good, 0, 0, 0);
                }

                plusRatingChipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each rating click starts a task carrying the row index, the question id
                        // and the answer's object id; the answer text is not needed.
                        addAnswersTaskFragment(AnswersTaskFragment.TOGGLE_PLUS_RATING, dataPos, mQuestionId, id, null);
                    }
                });

                minusRatingChipView.setText(Formatter.formatShortFileSize(getActivity(),
                        minusRating).replaceAll("\\.0+", "").replaceAll("[Bb]", ""));

                if (minusRated) {
                    minusRatingChipView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bad_highlight, 0, 0, 0);
                } else {
                    minusRatingChipView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bad, 0, 0, 0);
                }

                minusRatingChipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addAnswersTaskFragment(AnswersTaskFragment.TOGGLE_MINUS_RATING, dataPos, mQuestionId, id, null);
                    }
                });
            }
        }
    }

    /**
     * Opens the film strip screen, passing on every question extra this fragment received so that
     * screen has the same question data.
     */
    private void onPhotoClick() {
        Intent filmstripIntent = new Intent(getActivity(), FilmStripActivity.class);
        filmstripIntent.putExtra("net.pelmera.usearch.extra.QUESTION_OBJECT_ID", mQuestionId);
        filmstripIntent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY", mCategory);
        filmstripIntent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY_COLOR", mCategoryColor);
        filmstripIntent.putExtra("net.pelmera.usearch.extra.QUESTION_TEXT", mText);
        filmstripIntent.putExtra("net.pelmera.usearch.extra.QUESTION_ANSWERED", mAnswered);
        filmstripIntent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_URL", mImageUrl);
        filmstripIntent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_ORIENTATION", mImageOrientation);
        filmstripIntent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_MIRROR", mImageIsMirror);
        filmstripIntent.putExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", mAnswerCount);
        filmstripIntent.putExtra("net.pelmera.usearch.extra.QUESTION_CREATED_AT", mCreatedAt);
        startActivity(filmstripIntent);
    }

    /**
     * Starts a web search intent whose query is the tapped answer's comment text.
     */
    public void onGoogleSearchClick(int dataIndex) {
        final Answer answer = mRetainFrag.getAnswers().get(dataIndex);
        final String answerText = answer.getComment();
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, answerText); // query contains search string
        startActivity(intent);
    }

    /**
     * Adds a headless task fragment under a fixed tag and sets the running flag; the task reports
     * back through onPreExecute and onPostExecute, and removeAnswersTaskFragment finds it again by
     * the same tag.
     */
    public void addAnswersTaskFragment(byte taskId, int dataIndex, String questionId,
                                      String answerId, String answerText) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        AnswersTaskFragment taskFragment = AnswersTaskFragment.
                newInstance(taskId, dataIndex, questionId, answerId, answerText);
        fm.beginTransaction().add(taskFragment, "AnswersTaskFragment").commit();
        mAnswersTaskRunning = true;
    }

    /**
     * Removes the task fragment if it is still present and clears the running flag in either case.
     */
    public void removeAnswersTaskFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        AnswersTaskFragment taskFragment = (AnswersTaskFragment)
                fm.findFragmentByTag("AnswersTaskFragment");
        if (taskFragment != null) {
            fm.beginTransaction().remove(taskFragment).commit();
        }
        mAnswersTaskRunning = false;
    }

    /**
     * Shows the dialog under a fixed tag so dismissProgressDialog can find it later, and records
     * that it is showing.
     */
    public void showProgressDialog(String title, String message, boolean cancelable) {
        ProgressDialogFragment progressDialog =
                ProgressDialogFragment.newInstance(title, message, cancelable);
        progressDialog.setCancelable(false); // Prevent the dialog from being cancelled
        progressDialog.show(getActivity().getSupportFragmentManager(), "ProgressDialogFragment");
        mProgressShown = true;
    }

    /**
     * Dismisses the dialog found by its tag, if any, and clears the flag even when none was found.
     */
    public void dismissProgressDialog() {
        ProgressDialogFragment progressDialog = (ProgressDialogFragment)
                getActivity().getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        mProgressShown = false;
    }

    public static class MyFragment {
    }
}
