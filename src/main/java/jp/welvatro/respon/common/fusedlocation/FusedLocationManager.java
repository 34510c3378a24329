/*
 * Wraps the Google Play services fused location provider. The constructor builds the client, the
 * settings client, the callback and the request once, and resets the shared GPS fields in
 * SharedData to their defaults. StartLocationUpdate first checks the device location settings and
 * then registers the callback. The callback does not return locations to the caller; it sends each
 * one out through LocationUpdatesBroadcastReceiver.SendBroadcast. When the settings need a change,
 * the user is asked through the passed activity, and StopLocationUpdate removes the callback only
 * while the mRequestingLocationUpdate flag is set.
 */
package jp.welvatro.respon.common.fusedlocation;

import android.Manifest;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.common.LogUtil;
import jp.welvatro.respon.common.SharedData;

public class FusedLocationManager {
    /**
     * Requested update period in milliseconds, from which the other two intervals are derived:
     * with 60000 the fastest interval is 30000 ms and the maximum wait is 300000 ms.
     */
    private static final long UPDATE_INTERVAL = 60000;   //←こんなもんでよいか？

    private static final long FASTEST_UPDATE_INTERVAL = UPDATE_INTERVAL /2;
    private static final long MAX_WAIT_TIME = UPDATE_INTERVAL * 5;

    public boolean isRequestingLocationUpdate() {
        return mRequestingLocationUpdate;
    }

    /**
     * This flag gates StopLocationUpdate, and StartLocationUpdate does not set it, so a caller
     * that starts updates must set it true here for a later stop to take effect.
     */
    public void setRequestingLocationUpdate(boolean mRequestingLocationUpdate) {
        this.mRequestingLocationUpdate = mRequestingLocationUpdate;
    }

    private boolean mRequestingLocationUpdate;
    private FusedLocationProviderClient mFusedLocationProviderClient;



    private LocationRequest mLocationRequest; // An object that defines the parameters of FLP

    private String lastUpdateTime;

    private Location location;
    private LocationSettingsRequest locationSettingsRequest;
    private SettingsClient settingsClient;

    private LocationCallback locationCallback;

    ResponApp APP;
    AppCompatActivity ACT;


    /**
     * Every construction resets the SharedData GPS fields, so a second instance overwrites values
     * an earlier one stored: no fix type, zero times, zero coordinates and speed, and accuracy
     * 10000.0f.
     */
    public FusedLocationManager(ResponApp app) {
        APP = app;
        mRequestingLocationUpdate = false;

        createLocationManager();

        SharedData.mGpsType = "none";
        SharedData.mGpsUpdateTime = 0;
        SharedData.mGpsTime = 0;
        SharedData.mGpsLatitude = 0.0;
        SharedData.mGpsLongitude = 0.0;
        SharedData.mGpsAccuracy = 10000.0f;
        SharedData.mGpsSpeed = 0.0f;

    }

    /**
     * Builds everything StartLocationUpdate needs. The provider client is reused if it is already
     * set, while the settings client, callback, request and settings request are recreated on each
     * call; the request is always built with mode 0, high accuracy.
     */
    private void createLocationManager() {

        if (mFusedLocationProviderClient == null) {
            mFusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(APP);
        }

        settingsClient = LocationServices.getSettingsClient(APP);


        createLocationCallbacks();

        createLocationRequest(0);

        buildLocationSettingsRequest();


    }

    /**
     * @param mode パワーマネージメントモード(0:HIGH_ACCURACY 1:BALANCED_POWER_ACCURACY 2:LOW_POWER 3:NO_POWER
     */
    private void createLocationRequest(int mode) {
        // Any mode other than 0, 1 or 2, negative values included, falls through to
        // PRIORITY_NO_POWER, which only receives fixes that other requests produce.
        mLocationRequest = new LocationRequest();
        if (mode == 0) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else if (mode == 1) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY); //100m
        } else if (mode == 2) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER); //10km程度
        } else {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        }

        // Both intervals are in milliseconds and are the same for every mode; the fastest interval
        // caps how often fixes computed for other requesters are delivered here.
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // Marks location as required for the settings check, which affects how the resolution
        // dialog is presented.
        builder.setAlwaysShow(true);
        locationSettingsRequest = builder.build();
    }

    private void createLocationCallbacks() {

        /* LocationCallback */
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // getLastLocation returns the newest fix of the delivered batch, and that fix is
                // also kept in the location field.
                location = locationResult.getLastLocation(); //←最新のロケーションが取れる
                if (location != null) {
                    // Passes the fix on as a local broadcast rather than a direct call, so every
                    // receiver created by LocationUpdatesBroadcastReceiver.Register gets it.
                    LocationUpdatesBroadcastReceiver.SendBroadcast(APP, location);
                }else {
                    Log.d(LogUtil.TAG(this), "Null Location");
                }
            }
        };

    }

    /**
     * Fetches the provider's cached fix asynchronously and stores it in location on success;
     * because the listener is tied to the activity in ACT, it is dropped when that activity stops.
     */
    private void getLastLocation() {
        mFusedLocationProviderClient.
                getLastLocation().
                addOnCompleteListener(ACT,
                        new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                if (task.isSuccessful() && task.getResult() != null) {
                                    location = task.getResult();
                                } else {
                                    Log.w("aa", "exception");
                                }
                            }
                        });

    }

    public void StartLocationUpdate(AppCompatActivity _act) {

        // Settings are checked before any request is made; both outcomes arrive asynchronously on
        // the main thread, so this method returns before updates start.
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.d(LogUtil.TAG(this), "fused addOnSuccessListener");

                        // Updates are requested only when fine or coarse location permission is
                        // held; with neither, nothing happens and no error is reported.
                        if (ActivityCompat.checkSelfPermission(APP, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(APP, Manifest. permission. ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {

                        }else {
                            // Looper.myLooper() is the looper of the thread running this listener,
                            // which is the main thread, so onLocationResult also runs there.
                            mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest,
                                    locationCallback, Looper.myLooper());
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(LogUtil.TAG(this), "fused addOnFailureListener");
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            // Here the user can fix the settings: a system dialog is started from
                            // _act, and its outcome arrives in that activity's onActivityResult
                            // with request code 1100. This method does not retry afterwards.
                            case CommonStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(_act, 1100);
                                } catch (IntentSender.SendIntentException sie) {

                                    sie.printStackTrace();
                                }
                                break;
                            // The settings cannot be changed on this device, so updates are marked
                            // as not requested; any other status code is ignored.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                mRequestingLocationUpdate = false;
                                break;
                        }
                    }
                });
    }

    /**
     * Does nothing unless the flag is set. The flag is cleared when removal completes, whether it
     * succeeded or failed, so a failed removal still reads as stopped.
     */
    public void StopLocationUpdate(){
        if (!mRequestingLocationUpdate) return;

        mFusedLocationProviderClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        mRequestingLocationUpdate = false;
                    }
                });
    }

}
