/*
 * Holds one request's inputs and, after AsyncManager.request has run, its outcome. The same object
 * goes to the worker thread and then back to the listener, so out should only be read once the
 * callback arrives.
 */
package com.hpplay.common.asyncmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request: what to send (in) and what came back (out).
 */
public class AsyncHttpParameter {
    public In in = new In();
    public Out out = new Out();

    public AsyncHttpParameter(String url, String params) {
        in.url = url;
        in.params = params;
    }

    public static class In {
        public static final int METHOD_GET = 0;
        public static final int METHOD_POST = 1;
        public String url;
        /**
         * Query string for GET (appended after '?'), body for POST.
         */
        public String params;
        public int requestMethod = METHOD_GET;
        public Map<String, String> requestHeaders = new HashMap<>();
        /**
         * Milliseconds, passed as they are to setConnectTimeout and setReadTimeout.
         */
        public int connectTimeout = 10000;
        public int readTimeout = 10000;
    }

    public static class Out {
        public static final int RESULT_SUCCESS = 0;
        public static final int RESULT_FAILED = 1;
        /**
         * Stays failed unless a 2xx status is read, so a request that throws early still reads as
         * failed.
         */
        public int resultType = RESULT_FAILED;
        public int responseCode;
        public Object result;

        public Object getResult() {
            return result;
        }
    }
}
