/*
 * Wraps one API request as a Callable so an executor can run MainActivity.ApiClient.executeRequest
 * off the calling thread. The session, headers, URL, payload, source options and cancel listener
 * are fixed at construction and passed on unchanged.
 */
package com.jalnevia.app;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 网络请求任务包装，供后台线程执行API请求
 */
public final class RequestCallable implements Callable<byte[]> {
    public final MainActivity.ApiClient.RequestContext session;
    public final Map headers;
    public final String url;
    public final String payload;
    public final SourceCatalog.Source options;
    public final RequestCanceller listener;

    /**
     * 构造函数
     * @param session 请求会话
     * @param headers HTTP请求头
     * @param url 请求地址
     * @param payload 请求载荷
     * @param options 请求选项
     * @param listener 取消监听器
     */
    public RequestCallable(MainActivity.ApiClient.RequestContext session, Map headers, String url,
                           String payload, SourceCatalog.Source options, RequestCanceller listener) {
        this.session = session;
        this.headers = headers;
        this.url = url;
        this.payload = payload;
        this.options = options;
        this.listener = listener;
    }

    @Override
    public final byte[] call() throws Exception { // 实现Callable接口的call方法，用于执行网络请求
        // Any exception from the request is not caught here, so it reaches whoever gets the result
        // of the Callable, such as a Future.
        return MainActivity.ApiClient.executeRequest(this.session, this.headers, this.url, this.payload, this.options, this.listener); // 执行网络请求并返回响应数据
    }
}
