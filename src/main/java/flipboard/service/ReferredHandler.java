/*
 * Handles the install referrer broadcast: parses the referrer's query parameters, starts an
 * asynchronous expansion of any flipit link, and logs an install-attribution usage event. It also
 * stores preferences chosen by the source and medium values. The expanded link is saved in
 * settings and emitted on the TermsOfUse subject, or the error is passed there. Whether or not a
 * referrer was present, the intent is then passed to the analytics campaign receiver and the
 * attribution SDK's referrer receiver.
 */
package flipboard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import flipboard.model.LengthenURLResponse;
import flipboard.terms.TermsOfUse;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Logger2;
import okhttp3.HttpUrl;
import rx.schedulers.Schedulers;

public class ReferredHandler extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String sourceParam = "utm_source";
        String mediumParam = "utm_medium";
        String referrer = intent.getStringExtra("referrer");
        Logger2.main.info("ReferredHandler.onReceive");
        if (!TextUtils.isEmpty(referrer)) {
            Logger2.main.info(StringFormatter.format("ReferredHandler queryString: %s", referrer));
            // The referrer is a bare query string, so it is appended to a store details URL only
            // to let HttpUrl parse its parameters; if parsing fails, nothing is read from it.
            HttpUrl url = HttpUrl.parse("https://play.google.com/store/apps/details?" + referrer);
            if (url != null) {
                Logger2.main.info(StringFormatter.format("ReferredHandler url: %s", url));
                // A non-empty flipit value is expanded by the backend lengthen call on the IO
                // scheduler, and onReceive carries on without waiting for it.
                final String flipitUrl = url.queryParameter("flipit");
                if (!TextUtils.isEmpty(flipitUrl)) {
                    Logger2.main.info(StringFormatter.format("ReferredHandler flipitURL: %s", flipitUrl));
                    FlipboardManager.getInstance().getFlapClient2().lengthenUrl(flipitUrl).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new BaseSubscriber<LengthenURLResponse>() {
                        @Override
                        public final void onNext(LengthenURLResponse lengthenURLResponse) {
                            Logger2.main.info(StringFormatter.format("ReferredHandler lengthenURLResponse: %s", lengthenURLResponse));
                            // The reply is stored as text in the settings preferences, emitted
                            // once on the subject, and the subject is then completed; a failure
                            // reaches the same subject as an error instead.
                            context.getSharedPreferences("flipboard_settings", 0).edit().putString("key_playstore_flipit_redirect", lengthenURLResponse.toString()).apply();
                            TermsOfUse.lengthenUrlResponses.onNext(lengthenURLResponse);
                            TermsOfUse.lengthenUrlResponses.onCompleted();
                        }

                        @Override
                        public final void onError(Throwable error) {
                            TermsOfUse.lengthenUrlResponses.onError(error);
                        }
                    });
                }
                String medium = url.queryParameter(mediumParam);
                String source = url.queryParameter(sourceParam);
                String campaign = url.queryParameter("utm_campaign");
                try {
                    // Maps campaign, content, term, source and medium into the event fields, with
                    // the flipit link, which may be null, as its url.
                    UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app).set(UsageEvent.CommonEventData.target_id, campaign).set(UsageEvent.CommonEventData.type, url.queryParameter("utm_content")).set(UsageEvent.CommonEventData.item_type, url.queryParameter("utm_term")).set(UsageEvent.CommonEventData.source, source).set(UsageEvent.CommonEventData.method, medium).set(UsageEvent.CommonEventData.url, flipitUrl).submit();
                } catch (Exception e) {
                    flipboard.app.CoreInitializer.initialize(context.getApplicationContext());
                }
                // Medium "seneca" with a non-empty source stores that source as installed_version
                // and clears bundleName.
                if ("seneca".equals(medium) && !TextUtils.isEmpty(source)) {
                    FlipboardManager.getInstance().bundleName = null;
                    FlipboardManager.getInstance().getPreferences().edit().putString("installed_version", source).apply();
                }
                // Source "briefing" sets from_briefing and stores the campaign, which may be null.
                if ("briefing".equals(source)) {
                    FlipboardManager.getInstance().getPreferences().edit().putBoolean("from_briefing", true).apply();
                    FlipboardManager.getInstance().getPreferences().edit().putString("campaign", campaign).apply();
                }
            }
        }
        // Reached with or without a referrer, so both receivers see the same intent this handler
        // got.
        new com.google.android.gms.analytics.CampaignTrackingReceiver().onReceive(context, intent);
        new com.adjust.sdk.AdjustReferrerReceiver().onReceive(context, intent);
    }
}
