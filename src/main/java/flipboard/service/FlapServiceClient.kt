/*
 * Builds and holds the Retrofit client for the Flap API and wraps its endpoints in Rx chains. The
 * network client is created lazily from the shared OkHttp client, with two interceptors added. One
 * stamps each request with app version, device, locale, language, content-guide locale and screen
 * size; the other adds user, job and device ids. Most methods move the request onto the io
 * scheduler, then map, check or flatten the response with small function objects from this
 * package. Some methods also write results back into sections and save them.
 */
package flipboard.service

import android.graphics.BitmapFactory
import android.os.Build
import android.util.Pair
import android.widget.Toast
import rx.functions.Func1
import flipboard.activities.FlipboardActivity2
import flipboard.gui.video.AlertDialogBuilder
import flipboard.base.JsonConverterFactory
import flipboard.model.BoardsResponse
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.app.R
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.UrlUtil
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.util.ImageUpload
import flipboard.toolbox.events.ListFlattener
import okhttp3.Interceptor
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

class FlapServiceClient {

    /**
     * Computed once as device type, manufacturer, model and SDK level joined by hyphens, and sent
     * as the device query parameter on every request.
     */
    val device: String by lazy {
        StringFormatter.format("%s-%s-%s-%s",
                FlipboardManager.instance.deviceType, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT)
    }

    /**
     * Manufacturer and model joined by a hyphen, computed on first use.
     */
    val model: String by lazy {
        StringFormatter.format("%s-%s", Build.MANUFACTURER, Build.MODEL)
    }

    /**
     * Keeps the version name only up to its first space and appends the version code. For example,
     * name "4.2 beta" with code 1234 gives "4.2.1234". A name with no space, or one starting with
     * a space, is kept whole.
     */
    val version: String by lazy {
        var version = FlipboardManager.instance.versionName
        val nonNumIndex = version.indexOf(' ')
        if (nonNumIndex > 0) {
            version = version.substring(0, nonNumIndex)
        }
        version + "." + FlipboardManager.instance.versionCode
    }

    /**
     * Built from a new builder of the shared OkHttp client, so the added interceptors apply only
     * to this client; clientInterceptor runs before userParamsInterceptor on each request. Being
     * lazy means the interceptor fields declared below are already set when they are read.
     */
    val client: FlapNetwork by lazy {
        val builder = FlipboardManager.instance.networkManager2.httpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(clientInterceptor)
        interceptors.add(userParamsInterceptor)
        val okHttpClient = builder.build()

        createRetrofitBuilder(okHttpClient).build().create(FlapNetwork::class.java)
    }

    /**
     * Rewrites each outgoing URL. ver, device, locale_cg and screensize always replace any
     * existing values, while locale and lang are added only when the request lacks them. Both
     * locale and lang are derived from the current default locale.
     */
    @JvmField val clientInterceptor = Interceptor { chain ->
        val existingUrl = chain.request().url()
        val url = existingUrl.newBuilder().apply {
            setQueryParameter("ver", version)
            setQueryParameter("device", device)
            val locale = Locale.getDefault()
            val serialized = locale.toString()
            if (existingUrl.queryParameter("locale") == null) {
                setQueryParameter("locale", serialized)
            }
            if (existingUrl.queryParameter("lang") == null) {
                setQueryParameter("lang", FlapApi.toLocaleTag(locale.language, serialized))
            }
            // The stored content-guide locale is used when set; otherwise the default locale
            // string is sent.
            setQueryParameter("locale_cg", FlipboardManager.instance.preferences.getString("content_guide_locale", serialized))
            setQueryParameter("screensize", StringFormatter.format("%.1f", FlipboardManager.instance.screenInches))
        }.build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }

    private val userParamsInterceptor = UserParamsInterceptor

    /**
     * Parses the raw body into a list of responses, flattens it and drops any response whose
     * search result items are missing or empty.
     */
    fun searchSections(searchQuery: String, searchType: String): rx.Observable<SectionSearchResponse> {
        return client.sectionSearchByType(searchQuery, searchType).subscribeIo()
                .map(SectionSearchParser)
                .flatMap(ListFlattener<SectionSearchResponse>())
                .filter(SearchResultsChecker)
    }


    fun uploadImage2(imageToUpload: ImageUpload): rx.Observable<String> {
        // The chain is subscribed on io before flatMap, so reading the file and decoding its
        // bounds happen off the caller's thread. The upload response is reduced to its result
        // string.
        return rx.Observable.just<ImageUpload>(imageToUpload).subscribeIo().flatMap(Func1<ImageUpload, rx.Observable<FlapObjectResult<String>>> { upload ->
            val file = File(upload.path)
            val path = file.absolutePath

            val options = BitmapFactory.Options()
            // Decoding only the bounds fills in width and height without allocating the bitmap's
            // pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            val width = options.outWidth
            val height = options.outHeight

            // A file whose MIME type cannot be determined is sent as JPEG.
            val contentType = MediaType.parse(UrlUtil.getMimeType(file) ?: "image/jpeg")

            val body = RequestBody.create(contentType, file)
            client.uploadImage(width, height, upload.id, body)
        }).map(FlapObjectResult<String>::result)
    }


