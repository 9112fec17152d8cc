/*
 * Resolves the launcher activity through the package manager and builds it through its lifecycle
 * under Robolectric. It then pumps the main looper until the current pager page's question list
 * has rows or its empty text shows. Pages are inspected only once a Parse user is signed in and
 * the progress dialog fragment is gone. Finally it prints the user name, every page title, and the
 * texts found in each card of the current page.
 */
package net.pelmera.usearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.pelmera.usearch.ui.QuestionsFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start (scripts/run): launches the app from its launcher activity under Robolectric, its host
 * here, as Android launches it, waits for the first screen and prints what it shows. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent names the component. asSubclass fails at once if that class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, and makes it visible. The
        // cast requires the launcher to be a support FragmentActivity.
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(launcher, intent).setup().get();

        View empty = null;
        ListView list = null;
        // Runs up to 3000 rounds of 10 ms, about 30 s, and stops once a list is found that has
        // rows or shows its empty text. empty is set together with list, so it is non-null
        // whenever list is.
        for (int i = 0; i < 3000 && (list == null || (list.getAdapter().getCount() == 0 && empty.getVisibility() != View.VISIBLE)); i++) {
            // The real sleep lets work on other threads progress. idleFor then runs the
            // main-thread messages due in the next 10 ms.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (ParseUser.getCurrentUser() != null && activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment") == null) {
                int current = ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
                for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                    // Only the page whose position argument matches the pager's current item is
                    // taken, and only once its view exists.
                    if (page instanceof QuestionsFragment && page.getArguments().getInt("position") == current && page.getView() != null) {
                        list = (ListView) page.getView().findViewById(R.id.questions_collection_view);
                        empty = page.getView().findViewById(R.id.empty_text);
                    }
                }
            }
        }
        if (list == null) throw new IllegalStateException("the first screen did not show");

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        List<CharSequence> titles = new ArrayList<CharSequence>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i));
        System.out.println("uSearch, signed in as " + ParseUser.getCurrentUser().getUsername());
        System.out.println("pages: " + titles);
        System.out.println("page " + pager.getAdapter().getPageTitle(pager.getCurrentItem()) + ":");
        if (empty.getVisibility() == View.VISIBLE) System.out.println("  " + ((TextView) empty).getText());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<String>();
            collectTexts(adapter.getView(i, null, list), texts);
            if (!texts.isEmpty()) System.out.println("  card: " + texts);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden and gone views are skipped along with their children. A TextView with text is a
        // leaf, and other groups are walked depth first, so texts come out in layout order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
