/*
 * Sits in the download client's chain and retries only one case, a cache-only miss; every other
 * response, including other 504s, is returned unchanged.
 */
package flipboard.util;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Lets the download client's cache-only requests fall through to the network: a request that
 * asks for the cached copy only and misses the cache (the 504 okhttp answers then) is sent again
 * without that restriction, so the download is fetched and, when cacheable, stored.
 */
public class DownloadInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (response.code() == 504 && request.cacheControl().onlyIfCached()) {
            // The first response is closed before the chain is used again, which releases its
            // resources.
            response.close();
            // An empty CacheControl drops only-if-cached and keeps the rest of the request.
            Request fromNetwork = request.newBuilder().cacheControl(new CacheControl.Builder().build()).build();
            return chain.proceed(fromNetwork);
        }
        return response;
    }
}
