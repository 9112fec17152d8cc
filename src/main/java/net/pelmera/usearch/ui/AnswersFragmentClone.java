/*
 * Shows one question's details in a header and a paged grid of its answers below, and lets the
 * user add an answer or rate an answer up or down. The question fields come from the host
 * activity's Intent extras. Answer pages come from an AnswerListLoader whose offset is derived
 * from the endless-scroll listener's current page. The accumulated list lives in a retained
 * RetainAnswerListFragment so it outlives recreation. onLoadFinished chooses between first load,
 * refresh, load-more and cached redelivery from the listener's loading flags and mDataRefresh.
 * Writes run in a tagged AnswersTaskFragment whose pre and post callbacks show a progress dialog
 * and apply results to the rating chips.
 */
package net.pelmera.usearch.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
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

import java.util.Iterator;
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
 * Serves three roles at once: loader callbacks for answer pages, the CollectionView adapter
 * through CollectionViewCallbacks, and the receiver of AnswersTaskFragment callbacks.
 */
public class AnswersFragmentClone extends Fragment implements LoaderManager.LoaderCallbacks<List<Answer>>,
        CollectionViewCallbacks, AnswersTaskFragment.AnswersTaskCallbacks {

    /**
     * Log tag used by every Log.e call here and passed to ErrorLogUtils when a task fails.
     */
    private static final String TAG = "AnswersFragment";

    /**
     * Width-to-height ratio of the header photo: recomputePhotoAndScrollingMetrics divides the
     * photo view width by it, so a 1080 px wide view gives (int)(1080 / 1.7777777) = 607 px before
     * the two-thirds-of-root cap is applied.
     */
    private static final float PHOTO_ASPECT_RATIO = 1.7777777f;

    /**
     * The only loader id used; onCreateLoader returns null for any other id, and initLoader and
     * restartLoader both pass this one, so a refresh or a page load replaces the same loader.
     */
    private static final int ANSWER_LOADER = 0;

    // used to request group IDs for the inventory
    private int mNextGroupId = 1123;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the refresh, scroll
     * and task flags survive recreation.
     */
    private static final String STATE_DATA_REFRESH = "_STATE_DATA_REFRESH";
    /**
     * Holds the scroll listener's own Bundle captured when a refresh starts, so a failed refresh
     * can roll the page counters back.
     */
    private static final String STATE_SCROLL_LISTENER_BEFORE_REFRESH =
            "_STATE_SCROLL_LISTENER_BEFORE_REFRESH";
    private static final String STATE_PENDING_REFRESH = "_STATE_PENDING_REFRESH";
    private static final String STATE_SLIDING_DRAWER_OPEN = "_STATE_SLIDING_DRAWER_OPEN";
    private static final String STATE_FIRST_VISIBLE_POSITION = "_STATE_FIRST_VISIBLE_POSITION";
    private static final String STATE_PROGRESS_SHOWN = "_STATE_PROGRESS_SHOWN";
    private static final String STATE_ANSWERS_TASK_RUNNING = "_STATE_ANSWERS_TASK_RUNNING";

    /**
     * Grid of answers; each item's data index points into the retained fragment's answer list.
     */
    private CollectionView mCollectionView;
    /**
     * Container around the grid whose top padding is set to header height plus photo height, so
     * the first row starts below the header.
     */
    private View mCollectionViewContainer;
    /**
     * Retained, view-less holder of the accumulated answer list, found or created by tag in
     * onAttach; this fragment's views are rebuilt on recreation, but the list kept there is not.
     */
    private RetainAnswerListFragment mRetainFrag;
    /**
     * Holds the current page, page size, display columns and the loading and loading-more flags;
     * these values set the loader's offset and pick the branch taken in onLoadFinished.
     */
    private ListViewEndlessScrollListener mEndlessScrollListener;
    private TextView mEmptyView;
    private TextView mErrorView;
    /**
     * Full-screen loading indicator, used for a first load or a refresh, as opposed to the footer
     * spinner used for further pages.
     */
    private View mLoadingView;
    /**
     * Footer spinner for page loads; the scroll listener receives it too, and onCreateView sets
     * its visibility again after recreation.
     */
    private View mLoadingProgressView;
    /**
     * Floating refresh button; its tag holds the translation-Y dimension as a string, and
     * showRefreshFab makes it visible only while mPendingRefresh is set.
     */
    private View mRefreshButton;
    /**
     * Menu reload item, null until onCreateOptionsMenu runs, which is why each enable or disable
     * is null-checked.
     */
    private MenuItem mItemRefresh;
    
    /**
     * Set in onCreate when a saved state exists; prepareCollectionView and onLoadFinished read it
     * to restore the old scroll position, and onLoadFinished clears it after the first delivery.
     */
    private boolean mDestroyed = false;
    /**
     * Set in onPause and cleared at the end of each onLoadFinished.
     */
    private boolean mPaused = false;
    /**
     * True from requestDataRefresh until the refresh branch of onLoadFinished finishes; loadMore
     * sets it false. It decides whether a result replaces the list or is appended to it.
     */
    private boolean mDataRefresh = false;
    /**
     * Snapshot of the scroll listener taken by requestDataRefresh, restored only when the refresh
     * returns no data, then set to null.
     */
    Bundle mScrollListenerStateBeforeRefresh;
    /**
     * Set after an answer is added successfully and cleared after a successful refresh; the
     * refresh button is shown only while it is true.
     */
    private boolean mPendingRefresh = false;
    private boolean mSlidingDrawerOpen = false;
    /**
     * Grid position captured before each loader restart and before saving state;
     * setCollectionViewSelectionFromTop scrolls back to it.
     */
    private int mFirstVisiblePosition = 0;
    /**
     * Tracks whether the progress dialog is up; it is saved with the instance state.
     */
    private boolean mProgressShown = false;
    /**
     * Set when a task fragment is added and cleared when it is removed; onPreExecute and
     * onPostExecute do nothing while it is false.
     */
    private boolean mAnswersTaskRunning = false;
    
    // the header that has the photo and the sticky answer bar
    private View mHeaderBox;
    /**
     * Assigned the same view as mHeaderContentBox in onCreateView, so the category colour and the
     * measured header height are applied to that one view.
     */
    private View mHeaderBackgroundBox;
    private View mHeaderShadow;
    private View mHeaderContentBox;
    private View mDetailsContainer;
    // target header height, when it's at the top of the screen
    private int mHeaderTopClearance;
    /**
     * Measured header height and computed photo height; their sum becomes the list container's top
     * padding, e.g. a 200 px header and a 607 px photo give 807 px.
     */
    private int mHeaderHeightPixels, mPhotoHeightPixels;
    private float mMaxHeaderElevation;
    private float mFABElevation;
    /**
     * True when an image URL exists and Glide has not reported a failure; when false, the photo
     * height falls back to mHeaderTopClearance.
     */
    private boolean mHasPhoto;
    /**
     * Root of the inflated layout; its height caps the photo height and its tree observer drives
     * the layout recalculation.
     */
    private ViewGroup mRootView;
    private static final float GAP_FILL_DISTANCE_MULTIPLIER = 1.5f;
    // distance to scroll in the parallax effect (when the header is approaching the top)
    private int mDistanceToScroll;
    boolean mGapFillShown;

    // "QUESTION" section in the header-box
    private TextView mTitle;
    private TextView mLocation;
    private TextView mSubtitle;
    private TextView mAnswerCountChip;
    private TextView mCategoryChip;
    private ImageView mPhotoView;
    private View mPhotoViewContainer;
    /**
     * Photo URL from the Intent; when it is null or empty, no image is requested and the photo is
     * not clickable.
     */
    private String mImageUrl;
    private EditText mAnswerText;
    /**
     * Send button, enabled by the text watcher only for non-blank input.
     */
    private ImageView mActionSend;
    /**
     * Holds only the newest page, between its arrival in onLoadFinished and
     * addPageToCollectionView, which appends it to the retained list and sets this back to null.
     */
    private List<Answer> mPageAnswers;

    // question detail query that we are showing
    private String mQuestionId;

    private String mCategory;
    /**
     * Category colour from the Intent, defaulting to 0; it tints the header, the photo backdrop
     * and the send icon.
     */
    private int mCategoryColor;
    private String mText;
    private String mLocationText;
    private boolean mAnswered;
    /**
     * Answer count shown in the chip; it is updated after ADD_ANSWER succeeds and written back
     * into the activity's Intent so a recreated fragment reads the new value.
     */
    private long mAnswerCount;
    /**
     * Creation time in epoch milliseconds, shown as a time span relative to now; defaults to 0
     * when the extra is missing.
     */
    private long mCreatedAt;
    private int mImageOrientation;
    private boolean mImageIsMirror;

    /**
     * Finds the retained list holder by tag, or adds a new one; the reference is usable at once
     * even though the add transaction is committed asynchronously.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast requires the host activity to be a FragmentActivity.
        FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();

        // find the retained fragment on activity restarts
        mRetainFrag =
                (RetainAnswerListFragment) fm.findFragmentByTag("RetainAnswerListFragment");

        // Only when no retained instance exists, i.e. on first launch; after recreation the found
        // instance still carries the loaded answers.
        if (mRetainFrag == null) {
            mRetainFrag = new RetainAnswerListFragment();
            fm.beginTransaction().add(mRetainFrag, "RetainAnswerListFragment").commit();
        }
    }

    /**
     * Reads the question from the Intent, builds the scroll listener that triggers page loads and,
     * when recreated, restores the saved flags and the listener's page state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The values come from the host activity's Intent, not from fragment arguments; missing
        // extras become null, 0 or false.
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

        // Required for onCreateOptionsMenu to run and set mItemRefresh.
        setHasOptionsMenu(true);

        mFABElevation = getResources().getDimensionPixelSize(R.dimen.fab_elevation);
        mMaxHeaderElevation =
                getResources().getDimensionPixelSize(R.dimen.question_detail_max_header_elevation);

        // listener that loads the next page when the end of the list is reached
        int displayCols = getResources().getInteger(R.integer.explore_2nd_level_grid_columns);
        // Rows per page from resources; a page holds pageSize * displayCols answers, e.g. 5 rows
        // of 2 columns is 10 answers per load.
        int pageSize = getResources().getInteger(R.integer.explore_2nd_level_grid_page_size);
        // The listener calls onLoadMore when the end of the list is reached, and loadMore restarts
        // the loader for the next page.
        mEndlessScrollListener = new ListViewEndlessScrollListener(displayCols, pageSize) {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        };

        // A non-null state means the fragment is being recreated, for example after rotation.
        if (savedInstanceState != null) {

            // Marks recreation so that prepareCollectionView and the next onLoadFinished restore
            // the old scroll position.
            mDestroyed = true;

            // Restore the scroll state before destruction
            mDataRefresh              = savedInstanceState.getBoolean(STATE_DATA_REFRESH, false);
            mScrollListenerStateBeforeRefresh = savedInstanceState.getBundle(STATE_SCROLL_LISTENER_BEFORE_REFRESH);
            mPendingRefresh           = savedInstanceState.getBoolean(STATE_PENDING_REFRESH, false);
            mSlidingDrawerOpen        = savedInstanceState.getBoolean(STATE_SLIDING_DRAWER_OPEN, false);
            mFirstVisiblePosition     = savedInstanceState.getInt(STATE_FIRST_VISIBLE_POSITION, 0);
            mProgressShown            = savedInstanceState.getBoolean(STATE_PROGRESS_SHOWN, false);
            mAnswersTaskRunning       = savedInstanceState.getBoolean(STATE_ANSWERS_TASK_RUNNING, false);

            // The listener reads back the keys it wrote into the same Bundle in
            // onSaveInstanceState.
            mEndlessScrollListener.onRestoreInstanceState(savedInstanceState);
        }

        Log.e(TAG, "AnswersFragment.onCreate: mSlidingDrawerOpen => " + mSlidingDrawerOpen);
    }

    /**
     * Inflates the layout, wires the header and answer input, sets the visibility of the loading
     * views from the restored listener state, then binds the header, installs the layout listener
     * and fills the grid from the retained list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_answers, container, false);

        mCollectionView = (CollectionView) mRootView.findViewById(R.id.answers_collection_view);
        mCollectionViewContainer = mRootView.findViewById(R.id.collection_view_container);

        // set up the loading footer and trigger the next page when the user
        // scrolled to the end of the list
        mLoadingProgressView =
                inflater.inflate(R.layout.loading_progress_view, mCollectionView, false);
        // The footer spinner is also handed to the scroll listener, which shows or hides it while
        // a page is loading.
        mCollectionView.addFooterView(mLoadingProgressView);
        mEndlessScrollListener.setLoadingProgressView(mLoadingProgressView);
        mCollectionView.setOnScrollListener(mEndlessScrollListener);

        mEmptyView = (TextView) mRootView.findViewById(R.id.empty_text);
        mErrorView = (TextView) mRootView.findViewById(R.id.error_text);
        mLoadingView = mRootView.findViewById(R.id.loading);

        /* -- regular items -- */
        mHeaderContentBox = mRootView.findViewById(R.id.header_question_contents);
        // Header background and content box are the same view, so both the colour set in
        // bindQuestionDetail and the height set in recomputePhotoAndScrollingMetrics land on it.
        mHeaderBackgroundBox = mHeaderContentBox;
        mTitle        = (TextView) mRootView.findViewById(R.id.question_title);
        mLocation     = (TextView) mRootView.findViewById(R.id.question_location);
        mSubtitle     = (TextView) mRootView.findViewById(R.id.question_subtitle);
        mAnswerCountChip = (TextView) mRootView.findViewById(R.id.answer_count);
        mCategoryChip  = (TextView) mRootView.findViewById(R.id.category);

        mPhotoViewContainer = mRootView.findViewById(R.id.question_photo_container);
        mPhotoView          = (ImageView) mRootView.findViewById(R.id.question_photo);
        // Stretches the image to fill the container, whose height
        // recomputePhotoAndScrollingMetrics sets.
        mPhotoView.setScaleType(ImageView.ScaleType.FIT_XY);

        // add answer items
        mAnswerText = (EditText) mRootView.findViewById(R.id.answer_text);
        mAnswerText.addTextChangedListener(mAnswerTextWatcher);

        mActionSend = (ImageView) mRootView.findViewById(R.id.action_send);
        // Starts disabled; mAnswerTextWatcher enables it once the text is not blank.
        mActionSend.setEnabled(false);
        mActionSend.setOnClickListener(mActionSendClickListener);

        mRefreshButton = mRootView.findViewById(R.id.btn_home_refresh);
        int fabTranslationY =
                getActivity().getResources().getDimensionPixelSize(R.dimen.refresh_fab_button_translationy);
        // The tag keeps the translation-Y dimension as a string.
        mRefreshButton.setTag(String.valueOf(fabTranslationY));

        // After recreation the restored listener may still report a load in progress: a pending
        // page load shows only the footer spinner, while a first load or a refresh shows the
        // full-screen loading view with the spinner gone; either way the refresh button and the
        // menu item stay off until onLoadFinished.
        if (mEndlessScrollListener.isLoading()) {
            Log.e(TAG, "AnswersFragment.onCreateView.1: mEndlessScrollListener.isLoading() == true");
            if (mEndlessScrollListener.isLoadingMore()) {
                Log.e(TAG, "AnswersFragment.onCreateView.2: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true");
                // set the footerBar and refreshButton correctly
                hideLoadingView();
                if (mDataRefresh) {
                    Log.e(TAG, "AnswersFragment.onCreateView.3: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true && mDataRefresh == true. Should never happen as loadingMore and refreshing are mutually exclusive!");
                }
                else {
                    Log.e(TAG, "AnswersFragment.onCreateView.4: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true && mDataRefresh == false");
                    hideFooterBar();
                    hideRefreshFab();
                    // disable the menu refresh item
                    if (mItemRefresh != null) mItemRefresh.setEnabled(false);
                    hideLoadingView();
                    mLoadingProgressView.setVisibility(View.VISIBLE);
                }
            }
            else {
                Log.e(TAG, "AnswersFragment.onCreateView.5: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == false");
                if (mDataRefresh) {
                    hideFooterBar();
                    hideRefreshFab();
                    // disable the menu refresh item
                    if (mItemRefresh != null) mItemRefresh.setEnabled(false);
                    mLoadingProgressView.setVisibility(View.GONE);
                    showLoadingView();
                }
                else {
                    hideFooterBar();
                    hideRefreshFab();
                    // disable the menu refresh item
                    if (mItemRefresh != null) mItemRefresh.setEnabled(false);
                    mLoadingProgressView.setVisibility(View.GONE);
                    showLoadingView();
                }
            }
        }
        else {
            Log.e(TAG, "AnswersFragment.onCreateView.8: mEndlessScrollListener.isLoading() == false");
            // Nothing is loading, so the refresh button is hidden here and comes back through
            // showRefreshFab at the end of onLoadFinished.
            hideFooterBar();
            hideRefreshFab();
        }

        // bindQuestionDetail sets mHasPhoto and starts the image load; the layout listener
        // installed next reads mHasPhoto on every layout pass.
        bindQuestionDetail();
        setupCustomScrolling();

        // Builds the grid from the retained list; on first launch that list is still null and the
        // grid stays empty until the loader delivers.
        prepareCollectionView();

        // enable auto hide/show of the Action Bar when it's CollectionView scrolls
        ((BaseActivity)getActivity()).enableActionBarAutoHide(mCollectionView);

        return mRootView;
    }

    /**
     * initLoader reuses an existing loader and redelivers its last result if it has one, or
     * creates it through onCreateLoader, so after rotation onLoadFinished runs again without a new
     * fetch.
     */
    @Override
    public void onResume() {
        super.onResume();

        getLoaderManager().initLoader(ANSWER_LOADER, null, this);
    }

    /**
     * When the application shows another activity, this method is called.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Cleared again at the end of the next onLoadFinished.
        mPaused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Called to save the states.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean             (STATE_DATA_REFRESH, mDataRefresh);
        outState.putBundle              (STATE_SCROLL_LISTENER_BEFORE_REFRESH, mScrollListenerStateBeforeRefresh);
        outState.putBoolean             (STATE_PENDING_REFRESH, mPendingRefresh);
        // Saves the grid's current first visible position rather than the stored field, so a
        // restore lands on the row the user sees now.
        outState.putInt                 (STATE_FIRST_VISIBLE_POSITION, mCollectionView.getFirstVisiblePosition());
        outState.putBoolean             (STATE_PROGRESS_SHOWN, mProgressShown);
        outState.putBoolean             (STATE_ANSWERS_TASK_RUNNING, mAnswersTaskRunning);

        // The listener writes its page and loading flags into the same outState, and onCreate
        // passes that Bundle back to it.
        mEndlessScrollListener.onSaveInstanceState(outState);

        Log.e(TAG, "AnswersFragment.onSaveInstanceState: mSlidingDrawerOpen => " + mSlidingDrawerOpen);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.browse_answers, menu);
        // Kept so the load paths can disable reload while a load runs and enable it when the
        // result arrives.
        mItemRefresh    = menu.findItem(R.id.menu_reload);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation to the question list: when the parent is not in this task, a fresh
                // back stack is built and this activity is finished; otherwise the existing parent
                // is brought forward.
                Intent parentActivityIntent = new Intent(getActivity(), BrowseQuestionsActivity.class);
                if (NavUtils.shouldUpRecreateTask(getActivity(), parentActivityIntent)) {
                    TaskStackBuilder.from(getActivity())
                            .addNextIntent(parentActivityIntent)
                            .startActivities();
                    getActivity().finish();
                } else {
                    NavUtils.navigateUpTo(getActivity(), parentActivityIntent);
                }
                break;
            case R.id.menu_reload:
                // Same action as the refresh button; it restarts paging from the first page.
                requestDataRefresh();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void hideFooterBar() {
    }

    private void showFooterBar() {
    }

    /**
     * Deregisters the button from the activity's hide-on-scroll handling and hides it; the
     * activity check covers calls made while detached.
     */
    private void hideRefreshFab() {
        // if the refresh FAB button is disabled (not visible) then make sure it is also unregistered
        // from the BaseActivity
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity != null) activity.deregisterHideableFabView(mRefreshButton);
        // Make the fab invisible
        mRefreshButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing unless an answer was added since the last successful refresh, so a plain load
     * never brings the button back.
     */
    private void showRefreshFab() {
        if (mPendingRefresh) {
            // register the FAB button in the BaseActivity
            BaseActivity activity = (BaseActivity)getActivity();
            if (activity != null) activity.registerHideableFabView(mRefreshButton);
            // Make the fab visible
            mRefreshButton.setVisibility(View.VISIBLE);
        }
    }

    public boolean canScrollViewScrollUp() {
        // Direction -1 asks whether the grid can scroll up, so false means it is already at the
        // top.
        return ViewCompat.canScrollVertically(mCollectionView, -1);
    }

    public void setContentTopClearance(int topClearance) {
        // Passes the clearance to the grid so its content clears overlays at the top.
        mCollectionView.setContentTopClearance(topClearance);
    }

    public void setContentBottomClearance(int bottomClearance) {
        mCollectionView.setContentBottomClearance(bottomClearance);
    }

    /**
     * Fills the header from the Intent values, hooks the refresh button and starts the photo load;
     * it runs once per view creation.
     */
    private void bindQuestionDetail() {
        // reload the answers when the refresh FAB is clicked
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestDataRefresh();
            }
        });

        mCategoryColor = UIUtils.setColorAlpha(mCategoryColor, 255.0f);

        // set question details
        mHeaderBackgroundBox.setBackgroundColor(mCategoryColor);

        mTitle.setText(mText);
        mLocation.setText(mLocationText);
        // Relative span from the creation time to now, with minute resolution and the abbreviated
        // relative format.
        mSubtitle.setText(DateUtils.getRelativeTimeSpanString(
                mCreatedAt,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE));

        // answer count chip
        String answerCount = android.text.format.Formatter.formatShortFileSize(getActivity(), mAnswerCount)
                .replaceAll("\\.0+", "").replaceAll("[Bb]", "");
        // formatShortFileSize makes the count compact, and the regexes drop '.0' fractions and
        // every B or b, so a result such as '3.0 KB' becomes '3 K'; the same formatting is used
        // for the rating chips.
        mAnswerCountChip.setText(answerCount);
        // category chip
        mCategoryChip.setText(mCategory);
        // The photo container gets a colour derived from the category colour, which shows behind
        // the image while it loads or if it has none.
        mPhotoViewContainer.setBackgroundColor(
                UIUtils.scaleCategoryColorToDefaultBG(mCategoryColor));

        // load question picture into the UI
        if (!TextUtils.isEmpty(mImageUrl)) {
            mHasPhoto = true;
            Glide
                    .with(this)
                    .load(mImageUrl)
                    .fitCenter()
                    .crossFade()
                    .listener(mImageLoaderListener)
                    .into(mPhotoView);
        }
        else {
            mHasPhoto = false;
        }
    }

    private View.OnTouchListener mFooterOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // touches on the footer are not consumed
            return false;
        }
    };

    /**
     * The listener is never removed, so the metrics are recalculated on every layout pass of the
     * root view.
     */
    private void setupCustomScrolling() {
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    /**
     * Sizes the photo, the header background and the list padding from the current layout.
     * Example: action bar 168 px and header padding 24 px give a clearance of 144. With a photo
     * 1080 px wide in a 1800 px root, the photo is 607 px (under the 1200 cap) and the scroll
     * distance is 463. Without a photo, both the photo height and the clearance are 144 and the
     * distance is 0.
     */
    private void recomputePhotoAndScrollingMetrics() {
        final int actionBarSize = UIUtils.calculateActionBarSize(getActivity());

        // set the top clearance of the questions contents pane
        mHeaderTopClearance = actionBarSize - mHeaderContentBox.getPaddingTop();

        // set the height of the header contents sticky bar
        mHeaderHeightPixels = mHeaderContentBox.getHeight();

        // Without a photo the container is just as tall as the area under the action bar, so the
        // scroll distance works out to zero.
        mPhotoHeightPixels = mHeaderTopClearance;
        if (mHasPhoto) {
            mPhotoHeightPixels = (int) (mPhotoView.getWidth() / PHOTO_ASPECT_RATIO);
            // Caps the photo at two thirds of the root height, e.g. a 900 px root limits a 607 px
            // photo to 600 px.
            mPhotoHeightPixels = Math.min(mPhotoHeightPixels, mRootView.getHeight() * 2 / 3);
        }

        // Compute the distance to scroll in the parallax effect (when the header is approaching the
        // top)
        mDistanceToScroll = mPhotoHeightPixels - mHeaderTopClearance;

        ViewGroup.LayoutParams lp;
        lp = mPhotoViewContainer.getLayoutParams();
        // Layout params are reassigned only when the height differs; this runs from a global
        // layout listener, so an unconditional set would request another layout on every pass.
        if (lp.height != mPhotoHeightPixels) {
            lp.height = mPhotoHeightPixels;
            mPhotoViewContainer.setLayoutParams(lp);
        }

        lp = mHeaderBackgroundBox.getLayoutParams();
        if (lp.height != mHeaderHeightPixels) {
            lp.height = mHeaderHeightPixels;
            mHeaderBackgroundBox.setLayoutParams(lp);
        }

        // pad the list by the height of the photo and the header contents
        if (mCollectionViewContainer.getPaddingTop() != mHeaderHeightPixels + mPhotoHeightPixels) {
            // Padding is changed only when it differs, for the same reason as the layout params
            // above.
            mCollectionViewContainer.setPadding(
                    mCollectionViewContainer.getPaddingLeft(),
                    mHeaderHeightPixels + mPhotoHeightPixels,
                    mCollectionViewContainer.getPaddingRight(),
                    mCollectionViewContainer.getPaddingBottom());
        }
    }

    /**
     * Reloads from the first page. It snapshots the listener for rollback, resets the page to -1
     * so onCreateLoader computes offset 0, marks the listener as loading but not loading more so
     * onLoadFinished takes the refresh branch, then restarts the loader.
     */
    public void requestDataRefresh() {
        Log.e(TAG, "AnswersFragment.requestDataRefresh");

        // to prevent multiple reloads from firing, disable the fab refresh button
        hideFooterBar();
        hideRefreshFab();

        // disable the menu refresh item
        if (mItemRefresh != null) mItemRefresh.setEnabled(false);

        // The full-screen loading view covers the old answers until the refresh result replaces
        // them.
        showLoadingView();

        // set the refresh flag to true
        mDataRefresh = true;

        // save the old scroll listener state
        mScrollListenerStateBeforeRefresh = mEndlessScrollListener.onSaveInstanceState();

        // Clears the more-items flag and the page, e.g. page -1 with 10 items per page gives
        // offset (-1 + 1) * 10 = 0.
        mEndlessScrollListener.setMoreItems(false);
        mEndlessScrollListener.setCurrentPage(-1);
        mEndlessScrollListener.setLoading(true);
        mEndlessScrollListener.setLoadingMore(false);

        // Remembered so a failed refresh can scroll back to where the user was.
        mFirstVisiblePosition = mCollectionView.getFirstVisiblePosition();
        // restartLoader discards any load in flight and builds a new loader through onCreateLoader
        // with the offsets set above.
        getLoaderManager().restartLoader(ANSWER_LOADER, null, this);
    }

    /**
     * Called from the scroll listener's onLoadMore. The listener's page and loading flags are left
     * untouched: onCreateLoader reads the page from the listener for the offset, and
     * onLoadFinished appends only when the listener reports loading-more.
     */
    public void loadMore() {
        Log.e(TAG, "AnswersFragment.loadMore");

        // to prevent multiple reloads from firing, disable the fab refresh button
        hideFooterBar();
        hideRefreshFab();
        // A page load keeps the current answers visible and relies on the footer spinner rather
        // than the full-screen loading view.
        hideLoadingView();

        // disable the menu refresh item
        if (mItemRefresh != null) mItemRefresh.setEnabled(false);

        // this is not a refresh
        mDataRefresh = false;

        // Captured so a failed page load can return to this position.
        mFirstVisiblePosition = mCollectionView.getFirstVisiblePosition();
        getLoaderManager().restartLoader(ANSWER_LOADER, null, this);
    }

    /**
     * Builds the loader for the page after the listener's current one. Example: current page 2, 5
     * rows and 2 columns give 10 items per page, so the offset is (2 + 1) * 10 = 30 and the loader
     * asks for answers 30 to 39 of this question.
     */
    @Override
    public Loader<List<Answer>> onCreateLoader(int i, Bundle bundle) {
        Loader<List<Answer>> loader = null;
        if (i == ANSWER_LOADER) {
            int startOffset = mEndlessScrollListener.getCurrentPage() + 1;
            int pageSize =  mEndlessScrollListener.getPageSize();
            int displayCols = mEndlessScrollListener.getDisplayCols();
            int itemsInPage = pageSize * displayCols;
            startOffset *= itemsInPage;

            loader = new AnswerListLoader(getActivity(), startOffset, itemsInPage, mQuestionId);
        }

        return loader;
    }

    /**
     * Dispatches on state: loading-more without refresh appends a page; loading with mDataRefresh
     * replaces the list or rolls back; loading without refresh is a first load that replaces the
     * list; not loading is a redelivery of cached data after recreation, which only restores the
     * position or shows empty or error. Every branch ends by resetting mDestroyed and mPaused.
     */
    @Override
    public void onLoadFinished(Loader<List<Answer>> loader, List<Answer> data) {
        if (mEndlessScrollListener.isLoading()) {
            Log.e(TAG, "AnswersFragment.onLoadFinished.1: mEndlessScrollListener.isLoading() == true");
            if (mEndlessScrollListener.isLoadingMore()) {
                Log.e(TAG, "AnswersFragment.onLoadFinished.2: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true");
                if (mDataRefresh) {
                    Log.e(TAG, "AnswersFragment.onLoadFinished.3: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true && mDataRefresh == true. Should never happen as loadingMore and refreshing are mutually exclusive!");
                }
                else {
                    Log.e(TAG, "AnswersFragment.onLoadFinished.4: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == true && mDataRefresh == false");
                    // loadMore
                    boolean moreItems;
                    // A null result means the loader failed; its error is read through getError on
                    // the failure paths.
                    if (data != null) {
                        int startOffset = mEndlessScrollListener.getCurrentPage() + 1;
                        int pageSize =  mEndlessScrollListener.getPageSize();
                        int displayCols = mEndlessScrollListener.getDisplayCols();
                        int itemsInPage = pageSize * displayCols;

                        // A full page means more may follow: with 10 items per page, 10 results
                        // keep paging on, while 7 tell the listener the end has been reached.
                        if(data.size() == itemsInPage) {
                            moreItems = true;
                        } else {
                            moreItems = false;
                        }

                        // The page is parked in mPageAnswers and appended as a new inventory group
                        // instead of rebuilding the whole grid.
                        mPageAnswers = data;
                        addPageToCollectionView();

                        // mark the page load as done
                        mEndlessScrollListener.onLoadDone(moreItems);
                        // Checks the retained list after the append, so the empty text appears
                        // only when no answer has been loaded at all.
                        if (mRetainFrag.getAnswersSize() > 0) {
                        }
                        else {
                            // show the empty view in the collectionView
                            showEmptyView();
                        }
                    }
                    else {
                        // cancel the page loading
                        mEndlessScrollListener.onLoadError();
                        // show error
                        if (mRetainFrag.getAnswers() != null) {
                            // A failed page load keeps the existing answers and scrolls back to
                            // the position captured in loadMore.
                            if (mRetainFrag.getAnswersSize() > 0) {
                                // restore the old selection
                                setCollectionViewSelectionFromTop();
                            }
                            else {
                                // show the empty view in the collectionView
                                showEmptyView();
                            }
                        }
                        else {
                            // No list was ever loaded, so the loader's error is shown instead of
                            // an empty grid.
                            showErrorView(((AnswerListLoader)loader).getError());
                        }
                    }
                    // show and register the footerBar and the Fab buttons in the BaseActivity
                    showFooterBar();
                    // The refresh button reappears only if mPendingRefresh is set; the menu item
                    // is re-enabled unconditionally below.
                    showRefreshFab();
                    // enable the menu refresh item
                    if (mItemRefresh != null) mItemRefresh.setEnabled(true);
                }
            }
            else {
                Log.e(TAG, "AnswersFragment.onLoadFinished.5: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == false");
                // Refresh result: on success it replaces the retained list and rebuilds the grid;
                // on failure it restores the listener snapshot so paging resumes where it was
                // before the refresh.
                if (mDataRefresh) {
                    Log.e(TAG, "AnswersFragment.onLoadFinished.6: mEndlessScrollListener.isLoading() == true && mEndlessScrollListener.isLoadingMore() == false && mDataRefresh == true");
                    //
                    // Refresh
                    //

                    if (data != null) {
                        boolean moreItems;

                        int startOffset = mEndlessScrollListener.getCurrentPage() + 1;
                        int pageSize =  mEndlessScrollListener.getPageSize();
                        int displayCols = mEndlessScrollListener.getDisplayCols();
                        int itemsInPage = pageSize * displayCols;

                        // Same full-page test as in the load-more branch, now for page 0.
                        if(data.size() == itemsInPage) {
                            moreItems = true;
                        } else {
                            moreItems = false;
                        }

                        // set the data
                        mRetainFrag.setAnswers(data);

                        // set up collectionView
                        prepareCollectionView();

                        // mark the page load as done
                        mEndlessScrollListener.onLoadDone(moreItems);
                        // An empty refresh result shows the empty text instead of the grid.
                        if (data.size() > 0) {
                            // show the collectionView and hide the others
                            hideLoadingView();
                        }
                        else {
                            // show the empty view in the collectionView
                            showEmptyView();
                        }
                        // The newly added answer has now been fetched, so showRefreshFab below
                        // keeps the button hidden.
                        mPendingRefresh = false;
                    }
                    else {
                        // cancel the refresh
                        mEndlessScrollListener.onLoadError();
                        // restore the old scroll listener state
                        mEndlessScrollListener.onRestoreInstanceState(mScrollListenerStateBeforeRefresh);
                        // Cleared once used, so the next saved state carries no stale snapshot.
                        mScrollListenerStateBeforeRefresh = null;
                        // A failed refresh keeps the old answers, hides the loading view and
                        // scrolls back to the position captured in requestDataRefresh.
                        if (mRetainFrag.getAnswers() != null) {
                            if (mRetainFrag.getAnswersSize() > 0) {
                                hideLoadingView();
                                setCollectionViewSelectionFromTop();
                            }
                            else {
                                // show the empty view in the collectionView
                                showEmptyView();
                            }
                        }
                        else {
                            // No list was ever loaded, so the loader's error replaces the loading
                            // view.
                            showErrorView(((AnswerListLoader)loader).getError());
                        }
                    }
                    // Cleared on both outcomes so that a later callback is not taken for a
                    // refresh.
                    mDataRefresh = false;

                    // show and register the footerBar and the Fab buttons in the BaseActivity
                    showFooterBar();
                    showRefreshFab();
                    // enable the menu refresh item
                    if (mItemRefresh != null) mItemRefresh.setEnabled(true);
                }
                else {
                    //
                    // Scroll/Rotation
                    //

                    boolean moreItems;
                    // First load, or a load restarted after recreation: on success the result
                    // replaces the retained list; on failure only the error is shown, with no
                    // rollback.
                    if (data != null) {
                        int startOffset = mEndlessScrollListener.getCurrentPage() + 1;
                        int pageSize =  mEndlessScrollListener.getPageSize();
                        int displayCols = mEndlessScrollListener.getDisplayCols();
                        int itemsInPage = pageSize * displayCols;

                        // Same full-page test; e.g. 10 results with 10 items per page leave paging
                        // enabled.
                        if(data.size() == itemsInPage) {
                            moreItems = true;
                        } else {
                            moreItems = false;
                        }

                        // set the data
                        mRetainFrag.setAnswers(data);

                        // set up collectionView
                        prepareCollectionView();

                        // mark the page load as done
                        mEndlessScrollListener.onLoadDone(moreItems);
                        // Zero answers shows the empty text; otherwise the overlays are hidden and
                        // the grid shows.
                        if (data.size() > 0) {
                            // show the collectionView and hide the others
                            hideLoadingView();
                        }
                        else {
                            // show the empty view in the collectionView
                            showEmptyView();
                        }
                    }
                    else {
                        // cancel the page loading
                        mEndlessScrollListener.onLoadError();
                        // show error
                        showErrorView(((AnswerListLoader)loader).getError());
                    }
                    // show and register the footerBar and the Fab buttons in the BaseActivity
                    showFooterBar();
                    showRefreshFab();
                    // enable the menu refresh item
                    if (mItemRefresh != null) mItemRefresh.setEnabled(true);
                }
            }
        }
        else {
            // The listener is not loading, so this is the loader redelivering its cached result
            // after recreation or return; the grid was already rebuilt from the retained list, so
            // nothing is replaced here.
            Log.e(TAG, "AnswersFragment.onLoadFinished.8: mEndlessScrollListener.isLoading() == false, (mRetainFrag.getAnswers() == null) => " + (mRetainFrag.getAnswers() == null) + ", mRetainFrag.getAnswersSize() => " + mRetainFrag.getAnswersSize());
            // Only after recreation is the position restored or the empty or error text shown;
            // otherwise the existing UI is left as it is.
            if (mDestroyed) {
                if (mPaused) {
                }
                else {
                }
                if (mRetainFrag.getAnswers() != null) {
                    // A non-empty retained list scrolls back to the saved position, adjusted for
                    // any change in column count.
                    if (mRetainFrag.getAnswersSize() > 0) {
                        // restore the old selection
                        setCollectionViewSelectionFromTop();
                    }
                    else {
                        // show the empty view in the collectionView
                        showEmptyView();
                    }
                }
                else {
                    // The retained list is null, meaning nothing was ever loaded, so the loader's
                    // error is shown.
                    showErrorView(((AnswerListLoader)loader).getError());
                }

                // show and register the footerBar and the Fab buttons in the BaseActivity
                showFooterBar();
                // Visible only if an answer was added before recreation, since mPendingRefresh is
                // restored from the saved state.
                showRefreshFab();
            }
            else {
                if (mPaused) {
                }
                else {
                    // either this is the first time, or we moved out of this class
                    // mDestroyed == false && mPaused == false && loader != null => the fragment/activity must be starting
                }
            }
        }

        // set the two vars back to false
        mDestroyed = false;
        // After this reset mDestroyed is true only up to the first delivery after recreation;
        // prepareCollectionView, called from the branches above, reads it before this point.
        mPaused = false;
    }

    @Override
    public void onLoaderReset(Loader<List<Answer>> loader) {
    }

    /**
     * Scrolls back to mFirstVisiblePosition, scaled when the column count changed, e.g. from 3
     * columns to 2, position 12 becomes 12 * 1.5 = 18. The compound assignment truncates, so 7
     * going from 2 columns to 3 gives 4. A previous count of 0 leaves the position unchanged.
     */
    private void setCollectionViewSelectionFromTop() {
        int position = mFirstVisiblePosition;
        int prevCols = mEndlessScrollListener.getPreviousCols();
        int dispCols = mEndlessScrollListener.getDisplayCols();
        if (prevCols > 0) {
            position *= ((float)prevCols / (float)dispCols);
        }
        mCollectionView.setSelectionFromTop(position, 0);
    }

    private boolean pageExists(int currentPage, int itemsInPage) {
        boolean pageExists = false;
        List<Answer> answers = mRetainFrag.getAnswers();
        if (answers != null && currentPage != -1) {
            int startOffset = currentPage * itemsInPage;
            int endOffset =  startOffset + (itemsInPage - 1);
            if (endOffset < answers.size()) {
                pageExists = true;
            }
        }

        return pageExists;
    }

    /**
     * Rebuilds the whole inventory from the retained list: an empty Inventory for zero answers, or
     * one group holding every answer; a null list leaves the grid untouched.
     */
    private void prepareCollectionView() {
        if (mRetainFrag.getAnswers() != null) {
            int rows = mRetainFrag.getAnswers().size();
            CollectionView.Inventory inv = null;
            if (rows == 0) {
                inv = new CollectionView.Inventory();
            } else {
                inv = prepareInventory();
            }
            // The fragment is the grid's adapter, so binding reads straight from the retained
            // list.
            mCollectionView.setCollectionAdapter(this);
            mCollectionView.updateInventory(inv, false);
            // The old position is restored only during recreation; a normal refresh or first load
            // starts at the top.
            if (rows > 0 && mDestroyed) {
                setCollectionViewSelectionFromTop();
            }
        }
    }

    /**
     * Appends the page as a new group without rebuilding the existing groups. The group is built
     * before the answers are added to the retained list because addPageToInventory numbers the
     * data indices from the list's current size, e.g. 20 loaded plus 10 new gives indices 20 to
     * 29.
     */
    private void addPageToCollectionView() {
        if (mRetainFrag.getAnswers() != null && mPageAnswers != null) {
            int rows = mPageAnswers.size();
            if (rows == 0) {
                // An empty page adds nothing; it is just dropped.
                mPageAnswers = null;
            }
            else {
                CollectionView.InventoryGroup grp = addPageToInventory();
                // save the current state
                Parcelable state = mCollectionView.onSaveInstanceState();
                // add the data the retain fragment
                mRetainFrag.getAnswers().addAll(mPageAnswers);
                mPageAnswers = null;
                mCollectionView.getInventory().addGroup(grp);
                // Re-applies the same inventory object, which now includes the new group, so the
                // grid picks up the added items.
                mCollectionView.updateInventory(mCollectionView.getInventory(), false);
                // restore the old selection
                if (state != null) {
                    mCollectionView.onRestoreInstanceState(state);
                }
            }
        }
    }

    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Shows the no-answers text and hides the error and loading views, since only one overlay is
     * visible at a time.
     */
    private void showEmptyView() {
        mEmptyView.setText(R.string.no_matching_answers);
        mEmptyView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Hides all three overlays, leaving only the grid visible.
     */
    private void hideLoadingView() {
        mLoadingView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
    }

    /**
     * Shows the full-screen loading view and hides the empty and error texts.
     */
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
     * ParseException codes are mapped to a friendly message; if that mapping yields null, the
     * exception's own message is used.
     */
    private void showErrorView(Exception error) {
        String errorMessage = error.getMessage();
        if (error instanceof ParseException) {
            errorMessage = ErrorLogUtils.getFriendlyMessage(getActivity(), ((ParseException)error).getCode());
        }
        mErrorView.setText(errorMessage != null ? errorMessage : error.getMessage());
        mErrorView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Builds a single headerless group with a fresh id and one item per retained answer, with data
     * indices 0 to n-1, e.g. three answers give 0, 1 and 2.
     */
    private CollectionView.Inventory prepareInventory() {
        CollectionView.InventoryGroup group =
                new CollectionView.InventoryGroup(mNextGroupId++);

        // The column count comes from the listener, the same source used for the page size and for
        // position scaling.
        group.setDisplayCols(mEndlessScrollListener.getDisplayCols());
        group.setShowHeader(false);
        group.setHeaderLabel("");
        int dataIndex = 0;

        Iterator<Answer> it = mRetainFrag.getAnswers().iterator();
        while (it.hasNext()) {
            Answer answer = it.next();
            // one item per answer, with consecutive data indices
            group.addItemWithCustomDataIndex(dataIndex++);
        }

        CollectionView.Inventory inventory = new CollectionView.Inventory();
        inventory.addGroup(group);

        return inventory;
    }

    /**
     * Builds a group for mPageAnswers only, numbering the data indices from the current size of
     * the retained list; it must run before the page is added to that list. Group ids keep
     * increasing, so each page is a separate group.
     */
    private CollectionView.InventoryGroup addPageToInventory() {
        CollectionView.InventoryGroup group =
                new CollectionView.InventoryGroup(mNextGroupId++);

        group.setDisplayCols(mEndlessScrollListener.getDisplayCols());
        group.setShowHeader(false);
        group.setHeaderLabel("");
        int dataIndex = mRetainFrag.getAnswers().size();

        Iterator<Answer> it = mPageAnswers.iterator();
        while (it.hasNext()) {
            Answer answer = it.next();
            // data indices continue after the answers already in the list
            group.addItemWithCustomDataIndex(dataIndex++);
        }

        return group;
    }

    /**
     * Header view for groups; the groups built here hide their header, but the callbacks must
     * still supply one.
     */
    @Override
    public View newCollectionHeaderView(Context context, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.list_item_explore_header, parent, false);
    }

    @Override
    public void bindCollectionHeaderView(Context context, View view, int groupId,
            String headerLabel) {
        // The header layout may lack text1, so the label is set only when the view exists.
        TextView tv = ((TextView)view.findViewById(android.R.id.text1));
        if (tv != null) {
            tv.setText(headerLabel);
        }
    }

    @Override
    public View newCollectionItemView(Context context, int groupId, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One answer cell; bindCollectionItemView fills it.
        return inflater.inflate(R.layout.list_item_answer, parent, false);
    }

    /**
     * Ignores data indices outside the retained list, then fills the title and both rating chips.
     * It stores the chip views on the Answer, so onPostExecute can update them in place after a
     * rating change.
     */
    @Override
    public void bindCollectionItemView(Context context, View view, int groupId,
            int indexInGroup, int dataIndex, Object tag) {
        if (mRetainFrag.getAnswers() != null) {
            if (dataIndex >= 0 && dataIndex < mRetainFrag.getAnswers().size()) {
                Answer answer = mRetainFrag.getAnswers().get(dataIndex);

                final String id = answer.getObjectId();
                final String title = answer.getComment();
                long plusRating = answer.getPlusRating();
                long minusRating = answer.getMinusRating();
                answer.getIsCamfind();
                answer.getCreatedAt();
                // Answers take the question's category colour, since they are shown within that
                // question.
                int category_color = mCategoryColor;
                final String category = mCategory;
                boolean plusRated = answer.getPlusRated();
                boolean minusRated = answer.getMinusRated();

                // A final copy so the click listeners below can pass this index to the task, which
                // returns it in onPostExecute.
                final int dataPos = dataIndex;

                TextView titleView;
                titleView = (TextView) view.findViewById(R.id.answer_title);

                // set up rating chips
                final TextView plusRatingChipView =
                        (TextView) view.findViewById(R.id.plus_rating);
                // The chip view is kept on the Answer so onPostExecute can update its count and
                // icon without rebinding the grid.
                answer.setPlusRatingView(plusRatingChipView);
                final TextView minusRatingChipView =
                        (TextView) view.findViewById(R.id.minus_rating);
                answer.setMinusRatingView(minusRatingChipView);
                UIUtils.scaleCategoryColorToDefaultBG(category_color);

                // set items
                titleView.setText(title != null ? title : "?");
                // Same compact count formatting as the answer-count chip in the header.
                plusRatingChipView.setText(android.text.format.Formatter.formatShortFileSize(getActivity(), plusRating)
                        .replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                // The highlighted icon marks an answer the user has already rated up.
                if (plusRated) {
                    plusRatingChipView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_good_highlight, 0, 0, 0);
                }
                else {
                    plusRatingChipView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_good, 0, 0, 0);
                }
                plusRatingChipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts a TOGGLE_PLUS_RATING task for this answer; the answer text
                        // argument is null because only ADD_ANSWER uses it.
                        addAnswersTaskFragment(AnswersTaskFragment.TOGGLE_PLUS_RATING, dataPos, mQuestionId, id, null);
                    }
                });

                minusRatingChipView.setText(android.text.format.Formatter.formatShortFileSize(getActivity(), minusRating)
                        .replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                // The highlighted icon marks an answer the user has already rated down.
                if (minusRated) {
                    minusRatingChipView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bad_highlight, 0, 0, 0);
                }
                else {
                    minusRatingChipView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bad, 0, 0, 0);
                }
                minusRatingChipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts a TOGGLE_MINUS_RATING task for this answer; the result updates
                        // the flags and counts in onPostExecute.
                        addAnswersTaskFragment(AnswersTaskFragment.TOGGLE_MINUS_RATING, dataPos, mQuestionId, id, null);
                    }
                });

            }
        }
    }

    /**
     * Opens the photo screen with the question extras, using the current values, including any
     * answer count updated since launch.
     */
    private void onPhotoClick() {
        Intent intent = new Intent(getActivity(), FilmStripActivity.class);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_OBJECT_ID", mQuestionId);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY", mCategory);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY_COLOR", mCategoryColor);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_TEXT", mText);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_ANSWERED", mAnswered);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_URL", mImageUrl);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_ORIENTATION", mImageOrientation);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_MIRROR", mImageIsMirror);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", mAnswerCount);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CREATED_AT", mCreatedAt);
        startActivity(intent);
    }

    /**
     * Starts a web search for the answer's comment text; dataIndex must be a valid index into the
     * retained list.
     */
    public void onGoogleSearchClick(int dataIndex) {
        Answer answer = mRetainFrag.getAnswers().get(dataIndex);
        String title = answer.getComment();

        Intent webSearchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
        webSearchIntent.putExtra(SearchManager.QUERY, title);
        startActivity(webSearchIntent);
    }

    /**
     * Adds a headless task fragment under a fixed tag and marks a task as running, so its pre and
     * post callbacks are acted on and removeAnswersTaskFragment can find it by that tag.
     */
    public void addAnswersTaskFragment(byte task, int dataIndex, String questionId, String answerId, String answer) {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // Task (persistent)
        AnswersTaskFragment answersTaskFragment =
                AnswersTaskFragment.newInstance(task, dataIndex, questionId, answerId, answer);
        fm.beginTransaction().add(answersTaskFragment,
                "AnswersTaskFragment"

        ).commit();

        mAnswersTaskRunning = true;
    }

    /**
     * Removes the task fragment found by its tag, if present, and clears the running flag, so any
     * later callbacks are ignored.
     */
    public void removeAnswersTaskFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // Task (persistent)
        AnswersTaskFragment answersTaskFragment =
                (AnswersTaskFragment) fm.findFragmentByTag("AnswersTaskFragment");

        if (answersTaskFragment != null) {
            fm.beginTransaction().remove(answersTaskFragment).commit();
        }

        mAnswersTaskRunning = false;
    }

    /**
     * Shows the dialog under a fixed tag so that dismissProgressDialog can find it through the
     * fragment manager, including after recreation.
     */
    public void showProgressDialog(String title, String message, boolean cancellable) {
        ProgressDialogFragment progressDialog =
                ProgressDialogFragment.newInstance(title, message, cancellable);
        progressDialog.setCancelable(false);
        progressDialog.show(getActivity().getSupportFragmentManager(),
                "ProgressDialogFragment");

        mProgressShown = true;
    }

    /**
     * Finds the dialog by its tag and dismisses it if present; the shown flag is cleared in either
     * case.
     */
    public void dismissProgressDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        ProgressDialogFragment progressDialog =
                (ProgressDialogFragment) fm.findFragmentByTag("ProgressDialogFragment");

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        mProgressShown = false;
    }

    /**
     * Picks a progress message for the task type; for an unknown type the message stays null, but
     * the dialog is still shown.
     */
    @Override
    public void onPreExecute(byte task, int dataIndex) {
        if (mAnswersTaskRunning) {
            String message = null;
            switch (task) {
                case AnswersTaskFragment.ADD_ANSWER:
                    message = getActivity().getString(R.string.add_answer_progress_message);
                    break;
                case AnswersTaskFragment.TOGGLE_PLUS_RATING:
                    message = getActivity().getString(R.string.toggle_plus_rating_progress_message);
                    break;
                case AnswersTaskFragment.TOGGLE_MINUS_RATING:
                    message = getActivity().getString(R.string.toggle_minus_rating_progress_message);
                    break;
                default:
                    break;
            }
            // show the progress dialog
            showProgressDialog(null, message, false);
        }
    }

    /**
     * Removes the task and the dialog first, then applies the result: for ADD_ANSWER the result is
     * the updated Question; for a rating toggle it is the updated Answer, whose counts replace the
     * local ones. Failures are logged and shown as a toast.
     */
    @Override
    public void onPostExecute(byte task, int dataIndex, Object result, Exception ex) {
        if (mAnswersTaskRunning) {
            // remove the task and dismiss the progress dialog
            removeAnswersTaskFragment();
            dismissProgressDialog();
            switch (task) {
                case AnswersTaskFragment.ADD_ANSWER:
                    if (ex == null) {
                        // update the answerCount
                        mAnswerCount = ((Question)result).getAnswerCount();
                        // Written back into the activity's Intent so onCreate reads the new count
                        // after recreation.
                        getActivity().getIntent().putExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", mAnswerCount);
                        mAnswerCountChip.setText(
                                android.text.format.Formatter.formatShortFileSize(getActivity(), mAnswerCount)
                                    .replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                        // add the refresh button
                        mPendingRefresh = true;
                        // mPendingRefresh is set just before, so the refresh button appears and
                        // lets the user load the new answer.
                        showRefreshFab();

                        Toast toast = Toast.makeText(
                                getActivity(),
                                getActivity().getString(R.string.answer_added_toast),
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                    } else {
                        // The failure is logged before the toast so the cause is recorded even
                        // though the user sees only a short message.
                        ErrorLogUtils.addErrorLog(
                                TAG,
                                "AnswersFragment.AnswersTask.onPostExecute.ADD_ANSWER()",
                                ex
                        );
                        // ParseException codes get a friendly message; other exceptions, or codes
                        // without one, fall back to the exception's own message.
                        String msg = null;
                        if (ex instanceof ParseException) {
                            msg = ErrorLogUtils.getFriendlyMessage(getActivity(), ((ParseException) ex).getCode());
                        }
                        if (msg == null) {
                            msg = ex.getMessage();
                        }
                        // The message is inserted into the resource's format string.
                        String message = String.format(
                                getResources().getString(R.string.answer_failed_toast), msg);
                        Toast toast = Toast.makeText(
                                getActivity(),
                                message,
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                    }
                    break;
                case AnswersTaskFragment.TOGGLE_PLUS_RATING:
                    if (ex == null) {
                        // toggle plusRated locally
                        Answer answerInAdapter = mRetainFrag.getAnswers().get(dataIndex);
                        // The flags are flipped locally, while the counts come from the server
                        // result. Example: rating up an answer that was rated down sets plusRated
                        // true and clears minusRated, so both chips below are redrawn.
                        answerInAdapter.setPlusRated(!answerInAdapter.getPlusRated());
                        // if the user just ranked up the answer, remove any minusRanking
                        if (answerInAdapter.getPlusRated()) answerInAdapter.setMinusRated(false);
                        // update the ratings
                        answerInAdapter.setPlusRating(((Answer) result).getPlusRating());
                        // Both counts are replaced because a toggle can change the opposite count
                        // too when the earlier rating is removed.
                        answerInAdapter.setMinusRating(((Answer) result).getMinusRating());

                        // show a toast
                        Toast toast;
                        // The toast tells whether the rating was just added or removed, based on
                        // the flag after the toggle.
                        if (answerInAdapter.getPlusRated()) {
                            toast = Toast.makeText(
                                    getActivity(),
                                    getActivity().getString(R.string.plus_rating_added_toast),
                                    Toast.LENGTH_LONG
                            );
                        }
                        else {
                            toast = Toast.makeText(
                                    getActivity(),
                                    getActivity().getString(R.string.plus_rating_removed_toast),
                                    Toast.LENGTH_LONG
                            );
                        }
                        toast.show();


                        // update the UI

                        // update the ratings
                        TextView ratingView = answerInAdapter.getPlusRatingView();
                        // The chip view is null when the answer was never bound to a cell, and
                        // then only the stored values change.
                        if (ratingView != null) {
                            ratingView.setText(
                                    android.text.format.Formatter.formatShortFileSize(
                                            getActivity(), answerInAdapter.getPlusRating())
                                    .replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                            // mark the rating
                            if (answerInAdapter.getPlusRated()) {
                                ratingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_good_highlight, 0, 0, 0);
                            }
                            else {
                                ratingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_good, 0, 0, 0);
                            }
                        }
                        // The minus chip is updated too, since rating up can clear an earlier
                        // rating down.
                        ratingView = answerInAdapter.getMinusRatingView();
                        if (ratingView != null) {
                            ratingView.setText(
                                    android.text.format.Formatter.formatShortFileSize(
                                            getActivity(), answerInAdapter.getMinusRating())
                                    .replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                            // mark the rating
                            if (answerInAdapter.getMinusRated()) {
                                ratingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bad_highlight, 0, 0, 0);
                            }
                            else {
                                ratingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bad, 0, 0, 0);
                            }
                        }

                        // cache the plusRated answers if the local datastore is enabled
                        if (Settings.getEnableLocalDatastore()) {
                            // Runs only when the local datastore setting is on, after the rating
                            // state has changed.
                            OfflineUtils.pinUserPlusRatings();
                        }
                    } else {
                        ErrorLogUtils.addErrorLog(
                                TAG,
                                "AnswersFragment.AnswersTask.onPostExecute.TOGGLE_PLUS_RATING()",
                                ex
                        );
                        String msg = null;
                        if (ex instanceof ParseException) {
                            msg = ErrorLogUtils.getFriendlyMessage(getActivity(), ((ParseException) ex).getCode());
                        }
                        if (msg == null) {
                            msg = ex.getMessage();
                        }
                        String message = String.format(
                                getResources().getString(R.string.plus_rating_failed_toast), msg);
                        Toast toast = Toast.makeText(
                                getActivity(),
                                message,
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                    }
                    break;
                case AnswersTaskFragment.TOGGLE_MINUS_RATING:
                    if (ex == null) {
                        // Mirror of the plus case: it flips minusRated, clears plusRated when a
                        // rating down was just added, and takes both counts from the result.
                        Answer answerInAdapter = mRetainFrag.getAnswers().get(dataIndex);
                        // toggle minusRated locally
                        answerInAdapter.setMinusRated(!answerInAdapter.getMinusRated());
                        // if the user just ranked down the answer, remove any plusRanking
                        if (answerInAdapter.getMinusRated()) answerInAdapter.setPlusRated(false);
                        // update the ratings
                        answerInAdapter.setMinusRating(((Answer) result).getMinusRating());
                        answerInAdapter.setPlusRating(((Answer) result).getPlusRating());

                        // show a toast
                        Toast toast;
                        // The toast reflects the new minus flag, e.g. a second tap removes the
                        // rating and shows the removed message.
                        if (answerInAdapter.getMinusRated()) {
                            toast = Toast.makeText(
                                    getActivity(),
                                    getActivity().getString(R.string.minus_rating_added_toast),
                                    Toast.LENGTH_LONG
                            );
                        }
                        else {
                            toast = Toast.makeText(
                                    getActivity(),
                                    getActivity().getString(R.string.minus_rating_removed_toast),
                                    Toast.LENGTH_LONG
                            );
                        }
                        toast.show();


                        // update the UI

                        // update the ratings
                        TextView ratingView = answerInAdapter.getPlusRatingView();
                        // Both chips are redrawn, because rating down can also clear the plus
                        // highlight and change its count.
                        if (ratingView != null) {
                            ratingView.setText(
                                    android.text.format.Formatter.formatShortFileSize(
                                            getActivity(), answerInAdapter.getPlusRating())
                                    .replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                            // mark the rating
                            if (answerInAdapter.getPlusRated()) {
                                ratingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_good_highlight, 0, 0, 0);
                            }
                            else {
                                ratingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_good, 0, 0, 0);
                            }
                        }
                        ratingView = answerInAdapter.getMinusRatingView();
                        if (ratingView != null) {
                            ratingView.setText(
                                    android.text.format.Formatter.formatShortFileSize(
                                            getActivity(), answerInAdapter.getMinusRating())
                                    .replaceAll("\\.0+", "").replaceAll("[Bb]", ""));
                            // mark the rating
                            if (answerInAdapter.getMinusRated()) {
                                ratingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bad_highlight, 0, 0, 0);
                            }
                            else {
                                ratingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bad, 0, 0, 0);
                            }
                        }

                        // cache the minusRated answers if the local datastore is enabled
                        if (Settings.getEnableLocalDatastore()) {
                            // Runs only when the local datastore setting is on.
                            OfflineUtils.pinUserMinusRatings();
                        }
                    } else {
                        ErrorLogUtils.addErrorLog(
                                TAG,
                                "AnswersFragment.AnswersTask.onPostExecute.TOGGLE_MINUS_RATING()",
                                ex
                        );
                        String msg = null;
                        if (ex instanceof ParseException) {
                            msg = ErrorLogUtils.getFriendlyMessage(getActivity(), ((ParseException) ex).getCode());
                        }
                        if (msg == null) {
                            msg = ex.getMessage();
                        }
                        String message = String.format(
                                getResources().getString(R.string.minus_rating_failed_toast), msg);
                        Toast toast = Toast.makeText(
                                getActivity(),
                                message,
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCancelled(byte task, int dataIndex, Object result, Exception ex) {
    }

    @Override
    public void onProgressUpdate(byte task, int dataIndex, Integer... values) {
    }

    /**
     * Trims the input and clears the field before the check, so whitespace-only input is discarded
     * without a task; ADD_ANSWER is sent with data index 0 and no answer id.
     */
    private View.OnClickListener mActionSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String answer = mAnswerText.getText().toString().trim();
            // clear the answer text
            mAnswerText.setText("");
            // if the user entered some text, add an answer
            if (!TextUtils.isEmpty(answer)) {
                addAnswersTaskFragment(AnswersTaskFragment.ADD_ANSWER, 0, mQuestionId, null, answer);
            }
        }
    };

    /**
     * Updates the send button on each edit; while a load is in progress the button keeps whatever
     * state it had.
     */
    private TextWatcher mAnswerTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // enable the send button only for non-blank text while nothing is loading
            if (!mEndlessScrollListener.isLoading()) {
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    // The enabled icon is tinted with the category colour; clearing the filter
                    // restores the default look.
                    mActionSend.setColorFilter(mCategoryColor);
                    mActionSend.setEnabled(true);
                } else {
                    mActionSend.clearColorFilter();
                    mActionSend.setEnabled(false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Recomputes the header metrics once the photo outcome is known; returning false lets Glide go
     * on to update the target as usual.
     */
    RequestListener<String, GlideDrawable> mImageLoaderListener
            = new RequestListener<String, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, String url, Target<GlideDrawable> target,
                boolean isFirstResource) {
            // On a failed load the header falls back to the no-photo height, leaving no empty
            // photo area.
            mHasPhoto = false;
            recomputePhotoAndScrollingMetrics();
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String url,
                Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            // The photo opens the full view only when a URL is set; otherwise any earlier click
            // listener is removed.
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
            recomputePhotoAndScrollingMetrics();
            return false;
        }
    };

    /**
     * Recomputes the header sizes and list padding on every layout pass of the root view, so sizes
     * follow rotation and changes in the header content.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            recomputePhotoAndScrollingMetrics();
        }
    };

    public static class MyFragment {
    }
}
