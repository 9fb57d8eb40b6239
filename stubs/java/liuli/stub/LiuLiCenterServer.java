package liuli.stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 替身：琉璃配置中心，只回答 POST /af-liuli/logic/openapi/getConfigByClient。
 * 配置是目录中的 JSON 文件 {type, content, configProps}：
 * {目录}/{租户}/{环境}/{命名空间}/{配置名}.json 属于命名空间，{目录}/{租户}/{环境}/{配置名}.json 是租户的共享（父级）配置
 */
public class LiuLiCenterServer extends JsonHttpServer {
    private final Path folder;

    public LiuLiCenterServer(Path folder) throws IOException {
        super("/af-liuli/logic/openapi/getConfigByClient");
        this.folder = folder;
    }

    @Override
    protected JSONObject answer(URI uri, JSONObject params) {
        String tenantName = params.getString("tenantUUID");
        String namespaceName = params.getString("namespaceName");
        Path environmentFolder = folder.resolve(tenantName).resolve(params.getString("environment"));
        // 先找命名空间，允许时再找父级
        List<Path> levels = params.optBoolean("shouldGetConfigByParent")
                ? List.of(environmentFolder.resolve(namespaceName), environmentFolder)
                : List.of(environmentFolder.resolve(namespaceName));
        if (!params.has("configName")) {
            if (!Files.isDirectory(levels.get(0))) {
                return new JSONObject().put("code", 404).put("msg", "命名空间[" + namespaceName + "]不存在");
            }
            JSONArray value = new JSONArray();
            for (String configName : listConfigNames(levels)) {
                value.put(new JSONObject().put("name", configName).put("content", findConfig(levels, configName).get("content")));
            }
            return new JSONObject().put("code", 200).put("msg", "success").put("data", new JSONObject().put("value", value));
        }
        String configName = params.getString("configName");
        JSONObject config = findConfig(levels, configName);
        if (config == null) {
            return new JSONObject().put("code", 404).put("msg", "配置[" + configName + "]不存在于命名空间[" + namespaceName + "]");
        }
        config.put("tenant", new JSONObject().put("f_tenant_uuid", tenantName))
                .put("namespace", new JSONObject().put("f_namespace_name", namespaceName));
        return new JSONObject().put("code", 200).put("msg", "success").put("data", config);
    }

    private JSONObject findConfig(List<Path> levels, String configName) {
        for (Path level : levels) {
            Path file = level.resolve(configName + ".json");
            if (Files.isRegularFile(file)) {
                try {
                    return new JSONObject(Files.readString(file));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return null;
    }

    private Set<String> listConfigNames(List<Path> levels) {
        Set<String> configNames = new TreeSet<>();
        for (Path level : levels) {
            if (!Files.isDirectory(level)) {
                continue;
            }
            try (Stream<Path> files = Files.list(level)) {
                files.map(file -> file.getFileName().toString())
                        .filter(fileName -> fileName.endsWith(".json"))
                        .forEach(fileName -> configNames.add(fileName.substring(0, fileName.length() - ".json".length())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return configNames;
    }
}
