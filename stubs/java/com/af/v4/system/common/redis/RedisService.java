package com.af.v4.system.common.redis;

import java.util.function.Supplier;

import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.codec.Kryo5Codec;
import org.redisson.config.Config;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * 替身：af-v4 Redis 模块的服务，只含本库调用的成员，由 Redisson 连接配置项 redis.address 的 Redis。
 * 值用 Kryo 编码，取回时仍是存入时的类（包括 org.json 对象及其子类）
 */
@Service
public class RedisService implements AutoCloseable {
    private final RedissonClient redissonClient;

    public RedisService(Environment environment) {
        Config config = new Config();
        config.setCodec(new Kryo5Codec());
        config.useSingleServer().setAddress(environment.getRequiredProperty("redis.address"));
        this.redissonClient = Redisson.create(config);
    }

    public <T> T get(String key) {
        return redissonClient.<T>getBucket(key).get();
    }

    public void set(String key, Object value) {
        redissonClient.getBucket(key).set(value);
    }

    public boolean delete(String key) {
        return redissonClient.getBucket(key).delete();
    }

    /**
     * 在key对应的分布式锁内执行
     *
     * @param key      锁名（与值的key分开存放）
     * @param supplier 执行内容
     * @return 执行结果
     */
    public <T> T lock(String key, Supplier<T> supplier) {
        RLock lock = redissonClient.getLock("LOCK@" + key);
        lock.lock();
        try {
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }

    public RTopic getTopic(String name) {
        return redissonClient.getTopic(name);
    }

    @Override
    public void close() {
        redissonClient.shutdown();
    }
}
