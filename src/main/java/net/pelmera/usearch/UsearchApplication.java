/*
 * Sets up the app process. It registers the Parse subclasses, starts Parse with the server URL and
 * the optional local datastore from manifest meta-data, and subscribes to location updates from
 * every enabled provider. Static fields share the application context, the cached meta-data, and
 * the last location and address. Other code reads them through static accessors, which all depend
 * on onCreate having run first. It also creates and keeps a per-installation password and
 * classifies the device as phone or tablet.
 */
package net.pelmera.usearch;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import java.security.SecureRandom;

import net.pelmera.usearch.ui.ReverseGeocodeTask;

public class UsearchApplication extends Application {

    public static final String TAG = "UsearchApplication";
    public static final String META_PARSE_SERVER_URL = "com.parse.SERVER_URL";
    public static final String META_MASHAPE_KEY = "net.pelmera.usearch.MASHAPE_KEY";
    public static final String META_CAMFIND_URL = "net.pelmera.usearch.CAMFIND_URL";
    /**
     * Providers report at most about once a minute, and only after moving about 100 meters.
     */
    private static final long LOCATION_UPDATE_MS = 60000;
    private static final float LOCATION_UPDATE_METERS = 100;
    private static final String PREF_INSTALLATION_PASSWORD = "installation_password";

    /** Kind of device the app is installed on; its ordinal is stored as the user's userType. */
    public enum InstallationType {
        PHONE, TABLET
    }

    /**
     * These statics are set from onCreate and the location listener. Accessors that dereference
     * sContext throw if they are called before onCreate.
     */
    private static Context sContext;
    private static Bundle sMetaData;
    private static Location sLastLocation;
    private static Address sLastAddress;

    /**
     * Each fix replaces the stored last location and is handed, with the application, to a new
     * ReverseGeocodeTask.
     */
    private final LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            sLastLocation = location;
            new ReverseGeocodeTask(UsearchApplication.this).execute(location);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // Clearing the cache makes the first getMetaData call reread the manifest with the new
        // context.
        sMetaData = null;

        // Subclasses are registered before Parse.initialize so that queries and fetches produce
        // these types.
        ParseObject.registerSubclass(Question.class);
        ParseObject.registerSubclass(Answer.class);
        ParseObject.registerSubclass(ErrorLog.class);
        Parse.Configuration.Builder builder = new Parse.Configuration.Builder(this)
                .server(getMetaData().getString(META_PARSE_SERVER_URL));
        if (Settings.getEnableLocalDatastore()) {
            builder.enableLocalDataStore();
        }
        Parse.initialize(builder.build());

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // getProviders(true) returns only enabled providers. All of them share one listener,
            // so the last location is the latest fix from any of them.
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_MS, LOCATION_UPDATE_METERS, mLocationListener);
            }
        } catch (SecurityException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Reads the manifest meta-data once and caches it. If the package lookup fails or there is no
     * meta-data, an empty Bundle is used, so callers' getString returns null instead of throwing.
     */
    static Bundle getMetaData() {
        if (sMetaData == null) {
            try {
                sMetaData = sContext.getPackageManager().getApplicationInfo(
                        sContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            if (sMetaData == null) sMetaData = new Bundle();
        }
        return sMetaData;
    }

    public static String getInstallationId() {
        return ParseInstallation.getCurrentInstallation().getInstallationId();
    }

    /** The password of this installation's user: random, made once and kept in the app's private preferences. */
    public static String getInstallationPassword() {
        // The first call stores 24 random bytes as 32 Base64 characters without line breaks.
        // commit writes synchronously, so later calls return the same value.
        SharedPreferences preferences = sContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String password = preferences.getString(PREF_INSTALLATION_PASSWORD, null);
        if (password == null) {
            byte[] secret = new byte[24];
            new SecureRandom().nextBytes(secret);
            password = Base64.encodeToString(secret, Base64.NO_WRAP);
            preferences.edit().putString(PREF_INSTALLATION_PASSWORD, password).commit();
        }
        return password;
    }

    /**
     * Uses the smallest width in dp. For example, 360 gives PHONE, and 600 or more gives TABLET.
     */
    public static InstallationType getInstallationType() {
        return sContext.getResources().getConfiguration().smallestScreenWidthDp >= 600
                ? InstallationType.TABLET : InstallationType.PHONE;
    }

    public static String getMashapeAuthKey() {
        return getMetaData().getString(META_MASHAPE_KEY);
    }

    public static String getCamFindUrl() {
        return getMetaData().getString(META_CAMFIND_URL);
    }

    /**
     * This is null until a provider reports a fix.
     */
    public static Location getLastLocation() {
        return sLastLocation;
    }

    public static Address getLastAddress() {
        return sLastAddress;
    }

    public static void setLastAddress(Address address) {
        sLastAddress = address;
    }
}
