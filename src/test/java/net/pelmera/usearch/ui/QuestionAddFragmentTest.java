/*
 * Drives the add-question screen from start to finish: choosing a camera or library photo, picking
 * a category, enabling send, sending, and reading the saved question back from the server. Camera
 * photos arrive through receiveResult with path, orientation and mirror extras. Library photos
 * arrive as content URIs that MediaProvider answers. The static helpers open, picture, choose and
 * send are also used by LocationTest. Both open and send wait on the progress dialog fragment
 * through dialog, which idles the main looper before each lookup.
 */
package net.pelmera.usearch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.pelmera.usearch.ui.MainLooper.waitFor;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import net.pelmera.usearch.Question;
import net.pelmera.usearch.R;
import net.pelmera.usearch.camera2.ics.PhotoActivity;
import net.pelmera.usearch.camera2.ics.Storage;
import net.pelmera.usearch.camera2.ics.TestPhotos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Runs against the Parse Server at localhost:1337 (scripts/services.sh). */
@RunWith(RobolectricTestRunner.class)
public class QuestionAddFragmentTest {

    /**
     * Index of FOOD in the pager's category order, also used to build the retained fragment's tag.
     */
    private static final int FOOD_PAGE = Arrays.asList(BrowseQuestionsActivity.Categories).indexOf(Question.Category.FOOD);

