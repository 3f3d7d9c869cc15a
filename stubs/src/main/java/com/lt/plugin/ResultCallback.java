package com.lt.plugin;

/**
 * Stand-in for the loading app's plug-in API: an answer of two parts, such as a code and its text.
 */
public interface ResultCallback<T, U> {
    void onResult(T result, U message);
}
