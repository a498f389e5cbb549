/*
 * Unchecked exception carrying the message of a failed response.
 */
package com.tormerex.shop.net.exception;

/**
 * @description : 自定义异常类
 */
public class ResultErrorException extends RuntimeException {
    public ResultErrorException(String detailMessage) {
        super(detailMessage);
    }
}
