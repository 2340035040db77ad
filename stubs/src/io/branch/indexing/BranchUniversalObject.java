/*
 * Stand-in for the Branch SDK's io.branch.indexing.BranchUniversalObject: a piece of content to
 * share. Its short link carries its canonical identifier (see Branch).
 */
package io.branch.indexing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

    private String canonicalIdentifier = "";
    private String canonicalUrl;
    private ContentMetadata metadata;

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setCanonicalUrl(String canonicalUrl) {
        this.canonicalUrl = canonicalUrl;
        return this;
    }

    public BranchUniversalObject setContentMetadata(ContentMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * Hands the object's short link (Branch.linkFor) to callback, later on the main thread. As the
     * SDK, which asks its server for the link, it hands over no link but an error when the device
     * has no connection.
     */
    public void generateShortUrl(Context context, LinkProperties linkProperties, final Branch.BranchLinkCreateListener callback) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        final String url = Branch.linkFor(canonicalIdentifier);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (online) {
                    callback.onLinkCreate(url, null);
                } else {
                    callback.onLinkCreate(null, new BranchError("Trouble creating a URL. Poor network connectivity."));
                }
            }
        });
    }
}
