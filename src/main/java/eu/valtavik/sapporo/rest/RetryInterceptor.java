/*
 * Retries and session handling for OkHttp calls: 408, 500 and 503 answers are re-sent through the
 * same chain with growing pauses. A 401 on a request with a body ends in RetrofitClient.logout,
 * unless the URL contains the MDO endpoint's URL or the request carries the close-session tag. Any
 * other failure is returned at once.
 */
package eu.valtavik.sapporo.rest;

import eu.valtavik.sapporo.data.model.RequestModels.CloseSessionRequestModel;

import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class RetryInterceptor implements Interceptor {

    private static final int RETRYCOUNT = 3;
    private MdoEndpoint mMdoEnpoint;

    public RetryInterceptor(MdoEndpoint mdoEndpoint){
        mMdoEnpoint = mdoEndpoint;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        int tryCount = 0;
        // If 408/500/503 keep coming back, tryCount runs from 0 to 3 with sleeps of 0, 2, 4 and 6
        // s. That is four retries and five calls in all, after which the last response is returned
        // whatever its code.
        while(tryCount <= RETRYCOUNT) {
            if(response.isSuccessful())
                break;

            // Bodyless requests such as GETs skip this check and reach the else below. The break
            // returns the 401 to the caller without a retry.
            if(request.body() != null && response.code() == 401) {
                if(request.url().toString().contains(mMdoEnpoint.getUrl())) {
                    Timber.w("401 from MDO");
                } else {
                    Object tag = request.tag(String.class);
                    if(CloseSessionRequestModel.okhttpTag.equals(tag)){
                        Timber.w("401 received from log out request, ignoring.");
                    } else {
                        RetrofitClient.logout(true);
                        Timber.i("got 401 response. Secapp will logout");
                    }
                }
                break;
            }
            if(response.code() == 408 || response.code() == 500 || response.code() == 503){
                Timber.w("Request failed, retrying ("+tryCount+")...");
                // Linear backoff; the first retry happens without delay
                long sleepTime = tryCount * 2000;
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and reports the interruption as an IOException,
                    // the only checked type that intercept may throw.
                    Thread.currentThread().interrupt();
                    response.close();
                    throw new InterruptedIOException("Retry interrupted");
                }
                // Releases the failed response's connection before the same request is sent again.
                response.close();
                response = chain.proceed(request);
                tryCount++;
            } else {
                return response;
            }
        }

        return response;
    }
}
