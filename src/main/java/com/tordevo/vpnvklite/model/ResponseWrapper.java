package com.tordevo.vpnvklite.model;

/**
 * VK API answers hold their result in the JSON field "response".
 */
public class ResponseWrapper<T> {

    private T response;

    public T getResponse() {
        return response;
    }
}
