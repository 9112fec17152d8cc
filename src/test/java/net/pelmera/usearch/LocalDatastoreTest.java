/*
 * Checks that OfflineUtils.pinUserSubscribes copies a question the user subscribed to into Parse's
 * local datastore. The test turns the local-datastore meta-data on and re-initializes Parse with
 * the local store against the configured server. It then signs up a fresh user, saves a question
 * and subscribes to it through the toggleSubscribe cloud function. Last, it polls the local store
 * until the question appears there.
 */
package net.pelmera.usearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.pelmera.usearch.util.OfflineUtils;

/** The app built with the manifest's ENABLE_LOCAL_DATASTORE on. Runs against the Parse Server at localhost:1337 (scripts/services.sh). */
@RunWith(RobolectricTestRunner.class)
public class LocalDatastoreTest {

    /** The meta-data is read once per run: later tests get the manifest's setting (off) back. */
    @After
    public void restoreTheManifestsSetting() {
        UsearchApplication.getMetaData().putBoolean(Settings.META_ENABLE_LOCAL_DATASTORE, false);
    }

    @Test
    public void theUsersSubscribedQuestionsAreKeptOnThePhone() throws Exception {
        UsearchApplication.getMetaData().putBoolean(Settings.META_ENABLE_LOCAL_DATASTORE, true);
        // Parse holds its configuration statically, so it must be torn down before it is
        // initialized again with the local datastore.
        ParseTestHelper.reset();
        Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication())
                .server(UsearchApplication.getMetaData().getString(UsearchApplication.META_PARSE_SERVER_URL))
                .enableLocalDataStore().build());
        ParseUser user = new ParseUser();
        user.setUsername("offline-" + UUID.randomUUID());
        user.setPassword("secret");
        user.signUp();
        Question question = new Question();
        // The random suffix makes the text unique, so the local query matches only this question.
        question.setText("Kept offline? " + UUID.randomUUID());
        question.setCategory(Question.Category.OTHER.name());
        question.save();
        ParseCloud.callFunction("toggleSubscribe", Collections.singletonMap("questionId", question.getObjectId()));

        OfflineUtils.pinUserSubscribes(user);
        List<Question> pinned = Collections.emptyList();
        // Pinning completes asynchronously. The loop runs up to 500 rounds of 10 ms, about 5 s,
        // idling the main looper each round.
        for (int i = 0; i < 500 && pinned.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            pinned = ParseQuery.getQuery(Question.class).fromLocalDatastore().whereEqualTo("text", question.getText()).find();
        }
        assertEquals(1, pinned.size());
    }
}