    fun shortenSection2(activity: FlipboardActivity2, sectionId: String, sourceURL: String?, sectionURL: String?, promptUserToInvite: Boolean): rx.Observable<Pair<String, String>> {
        // The source parameter is sent only when the user is prompted to invite; otherwise it is
        // null.
        val source = if (promptUserToInvite) "inviteToContribute" else null
        // The chain switches to the main thread before doOnError, so the share-error dialog is
        // shown there. That dialog also appears when the mapper throws for an unsuccessful
        // response, and the error still reaches the subscriber. The activity's progress
        // transformer wraps the whole chain.
        return client.shortenSection(sectionId, sourceURL, sectionURL, source).subscribeIo()
                .map(ShortenSectionMapper)
                .observeMainThread()
                .doOnError {
                    AlertDialogBuilder().apply {
                        setMessage(R.string.share_error_generic)
                        setPositiveButton(R.string.ok_button)
                    }.show(activity.supportFragmentManager, "error")
                }.compose<Pair<String, String>>(activity.newProgressBuilder().toTransformer<Pair<String, String>>())
    }

    /** The commentary of [item] and its cross posts, one result item for each. */
    fun getCommentary(item: flipboard.model.FeedItem): rx.Observable<List<flipboard.model.CommentaryResult.Item>> =
            client.commentary((listOf(item) + (item.crossPosts ?: emptyList())).mapNotNull { it.socialId }, true).map { it.items ?: emptyList() }
    fun lengthenUrl(url: String): rx.Observable<LengthenURLResponse> {
        // Fails with a TimeoutException if no response arrives within 10 seconds; timeouts are
        // reported to crash reports and the error still reaches the subscriber.
        return client.lengthenURL(url).subscribeIo().timeout(10, TimeUnit.SECONDS).doOnError(TimeoutErrorLogger)
    }

    fun fetchStaticFile2(fileName: String, version: String?, name: String?): rx.Observable<retrofit2.Response<ResponseBody>> {
        var language: String? = null
        var country: String? = null
        // Only contentGuide.json requests carry the stored content-guide language and locale;
        // every other file sends both as null.
        if ("contentGuide.json" == fileName) {
            language = FlipboardManager.instance.preferences.getString("content_guide_language", null)
            country = FlipboardManager.instance.preferences.getString("content_guide_locale", null)
        }
        // The call object is created on the caller's thread but executed on io. A response lacking
        // both Flipboard headers is turned into an error.
        return rx.Observable.just(client.fetchStaticFile(fileName, version, name, language, country)).subscribeIo()
                .map(ExecuteRetrofitCallFunc)
                .doOnNext(FlipboardHeaderCheck)
    }


    fun fetchBoardInfo(section: Section): rx.Observable<BoardsResponse> {
        // No scheduler is applied here. The first board's root topic, or the placeholder, is saved
        // into the given section; an empty results list makes first() throw, which ends the stream
        // with an error.
        return client.getBoardInfo(section.getBoardId()).doOnNext { item ->
            val rootTopicId = item.results.first().rootTopic?.remoteid ?: "no_root_topic-bag_board"
            section.meta2.rootTopic = rootTopicId
            section.save()
        }
    }

    fun fetchAllBoards(): rx.Observable<BoardsResponse> {
        // Every response passes through BoardsResultHandler, which saves its boards as sections,
        // before it reaches the subscriber.
        return client.allBoards.doOnNext(BoardsResultHandler)
    }

    companion object {
        /**
         * A user without a Flipboard account gets one empty list and no request is made; otherwise
         * the request goes through the client held by flapClient2.
         */
        fun fetchUserCommunityGroups(): rx.Observable<List<Magazine>> {
            val flipboardUser = FlipboardManager.instance.user
            return if (!flipboardUser.hasNoFlipboardAccount()) {
                (FlipboardManager.instance.flapClient2.client.getUserCommunityGroups(flipboardUser.userId).subscribeIo().map(CommunitiesExtractor))
            } else {
                rx.Observable.just(emptyList<Magazine>())
            }
        }

        private fun createRetrofitBuilder(okHttpClient: OkHttpClient): Retrofit.Builder {
            val builder = Retrofit.Builder()
            builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            builder.client(okHttpClient)
            var baseUrl: String = FlipboardManager.instance.preferences.getString("server_baseurl", "https://fbprod.flipboard.com")
            // A custom base URL that cannot be parsed is replaced by the production default, and a
            // toast tells the user.
            if (HttpUrl.parse(baseUrl) == null) {
                Toast.makeText(FlipboardManager.instance.appContext,
                        "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show()
                baseUrl = "https://fbprod.flipboard.com"
            }
            // Retrofit needs the base URL to end with a slash, so one is appended, e.g. ".../v1"
            // becomes ".../v1/".
            builder.baseUrl(if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl)
            builder.addConverterFactory(JsonConverterFactory())
            return builder
        }
    }
}
