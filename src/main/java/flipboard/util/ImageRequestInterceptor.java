/*
 * Tries the network first and falls back to the cache only on an IOException; HTTP error answers
 * from the server pass through untouched.
 */
package flipboard.util;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Serves images from the cache when the network fails: a request that cannot reach the server is
 * answered from the cached copy if there is one; without one the network error stands.
 */
public class ImageRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            Response cached = chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build());
            // FORCE_CACHE answers a cache miss with an unsuccessful 504, which is closed before
            // the original network error is rethrown.
            if (cached.isSuccessful()) {
                return cached;
            }
            cached.close();
            throw e;
        }
    }
}
