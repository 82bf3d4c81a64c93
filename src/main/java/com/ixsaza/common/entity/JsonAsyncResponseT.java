/*
 * Callback that receives a request's tag, its response text and a caller-supplied object.
 */
package com.ixsaza.common.entity;

public interface JsonAsyncResponseT<T> {
    void processFinish(String jsonTag, String jsonString, T returnType);
}
