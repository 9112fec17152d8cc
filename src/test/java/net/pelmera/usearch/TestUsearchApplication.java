package net.pelmera.usearch;

import android.Manifest;

import com.parse.ParseTestHelper;

import org.robolectric.Shadows;

/**
 * The app as a phone installs and starts it (robolectric.properties names it): the manifest's
 * permissions are granted at install (it names no target SDK), and Parse, which keeps static state, is set up anew for each test.
 */
public class TestUsearchApplication extends UsearchApplication {

    @Override
    public void onCreate() {
        // The permissions are granted before super.onCreate, so the app's setup can already use
        // the network and location.
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clears the Parse state the previous test left, before the app initializes it.
        ParseTestHelper.reset();
        super.onCreate();
    }
}
