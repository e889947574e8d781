/*
 * Declares the ad service's HTTP GET endpoints as a Retrofit interface, each returning an RxJava
 * Observable of FlintObject. adQuery asks for ads for one feed page, while adMetric, adImpression
 * and adClick report what happened to a delivered ad. Each path starts with a slash, so Retrofit
 * resolves it against the host root of the base URL.
 */
package flipboard.service;

import rx.Observable;

import flipboard.model.FlintObject;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The API for fetching Flint ads
 */
public interface FlintNetwork {

    /**
     * Retrofit leaves out any query parameter whose value is null, so the boxed and String
     * arguments are optional. topic_feed_ids is repeated once per list element. The impression_*
     * arguments describe the last ad delivered, which differs from the separate /impression
     * report.
     */
    @GET("/query")
    Observable<FlintObject> adQuery(@Query("feed_id") String feedId,
            @Query("partner_id") String partnerId,
            @Query("topic_feed_ids") List<String> topicFeedIds,
            @Query("page_index") int pageIndex,
            @Query("ad_override") String adOverride,
            @Query("order_override") String orderOverride,
            @Query("impression_value") String lastDeliveredAdValue,
            @Query("impression_event") String lastDeliveredAdEvent,
            @Query("impression_timestamp") Long lastDeliveredAdTimeStamp,
            @Query("pages_since_last_ad") Integer pagesSinceLastDeliveredAd,
            @Query("subscription_status") String subscriptionStatus,
            @Query("connection_type") String connectionType,
            @Query("connection_subtype") Integer connectionSubtype,
            @Query("root_topic") String rootTopic,
            @Query("disable_frequency_capping") Boolean disableFrequencyCapping,
            @Query("refresh") Boolean refresh,
            @Query("autoplay_video") String autoplayVideo);

    /**
     * The two long arguments are primitives and are always sent, while a null Integer drops its
     * parameter.
     */
    @GET("/metric")
    Observable<FlintObject> adMetric(@Query("metric_value") String metricValue,
            @Query("metric_duration") long metricDuration,
            @Query("metric_timestamp") long metricTimestamp,
            @Query("num_uniques_displayed") Integer numUniquesDisplayed,
            @Query("num_engagements") Integer numEngagements,
            @Query("expand_mode") Integer expandMode);

    /**
     * impression_timestamp is a primitive long and is always sent, while a null value or event
     * string is omitted.
     */
    @GET("/impression")
    Observable<FlintObject> adImpression(@Query("impression_value") String impressionValue,
                                  @Query("impression_event") String impressionEvent,
                                  @Query("impression_timestamp") long impressionTimestamp);

    /**
     * click_timestamp is a primitive long, so it is always part of the request.
     */
    @GET("/click")
    Observable<FlintObject> adClick(@Query("click_value") String clickValue,
                             @Query("click_timestamp") long clickTimestamp);

}
