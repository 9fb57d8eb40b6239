package liuli.example;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;

import java.io.IOException;
import java.nio.file.Path;

import liuli.stub.AfSystemServer;
import liuli.stub.LiuLiCenterServer;
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：做宿主应用的那部分工作。启动两个替身（琉璃配置中心、af-system），设置指向它们和本机Redis的配置项，
 * 在本库和替身的包上创建Spring上下文，打印命令行给出的每个配置，最后打印命名空间的全部配置
 */
public class LiuLiConfigExample {

    public static void main(String[] args) throws IOException {
        // Try-with-resources closes in reverse order, so the context shuts down before either
        // server it talks to.
        try (LiuLiCenterServer liuLiCenter = new LiuLiCenterServer(Path.of("stubs/liuli-center"));
             AfSystemServer afSystem = new AfSystemServer();
             AnnotationConfigApplicationContext context = createContext("prod", liuLiCenter.getUrl(), afSystem.getUrl())) {
            LiuLiConfigService liuLiConfigService = context.getBean(LiuLiConfigService.class);
            for (String configName : args) {
                JSONObject config = liuLiConfigService.get(configName);
                // A missing config prints as null; otherwise the JSON is printed indented by two
                // spaces.
                System.out.println(configName + " = " + (config == null ? null : config.toString(2)));
            }
            System.out.println("getAll = " + liuLiConfigService.getAll().toString(2));
        }
    }

    /**
     * 设置配置项并创建Spring上下文（租户、应用名、Redis地址和数据库类型可由同名系统属性另行指定）
     *
     * @param profile     环境：dev 或 prod
     * @param cloudUrl    琉璃中心地址
     * @param afSystemUrl af-system服务地址
     * @return Spring上下文
     */
    public static AnnotationConfigApplicationContext createContext(String profile, String cloudUrl, String afSystemUrl) {
        setDefault("tenant.name", "standard");
        setDefault("spring.application.name", "af-example");
        setDefault("redis.address", "redis://127.0.0.1:6379");
        setDefault("datasource.db-type", "mysql");
        // Unlike the four defaults above, these three always overwrite any value already set,
        // because they come from the arguments.
        System.setProperty("spring.profiles.active", profile);
        System.setProperty("liuli.cloud-url", cloudUrl);
        System.setProperty("feign.af-system.url", afSystemUrl);
        return new AnnotationConfigApplicationContext("com.af.v4.system");
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
