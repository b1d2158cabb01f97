package com.tordevo.vpnvklite.model;

import java.util.List;

/**
 * VK API answers whose "response" field is a list.
 */
public class ResponseArrayWrapper<T> {

    private List<T> response;

    public List<T> getResponse() {
        return response;
    }
}
