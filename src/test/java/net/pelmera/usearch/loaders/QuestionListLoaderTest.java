/*
 * Checks QuestionListLoader against a live Parse Server. Each test instance draws a random tag
 * that is used as user name and password, put in front of each question text, and passed to the
 * loader; the assertions expect only the tagged questions back. One test saves three questions and
 * checks the category filter, the answered filter, newest-first order, one-question pages and the
 * subscribed flag. The other deletes the current session and expects a null delivery, with the
 * invalid-session error kept on the loader.
 */
package net.pelmera.usearch.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseSession;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.pelmera.usearch.Question;
import net.pelmera.usearch.Question.Category;
import net.pelmera.usearch.Question.Status;

/** Runs against the Parse Server at localhost:1337 (scripts/services.sh). */
@RunWith(RobolectricTestRunner.class)
public class QuestionListLoaderTest {

    /**
     * JUnit builds one instance per test method, so each test gets its own tag.
     */
    private final String mTag = UUID.randomUUID().toString();

    @Test
    public void loadsACategoryNewestFirstPageByPageAndMarksSubscriptions() throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(mTag);
        user.setPassword(mTag);
        user.signUp();
        Question food1 = save("food 1", Category.FOOD, false);
        Question cars = save("cars", Category.CARS, true);
        Question food2 = save("food 2", Category.FOOD, true);
        ParseCloud.callFunction("toggleSubscribe", Collections.singletonMap("questionId", food2.getObjectId()));

        // With a page size of 1, page 0 holds the newest FOOD question and page 1 the next, so
        // food 2, saved last, comes first.
        List<Question> page1 = load(new QuestionListLoader(RuntimeEnvironment.getApplication(), 0, 1, mTag, Status.ALL, Category.FOOD));
        List<Question> page2 = load(new QuestionListLoader(RuntimeEnvironment.getApplication(), 1, 1, mTag, Status.ALL, Category.FOOD));
        assertEquals("[food 2]", texts(page1));
        assertEquals("[food 1]", texts(page2));
        // Only food 2 was subscribed through the cloud function.
        assertTrue(page1.get(0).getSubscribed());
        assertFalse(page2.get(0).getSubscribed());
        assertEquals("[cars]", texts(load(new QuestionListLoader(RuntimeEnvironment.getApplication(), 0, 25, mTag, Status.ALL, Category.CARS))));
        // ANSWERED with ALL categories picks the two questions saved with answered true, newest
        // first: food 2, then cars.
        assertEquals("[food 2, cars]", texts(load(new QuestionListLoader(RuntimeEnvironment.getApplication(), 0, 25, mTag, Status.ANSWERED, Category.ALL))));
    }

    @Test
    public void deliversNullAndKeepsTheErrorWhenTheSessionIsGone() throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(mTag);
        user.setPassword(mTag);
        user.signUp();
        // The session task is awaited on this thread, and a failure is rethrown so the test fails
        // with Parse's error.
        bolts.Task<ParseSession> session = ParseSession.getCurrentSessionInBackground();
        session.waitForCompletion();
        if (session.getError() != null) throw session.getError();
        // Deleting the session on the server leaves the client's token invalid for the loader's
        // request.
        session.getResult().delete();

        QuestionListLoader loader = new QuestionListLoader(RuntimeEnvironment.getApplication(), 0, 25, mTag, Status.ALL, Category.ALL);
        assertNull(load(loader));
        // The loader keeps the failure it caught, and its code must be the invalid session token
        // code.
        assertEquals(ParseException.INVALID_SESSION_TOKEN, ((ParseException) loader.getError()).getCode());
    }

    private Question save(String text, Category category, boolean answered) throws ParseException {
        Question question = new Question();
        question.setText(mTag + " " + text);
        question.setCategory(category.name());
        question.setAnswered(answered);
        question.save();
        return question;
    }

    /** Starts the loader as a LoaderManager does and waits for what it delivers. */
    private static List<Question> load(QuestionListLoader loader) throws InterruptedException {
        final List<List<Question>> delivered = new ArrayList<List<Question>>();
        loader.registerListener(0, (l, questions) -> delivered.add(questions));
        loader.startLoading();
        for (int i = 0; i < 1000 && delivered.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one delivery is expected per start, and the null list of the error case is
        // passed through.
        assertEquals(1, delivered.size());
        return delivered.get(0);
    }

    private String texts(List<Question> questions) {
        List<String> texts = new ArrayList<String>();
        for (Question question : questions) {
            // Strips the tag and the space that save put in front, so tag + " food 1" gives "food
            // 1".
            texts.add(question.getText().substring(mTag.length() + 1));
        }
        return texts.toString();
    }
}
