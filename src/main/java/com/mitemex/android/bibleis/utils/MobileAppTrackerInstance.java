/*
 * Lazily builds one process-wide tracker and keeps it in a static field. The first getInstance
 * call with a non-null context initialises the library, stores its singleton and sets debug mode
 * from GlobalResources. It then starts a background thread that attaches the advertising id, or
 * the device's secure Android id when Play Services is unavailable. Later calls return the stored
 * tracker without initialising again.
 */
package com.mitemex.android.bibleis.utils;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;

public class MobileAppTrackerInstance {

    private static MobileAppTracker tracker = null;

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public static MobileAppTracker getInstance(final Context context) {
        // A null context skips setup and returns the field as it stands, which is null until some
        // call with a context succeeds. If init yields no tracker, the field stays null, so the
        // next call tries again.
        if (tracker == null && context != null) {
            MobileAppTracker.init(context, "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY");
            tracker = MobileAppTracker.getInstance();
            if (tracker == null) {
                return null;
            }
            tracker.setDebugMode(GlobalResources.isDebug());

            // try to set Google advertising id on background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (context != null) {
                        try {
                            // The advertising id lookup blocks, which is why it runs off the
                            // calling thread; the tracker is already returned and usable before
                            // the id is attached.
                            AdvertisingIdClient.Info adInfo =
                                    AdvertisingIdClient.getAdvertisingIdInfo(context);
                            tracker.setGoogleAdvertisingId(adInfo.getId(),
                                    adInfo.isLimitAdTrackingEnabled());
                        } catch (IOException e) {

                        } catch (GooglePlayServicesNotAvailableException e) {
                            // Only a missing Play Services falls back to the Android id; the other
                            // failures leave no device id set.
                            tracker.setAndroidId(Settings.Secure.getString
                                    (context.getContentResolver(),
                                            Settings.Secure.ANDROID_ID));
                        } catch (GooglePlayServicesRepairableException e) {

                        }
                    }
                }
            }).start();
        }
        return tracker;
    }
}
