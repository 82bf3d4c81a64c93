/*
 * HTTP methods a JSON task can send: GET, POST or PUT.
 */
package com.ixsaza.common.entity;

public enum RequestType {
    Get,
    Post,
    Put
}
