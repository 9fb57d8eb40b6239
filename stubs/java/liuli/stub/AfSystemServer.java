package liuli.stub;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 替身：af-system 服务，只回答本库调用的两个业务逻辑 POST /logic/getLiuLiConfig 和 /logic/addLiuLiConfig，配置存在内存中
 */
public class AfSystemServer extends JsonHttpServer {
    private final Map<String, String> configs = new ConcurrentHashMap<>();

    public AfSystemServer() throws IOException {
        super("/logic/");
    }

    @Override
    protected JSONObject answer(URI uri, JSONObject params) {
        String configKey = String.join("/", params.getString("tenantName"), params.getString("namespaceName"),
                params.getString("environment"), params.getString("configName"));
        JSONObject data = new JSONObject();
        switch (uri.getPath()) {
            case "/logic/getLiuLiConfig" -> data.put("content", configs.get(configKey));
            case "/logic/addLiuLiConfig" -> configs.put(configKey, params.get("configContent").toString());
            default -> {
                return new JSONObject().put("code", 404).put("msg", "业务逻辑不存在：" + uri.getPath());
            }
        }
        return new JSONObject().put("code", 200).put("msg", "success").put("data", data);
    }
}
