/*
 * Checks that the settings screen builds its summaries from the current values, and that changing
 * the answer-search interval updates both its summary and the static getter.
 */
package net.pelmera.usearch.ui;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The expected strings and numbers are the default settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsSummariesAndKeepsChangedValues() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Photos are sent at 1024x768",
                activity.findPreference(SettingsActivity.PREF_KEY_PHOTO_SIZE).getSummary());
        assertEquals("Full-screen photos use scale type 3",
                activity.findPreference(SettingsActivity.PREF_KEY_PHOTO_SCALE_TYPE).getSummary());
        ListPreference interval = (ListPreference) activity.findPreference(SettingsActivity.PREF_KEY_SEARCH_ANSWERS_REPEAT_INTERVAL);
        assertEquals("20 s between answer searches", interval.getSummary());
        assertEquals(20000, SettingsActivity.getSearchAnswersRepeatInterval());

        // The value is a string of milliseconds: "10000" reads back as 10000 and is shown as 10 s.
        interval.setValue("10000");

        assertEquals("10 s between answer searches", interval.getSummary());
        assertEquals(10000, SettingsActivity.getSearchAnswersRepeatInterval());
    }
}
