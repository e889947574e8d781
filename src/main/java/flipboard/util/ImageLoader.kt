/*
 * Sets up and runs the app's image loads: one Picasso instance backed by an OkHttp client that
 * carries a disk cache sized from preferences and an LRU memory cache, plus a separate path that
 * decodes animated GIFs into Movie drawables. A caller gets a request from newRequest, sets
 * options and a source (a URL or an Image), then ends with a target call such as into,
 * intoObservable, getBitmap or getBytes. Each call resolves its URL from the Image at screen size,
 * view size or original size, and falls back to the plain URL. On mobile in on-demand mode, loads
 * into a media view first ask the download cache and otherwise show a placeholder and hand the
 * request to the media view. GIF decodes are shared per URL through drawableCache and kept weakly
 * in movieCache, and both maps are guarded by the movieCache lock.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v4.util.ArrayMap
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import com.jakewharton.picasso.OkHttp3Downloader
import com.jakewharton.rxbinding.view.RxView
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import flipboard.activities.SettingsFragment
import flipboard.app.flipping.FlipboardParentView
import flipboard.app.views.GifHostView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.FileUtil
import flipboard.toolbox.createObservable
import flipboard.toolbox.events.BaseSubscriber
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.Okio
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Process-wide holder; on first access the property initializers run top to bottom and then init
 * runs, which builds imageDownloadClient and with it downloadCache and animateGifs.
 */
object ImageLoader {

    /**
     * Stays false until imageDownloadClient is built, which reads the animate_gifs preference
     * (default SettingsFragment.highMemoryDevice); init forces that build, so requests read the
     * preference value.
     */
    var animateGifs: Boolean = false

    /**
     * Filled in only while downloadCache is being built; getCacheSizes returns null while it is
     * still null.
     */
    private var cacheDir: File? = null

    /**
     * Built on first use, from imageDownloadClient or evictDiskCache, in the directory named by
     * the cache_location preference (default "external").
     */
    private val downloadCache: Cache by lazy {
        val context = FlipboardManager.instance.appContext
        val where: String = FlipboardManager.instance.preferences.getString("cache_location", "external")
        try {
            cacheDir = getDownloadCacheDir(context, where)
        } catch (e: NullPointerException) {
            // A NullPointerException from the lookup is reported and leaves cacheDir null, so the
            // internal fallback below runs.
            CrashReports.reportWithInfo(e, null)
        }
        // No usable directory, for example unreadable external storage: use app-private internal
        // storage and delete the external directory.
        if (cacheDir == null) {
            cacheDir = getDownloadCacheDir(context, "internal")
            FileUtil.delete(getDownloadCacheDir(context, "external"))
        } else {
            FileUtil.delete(getDownloadCacheDir(context, "internal"))
        }
        // The value is read as digits followed by a two-character unit, so "128MB" gives 128 and
        // 128 * 1024 * 1024 = 134,217,728 bytes, while "16MB" is raised to the 32 floor,
        // 33,554,432 bytes; a prefix that is not a number throws NumberFormatException out of this
        // lazy block.
        val size: String = FlipboardManager.instance.preferences.getString("cache_size", "128MB")
        // The preference value ends with a two letter unit, e.g. "128MB"
        val maxSize = Math.max(32L, java.lang.Long.valueOf(size.substring(0, size.length - 2))) * 1024L * 1024L
        Cache(cacheDir, maxSize)
    }

    /**
     * Weak references let a decoded Movie be collected once no drawable holds it; a live entry
     * lets a GIF be shown again without downloading. Its monitor also guards drawableCache.
     */
    val movieCache: ArrayMap<String, WeakReference<Movie>> = ArrayMap(16)

    /**
     * One shared download-and-decode Observable per GIF URL while it is in flight, so several
     * views asking for the same GIF share one download; every access in this object happens under
     * synchronized(movieCache).
     */
    val drawableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap()

    var logger: Logger2 = Logger2.getLogger("gif_loading")

    /**
     * Directory under context.cacheDir that init deletes once; clearedOldCacheKey is the
     * preference flag recording that deletion.
     */
    private var diskCacheName: String = "image_manager_disk_cache"

    private var clearedOldCacheKey: String = "has_cleared_old_glide_cache"

