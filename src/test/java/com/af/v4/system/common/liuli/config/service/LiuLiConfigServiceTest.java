/*
 * Runs LiuLiConfigService inside the example Spring context against a local Redis, a
 * LiuLiCenterServer serving config files from a folder, and an AfSystemServer holding the database
 * copies in memory. Each test calls start with its environment, which builds all three and wipes
 * the Redis keys of the test configs; stop wipes them again and closes everything. The tests pin
 * the prod read order (local cache, then Redis, then database, with the center as the origin).
 * They also cover the dev path around Redis, getBySelf, getAll, uncompiled reads, cached missing
 * configs, and clearing through removeCache.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.redis.RedisService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import liuli.example.LiuLiConfigExample;
import liuli.stub.AfSystemServer;
import liuli.stub.LiuLiCenterServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 在示例的Spring上下文中，对着本机Redis和两个替身测试LiuLiConfigService
 */
class LiuLiConfigServiceTest {
    private static final String TENANT = "standard";
    private static final String NAMESPACE = "af-example";

    private LiuLiCenterServer liuLiCenter;
    private AfSystemServer afSystem;
    private AnnotationConfigApplicationContext context;
    private LiuLiConfigService service;
    private RedisService redisService;
    private String environment;

    private void start(String environment) throws IOException {
        // The relative folder is resolved against the working directory.
        start(environment, Path.of("stubs/liuli-center"));
    }

    private void start(String environment, Path centerFolder) throws IOException {
        liuLiCenter = new LiuLiCenterServer(centerFolder);
        afSystem = new AfSystemServer();
        // Both servers listen on system-chosen ports, so the context can only be created once
        // their URLs exist.
        context = LiuLiConfigExample.createContext(environment, liuLiCenter.getUrl(), afSystem.getUrl());
        service = context.getBean(LiuLiConfigService.class);
        redisService = context.getBean(RedisService.class);
        this.environment = environment;
        clearCaches();
    }

    /**
     * Redis保留着存入的配置：测试从干净的状态开始，也不给示例留下测试的配置
     */
    private void clearCaches() {
        // The local cache is static in LiuLiConfigService and outlives each context, so without
        // this its entries from one test would be served in the next.
        clearLocalCache();
        // For each config, both cache names are wiped: the plain name that get uses, and the name
        // from getConfigCacheName(name, false). NAMESPACE_CONFIGS_KEY is wiped too. missing is
        // included because a missing config is cached as well.
        for (String configName : new String[]{"userForm", "appSetting", "tenantSetting", "missing", LiuLiConfigService.NAMESPACE_CONFIGS_KEY}) {
            redisService.delete(key(environment, configName));
            redisService.delete(key(environment, LiuLiConfigService.getConfigCacheName(configName, false)));
        }
    }

    @AfterEach
    void stop() {
        // Caches are wiped before context.close, while redisService is still usable, and the
        // servers close last.
        clearCaches();
        context.close();
        afSystem.close();
        liuLiCenter.close();
    }

    private static String key(String environment, String configName) {
        // TENANT has to match the tenant the example context runs as, or these keys miss the
        // entries the service writes.
        return LiuLiConfigService.getConfigCacheKey(TENANT, NAMESPACE, environment, configName);
    }

    private static JSONObject marker(String from) {
        // A one-field object whose from value shows which layer answered a read.
        return new JSONObject().put("from", from);
    }

    private static void clearLocalCache() {
        LiuLiConfigService.getLiuliConfigLocalCache().clear();
    }

    @Test
    void getCompilesCrudFormConfig() throws IOException {
        start("prod");
        JSONObject config = service.get("userForm");
        assertTrue(config.getString("querySql").startsWith("SELECT \n\tu.f_name AS \"u_f_name\","), config.getString("querySql"));
        assertEquals(5, config.getJSONArray("columnJson").length());
    }

    @Test
    void getTakesLocalCacheThenRedisThenDatabase() throws IOException {
        start("prod");
        JSONObject fromCenter = service.get("appSetting");
        assertEquals(20, fromCenter.getInt("pageSize"));
        assertEquals(TENANT, fromCenter.getJSONObject("$globalProp").getString("tenantAlias"));
        // 此后不再能从琉璃中心获取
        liuLiCenter.close();
        String key = key("prod", "appSetting");
        // The first get stored its result in Redis under the plain config name.
        assertTrue(fromCenter.similar(redisService.get(key)));
        redisService.set(key, marker("redis"));
        // While the local entry exists, the same object comes back and the Redis marker is not
        // read.
        assertSame(fromCenter, service.get("appSetting"));
        clearLocalCache();
        // With the local cache empty, Redis answers before the database.
        assertEquals("redis", service.get("appSetting").getString("from"));
        clearLocalCache();
        redisService.delete(key);
        // With both caches empty and the center closed, the value 20 can only come from the
        // database copy that the first get left behind.
        assertEquals(20, service.get("appSetting").getInt("pageSize"));
    }

