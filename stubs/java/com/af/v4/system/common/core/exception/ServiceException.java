package com.af.v4.system.common.core.exception;

/**
 * 替身：af-v4 公共核心模块的业务异常，带消息和可选的状态码
 */
public class ServiceException extends RuntimeException {
    private Integer code;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
