/*
 * Checks ExternalCacheUtil against Redis in two forms. One is the server named by the
 * externalcache settings; the other is a redis-server process the test starts itself, to show that
 * a full or stopped server hands out no connection. Settings changed on a server are put back in
 * finally blocks.
 */
package com.calvodex.externalcache;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.args.SaveMode;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExternalCacheUtilTest {

    @Test
    void redisOfTheSettingsIsAvailableWithItsRam() {
        assertTrue(ExternalCacheUtil.isConnectionAvailable());
        String ram = ExternalCacheUtil.getRAMSize();
        assertNotNull(ram);
        try (Jedis jedis = new Jedis(PersistenceInitializer.getConfigurationValue("externalcache.host"), Integer.parseInt(PersistenceInitializer.getConfigurationValue("externalcache.port")))) {
            // The reported RAM size, trimmed, must match the total_system_memory line of INFO
            // memory.
            assertTrue(jedis.info("memory").contains("total_system_memory:" + ram.trim() + "\r\n"), ram);
        }
    }

    @Test
    void redisWithoutAMemoryLimitHasRoom() {
        try (Jedis jedis = new Jedis(PersistenceInitializer.getConfigurationValue("externalcache.host"), Integer.parseInt(PersistenceInitializer.getConfigurationValue("externalcache.port")))) {
            // CONFIG GET replies with the name and then the value, so index 1 is the current
            // limit, which is restored once the check is done.
            String limit = jedis.configGet("maxmemory").get(1);
            // A maxmemory of 0 means no limit in Redis.
            jedis.configSet("maxmemory", "0");
            try {
                assertTrue(ExternalCacheUtil.isConnectionAvailable());
            } finally {
                jedis.configSet("maxmemory", limit);
            }
        }
    }

    /** On a Redis of the test's own: under 500 KB below maxmemory, then stopped, no connection is handed out. */
    @Test
    void fullOrStoppedRedisGivesNoConnection() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system, and the socket is closed so that
        // redis-server can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With no save points and no append-only file, the server writes nothing to disk.
        Process redis = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", String.valueOf(port), "--save", "", "--appendonly", "no")
                .redirectErrorStream(true).start();
        // The shared ExternalCacheConnection is swapped, through its private static field, for one
        // pointing at this server. The original is put back in the finally block.
        Field instance = ExternalCacheConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object shared = ExternalCacheConnection.getInstance();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(redis.getInputStream()));
            // Reads the server's output until it reports that it is ready, so no check runs
            // against a server that is still starting.
            for (String line = log.readLine(); !line.contains("Ready to accept connections"); line = log.readLine()) {
            }
            instance.set(null, new ExternalCacheConnection("127.0.0.1", port));
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                jedis.configSet("maxmemory", "64mb");
                assertTrue(ExternalCacheUtil.isConnectionAvailable());
                jedis.configSet("maxmemory", "1mb");
                assertFalse(ExternalCacheUtil.isConnectionAvailable());
                assertNull(ExternalCacheUtil.getRAMSize());
                jedis.configSet("maxmemory", "64mb");
                jedis.shutdown(SaveMode.NOSAVE);
            }
            // Waits for the process to end so that the last checks see a stopped server.
            redis.waitFor();
            assertFalse(ExternalCacheUtil.isConnectionAvailable());
            assertNull(ExternalCacheUtil.getRAMSize());
        } finally {
            instance.set(null, shared);
            redis.destroy();
        }
    }
}
