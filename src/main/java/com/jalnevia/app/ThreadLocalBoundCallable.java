/*
 * Callable whose work depends on mode. Mode 0 downloads bytes from the URL in tag with the request
 * context's session and requires exactly 16 bytes. Any other mode runs the wrapped callable with
 * NetworkUtils.current, NetworkUtils.bypass and AudioDownloader.currentOperation set on the
 * calling thread, checking the deadline before and after it.
 */
package com.jalnevia.app;

import java.util.concurrent.Callable;

public final class ThreadLocalBoundCallable implements Callable<Object> {
    public final int mode;
    public final Object context;
    public final String tag;
    public final Object argument;
    public ThreadLocalBoundCallable(Object deadline, String operation, Object task, int causeOnlyMode) {
        // Constructor arguments land in differently named fields: deadline in context, operation
        // in tag, task in argument, causeOnlyMode in mode.
        mode = causeOnlyMode; context = deadline; tag = operation; argument = task;
    }
    @Override
    public final Object call() throws Exception {
        switch (mode) {
        case 0: {
            MainActivity.ApiClient.RequestContext request = (MainActivity.ApiClient.RequestContext) context;
            RequestCanceller canceller = (RequestCanceller) argument;
            String url = tag;
            byte[] response = MainActivity.ApiClient.downloadBytes(request.session, "application/octet-stream,*/*", url, canceller);
            if (response.length != 16) throw new RuntimeException("加密分片密钥格式不正确");
            return response;
        }
        default: {
            NetworkUtils deadline = (NetworkUtils) context;
            Callable<?> callable = (Callable<?>) argument;
            NetworkUtils.current.set(deadline);
            NetworkUtils.bypass.set(Boolean.TRUE);
            try {
                // The previous operation is saved and restored, so an outer value on the same
                // thread comes back after this call.
                String previous = AudioDownloader.currentOperation.get();
                AudioDownloader.currentOperation.set(tag);
                try {
                    // The checkpoint runs before and after the callable; between them a slow call
                    // is not interrupted here.
                    deadline.checkpoint();
                    Object result = callable.call();
                    deadline.checkpoint();
                    return result;
                } finally {
                    if (previous == null) AudioDownloader.currentOperation.remove();
                    else AudioDownloader.currentOperation.set(previous);
                }
            } finally {
                // bypass and current are removed rather than restored, so any earlier values on
                // this thread are lost.
                NetworkUtils.bypass.remove();
                NetworkUtils.current.remove();
            }
        }
        }
    }
}
