/*
 * Tracks the API requests a thread is serving as a per-thread stack. Every setAPIrequest must be
 * paired with removeAPIRequest, or the outer request never becomes current again and the stack
 * outlives the call.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The API request the current thread is serving. Nested calls stack their requests, so when a nested
 * call ends the outer request is current again.
 */
public class APIContext {

    private static final ThreadLocal<Deque<APIRequest>> REQUESTS = ThreadLocal.withInitial(ArrayDeque::new);

    private APIContext() {
    }

    public static void setAPIrequest(APIRequest request) {
        REQUESTS.get().push(request);
    }

    public static void removeAPIRequest() {
        Deque<APIRequest> stack = REQUESTS.get();
        // Removing from an empty stack does nothing instead of throwing.
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }

    /** The current request, or null. */
    public static APIRequest getAPIRequest() {
        return REQUESTS.get().peek();
    }

    /** The user of the current request, else the thread's user. */
    public static Long getLoggedInUserId() {
        APIRequest request = getAPIRequest();
        // Falls back to the thread context when there is no request or the request has no user.
        return request != null && request.userId != null ? request.userId : MDHThreadLocal.getUserId();
    }
}
