/*
 * Callback that receives a request's tag and its raw response text.
 */
package com.ixsaza.common.entity;

public interface JsonAsyncResponse {
    void processFinish(String jsonTag, String output);
}
