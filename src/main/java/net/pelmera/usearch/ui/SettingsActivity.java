/*
 * Shows the app's preference screen and is the one place the rest of the app reads those
 * preferences from. While the screen is open, the activity keeps the summaries of six numeric or
 * list settings in step with the stored values. onCreate fills those summaries once through
 * initSettings, and between onResume and onPause each change reaches onSharedPreferenceChanged.
 * The static getters read the default SharedPreferences through the application context, so they
 * need no activity instance and return the latest saved value. Numeric settings are stored as
 * strings and parsed on every read, and each getter carries its own default.
 */
package net.pelmera.usearch.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import net.pelmera.usearch.R;
import net.pelmera.usearch.UsearchApplication;

public final class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys of the stored preferences; findPreference and the getters look values up by these exact
     * strings, so they must match the keys given to the entries in R.xml.preferences.
     */
    public static final String PREF_KEY_PHOTO_SIZE = "pref_key_photo_size";
    public static final String PREF_KEY_PHOTO_SCALE_TYPE = "pref_key_photo_scale_type";
    public static final String PREF_KEY_TOKEN_REQUEST_REPEAT_LIMIT = "pref_key_token_request_repeat_limit";
    public static final String PREF_KEY_TOKEN_REQUEST_REPEAT_INTERVAL = "pref_key_token_request_repeat_interval";
    public static final String PREF_KEY_TOKEN_REQUEST_PROMPT_ON_FAIL = "pref_key_token_request_prompt_on_fail";
    public static final String PREF_KEY_SEARCH_ANSWERS_REPEAT_LIMIT = "pref_key_search_answers_repeat_limit";
    public static final String PREF_KEY_SEARCH_ANSWERS_REPEAT_INTERVAL = "pref_key_search_answers_repeat_interval";
    public static final String PREF_KEY_SEARCH_ANSWERS_PROMPT_ON_FAIL = "pref_key_search_answers_prompt_on_fail";
    public static final String PREF_KEY_PROMPT_BEFORE_GOOGLE = "pref_key_prompt_before_google";
    public static final String PREF_KEY_USE_FILE_FOR_TOKEN_REQUEST_STATE = "pref_key_use_file_for_token_request_state";
    public static final String PREF_KEY_USE_FILE_FOR_SEARCH_ANSWERS_STATE = "pref_key_use_file_for_search_answers_state";
    public static final String PREF_KEY_ADD_LOCATION_TO_QUESTIONS = "pref_key_add_location_to_questions";
    public static final String PREF_KEY_ADD_ADDRESS_TO_QUESTIONS = "pref_key_add_address_to_questions";
    public static final String PREF_KEY_ADD_LOCATION_TO_ANSWERS = "pref_key_add_location_to_answers";
    public static final String PREF_KEY_ADD_ADDRESS_TO_ANSWERS = "pref_key_add_address_to_answers";
    public static final String PREF_KEY_SEND_DEBUG_INFO = "pref_key_send_debug_info";
    public static final String PREF_KEY_SHOW_SUBSCRIPTIONS = "pref_key_show_subscriptions";
    public static final String PREF_KEY_SHOW_FLAGS = "pref_key_show_flags";
    public static final String PREF_KEY_SHOW_RATINGS = "pref_key_show_ratings";
    /**
     * Divisor that turns the millisecond interval settings into whole seconds for their summaries.
     */
    private static final long MS_PER_SECOND = 1000;
    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference hierarchy must be inflated before initSettings runs, since findPreference
        // returns null until then and the setSummary calls would throw.
        addPreferencesFromResource(R.xml.preferences);
        initSettings();
    }

    /**
     * Refreshes the summary of one of six preferences by formatting its current value into a
     * string resource; any other key, including every boolean switch, is ignored. The defaults
     * used here repeat those of the static getters and must stay equal to them, or a summary could
     * show a value different from the one the app uses.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        String stringValue;
        Preference preference;
        if (key.equals(PREF_KEY_PHOTO_SIZE)) {
            preference = findPreference(key);
            stringValue = sharedPreferences.getString(key, "1024x768");
            preference.setSummary(String.format(getResources().getString(R.string.pref_summary_photo_size), stringValue));
        } else if (key.equals(PREF_KEY_PHOTO_SCALE_TYPE)) {
            preference = findPreference(key);
            stringValue = sharedPreferences.getString(key, "3");
            preference.setSummary(String.format(getResources().getString(R.string.pref_summary_photo_scale_type), stringValue));
        } else if (key.equals(PREF_KEY_TOKEN_REQUEST_REPEAT_LIMIT)) {
            preference = findPreference(key);
            stringValue = sharedPreferences.getString(key, "3");
            preference.setSummary(String.format(getResources().getString(R.string.pref_summary_token_request_repeat_limit), stringValue));
        } else if (key.equals(PREF_KEY_TOKEN_REQUEST_REPEAT_INTERVAL)) {
            preference = findPreference(key);
            stringValue = sharedPreferences.getString(key, "2000");
            // The interval is stored in milliseconds; dividing by the long constant gives
            // truncated whole seconds, e.g. "2000" shows 2 and "2500" also shows 2. A stored value
            // that is not an integer makes parseInt throw NumberFormatException.
            preference.setSummary(String.format(getResources().getString(R.string.pref_summary_token_request_repeat_interval), Integer.parseInt(stringValue) / MS_PER_SECOND));
        } else if (key.equals(PREF_KEY_SEARCH_ANSWERS_REPEAT_LIMIT)) {
            preference = findPreference(key);
            stringValue = sharedPreferences.getString(key, "3");
            preference.setSummary(String.format(getResources().getString(R.string.pref_summary_search_answers_repeat_limit), stringValue));
        } else if (key.equals(PREF_KEY_SEARCH_ANSWERS_REPEAT_INTERVAL)) {
            preference = findPreference(key);
            stringValue = sharedPreferences.getString(key, "20000");
            // Same conversion as the token interval with a larger default: "20000" becomes 20
            // seconds.
            preference.setSummary(String.format(getResources().getString(R.string.pref_summary_search_answers_repeat_interval), Integer.parseInt(stringValue) / MS_PER_SECOND));
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        // Listening runs only while the activity is in the foreground, so summaries update live as
        // the user edits values.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so no change callbacks arrive once the
        // activity is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Calls the change handler once for each summarised key so the current values show when the
     * screen opens, since the listener fires only on later changes.
     */
    public void initSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        onSharedPreferenceChanged(sharedPref, PREF_KEY_PHOTO_SIZE);
        onSharedPreferenceChanged(sharedPref, PREF_KEY_PHOTO_SCALE_TYPE);
        onSharedPreferenceChanged(sharedPref, PREF_KEY_TOKEN_REQUEST_REPEAT_LIMIT);
        onSharedPreferenceChanged(sharedPref, PREF_KEY_TOKEN_REQUEST_REPEAT_INTERVAL);
        onSharedPreferenceChanged(sharedPref, PREF_KEY_SEARCH_ANSWERS_REPEAT_LIMIT);
        onSharedPreferenceChanged(sharedPref, PREF_KEY_SEARCH_ANSWERS_REPEAT_INTERVAL);
    }

    /**
     * Parses the photo size stored as WIDTHxHEIGHT into {width, height}; the default "1024x768"
     * gives {1024, 768}. A value without an "x" leaves one element, and reading values[1] then
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int[] getPhotoSize() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        String photoSize = sharedPref.getString(PREF_KEY_PHOTO_SIZE, "1024x768");
        String[] values = photoSize.split("x");
        return new int[]{Integer.parseInt(values[0]), Integer.parseInt(values[1])};
    }

    /**
     * Maps the stored number 1 to 7 onto an ImageView.ScaleType; any other number keeps the
     * FIT_CENTER set before the switch, which is also what the default "3" yields. This numbering
     * must match getPhotoScaleTypeAsString and the values the preference screen stores.
     */
    public static ImageView.ScaleType getPhotoScaleType() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        int photoScaleType = Integer.parseInt(sharedPref.getString(PREF_KEY_PHOTO_SCALE_TYPE, "3"));
        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

        switch (photoScaleType) {
            case 1:
                scaleType = ImageView.ScaleType.FIT_XY;
                break;
            case 2:
                scaleType = ImageView.ScaleType.FIT_START;
                break;
            case 3:
                scaleType = ImageView.ScaleType.FIT_CENTER;
                break;
            case 4:
                scaleType = ImageView.ScaleType.FIT_END;
                break;
            case 5:
                scaleType = ImageView.ScaleType.CENTER;
                break;
            case 6:
                scaleType = ImageView.ScaleType.CENTER_CROP;
                break;
            case 7:
                scaleType = ImageView.ScaleType.CENTER_INSIDE;
                break;
            default:
                break;
        }
        return scaleType;
    }

    /**
     * Uses the same 1 to 7 numbering as getPhotoScaleType but returns the name used by the
     * android:scaleType XML attribute, e.g. 6 gives "centerCrop"; unknown numbers give
     * "fitCenter".
     */
    public static String getPhotoScaleTypeAsString() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        int photoScaleType = Integer.parseInt(sharedPref.getString(PREF_KEY_PHOTO_SCALE_TYPE, "3"));
        String scaleType = "fitCenter";

        switch (photoScaleType) {
            case 1:
                scaleType = "fitXY";
                break;
            case 2:
                scaleType = "fitStart";
                break;
            case 3:
                scaleType = "fitCenter";
                break;
            case 4:
                scaleType = "fitEnd";
                break;
            case 5:
                scaleType = "center";
                break;
            case 6:
                scaleType = "centerCrop";
                break;
            case 7:
                scaleType = "centerInside";
                break;
            default:
                break;
        }
        return scaleType;
    }

    /**
     * Returns the raw stored number, default 3, without mapping; unlike the two methods above it
     * passes out-of-range numbers through unchanged.
     */
    public static int getPhotoScaleTypeAsInt() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return Integer.parseInt(sharedPref.getString(PREF_KEY_PHOTO_SCALE_TYPE, "3"));
    }

    /**
     * Number of token request attempts, default 3; like every parsed getter here, it throws
     * NumberFormatException if the stored string is not an integer.
     */
    public static int getTokenRequestRepeatLimit() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return Integer.parseInt(sharedPref.getString(PREF_KEY_TOKEN_REQUEST_REPEAT_LIMIT, "3"));
    }

    /**
     * Delay between token request attempts in milliseconds, default 2000, which the settings
     * screen shows as 2 seconds.
     */
    public static int getTokenRequestRepeatInterval() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return Integer.parseInt(sharedPref.getString(PREF_KEY_TOKEN_REQUEST_REPEAT_INTERVAL, "2000"));
    }

    /**
     * Boolean settings are read with getBoolean rather than parsed; all but the two file-state
     * switches below default to true.
     */
    public static boolean getTokenRequestPromptOnFail() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return sharedPref.getBoolean(PREF_KEY_TOKEN_REQUEST_PROMPT_ON_FAIL, true);
    }

    /**
     * The search answer retry settings mirror the token request ones; the interval default of
     * 20000 ms is ten times the token request default.
     */
    public static int getSearchAnswersRepeatLimit() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return Integer.parseInt(sharedPref.getString(PREF_KEY_SEARCH_ANSWERS_REPEAT_LIMIT, "3"));
    }

    public static int getSearchAnswersRepeatInterval() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return Integer.parseInt(sharedPref.getString(PREF_KEY_SEARCH_ANSWERS_REPEAT_INTERVAL, "20000"));
    }

    public static boolean getSearchAnswersPromptOnFail() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return sharedPref.getBoolean(PREF_KEY_SEARCH_ANSWERS_PROMPT_ON_FAIL, true);
    }

    public static boolean getPromptBeforeGoogle() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return sharedPref.getBoolean(PREF_KEY_PROMPT_BEFORE_GOOGLE, true);
    }

    /**
     * This and the next getter are the only boolean settings here that default to false.
     */
    public static boolean getUseFileForTokenRequestState() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return sharedPref.getBoolean(PREF_KEY_USE_FILE_FOR_TOKEN_REQUEST_STATE, false);
    }

    public static boolean getUseFileForSearchAnswersState() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return sharedPref.getBoolean(PREF_KEY_USE_FILE_FOR_SEARCH_ANSWERS_STATE, false);
    }

    public static boolean getAddLocationToQuestions() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return sharedPref.getBoolean(PREF_KEY_ADD_LOCATION_TO_QUESTIONS, true);
    }

    public static boolean getAddAddressToQuestions() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return sharedPref.getBoolean(PREF_KEY_ADD_ADDRESS_TO_QUESTIONS, true);
    }

    public static boolean getAddLocationToAnswers() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return sharedPref.getBoolean(PREF_KEY_ADD_LOCATION_TO_ANSWERS, true);
    }

    public static boolean getAddAddressToAnswers() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return sharedPref.getBoolean(PREF_KEY_ADD_ADDRESS_TO_ANSWERS, true);
    }

    public static boolean getSendDebugInfo() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return sharedPref.getBoolean(PREF_KEY_SEND_DEBUG_INFO, true);
    }

    public static boolean getShowSubscriptions() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return sharedPref.getBoolean(PREF_KEY_SHOW_SUBSCRIPTIONS, true);
    }

    public static boolean getShowFlags() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return sharedPref.getBoolean(PREF_KEY_SHOW_FLAGS, true);
    }

    public static boolean getShowRatings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UsearchApplication.getContext());
        return sharedPref.getBoolean(PREF_KEY_SHOW_RATINGS, true);
    }

}
