/*
 * Wraps one call to MainActivity.ApiClient.fetchBytes as a Callable so it can be submitted to an
 * executor; the constructor captures every argument, and call() passes them unchanged.
 */
package com.jalnevia.app;

import java.util.Map;
import java.util.concurrent.Callable;

public final class FetchTask2 implements Callable<byte[]> {
   public final MainActivity.ApiClient.RequestContext owner;
   public final Map headers;
   public final String url;
   public final String token;
   public final Sources.Source source;
   public final RequestCanceller client;

   public FetchTask2(MainActivity.ApiClient.RequestContext owner, Map headers, String url, String token, Sources.Source source, RequestCanceller client) {
      this.owner = owner;
      this.headers = headers;
      this.url = url;
      this.token = token;
      this.source = source;
      this.client = client;
   }

   @Override
   public final byte[] call() throws Exception {
      return MainActivity.ApiClient.fetchBytes(this.owner, this.headers, this.url, this.token, this.source, this.client);
   }
}
