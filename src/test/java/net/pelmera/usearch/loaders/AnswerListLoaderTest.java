/*
 * Checks AnswerListLoader against a live Parse Server. The test creates a fresh user, two
 * questions and three answers, and plus-rates the first answer through the togglePlusRating cloud
 * function. The loader for the first question, started as a LoaderManager would start it, must
 * deliver only that question's two answers. They must come newest first, with the rating flag set
 * only on the rated answer.
 */
package net.pelmera.usearch.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseCloud;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.pelmera.usearch.Answer;
import net.pelmera.usearch.Question;

/** Runs against the Parse Server at localhost:1337 (scripts/services.sh). */
@RunWith(RobolectricTestRunner.class)
public class AnswerListLoaderTest {

    @Test
    public void loadsTheQuestionsAnswersNewestFirstAndMarksRatings() throws Exception {
        // One random string serves as user name, password and question text, so runs do not
        // collide.
        String tag = UUID.randomUUID().toString();
        ParseUser user = new ParseUser();
        user.setUsername(tag);
        user.setPassword(tag);
        user.signUp();
        Question question = question(tag);
        // A second question with its own answer checks that answers to other questions are left
        // out.
        Question other = question(tag);
        Answer first = answer(question, "first");
        answer(question, "second");
        answer(other, "another question's");
        ParseCloud.callFunction("togglePlusRating", Collections.singletonMap("answerId", first.getObjectId()));

        AnswerListLoader loader = new AnswerListLoader(RuntimeEnvironment.getApplication(), 0, 25, question.getObjectId());
        final List<List<Answer>> delivered = new ArrayList<List<Answer>>();
        // Each delivery is recorded. Delivery happens on the main looper, which the wait loop
        // idles.
        loader.registerListener(0, (l, answers) -> delivered.add(answers));
        loader.startLoading();
        // Runs up to 1000 rounds of 10 ms, about 10 s, until the first delivery. If none arrives,
        // get(0) throws and the test fails.
        for (int i = 0; i < 1000 && delivered.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Answer> answers = delivered.get(0);
        assertEquals(2, answers.size());
        // second was saved after first, so newest-first order puts it at index 0 without a plus
        // rating.
        assertEquals("second", answers.get(0).getComment());
        assertFalse(answers.get(0).getPlusRated());
        assertTrue(answers.get(1).getPlusRated());
    }

    private static Question question(String text) throws Exception {
        Question question = new Question();
        question.setText(text);
        question.setCategory(Question.Category.OTHER.name());
        question.save();
        return question;
    }

    private static Answer answer(Question question, String comment) throws Exception {
        Answer answer = new Answer();
        answer.setQuestion(question);
        answer.setComment(comment);
        answer.save();
        return answer;
    }
}
