/*
 * Generic response envelope whose data type is chosen per request. isSuccess checks only status,
 * and a missing status parses as 0, which counts as failure.
 */
package com.tormerex.shop.net.entity;

/**
 * 服务器统一返回格式：{"status":1,"message":"...","data":...}，status 为 1 表示成功
 */
public class BaseEntity<T> {

    private int status;
    private String message;
    private T data;

    public boolean isSuccess() {
        return status == 1;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
