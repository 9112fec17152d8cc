/*
 * Checks the answers screen when it holds AnswersFragmentClone in place of its usual layout,
 * against a running Parse Server. Each test signs up, saves a fresh Question with question, then
 * opens the screen with open. open fills the same intent extras the browse screen sends and waits
 * until the retained answer list has its first page. The first test checks the list's top padding
 * and the answer count after a send. The second waits for a saved photo to load and checks the
 * intent that a tap on it starts.
 */
package net.pelmera.usearch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static net.pelmera.usearch.ui.MainLooper.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import net.pelmera.usearch.Question;
import net.pelmera.usearch.R;
import net.pelmera.usearch.camera2.ics.TestPhotos;

/** Runs against the Parse Server at localhost:1337 (scripts/services.sh). */
@RunWith(RobolectricTestRunner.class)
public class AnswersFragmentCloneTest {

    /** The answers screen with AnswersFragmentClone where its layout has the AnswersFragment. */
    public static class CloneAnswersActivity extends AnswersActivity {
        /**
         * Overriding setContentView makes the activity host only the fragment, added over the
         * content root, so the layout resource passed in is never inflated.
         */
        @Override
        public void setContentView(int layoutResID) {
            // commit only schedules the transaction, so the fragment attaches when the main looper
            // next runs.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AnswersFragmentClone()).commit();
        }
    }

    @Test
    public void aQuestionWithoutPhotoOpensWithTheListPaddedByTheHeaderAndPhotoAndCountsAnAddedAnswer() throws Exception {
        // The saves in question and in the send need a signed-in Parse user, so signing up comes
        // first.
        AnswersActivityTest.signUp();
        final CloneAnswersActivity activity = open(question(null));
        // Idling the main looper lets the pending layout pass and its listener run before the
        // padding is read.
        shadowOf(Looper.getMainLooper()).idle();
        // the layout listener's recomputePhotoAndScrollingMetrics; a photo's load would run it too
        View header = activity.findViewById(R.id.header_question_contents);
        View photo = activity.findViewById(R.id.question_photo_container);
        // The padding must equal the two heights added together; for example, a 120 px header and
        // a 200 px photo area give a top padding of 320.
        assertEquals(header.getHeight() + photo.getHeight(),
                activity.findViewById(R.id.collection_view_container).getPaddingTop());

        ((EditText) activity.findViewById(R.id.answer_text)).setText("a red apple");
        // The send goes to the server, so the count label changes later; waitFor polls until the
        // trimmed text reads "1".
        activity.findViewById(R.id.action_send).performClick();
        waitFor(() -> "1".equals(((TextView) activity.findViewById(R.id.answer_count)).getText().toString().trim()));
        // The activity is expected to write the new count back into its own intent; the default of
        // 0 makes a missing extra fail.
        assertEquals(1, activity.getIntent().getLongExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", 0));
    }

    @Test
    public void theLoadedPhotoOpensTheFilmStrip() throws Exception {
        AnswersActivityTest.signUp();
        // A 4 by 2 JPEG is uploaded first so the question can carry the URL of a real file.
        ParseFile file = new ParseFile("photo.jpg", TestPhotos.jpeg(4, 2));
        file.save();
        Question question = question(file.getUrl());
        CloneAnswersActivity activity = open(question);
        final ImageView photo = (ImageView) activity.findViewById(R.id.question_photo);
        // The photo loads over the network, so the tap waits until the ImageView has a drawable.
        waitFor(() -> photo.getDrawable() != null);

        photo.performClick();
        // Robolectric records started activities instead of launching them, so the next one is the
        // intent that the tap produced.
        Intent filmStrip = shadowOf(activity).getNextStartedActivity();
        assertNotNull(filmStrip);
        assertEquals(FilmStripActivity.class.getName(), filmStrip.getComponent().getClassName());
        assertEquals(question.getObjectId(), filmStrip.getStringExtra("net.pelmera.usearch.extra.QUESTION_OBJECT_ID"));
        assertEquals(file.getUrl(), filmStrip.getStringExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_URL"));
    }

    /**
     * Saves a new unanswered FOOD question with a count of 0. The random UUID in its text keeps it
     * apart from rows left by earlier runs. A null imageUrl leaves the image URL unset.
     */
    private static Question question(String imageUrl) throws Exception {
        Question question = new Question();
        question.setText("What is this? " + UUID.randomUUID());
        question.setCategory(Question.Category.FOOD.name());
        question.setAnswered(false);
        question.setAnswerCount(0);
        if (imageUrl != null) question.setImageUrl(imageUrl);
        question.save();
        return question;
    }

    /** The screen as BrowseQuestionsActivity.onQuestionSelected opens it, once its first page is loaded. */
    private static CloneAnswersActivity open(Question question) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloneAnswersActivity.class);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_OBJECT_ID", question.getObjectId());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY", question.getCategory());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY_COLOR", question.setCategoryColor(question.getCategory()));
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_TEXT", question.getText());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_URL", question.getImageUrl());
        // The count goes in as a long, which matches the getLongExtra read in the first test.
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", question.getAnswerCount().longValue());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CREATED_AT", question.getCreatedAt().getTime());
        // setup() takes the activity through create, start, resume and visible before the retained
        // fragment is looked up.
        CloneAnswersActivity activity = Robolectric.buildActivity(CloneAnswersActivity.class, intent).setup().get();
        final RetainAnswerListFragment retained = AnswersActivityTest.retained(activity);
        // A non-null answer list means the retained fragment's first page has arrived.
        waitFor(() -> retained.getAnswers() != null);
        return activity;
    }
}