    /**
     * Derived from the shared network client, so it keeps that client's settings, and adds the
     * disk cache and ImageRequestInterceptor; Picasso downloads through it, as do the
     * DownloadCache calls below.
     */
    val imageDownloadClient: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkManager2.httpClient.newBuilder()
        animateGifs = FlipboardManager.instance.preferences.getBoolean("animate_gifs", SettingsFragment.highMemoryDevice)
        builder.cache(downloadCache)
        builder.interceptors().add(ImageRequestInterceptor())
        builder.addInterceptor(Interceptor { chain ->
            val request = chain.request()
            val url = request.url().toString()
            chain.proceed(request.newBuilder().url(url).build())
        })
        builder.build()
    }

    /**
     * Held here as well as in Picasso so clearMemoryCache can clear the instance Picasso actually
     * uses.
     */
    private val memoryCache: LruCache

    init {
        val context = FlipboardManager.instance.appContext
        memoryCache = LruCache(context)
        // After this, Picasso.with(context) returns this instance; Picasso accepts a singleton
        // only once and only before any with call, otherwise it throws IllegalStateException.
        Picasso.setSingletonInstance(Picasso.Builder(context)
                .memoryCache(memoryCache)
                .downloader(OkHttp3Downloader(imageDownloadClient))
                .build())
        // Deletes the old disk cache directory once per install; the flag is written inside the
        // posted block, so if the process dies before the delay runs, the next start tries again.
        if (!FlipboardManager.instance.preferences.getBoolean(clearedOldCacheKey, false)) {
            // Runs one second later rather than during init, keeping the delete off the first
            // access to ImageLoader.
            FlipboardManager.instance.postDelayed(1000L) {
                val dir = context.cacheDir
                if (dir != null) {
                    FileUtil.delete(File(dir, diskCacheName))
                }
                FlipboardManager.instance.preferences.edit().putBoolean(clearedOldCacheKey, true).apply()
            }
        }
    }

    // Picasso only keeps weak references to targets, so pending ones are held here until they finish
    private val pendingTargets: MutableSet<Target> = LinkedHashSet()

    /**
     * Returns the external files directory only when it exists and is readable, an app-private
     * internal directory (mode 0) for "internal", and null for any other string.
     */
    @JvmStatic
    fun getDownloadCacheDir(context: Context, location: String): File? {
        if (location == "external") {
            val externalFilesDir = context.getExternalFilesDir("image-download-cache")
            if (externalFilesDir != null && externalFilesDir.canRead()) {
                return externalFilesDir
            }
        } else if (location == "internal") {
            return context.getDir("image-download-cache", 0)
        }
        return null
    }

    @JvmStatic
    fun newRequest(application: Context): Builder {
        return ImageRequestImpl(application)
    }

    @JvmStatic
    fun clearMemoryCache() {
        memoryCache.clear()
    }

    @JvmStatic
    fun evictDiskCache() {
        try {
            downloadCache.evictAll()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun getCacheSizes(): Pair<String, String>? {
        val dir = cacheDir ?: return null
        val usedBytes = FileUtil.folderSize(dir)
        val used = FileUtil.formatBytes(usedBytes)
        var availableBytes = 0L
        try {
            availableBytes = DisplayUtil.getAvailableSpace(dir)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val total = FileUtil.formatBytes(availableBytes + usedBytes)
        return Pair(used, total)
    }

    /**
     * Options a caller can set before choosing a source; setImage and setUrl switch to
     * ImageRequest, which adds the load targets.
     */
    interface Builder {
        fun setImage(imageInfo: Image?): ImageRequest

        fun setUrl(url: String?): ImageRequest

        fun placeholderRes(placeholderRes: Int): Builder

        fun placeholderDrawable(placeholderDrawable: Drawable): Builder

        fun noFade(): Builder

        fun skipCache(): Builder

        fun useDefaultTransform(): Builder

        fun noGifAnimation(): Builder

        fun highQuality(): Builder

        // Spellings some callers use: placeholder = placeholderRes, load = setUrl / setImage; every
        // load gives a bitmap, so asBitmap and requestBuilder leave the request as it is.
        fun placeholder(placeholderRes: Int): Builder = placeholderRes(placeholderRes)
        fun load(url: String?): ImageRequest = setUrl(url)
        fun load(image: Image?): ImageRequest = setImage(image)
        fun asBitmap(): Builder = this
        fun requestBuilder(): Builder = this

        /** Crops the image to a circle, as for avatars. */
        fun circleCrop(): Builder
        fun useCache(): Builder = this
        fun prepare(): Builder = this
    }

    /**
     * Adds the target calls; it is returned only once a source has been set, so these run against
     * a URL or Image.
     */
    interface ImageRequest : Builder {
        fun defer(): ImageRequest

        fun withPlaceholderRes(resId: Int): ImageRequest

        /** After the image is set, the placeholder keeps the request an ImageRequest. */
        override fun placeholder(placeholderRes: Int): ImageRequest = withPlaceholderRes(placeholderRes)

        fun resize(widthPixels: Int, heightPixels: Int): ImageRequest

        fun withPlaceholderDrawable(placeholder: Drawable): ImageRequest

        fun into(imageView: ImageView)

        fun intoMediaView(mediaView: FLMediaView)

        fun into(mediaView: FLMediaView) = intoMediaView(mediaView)

        /**
         * Emits one bitmap decoded at the given size; both sizes must be positive.
         */
        fun getBitmap(width: Int, height: Int): Observable<Bitmap>

        /**
         * Emits the image view once the load ends, or right away when only a placeholder is shown.
         */
        fun intoObservable(mediaView: FLMediaView): Observable<View>

        fun centerCrop(): ImageRequest

        fun fitCenter(): ImageRequest

        /**
         * Asks the download cache about the URL resolved for the given size, not for the screen
         * size.
         */
        fun isCached(width: Int, height: Int): Boolean

        fun resizeToDefault(): ImageRequest

        /**
         * Sets skipOnDemand, so into and intoObservable load even when on-demand mode on mobile
         * would otherwise defer the image.
         */
        fun forceLoad(): ImageRequest

        fun getOriginalBitmap(): Observable<Bitmap>
        /** Loads the image into the cache ahead of its use. */
        fun fetch() { getOriginalBitmap().subscribe(BaseSubscriber()) }

        /**
         * Returns null, not an error Observable, when no URL resolves.
         */
        fun getBytes(): Observable<Pair<ByteArray, String>>?

        fun getBytesWithMime(): Pair<ByteArray, MediaType>?

        fun getResponseBody(): Observable<ResponseBody>

        /**
         * True when the source is not marked as a still image and the resolved GIF URL has the
         * file extension gif.
         */
        fun isGif(): Boolean
    }

    /**
     * Mutable request state; every setter changes this instance and returns it, so chained calls
     * all act on one object.
     */
    internal class ImageRequestImpl(private val context: Context) : ImageRequest {

        private var mediaView: FLMediaView? = null
        private var url: String? = null
        /**
         * Wraps the Image given to setImage; when set, its cache keys take priority over url and
         * it supplies original size, focus point, dominant colors and the still-image flag.
         */
        private var source: CropSpec? = null
        private var placeholderRes: Int = 0
        private var placeholderDrawable: Drawable? = null
        private var fade: Boolean = true
        private var highQuality: Boolean = false
        private var deferred: Boolean = false
        private var noGifAnimation: Boolean = false
        /**
         * Set by forceLoad to bypass the on-demand check in into and intoObservable.
         */
        private var skipOnDemand: Boolean = false

        /**
         * When true, loadWithPicasso and getBitmap add a ResizeTransformation with transformX and
         * transformY; the defaults 0 and -1 equal what resizeToDefault and useDefaultTransform
         * pass.
         */
        private var hasTransform: Boolean = false
        private var transformX: Int = 0
        private var transformY: Int = -1

        /**
         * Null means centerCrop with focus-point cropping allowed; CENTER_CROP gives centerCrop,
         * FIT_CENTER gives centerInside, and any other type gives neither.
         */
        private var scaleType: ImageView.ScaleType? = null

        override fun defer(): ImageRequest {
            return markDeferred()
        }

        override fun withPlaceholderRes(resId: Int): ImageRequest {
            return setPlaceholderResource(resId)
        }

        override fun resize(widthPixels: Int, heightPixels: Int): ImageRequest {
            return applyResize(widthPixels, heightPixels)
        }

        override fun withPlaceholderDrawable(placeholder: Drawable): ImageRequest {
            return setPlaceholderImage(placeholder)
        }

        override fun centerCrop(): ImageRequest {
            scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        override fun placeholderRes(placeholderRes: Int): Builder {
            return setPlaceholderResource(placeholderRes)
        }

        override fun placeholderDrawable(placeholderDrawable: Drawable): Builder {
            return setPlaceholderImage(placeholderDrawable)
        }

        override fun fitCenter(): ImageRequest {
            return applyFitCenter()
        }

        /**
         * Same values as useDefaultTransform; both turn hasTransform on.
         */
        override fun resizeToDefault(): ImageRequest {
            return applyResize(0, -1)
        }

        override fun forceLoad(): ImageRequest {
            skipOnDemand = true
            return this
        }

        override fun noFade(): Builder {
            fade = false
            return this
        }

        override fun skipCache(): Builder {
            return markDeferred()
        }

        override fun useDefaultTransform(): Builder {
            return applyResize(0, -1)
        }

        override fun noGifAnimation(): Builder {
            this.noGifAnimation = true
            return this
        }

        override fun highQuality(): Builder {
            this.highQuality = true
            return this
        }

        private var circleCrop = false

        override fun circleCrop(): Builder {
            circleCrop = true
            return this
        }

        override fun setImage(imageInfo: Image?): ImageRequest {
            this.source = if (imageInfo != null) ImageInfoAdapter(imageInfo) else null
            return this
        }

        override fun setUrl(url: String?): ImageRequest {
            this.url = url
            return this
        }

        private fun setPlaceholderResource(resId: Int): ImageRequestImpl {
            placeholderRes = resId
            return this
        }

        private fun setPlaceholderImage(drawable: Drawable): ImageRequestImpl {
            placeholderDrawable = drawable
            return this
        }

        private fun markDeferred(): ImageRequestImpl {
            deferred = true
            return this
        }

        private fun applyFitCenter(): ImageRequestImpl {
            scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        private fun applyResize(width: Int, height: Int): ImageRequestImpl {
            hasTransform = true
            transformX = width
            transformY = height
            return this
        }

        /**
         * Resolves the URL with the source's cache key for the full screen size; if there is no
         * source or the key is null, the plain url is used. into, intoObservable, getBitmap and
         * the byte calls use this.
         */
        private fun resolveUrl(): String? {
            val source = this.source
            if (source != null) {
                val cacheKey = source.getCacheKey(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight())
                if (cacheKey != null) {
                    return cacheKey
                }
            }
            return this.url
        }

        /**
         * Uses the source's original URL so GIFs are fetched unscaled, otherwise the plain url.
         */
        private fun resolveGifUrl(): String? {
            val source = this.source
            if (source != null) {
                val originalUrl = source.getOriginalUrl()
                if (originalUrl != null) {
                    return originalUrl
                }
            }
            return this.url
        }

        /**
         * Like resolveUrl, but the key is taken at the given size; Picasso loads use the view's
         * own width and height here.
         */
        private fun resolveSizedUrl(width: Int, height: Int): String? {
            val source = this.source
            if (source != null) {
                val cacheKey = source.getCacheKey(width, height)
                if (cacheKey != null) {
                    return cacheKey
                }
            }
            return this.url
        }

        override fun isCached(width: Int, height: Int): Boolean {
            val data = resolveSizedUrl(width, height)
            return if (data == null) false else DownloadCache.isReachable(data, imageDownloadClient)
        }

        /**
         * mediaView must be set before into runs, since the on-demand path, the GIF path and
         * loadPriority all read it.
         */
        override fun intoMediaView(mediaView: FLMediaView) {
            this.mediaView = mediaView
            into(mediaView.regularImageView)
        }

        /**
         * Order of checks: on-demand deferral, then animated GIF, then a direct Picasso load when
         * the view is laid out, else a wait for the first layout with a positive size.
         */
        override fun into(imageView: ImageView) {
            val source = this.source
            if (source != null) {
                // Tells the media view the image's original size before any load starts.
                mediaView?.setOriginalSize(source.getOriginalWidth(), source.getOriginalHeight())
            }
            val data = resolveUrl()
            val currentMediaView = this.mediaView
            // On-demand mode needs a media view to hand the request to, so plain ImageViews always
            // load directly.
            if (data != null && currentMediaView != null && !skipOnDemand
                    && FlipboardManager.instance.networkManager2.isOnDemandOnMobile()) {
                loadOnDemand(data, imageView, currentMediaView).subscribe(ErrorLoggingSubscriber())
                return
            }
            // onErrorResumeNext receives an already built Observable, so loadWithPicassoIntoEvents
            // runs here and replaces any load recorded on the view's tag even when the GIF
            // succeeds; a failed GIF load then falls back to a still Picasso load.
            if (animateGifs && !noGifAnimation && currentMediaView != null && isGif()) {
                tryLoadGifWithMovie(imageView)
                        .bindToView(imageView)
                        .onErrorResumeNext(loadWithPicassoIntoEvents(imageView))
                        .subscribe(ErrorLoggingSubscriber())
            } else if (imageView.width > 0 && imageView.height > 0) {
                // loadWithPicasso needs a positive size, because the size picks the URL and drives
                // resize and focus cropping.
                loadWithPicasso(imageView, null)
            } else {
                // takeFirst stops listening after the first layout with a positive size, so the
                // load starts only once.
                RxView.layoutChangeEvents(imageView)
                        .takeFirst { imageView.width > 0 && imageView.height > 0 }
                        .doOnNext { loadWithPicasso(imageView, null) }
                        .bindToView(imageView)
                        .subscribe()
            }
        }

        /**
         * Same decision path as into with media view, but returns the Observable without
         * subscribing; the caller must subscribe for anything to load.
         */
        override fun intoObservable(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            val imageView = mediaView.regularImageView
            val currentMediaView = this.mediaView
            val source = this.source
            if (source != null && currentMediaView != null) {
                currentMediaView.setOriginalSize(source.getOriginalWidth(), source.getOriginalHeight())
            }
            val data = resolveUrl()
            // A null or blank URL shows the placeholder and emits the view at once, without an
            // error.
            if (data != null && !data.isBlank()) {
                if (currentMediaView != null && !skipOnDemand
                        && FlipboardManager.instance.networkManager2.isOnDemandOnMobile()) {
                    return loadOnDemand(data, imageView, currentMediaView)
                }
                return load(imageView)
            }
            showPlaceholder(imageView)
            return Observable.just<View>(imageView)
        }

        /**
         * Asks DownloadCache.isReachable on the io scheduler, then picks the branch on the main
         * thread, because both branches touch views.
         */
        private fun loadOnDemand(data: String, imageView: ImageView, mediaView: FLMediaView): Observable<View> {
            return Observable.just(data)
                    .subscribeOn(Schedulers.io())
                    .map { DownloadCache.isReachable(it, imageDownloadClient) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap<View> { fromCache ->
                        if (fromCache) {
                            load(imageView)
                        } else {
                            showPlaceholder(imageView)
                            // The media view keeps this request so it can start the load later.
                            mediaView.setOnDemandImageUrl(this)
                            Observable.just<View>(imageView)
                        }
                    }
        }

        /**
         * Shares the branch choice in into but returns the Observable, so errors in the GIF path
         * still fall back to Picasso.
         */
        private fun load(view: ImageView): Observable<View> {
            return if (animateGifs && !noGifAnimation && mediaView != null && isGif()) {
                tryLoadGifWithMovie(view)
                        .bindToView(view)
                        .onErrorResumeNext(loadWithPicassoIntoEvents(view))
            } else {
                loadWithPicassoIntoEvents(view)
            }
        }

        /**
         * Placeholder order: drawable, then resource id above 0, then the source's first dominant
         * color, else the view is cleared.
         */
        private fun showPlaceholder(view: ImageView) {
            val source = this.source
            val drawable = placeholderDrawable
            if (drawable != null) {
                view.setImageDrawable(drawable)
            } else if (placeholderRes > 0) {
                view.setImageResource(placeholderRes)
            } else if (source != null && source.getDominantColors().isNotEmpty()) {
                view.setImageDrawable(ColorDrawable(source.getDominantColors()[0]))
            } else {
                view.setImageDrawable(null)
            }
        }

        /**
         * Emits the view after Picasso sets the image. A load that fails completes without
         * emitting, so subscribers see only completion.
         */
        private fun loadWithPicassoIntoEvents(view: ImageView): Observable<View> {
            val exception = if (resolveUrl() == null) RuntimeException("No valid image to load") else null
            if (exception != null) {
                return Observable.error(exception)
            }
            (view.getTag(R.id.image_load_subscriber_tag) as Emitter<*>?)?.onCompleted()
            // Captured so doOnUnsubscribe can tell whether the view's tag still belongs to this
            // load.
            var subscriberEmitter: Emitter<View>? = null
            // Starts with the view itself so an already laid-out view loads at once; otherwise it
            // waits for the first layout change with a positive size, and take(1) keeps the load
            // to one start.
            val observable = Observable.just(view)
                    .concatWith(RxView.layoutChanges(view).map { view })
                    .filter { it.width > 0 && it.height > 0 }
                    .take(1)
                    .flatMap<View> { imageView ->
                        createObservable<View>(Emitter.BackpressureMode.NONE) { emitter ->
                            subscriberEmitter = emitter
                            // Recording the emitter lets the next load on this view complete this
                            // one first.
                            view.setTag(R.id.image_load_subscriber_tag, emitter)
                            loadWithPicasso(imageView, emitter)
                        }
                    }
                    .doOnUnsubscribe {
                        // Clears the tag only when it still holds this load's emitter, so a newer
                        // load's emitter is never removed.
                        if (subscriberEmitter === view.getTag(R.id.image_load_subscriber_tag)) {
                            view.setTag(R.id.image_load_subscriber_tag, null)
                        }
                    }
            return observable.bindToView(view)
        }

        /**
         * Builds the Picasso request for the view's current size. With an emitter, success emits
         * the view and completes, and an error only completes; without one, no callback is given.
         */
        private fun loadWithPicasso(view: ImageView, emitter: Emitter<View>?) {
            val source = this.source
            // Priority follows loadPriority, so a visible media view's image is fetched ahead of
            // hidden ones.
            val creator = Picasso.with(context).load(resolveSizedUrl(view.width, view.height)).priority(loadPriority())
            applySize(view.width, view.height, creator)
            val drawable = placeholderDrawable
            if (drawable != null) {
                creator.placeholder(drawable)
            } else if (placeholderRes > 0) {
                creator.placeholder(placeholderRes)
            } else if (source != null) {
                val colors = source.getDominantColors()
                if (colors.isNotEmpty()) {
                    creator.placeholder(ColorDrawable(colors[0]))
                }
            }
            if (!fade) {
                creator.noFade()
            }
            // Transforms run in the order added, so the resize transformation is applied before
            // the circle crop.
            if (hasTransform) {
                creator.transform(ResizeTransformation(transformX, transformY))
            }
            if (circleCrop) {
                creator.transform(CircleTransformation(0, 0))
            }
            // RGB_565 stores 2 bytes per pixel and drops alpha, ARGB_8888 stores 4; a 1000 x 1000
            // image is then about 2 MB or 4 MB.
            creator.config(if (highQuality) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            if (emitter != null) {
                creator.into(view, object : Callback {
                    override fun onSuccess() {
                        emitter.onNext(view)
                        emitter.onCompleted()
                    }

                    override fun onError() {
                        emitter.onCompleted()
                    }
                })
            } else {
                creator.into(view, null)
            }
        }

        /**
         * With a focus point and no scale type, FocusCropTransformation crops to width x height
         * around that point; otherwise the image is resized to fit and, via onlyScaleDown, never
         * enlarged.
         */
        private fun applySize(width: Int, height: Int, creator: RequestCreator) {
            val focusPoint = source?.getFocusPoint()
            if (focusPoint != null && scaleType == null) {
                // Focus cropping needs a real target size; a 0 x 0 view throws
                // IllegalArgumentException here.
                require(width > 0 && height > 0) { "Invalid width or height $width x $height" }
                creator.transform(FocusCropTransformation(width, height, focusPoint))
            } else {
                creator.resize(width, height).onlyScaleDown()
                val type = scaleType
                if (type != null && type != ImageView.ScaleType.CENTER_CROP) {
                    if (type == ImageView.ScaleType.FIT_CENTER) {
                        creator.centerInside()
                    }
                } else {
                    creator.centerCrop()
                }
            }
        }

        /**
         * HIGH when the media view is visible per FlipboardParentView, LOW when it is not, and
         * NORMAL for loads without a media view.
         */
        private fun loadPriority(): Picasso.Priority {
            val currentMediaView = this.mediaView
            return if (currentMediaView != null) {
                if (FlipboardParentView.isViewVisible(currentMediaView)) {
                    Picasso.Priority.HIGH
                } else if (FlipboardParentView.isViewVisible(currentMediaView)) {
                    Picasso.Priority.NORMAL
                } else {
                    Picasso.Priority.LOW
                }
            } else {
                Picasso.Priority.NORMAL
            }
        }

        override fun isGif(): Boolean {
            val source = this.source
            return (source == null || !source.isStillImage())
                    && MimeTypeMap.getFileExtensionFromUrl(resolveGifUrl()) == "gif"
        }

        /**
         * Shows the placeholder and a zero progress bar, then gets a MovieDrawable from the weak
         * cache, the shared in-flight download, or a new download; a null GIF URL or decode
         * failure arrives as an error so the caller can fall back.
         */
        @Suppress("UNCHECKED_CAST")
        private fun tryLoadGifWithMovie(imageView: ImageView): Observable<View> {
            var movieDrawable: MovieDrawable? = null
            val drawable = placeholderDrawable
            if (drawable != null) {
                imageView.setImageDrawable(drawable)
            } else if (placeholderRes > 0) {
                imageView.setImageResource(placeholderRes)
            }
            mediaView?.setDownloadProgress(0f)
            // Creating the updater tags the image view, so a later load on the same view makes
            // this updater stop reporting.
            val progressUpdater = mediaView?.let { ProgressUpdater(it, imageView) }
            val gifUrl = resolveGifUrl() ?: return Observable.error(NullPointerException("gifUrl is null"))
            // A weak reference can be cleared at any time, so get() may return null and the code
            // then downloads again.
            synchronized(movieCache) {
                val reference = movieCache[gifUrl]
                if (reference != null) {
                    val movie = reference.get()
                    if (movie != null) {
                        movieDrawable = MovieDrawable(movie)
                    }
                }
            }
            val cachedDrawable = movieDrawable
            val drawableObservable: Observable<Drawable>
            if (cachedDrawable != null) {
                logger.info("Already had drawable for url: %s", gifUrl)
                drawableObservable = Observable.just<Drawable>(cachedDrawable)
            } else {
                // The lookup and the insert run under one lock, so two requests for the same URL
                // cannot both start a download.
                drawableObservable = synchronized(movieCache) {
                    var createdObservable = drawableCache[gifUrl]
                    if (createdObservable == null) {
                        // publish().refCount() shares one download and decode among all current
                        // subscribers, decoding on the computation scheduler and delivering on the
                        // main thread; when the shared upstream is unsubscribed, the entry is
                        // removed from drawableCache.
                        createdObservable = DownloadCache.observeResponse(gifUrl, imageDownloadClient)
                                .observeOn(Schedulers.computation())
                                .map<Drawable> { response -> decodeMovie(gifUrl, response!!, progressUpdater) }
                                .doOnUnsubscribe {
                                    synchronized(movieCache) {
                                        drawableCache.remove(gifUrl)
                                        logger.info("Unsubscribed, removing observable, for url: %s, %d left", gifUrl, drawableCache.size)
                                    }
                                }
                                .observeOn(AndroidSchedulers.mainThread())
                                .publish()
                                .refCount()
                    }
                    logger.info("Caching observable for url: %s, %d cached", gifUrl, drawableCache.size)
                    // Written on every path, including when the entry already existed.
                    drawableCache[gifUrl] = createdObservable
                    createdObservable as Observable<Drawable>
                }
            }
            // Each delivered drawable is set on the view; animation starts only if the media view
            // is visible per FlipboardParentView and the image view itself is visible.
            return drawableObservable
                    .doOnNext { result ->
                        var shouldAnimate = true
                        logger.info("Got result for url: %s", gifUrl)
                        imageView.setImageDrawable(result)
                        if (result is Animatable) {
                            val currentMediaView = mediaView
                            if (currentMediaView != null) {
                                shouldAnimate = FlipboardParentView.isViewVisible(currentMediaView)
                                // Tells the nearest GifHostView ancestor, if there is one, and
                                // fills the progress bar.
                                DisplayUtil.findAncestor(currentMediaView, GifHostView::class.java)?.onGifLoaded()
                                currentMediaView.setDownloadProgress(1f)
                            }
                            if (shouldAnimate && DisplayUtil.isVisible(imageView)) {
                                result.start()
                            }
                        }
                    }
                    .map<View> { imageView }
        }

        /**
         * Streams the body into Movie.decodeStream through a counting source, closes the response,
         * rejects empty results and stores the Movie weakly by URL.
         */
        private fun decodeMovie(gifUrl: String, response: ResponseBody, progressUpdater: ProgressUpdater?): MovieDrawable {
            val movie = Movie.decodeStream(Okio.buffer(object : ForwardingSource(response.source()) {
                private var totalRead: Long = 0L

                @Throws(IOException::class)
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    // The -1 end-of-stream marker is not added, so totalRead stays the real byte
                    // count.
                    totalRead += if (read != -1L) read else 0L
                    val updater = progressUpdater
                    if (updater != null) {
                        // Progress is the share of contentLength read so far; for example, 250,000
                        // of 1,000,000 bytes gives 0.25.
                        val progress = totalRead.toFloat() / response.contentLength()
                        // Once the view's tag points to another updater, both references are
                        // dropped, so later reads for this stream report nothing.
                        if (updater.mediaView != null) {
                            // Only report progress while the image view still belongs to this load
                            if (updater.imageView?.getTag(R.id.animated_gif_loading_tag) === updater) {
                                updater.progress = progress
                                // The read runs on the computation scheduler, so the view update
                                // is posted to the UI thread through the updater's run.
                                FlipboardManager.instance.runOnUiThread(updater)
                            } else {
                                updater.mediaView = null
                                updater.imageView = null
                            }
                        }
                    }
                    return read
                }
            }).inputStream())
            FileUtil.closeQuietly(response)
            // A missing Movie or a zero duration is thrown as an error, which sends the caller to
            // the Picasso fallback.
            if (movie == null || movie.duration() <= 0) {
                throw RuntimeException("Invalid movie")
            }
            synchronized(movieCache) {
                logger.info("Saving Movie to weak cache for url: %s", gifUrl)
                movieCache[gifUrl] = WeakReference(movie)
            }
            return MovieDrawable(movie)
        }

        /**
         * Rejects non-positive sizes by throwing at call time, not through the Observable. No
         * placeholder or circle crop is applied here.
         */
        override fun getBitmap(width: Int, height: Int): Observable<Bitmap> {
            if (width <= 0 || height <= 0) {
                Logger2.main.debug("Width and height are %sx%s", width, height)
                throw IllegalArgumentException("Width and height must be > 0")
            }
            val data = resolveUrl()
            if (data == null) {
                val exception = RuntimeException("No valid image to load")
                exception.printStackTrace()
                CrashReports.reportWithInfo(exception, null)
                return Observable.error(exception)
            }
            // subscribeOn(main thread) makes this block run on the main thread, where Picasso
            // expects into(target) to be called.
            return createObservable<Bitmap>(Emitter.BackpressureMode.NONE) { emitter ->
                val creator = Picasso.with(context).load(data).priority(loadPriority())
                applySize(width, height, creator)
                if (hasTransform) {
                    creator.transform(ResizeTransformation(transformX, transformY))
                }
                creator.config(if (highQuality) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
                val target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        emitter.onNext(bitmap)
                        emitter.onCompleted()
                        // Each callback removes the target from pendingTargets after emitting, so
                        // the set holds only unfinished loads.
                        pendingTargets.remove(this)
                    }

                    override fun onBitmapFailed(errorDrawable: Drawable?) {
                        val exception = IllegalStateException("Error loading url: $data or $source")
                        exception.printStackTrace()
                        emitter.onError(exception)
                        pendingTargets.remove(this)
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    }
                }
                // Unsubscribing cancels the Picasso request for this target.
                emitter.setCancellation { Picasso.with(context).cancelRequest(target) }
                pendingTargets.add(target)
                creator.into(target)
            }.subscribeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Sets the scale type to FIT_CENTER on this request, which also turns off focus cropping;
         * with Integer.MAX_VALUE as the size and onlyScaleDown, the bitmap keeps its decoded size.
         */
        override fun getOriginalBitmap(): Observable<Bitmap> {
            return applyFitCenter().getBitmap(Integer.MAX_VALUE, Integer.MAX_VALUE)
        }

        /**
         * Bytes come from the URL resolved at screen size, through the same client and disk cache
         * as image loads.
         */
        override fun getBytes(): Observable<Pair<ByteArray, String>>? {
            val data = resolveUrl()
            return if (data == null) {
                RuntimeException("No valid image to load")
                null
            } else {
                DownloadCache.observeBytes(data, imageDownloadClient)
            }
        }

        override fun getBytesWithMime(): Pair<ByteArray, MediaType>? {
            val data = resolveUrl()
            return if (data != null) DownloadCache.getBytesAndMediaType(data, imageDownloadClient) else null
        }

        /**
         * A missing URL is reported as a NullPointerException error, not a thrown exception.
         */
        override fun getResponseBody(): Observable<ResponseBody> {
            val data = resolveUrl()
            return data?.let { DownloadCache.observeResponse(it, imageDownloadClient).map { it!! } }
                    ?: Observable.error(NullPointerException("url is null"))
        }
    }

    /**
     * Prints the stack trace of any failure in the fire-and-forget loads started by into.
     */
    class ErrorLoggingSubscriber : BaseSubscriber<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Runnable posted to the UI thread to push the latest progress value to the media view;
     * decodeMovie updates progress and can clear both references.
     */
    class ProgressUpdater(var mediaView: FLMediaView?, var imageView: ImageView?) : Runnable {

        var progress: Float = 0f

        init {
            // Tags the view with this updater so decodeMovie can check that the view is still
            // showing this load.
            imageView?.setTag(R.id.animated_gif_loading_tag, this)
        }

        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }
    }
}
