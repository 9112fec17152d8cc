/*
 * Checks the full-screen photo screen, fed the same question extras as the answers screen.
 * questionIntent builds the shared extras. One test adds a local file path with an orientation and
 * a mirror flag, and the others add a URL. showRemote waits until the placeholder progress is no
 * longer visible, and photo reads the shown Bitmap or null. The tests cover a turned local photo,
 * a tap that toggles the action bar and question contents, a photo loaded from a Parse file, and a
 * 404 shown for a missing file.
 */
package net.pelmera.usearch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseUser;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import net.pelmera.usearch.R;
import net.pelmera.usearch.camera2.ics.TestPhotos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilmStripActivityTest {

    private static Intent questionIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmStripActivity.class);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY", "FOOD");
        // An ARGB int that the category view's text colour must match exactly.
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CATEGORY_COLOR", 0xFFEF5350);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_TEXT", "What is this dish?");
        // The count is put as a long, matching the type the other screens use for this extra.
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_ANSWER_COUNT", (long) 0);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_CREATED_AT", System.currentTimeMillis());
        return intent;
    }

    private static FilmStripActivity showRemote(String url) throws InterruptedException {
        Intent intent = questionIntent();
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_URL", url);
        FilmStripActivity activity = Robolectric.buildActivity(FilmStripActivity.class, intent).setup().get();
        View progress = activity.findViewById(R.id.placeholder_progress);
        // Polls for up to 500 rounds of 20 ms, about 10 s, idling the main looper each round so
        // the load's callbacks run. It returns either way, so a load that never ends shows up in
        // the asserts.
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; ++ i) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static Bitmap photo(FilmStripActivity activity) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.filmstrip_view)).getDrawable();
        // With no drawable, for example after a failed load, the result is null.
        return drawable == null ? null : drawable.getBitmap();
    }

    @Test
    public void showsALocalPhotoTurnedWithTheQuestionAndTapTogglesTheBars() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        // The photo is 4 wide and 2 high; turned 90 degrees it must come out 2 wide and 4 high.
        Files.write(file.toPath(), TestPhotos.jpeg(4, 2));
        Intent intent = questionIntent();
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_PATH", file.getPath());
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_ORIENTATION", 90);
        intent.putExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_MIRROR", true);

        FilmStripActivity activity = Robolectric.buildActivity(FilmStripActivity.class, intent).setup().get();

        Bitmap photo = photo(activity);
        assertEquals(2, photo.getWidth());
        assertEquals(4, photo.getHeight());
        TextView category = (TextView) activity.findViewById(R.id.category);
        assertEquals("FOOD", category.getText().toString());
        assertEquals(0xFFEF5350, category.getCurrentTextColor());
        assertEquals("What is this dish?", ((TextView) activity.findViewById(R.id.question_title)).getText().toString());
        View contents = activity.findViewById(R.id.question_contents);
        assertTrue(contents.isShown());

        // The first tap must hide both the action bar and the question contents; idling runs the
        // toggle's posted work.
        activity.findViewById(R.id.filmstrip_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getActionBar().isShowing());
        assertFalse(contents.isShown());

        // A second tap must bring both back.
        activity.findViewById(R.id.filmstrip_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getActionBar().isShowing());
        assertTrue(contents.isShown());
    }

    @Test
    public void showsAPhotoFromAParseFileUrl() throws Exception {
        // Signs up a user with a unique name before the file upload.
        ParseUser user = new ParseUser();
        user.setUsername("filmstrip-" + UUID.randomUUID());
        user.setPassword("secret");
        user.signUp();
        ParseFile file = new ParseFile("photo.jpg", TestPhotos.jpeg(4, 2));
        file.save();

        FilmStripActivity activity = showRemote(file.getUrl());

        // Loaded from the server without any turn, the photo keeps its width of 4.
        assertEquals(4, photo(activity).getWidth());
        assertFalse(activity.findViewById(R.id.error_text).isShown());
        assertTrue(activity.findViewById(R.id.question_title).isShown());
    }

    @Test
    public void showsTheErrorOfAUrlThatDoesNotExist() throws Exception {
        // A random file name under the server's file path, so no such file exists.
        FilmStripActivity activity = showRemote(
                "http://localhost:1337/parse/files/usearch/" + UUID.randomUUID() + "_photo.jpg");

        assertNull(photo(activity));
        TextView error = (TextView) activity.findViewById(R.id.error_text);
        assertTrue(error.isShown());
        // The error text must start with the HTTP status; passing the text as the message shows it
        // if the check fails.
        assertTrue(error.getText().toString(), error.getText().toString().startsWith("404"));
    }
}
