/*
 * When the local datastore setting is on, fetches the objects in four relations of a user
 * ("subscribes", "flags", "plusRatings", "minusRatings") and pins them to the local datastore.
 * Each relation has two entry points: one reads ParseUser.getCurrentUser(), the other takes a user
 * and does nothing for null. Every path ends in pinObjectRelation, which chains a background query
 * into a background pin, so no method blocks or returns a result. Failures are reported through
 * ErrorLogUtils and the log, not to the caller.
 */
package net.pelmera.usearch.util;

import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

import net.pelmera.usearch.Settings;

public class OfflineUtils {
    public static final String TAG = "OfflineUtils";

    /**
     * Each of the four calls reads the current user on its own, so with no logged-in user all four
     * are no-ops. The four fetches run independently and may finish in any order.
     */
    public static void pinUserRelations() {
        if (Settings.getEnableLocalDatastore()) {
            pinUserSubscribes();
            pinUserFlags();
            pinUserPlusRatings();
            pinUserMinusRatings();
        }
    }

    /**
     * A null user or a disabled datastore skips all four relations at once.
     */
    public static void pinUserRelations(ParseUser user) {
        if (Settings.getEnableLocalDatastore() && user != null) {
            pinUserSubscribes(user);
            pinUserFlags(user);
            pinUserPlusRatings(user);
            pinUserMinusRatings(user);
        }
    }

    public static void pinUserSubscribes() {
        if (Settings.getEnableLocalDatastore()) {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                pinObjectRelation(user, "subscribes");
            }
        }
    }

    public static void pinUserSubscribes(ParseUser user) {
        if (Settings.getEnableLocalDatastore() && user != null) {
            pinObjectRelation(user, "subscribes");
        }
    }

    public static void pinUserFlags() {
        if (Settings.getEnableLocalDatastore()) {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                pinObjectRelation(user, "flags");
            }
        }
    }

    public static void pinUserFlags(ParseUser user) {
        if (Settings.getEnableLocalDatastore() && user != null) {
            pinObjectRelation(user, "flags");
        }
    }


    public static void pinUserPlusRatings() {
        if (Settings.getEnableLocalDatastore()) {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                pinObjectRelation(user, "plusRatings");
            }
        }
    }

    public static void pinUserPlusRatings(ParseUser user) {
        if (Settings.getEnableLocalDatastore() && user != null) {
            pinObjectRelation(user, "plusRatings");
        }
    }

    public static void pinUserMinusRatings() {
        if (Settings.getEnableLocalDatastore()) {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                pinObjectRelation(user, "minusRatings");
            }
        }
    }

    public static void pinUserMinusRatings(ParseUser user) {
        if (Settings.getEnableLocalDatastore() && user != null) {
            pinObjectRelation(user, "minusRatings");
        }
    }



    /**
     * Checks the setting and null again, so direct callers get the same no-op behaviour. It
     * returns at once; callers cannot learn when or whether pinning finished.
     */
    public static void pinObjectRelation(final ParseObject object, final String key) {
        if (Settings.getEnableLocalDatastore() && object != null) {
            // The relation's query fetches the related objects from the server; only those objects
            // are pinned, not the owning object itself.
            ParseRelation<ParseObject> objectRelation = object.getRelation(key);
            objectRelation.getQuery().findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        // Pinning starts only inside the query callback, after a successful fetch,
                        // so the pin always sees the query's result list.
                        ParseObject.pinAllInBackground(objects, new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Log.e(TAG, "OfflineUtils.pinObjectRelation(" + key + "), "
                                        + "ParseObject.pinAllInBackground() succeeded!");
                                } else {
                                    // A failed pin is recorded and logged with its code and
                                    // message but is not retried.
                                    ErrorLogUtils.addErrorLog(TAG, "OfflineUtils.pinObjectRelation(" + key + ")", e);
                                    Log.e(TAG, "OfflineUtils.pinObjectRelation(" + key + "): "
                                        + "e.getCode: " + e.getCode() + ", e.getMessage => " + e.getMessage(), e);
                                }
                            }
                        });
                    } else {
                        // A failed query is reported the same way, and the pin step is skipped
                        // entirely.
                        ErrorLogUtils.addErrorLog(TAG, "OfflineUtils.pinObjectRelation(" + key + ")", e);
                        Log.e(TAG, "OfflineUtils.pinObjectRelation(" + key + "): " + "e.getCode: " + e.getCode()
                            + ", e.getMessage => " + e.getMessage(), e);
                    }
                }
            });
        }
    }
}
