/*
 * Lets the user browse questions as a pager of category pages under a status spinner, and opens a
 * chosen question's answers screen. The pager makes one QuestionsFragment per entry of Categories
 * and keeps the page on screen in mCurrentFragment. Both the spinner and page changes go through
 * showStatus, which reloads that fragment only when the page was last loaded with a different
 * status, and records each page's status in mPageStatus. Swipe-to-refresh from BaseActivity is
 * passed to the current fragment, which reports back through onDataRefreshFinished. The chosen
 * status and the per-page statuses are saved and restored when the activity is recreated.
 */
package net.pelmera.usearch.ui;

import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.pelmera.usearch.Question;
import net.pelmera.usearch.R;

/** The launcher screen: one page of questions per category, with a status filter. */
public class BrowseQuestionsActivity extends BaseActivity implements QuestionsFragment.Callbacks {

    private static final String TAG = "BrowseQuestionsActivity";

    /**
     * Bundle keys for the chosen status, saved by enum name, and for the per-page status array.
     */
    private static final String STATE_STATUS = "_STATE_STATUS";
    private static final String STATE_PAGE_STATUS = "_STATE_PAGE_STATUS";

    /** The pages, in order: the lists of all questions first, then the categories questions are asked in. */
    public static final Question.Category[] Categories = {
            Question.Category.ALL, Question.Category.LATEST, Question.Category.NEAR, Question.Category.MYQUESTION,
            Question.Category.ANIMALS, Question.Category.ARCH, Question.Category.ARTS, Question.Category.BEAUTY,
            Question.Category.CARS, Question.Category.CULTURE, Question.Category.EDUCATION, Question.Category.FASHION,
            Question.Category.FOOD, Question.Category.HEALTH, Question.Category.HOUSEHOLD, Question.Category.LIFESTYLE,
            Question.Category.MEDICINE, Question.Category.NATURE, Question.Category.SPORTS, Question.Category.TECHNOLOGY,
            Question.Category.TRAVEL, Question.Category.OTHER
    };

    private ViewPager mViewPager;
    /**
     * Null until the pager sets its first primary item; showStatus and
     * canSwipeRefreshChildScrollUp test for that.
     */
    private QuestionsFragment mCurrentFragment;
    private Question.Status mStatus = Question.Status.ALL;
    /** The status each page was last loaded with (Status ordinals); a page shown again follows the chosen status. */
    private int[] mPageStatus = new int[Categories.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_questions);
        if (savedInstanceState != null) {
            // the spinner restores its choice, and the pages theirs
            mStatus = Question.Status.valueOf(savedInstanceState.getString(STATE_STATUS));
            // The restored array replaces the fresh one. Its length matches Categories because it
            // was saved from the same kind of array.
            mPageStatus = savedInstanceState.getIntArray(STATE_PAGE_STATUS);
        }

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // The position is an index into Categories, so page n lists Categories[n].
                return QuestionsFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return Categories.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // For example, Category.FOOD looks up the string question_category_food.
                return getString(stringId("question_category_", Categories[position].name()));
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                // The pager calls this whenever it settles on a primary page, so mCurrentFragment
                // follows the page on screen.
                mCurrentFragment = (QuestionsFragment) object;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                showStatus(position);
            }
        });

        // Names are added in Status.values() order, so spinner position n stands for
        // Status.values()[n], which onItemSelected relies on.
        List<String> statusNames = new ArrayList<String>();
        for (Question.Status status : Question.Status.values()) {
            statusNames.add(getString(stringId("question_status_", status.name())));
        }
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, statusNames);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner statusSpinner = (Spinner) findViewById(R.id.questions_filter_spinner_status);
        statusSpinner.setAdapter(statusAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mStatus = Question.Status.values()[position];
                showStatus(mViewPager.getCurrentItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.add_question_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(BrowseQuestionsActivity.this, QuestionAddFragment.class));
            }
        });
    }

    /** Reloads the current page with the chosen status if it was loaded with another. */
    private void showStatus(int page) {
        // (while the pages are restored, none is current yet: they keep the status they had)
        if (mPageStatus[page] != mStatus.ordinal() && mCurrentFragment != null) {
            // The page's status is recorded before the reload, so choosing the same status again
            // or returning to the page later does not reload it a second time.
            mPageStatus[page] = mStatus.ordinal();
            onCategorySelected(Categories[page], mStatus);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved by name and read back with Status.valueOf in onCreate.
        outState.putString(STATE_STATUS, mStatus.name());
        outState.putIntArray(STATE_PAGE_STATUS, mPageStatus);
    }

    /** The string named prefix + the enum name in lower case, e.g. question_category_food. */
    private int stringId(String prefix, String name) {
        // getIdentifier returns 0 when no such string exists, and getString(0) then throws
        // Resources.NotFoundException, so every Category and Status needs a matching string
        // resource.
        return getResources().getIdentifier(prefix + name.toLowerCase(Locale.US), "string", getPackageName());
    }

    @Override
    public void onCategorySelected(Question.Category category, Question.Status status) {
        // Reloads whichever fragment is currently primary, with both the status and the category
        // passed in.
        mCurrentFragment.setFilterAndReload(status, category);
    }

    @Override
    public void onQuestionSelected(Question question, View photo) {
        // the answers screen (AnswersActivity, hosting AnswersFragment) reads these extras
        Intent intent = new Intent(this, AnswersActivity.class);
        // Each value travels as its own extra. FilmStripActivity reads the same key strings for
        // the category, colour, text, image and count values.
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_OBJECT_ID", question.getObjectId());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY", question.getCategory());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY_COLOR", question.getCategoryColor());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_TEXT", question.getText());
        // The location is turned into text here, using a Geocoder on this activity, so the
        // receiving screen gets a ready string.
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_LOCATION", question.getLocationText(new Geocoder(this)));
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_ANSWERED", question.getAnswered());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_URL", question.getImageUrl());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_ORIENTATION", question.getImageOrientation());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_MIRROR", question.getImageIsMirror());
        // The count and the creation time go as primitive longs; the creation time is in epoch
        // milliseconds.
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", question.getAnswerCount().longValue());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CREATED_AT", question.getCreatedAt().getTime());
        startActivity(intent);
    }

    @Override
    public void onDataRefreshFinished() {
        // The fragment calls this when its reload ends, which stops the indicator that a swipe
        // started.
        setSwipeRefreshing(false);
    }

    @Override
    protected void requestDataRefresh() {
        mCurrentFragment.requestDataRefresh();
    }

    @Override
    protected boolean canSwipeRefreshChildScrollUp() {
        // BaseActivity asks this on every touch-down. false, including before any fragment is
        // current, leaves swipe-refresh enabled.
        return mCurrentFragment != null && mCurrentFragment.canCollectionViewScrollUp();
    }
}