    @Test
    void addCacheAndAddDatabaseFeedGet() throws IOException {
        start("prod");
        String key = key("prod", "appSetting");
        // addCache fills both the local cache and Redis, while addDatabase becomes visible only
        // after both caches are emptied.
        service.addCache(TENANT, NAMESPACE, "prod", "appSetting", marker("cache"));
        assertEquals("cache", service.get("appSetting").getString("from"));
        assertEquals("cache", redisService.<JSONObject>get(key).getString("from"));
        service.addDatabase(TENANT, NAMESPACE, "prod", "appSetting", marker("database"));
        clearLocalCache();
        redisService.delete(key);
        assertEquals("database", service.get("appSetting").getString("from"));
    }

    @Test
    void getInDevReadsOnlyLocalCacheAndCenter() throws IOException {
        start("dev");
        String key = key("dev", "appSetting");
        // In dev, the Redis marker is neither read nor overwritten. The center's dev file gives
        // pageSize 10 instead of prod's 20, and the second get returns the same local object.
        redisService.set(key, marker("redis"));
        JSONObject config = service.get("appSetting");
        assertEquals(10, config.getInt("pageSize"));
        assertEquals("redis", redisService.<JSONObject>get(key).getString("from"));
        assertSame(config, service.get("appSetting"));
    }

    @Test
    void getBySelfLeavesOutTheTenantsConfigs() throws IOException {
        start("prod");
        // tenantSetting exists only at tenant level, so getBySelf, which skips parent configs,
        // gets null while get finds it. The repeat after clearing the local cache, with get's
        // entry still in Redis, shows that the two variants are cached apart.
        assertNull(service.getBySelf("tenantSetting"));
        assertEquals("示例燃气公司", service.get("tenantSetting").getString("companyName"));
        clearLocalCache();
        assertNull(service.getBySelf("tenantSetting"));
        assertEquals("示例燃气公司", service.get("tenantSetting").getString("companyName"));
    }

    @Test
    void getAllGivesEveryConfigOfTheNamespace() throws IOException {
        start("prod");
        JSONObject configs = service.getAll();
        // The tenant-level tenantSetting is listed too, so getAll includes parent configs.
        assertEquals(Set.of("appSetting", "tenantSetting", "userForm"), configs.keySet());
        assertEquals(20, configs.getJSONObject("appSetting").getInt("pageSize"));
    }

    @Test
    void getAllIsEmptyWhenTheCenterHasNoSuchNamespace(@TempDir Path emptyCenter) throws IOException {
        // The empty temporary folder makes the center answer 404 for the namespace, and getAll
        // turns that into an empty object instead of an error.
        start("prod", emptyCenter);
        assertTrue(service.getAll().isEmpty());
    }

    @Test
    void getNativeConfigByRequestIsNotCompiled() throws IOException {
        start("prod");
        // The native read returns the stored content uncompiled, with column present and no
        // querySql, plus $configProp; a missing config gives 404.
        JSONObject config = service.getNativeConfigByRequest("userForm");
        assertTrue(config.has("column"));
        assertFalse(config.has("querySql"));
        assertEquals("用户管理", config.getJSONObject("$configProp").getString("title"));
        ServiceException e = assertThrows(ServiceException.class, () -> service.getNativeConfigByRequest("missing"));
        assertEquals(404, e.getCode());
        // 未编译的内容不替换get的缓存
        assertTrue(service.get("userForm").has("querySql"));
    }

    @Test
    void missingConfigThrowsOrIsCachedAsNull() throws IOException {
        start("prod");
        // With true, a missing config throws a 404 that names it. Without true, get returns null
        // but still writes a placeholder to Redis, and the read after the center is closed relies
        // on that placeholder.
        ServiceException e = assertThrows(ServiceException.class, () -> service.get("missing", true));
        assertEquals(404, e.getCode());
        assertTrue(e.getMessage().contains("missing"), e.getMessage());
        assertNull(service.get("missing"));
        assertNotNull(redisService.get(key("prod", "missing")));
        // 空配置缓存在Redis中，不再去琉璃中心获取
        liuLiCenter.close();
        clearLocalCache();
        assertNull(service.get("missing"));
    }

    @Test
    void removeCacheMakesTheNextGetFetchAgain() throws IOException, InterruptedException {
        start("prod");
        assertEquals(20, service.get("appSetting").getInt("pageSize"));
        assertEquals(20, service.getBySelf("appSetting").getInt("pageSize"));
        // The database gets a marker under both cache names, so the next reads of both variants
        // return it only after removeCache has cleared the caches.
        service.addDatabase(TENANT, NAMESPACE, "prod", "appSetting", marker("database"));
        service.addDatabase(TENANT, NAMESPACE, "prod", LiuLiConfigService.getConfigCacheName("appSetting", false), marker("database"));
        // removeCache publishes to the Redis topic, and LiuLiConfigCacheClearSubscriber clears the
        // entries asynchronously. The loop therefore polls up to 50 times at 100 ms, about five
        // seconds, until both reads show the marker.
        service.removeCache(NAMESPACE, "prod", "appSetting");
        for (int i = 0; i < 50 && !(service.get("appSetting").has("from") && service.getBySelf("appSetting").has("from")); i++) {
            Thread.sleep(100);
        }
        assertEquals("database", service.get("appSetting").getString("from"));
        assertEquals("database", service.getBySelf("appSetting").getString("from"));
    }
}