    /** The phone's media store, holding the picture the test puts in its library; another app's files have no file path column. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static and set by each test before the provider is registered; every query answers with
         * this one path.
         */
        static String sPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The MediaStore authority gets the file path column. Any other authority gets only a
            // display name, so the app sees no path. The test at 415 uses such an authority.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.AUTHORITY.equals(uri.getAuthority())
                    ? MediaStore.Images.ImageColumns.DATA : OpenableColumns.DISPLAY_NAME});
            // One row, so the cursor is never empty.
            cursor.addRow(new Object[]{sPath});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a JPEG.
            return "image/jpeg";
        }

        /**
         * No writes are supported: insert returns null and delete and update return 0 rows, so
         * nothing changes.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void addsAQuestionWithACameraPhotoThatTheFoodPageShowsAfterRefresh() throws Exception {
        BrowseQuestionsActivity browse = Robolectric.buildActivity(BrowseQuestionsActivity.class).setup().get();
        ((ViewPager) browse.findViewById(R.id.pager)).setCurrentItem(FOOD_PAGE);
        // Idling lets the pager attach the FOOD page, so its retained fragment can be found by the
        // tag built from the page index.
        shadowOf(Looper.getMainLooper()).idle();
        final RetainQuestionListFragment foodPage = (RetainQuestionListFragment) browse.getSupportFragmentManager().findFragmentByTag("RetainQuestionListFragment" + FOOD_PAGE);
        // Waits for the first load, so the reload at the end is measured against a filled list.
        waitFor(() -> foodPage.getQuestions() != null);

        browse.findViewById(R.id.add_question_button).performClick();
        Intent add = shadowOf(browse).getNextStartedActivity();
        assertEquals(QuestionAddFragment.class.getName(), add.getComponent().getClassName());
        final QuestionAddFragment activity = open(add);
        View send = activity.findViewById(R.id.action_send);
        // Send starts disabled: there is no photo, text or category yet.
        assertFalse(send.isEnabled());

        activity.findViewById(R.id.question_photo).performClick();
        // Item 0 of the chooser is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoActivity.class.getName(), camera.intent.getComponent().getClassName());
        // Orientation 90 and mirror true ask the screen to turn and mirror the photo.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent()
                .putExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_PATH", picture().getPath())
                .putExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_ORIENTATION", 90)
                .putExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_MIRROR", true));
        waitFor(() -> ((ImageView) activity.findViewById(R.id.question_photo)).getDrawable() != null);

        String text = "camera " + UUID.randomUUID();
        ((EditText) activity.findViewById(R.id.question_text)).setText(text);
        // Still disabled after the text is typed, because no category is chosen yet.
        assertFalse(send.isEnabled());
        choose(activity, Question.Category.FOOD);
        assertTrue(send.isEnabled());
        int food = Question.Category.FOOD.getColor();
        // Choosing a category colours the photo frame, the category name and the strip itself.
        assertEquals(food, ((ColorDrawable) activity.findViewById(R.id.question_photo_frame).getBackground()).getColor());
        assertEquals("FOOD", ((TextView) activity.findViewById(R.id.question_category_name)).getText().toString());
        // A blank Canvas is enough here: the shadow records the draw calls, and the paint of the
        // last rectangle drawn carries the category colour.
        Canvas canvas = new Canvas();
        activity.findViewById(R.id.question_category).draw(canvas);
        assertEquals(food, shadowOf(canvas).getLastDrawnRect().paint.getColor());

        Question question = send(activity, text);
        assertEquals(Question.Category.FOOD.name(), question.getCategory());
        assertEquals(question.getParseFile("image").getUrl(), question.getImageUrl());
        assertTrue(question.getParseFile("image").getData().length > 0);
        // the photo sent is the copy already turned and mirrored
        assertEquals(0, question.getImageOrientation());
        assertFalse(question.getImageIsMirror());
        // userUUID holds the current user's username, not an id.
        assertEquals(ParseUser.getCurrentUser().getUsername(), question.getString("userUUID"));

        shadowOf(browse).clickMenuItem(R.id.menu_reload);
        // The reloaded FOOD page must show the new question first.
        waitFor(() -> !foodPage.getQuestions().isEmpty() && text.equals(foodPage.getQuestions().get(0).getText()));
    }

    @Test
    public void addsAQuestionWithALibraryPhotoThatThePhotoMenuViewsAndClears() throws Exception {
        final QuestionAddFragment activity = open(new Intent());
        View send = activity.findViewById(R.id.action_send);
        MediaProvider.sPath = picture().getPath();
        // The path is set before the provider is registered under the MediaStore authority, so the
        // pick resolves to a file path.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        activity.findViewById(R.id.question_photo).performClick();
        // Item 1 opens the library. The started intent is a chooser that wraps ACTION_PICK, so the
        // check reads the wrapped intent from EXTRA_INTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult library = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) library.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(library.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        final ImageView photo = (ImageView) activity.findViewById(R.id.question_photo);
        waitFor(() -> photo.getDrawable() != null);
        choose(activity, Question.Category.FOOD);
        EditText questionText = (EditText) activity.findViewById(R.id.question_text);
        // Text of spaces alone keeps send disabled, so blank text counts as no text.
        questionText.setText("  ");
        assertFalse(send.isEnabled());
        String text = "library " + UUID.randomUUID();
        questionText.setText(text);
        assertTrue(send.isEnabled());

        Intent view = photoMenu(activity, R.id.action_view_question_photo).getNextStartedActivity();
        assertEquals(FilmStripActivity.class.getName(), view.getComponent().getClassName());
        // The viewer gets the path of the local copy of the photo, which must exist while the
        // photo is set.
        File local = new File(view.getStringExtra("net.pelmera.usearch.extra.QUESTION_IMAGE_PATH"));
        assertTrue(local.exists());

        Question question = send(activity, text);
        assertEquals(Question.Category.FOOD.name(), question.getCategory());
        assertTrue(question.getParseFile("image").getData().length > 0);

        // Clearing after the send removes the drawable, deletes the local copy and disables send
        // again.
        photoMenu(activity, R.id.action_clear_question_photo);
        assertNull(photo.getDrawable());
        assertFalse(local.exists());
        assertFalse(send.isEnabled());
    }

    @Test
    public void aLibraryPhotoWithoutAFilePathShowsAndClearingItKeepsTheOriginal() throws Exception {
        final QuestionAddFragment activity = open(new Intent());
        MediaProvider.sPath = picture().getPath();
        // A non-MediaStore authority makes the provider answer with only a display name, so the
        // app has no file path to use.
        Robolectric.setupContentProvider(MediaProvider.class, "net.pelmera.usearch.test.files");
        // The URI's path is the picture's file path, appended after the authority.
        Uri uri = Uri.parse("content://net.pelmera.usearch.test.files" + MediaProvider.sPath);
        final ImageView photo = (ImageView) activity.findViewById(R.id.question_photo);
        pick(activity, uri);
        waitFor(() -> photo.getDrawable() != null);

        // cleared before its copy is made
        pick(activity, uri);
        // Clearing must leave the library's own file in place; only the app's copy may be removed.
        photoMenu(activity, R.id.action_clear_question_photo);
        assertTrue(new File(MediaProvider.sPath).exists());
    }

    @Test
    public void aCameraPhotoIsTurnedOnceThoughTheScreenIsRecreatedAndResumed() throws Exception {
        ActivityController<QuestionAddFragment> controller = Robolectric.buildActivity(QuestionAddFragment.class).setup();
        // Waits until the progress dialog is gone. This screen is set up directly rather than
        // through open.
        waitFor(() -> dialog(controller.get()) == null);
        QuestionAddFragment activity = controller.get();
        activity.findViewById(R.id.question_photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_PATH", picture().getPath())
                .putExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_ORIENTATION", 90)
                .putExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_MIRROR", true));
        // Records the width after any turn. A second turn on recreate or resume would swap the
        // width and height again, which the check below would catch (allowing 1 pixel).
        int width = photoWidth(activity);

        controller.recreate();
        assertEquals(width, photoWidth(controller.get()), 1);
        // Counts the files in the camera directory, so the pause and resume can be shown to save
        // no further photo.
        File pictures = new File(Storage.getCameraDirectory(activity));
        int saved = pictures.list().length;
        controller.pause().resume();
        // 100 rounds of sleeping and idling give any delayed work a chance to run before the count
        // is compared.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(saved, pictures.list().length);
    }

    @Test
    public void aRefusedLoginIsShownInAPrompt() throws Exception {
        // After this the screen's login is expected to be refused.
        BrowseQuestionsActivityTest.takeTheInstallationsUserName();
        final QuestionAddFragment activity = Robolectric.buildActivity(QuestionAddFragment.class).setup().get();
        // Both must hold: the progress dialog has closed and the prompt dialog is shown.
        waitFor(() -> dialog(activity) == null && activity.getSupportFragmentManager().findFragmentByTag("PromptDialogFragment") != null);
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void aFailedSendShowsItsMessage() throws Exception {
        final QuestionAddFragment activity = open(new Intent());
        activity.findViewById(R.id.question_photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("net.pelmera.usearch.extra.QUESTION_PHOTO_PATH", picture().getPath()));
        waitFor(() -> ((ImageView) activity.findViewById(R.id.question_photo)).getDrawable() != null);
        choose(activity, Question.Category.FOOD);
        ((EditText) activity.findViewById(R.id.question_text)).setText("no user");
        // Logging out after setup leaves the send without a user. The toast is compared word for
        // word.
        ParseUser.logOut();

        activity.findViewById(R.id.action_send).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not add the question: Parse user not found!", ShadowToast.getTextOfLatestToast());
    }

    /** Starts the add-question screen and waits until its user is logged in. */
    static QuestionAddFragment open(Intent intent) throws Exception {
        // setup drives the screen through create, start and resume.
        final QuestionAddFragment activity = Robolectric.buildActivity(QuestionAddFragment.class, intent).setup().get();
        // Returns only once a user is logged in and the progress dialog has closed.
        waitFor(() -> ParseUser.getCurrentUser() != null && dialog(activity) == null);
        return activity;
    }

    static File picture() throws Exception {
        // Each call makes a new 64×48 JPEG in a fresh temp file.
        File file = File.createTempFile("picture", ".jpg");
        Files.write(file.toPath(), TestPhotos.jpeg(64, 48));
        return file;
    }

    /** Taps the category in the strip. */
    static void choose(QuestionAddFragment activity, Question.Category category) {
        // The strip's first child holds the tabs. Every tab whose name matches the enum name is
        // clicked; if none matches, nothing is clicked.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.question_category)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView name = (TextView) tabs.getChildAt(i).findViewById(R.id.category_name);
            if (name.getText().toString().equals(category.name())) tabs.getChildAt(i).performClick();
        }
    }

    private static void pick(QuestionAddFragment activity, Uri uri) {
        activity.findViewById(R.id.question_photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1 is the library, answered with a result whose data is the URI.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static int photoWidth(final QuestionAddFragment activity) throws Exception {
        final ImageView photo = (ImageView) activity.findViewById(R.id.question_photo);
        waitFor(() -> photo.getDrawable() != null);
        // The cast expects the loaded photo to be a BitmapDrawable.
        return ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth();
    }

    private static ShadowActivity photoMenu(QuestionAddFragment activity, int itemId) {
        activity.findViewById(R.id.add_question_photo_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item from its menu. The activity's shadow
        // is returned so the caller can read started activities.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        return shadowOf(activity);
    }

    /** Sends the question, waits for the pause before its answers are searched, and reads it from the server. */
    static Question send(final QuestionAddFragment activity, String text) throws Exception {
        activity.findViewById(R.id.action_send).performClick();
        // Waits until the progress dialog shows the retry-wait text, by which point the question
        // has been saved; then queries it by its unique text.
        waitFor(() -> dialog(activity) != null && "Waiting 2 s before the next try…".equals(
                ((TextView) dialog(activity).getDialog().findViewById(R.id.text1)).getText().toString()));
        return ParseQuery.getQuery(Question.class).whereEqualTo("text", text).getFirst();
    }

    static DialogFragment dialog(QuestionAddFragment activity) {
        // Idling first lets pending fragment transactions commit before the lookup. The result is
        // null when no progress dialog is showing.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
    }
}
