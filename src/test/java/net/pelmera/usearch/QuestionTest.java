/*
 * Saves a Question with its fields set to the Parse Server and reads it back by object id. It
 * checks that the query yields the Question subclass, that the fields round-trip, and that the
 * category maps to its colour resource.
 */
package net.pelmera.usearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

    @Test
    public void savedQuestionReadsBackFromParseServer() throws Exception {
        // The random suffix keeps the text unique on a shared server.
        String text = "What is this? " + UUID.randomUUID();
        Question question = new Question();
        question.setText(text);
        question.setCategory(Question.Category.FOOD.toString());
        question.setAnswered(false);
        question.setAnswerCount(0);
        question.setImageOrientation(90);
        question.save();

        Question stored = ParseQuery.getQuery(Question.class).get(question.getObjectId());

        assertTrue(stored instanceof Question);
        assertEquals(text, stored.getText());
        assertEquals("FOOD", stored.getCategory());
        assertEquals(Integer.valueOf(0), stored.getAnswerCount());
        assertEquals(90, stored.getImageOrientation());
        // setCategoryColor's return value is taken as the colour for the category name, here
        // FOOD's colour resource.
        assertEquals(UsearchApplication.getContext().getResources().getColor(R.color.food_category_color),
                stored.setCategoryColor(stored.getCategory()));
    }
}
