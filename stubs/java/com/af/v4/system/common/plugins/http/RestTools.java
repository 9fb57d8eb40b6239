package com.af.v4.system.common.plugins.http;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

/**
 * 替身：af-v4 HTTP 插件的请求工具，只含本库调用的 post，由 JDK 的 HttpClient 完成
 */
public class RestTools {
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * 以JSON发送POST请求
     *
     * @param url    地址
     * @param params 参数
     * @return 响应内容
     */
    public static String post(String url, JSONObject params) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(params.toString()))
                .build();
        try {
            return HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException | InterruptedException e) {
            throw new ServiceException("请求[" + url + "]失败：" + e.getMessage());
        }
    }
}
