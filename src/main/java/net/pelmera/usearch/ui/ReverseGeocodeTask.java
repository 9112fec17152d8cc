/*
 * Turns one Location into at most one street address on a background thread and, if an address is
 * found, stores it app-wide through UsearchApplication.setLastAddress. Geocoder failures are
 * logged and recorded, which leaves the result null, so nothing is stored and the earlier address
 * stays.
 */
package net.pelmera.usearch.ui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.pelmera.usearch.UsearchApplication;
import net.pelmera.usearch.util.ErrorLogUtils;

public class ReverseGeocodeTask extends AsyncTask<Location, Void, Address> {
    public static final String TAG = "ReverseGeocodeTask";
    
    /**
     * Used only to build the Geocoder on the worker thread.
     */
    Context mContext;
    
    public ReverseGeocodeTask(Context context) {
        mContext = context;
    }
    
    @Override
    protected Address doInBackground(Location... params) {
        Address address = null;
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        // Get the current location from the input parameter list
        Location loc = params[0];
        // Create a list to contain the result address
        List<Address> addresses = null;
        
        try {
            /*
             * Return 1 address.
             */
            addresses = geocoder.getFromLocation(loc.getLatitude(), 
                            loc.getLongitude(), 1);
        } catch (IOException e1) {
            Log.e(TAG, e1.getMessage(), e1);
            ErrorLogUtils.addErrorLog(TAG, TAG + ".doInBackground", e1);
        } catch (IllegalArgumentException e2) {
            Log.e(TAG, e2.getMessage(), e2);
            ErrorLogUtils.addErrorLog(TAG, TAG + ".doInBackground", e2);
        }
        
        // A null or empty result list, including after either caught exception, gives a null
        // address.
        if ((addresses != null) && (addresses.size() > 0)) {
            address = addresses.get(0);
        }
        
        return address;
    }
    
    @Override
    protected void onPostExecute(Address address) {
        // A null address leaves the app's last stored address unchanged.
        if (address != null) {
            UsearchApplication.setLastAddress(address);
        }
    };
}
