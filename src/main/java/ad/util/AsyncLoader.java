package ad.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.Downloader;

/**
 * Fetches a url off the main thread, turns the bytes into a result with the request's parser and
 * delivers the result (or the exception) on the main thread.
 */
public class AsyncLoader {

    /**
     * Turns the downloaded bytes into a result; the url to fetch comes from the parser.
     */
    public interface ResponseParser<T> extends Downloader.Downloadable<T> {
        @Override
        T makeResponse(byte[] data);

        String getRequestUrl();
    }

    /**
     * exception is null on success. result is null when the download or the parser threw.
     */
    public interface ResultCallback<T> {
        void onResult(T result, Exception exception);
    }

    public static class RequestHolder<T> {
        final ResponseParser<T> parser;

        public RequestHolder(ResponseParser<T> parser) {
            this.parser = parser;
        }
    }

    /**
     * There is one shared instance, so every caller shares the same four threads.
     */
    private static final AsyncLoader instance = new AsyncLoader();

    /**
     * At most four requests run at a time; further requests wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public static AsyncLoader getInstance() {
        return instance;
    }

    public <T> void execute(final RequestHolder<T> request, final ResultCallback<T> callback) {
        // Bound to the main looper, so execute may be called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception exception = null;
                try {
                    // Any exception, whether from the download or from the parser, goes to the
                    // callback instead of escaping the worker.
                    result = Downloader.download(request.parser.getRequestUrl(), request.parser);
                } catch (Exception e) {
                    exception = e;
                }
                final T r = result;
                final Exception ex = exception;
                // The callback always runs on the main thread, once per request.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(r, ex);
                    }
                });
            }
        });
    }
}
