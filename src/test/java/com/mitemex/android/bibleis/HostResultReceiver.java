package com.mitemex.android.bibleis;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's result delivery as Android does it: a receiver made with a Handler gets its results
 * posted to that Handler's thread, one without gets them at once (Robolectric's own shadow calls
 * onReceiveResult on the sending thread).
 */
@Implements(ResultReceiver.class)
public class HostResultReceiver {

    @RealObject
    private ResultReceiver receiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        reflector(Android.class, receiver).send(resultCode, resultData);
    }

    /** Android's own ResultReceiver.send. */
    @ForType(ResultReceiver.class)
    interface Android {
        @Direct
        void send(int resultCode, Bundle resultData);
    }
}
