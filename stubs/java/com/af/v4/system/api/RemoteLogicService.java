package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * 替身：af-system 服务的 Feign 客户端，只含本库调用的 run
 */
public interface RemoteLogicService {
    /**
     * 执行af-system的业务逻辑
     *
     * @param logicName 业务逻辑名
     * @param values    参数（JSON字符串）
     * @param source    调用来源
     * @return 执行结果
     */
    @RequestLine("POST /logic/{logicName}?source={source}")
    @Headers("Content-Type: application/json;charset=UTF-8")
    R<Object> run(@Param("logicName") String logicName, String values, @Param("source") String source);
}
