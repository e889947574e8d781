// Stand-in for Google Analytics' com.google.android.gms.analytics.CampaignTrackingReceiver (not served by any
// registry). The install referrer is ignored: no analytics are sent.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
