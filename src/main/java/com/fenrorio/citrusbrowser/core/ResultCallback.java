/*
 * Delivers the outcome of an asynchronous call: onResult with the data, or onError.
 */
package com.fenrorio.citrusbrowser.core;

public interface ResultCallback<T> {
    public void onResult(T data);
    public void onError();
}
