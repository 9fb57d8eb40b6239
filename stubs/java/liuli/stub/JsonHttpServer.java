package liuli.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 替身服务的底座：本机回环地址上的 HTTP 服务（JDK 的 HttpServer，端口由系统分配），收 JSON 请求体，答 JSON
 */
public abstract class JsonHttpServer implements AutoCloseable {
    private final HttpServer server;

    protected JsonHttpServer(String contextPath) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(contextPath, exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] response = answer(exchange.getRequestURI(), new JSONObject(request)).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();
    }

    /**
     * 回答一次请求
     *
     * @param uri    请求地址
     * @param params 请求体
     * @return 响应体
     */
    protected abstract JSONObject answer(URI uri, JSONObject params);

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
