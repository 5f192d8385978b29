package com.calvodex.externalcache;

import java.util.List;

import redis.clients.jedis.Jedis;

public class ExternalCacheUtil {
  private ExternalCacheUtil() {
  }

  /**
   * True only when more than 500 KB (512000 bytes) remain below maxmemory. For example, maxmemory
   * 1073741824 and used "1023.50M" (1073217536 bytes) leave 524288 bytes, so the result is true. A
   * maxmemory of 0 means no limit and always gives true.
   */
  protected static boolean isMemoryAvailableInExternalCache(Jedis jedis) {
    String usedMemory = null;
    double originalUsedMemoryInBytes = 0;
    double maxMemInBytes = 0;
    List<String> maxMemory = jedis.configGet("maxmemory");
    String memoryData = jedis.info("memory");
    usedMemory = getMemoryUsedByExternalCache(memoryData);
    // Any suffix other than K or M is treated as gigabytes.
    char memoryUnit = usedMemory.charAt(usedMemory.length() - 1);
    if (memoryUnit == 'K') {
      usedMemory = usedMemory.replace("K", "");
      originalUsedMemoryInBytes = Double.parseDouble(usedMemory) * 1024;
    } else if (memoryUnit == 'M') {
      usedMemory = usedMemory.replace("M", "");
      originalUsedMemoryInBytes = Double.parseDouble(usedMemory) * 1024 * 1024;
    } else {
      usedMemory = usedMemory.replace("G", "");
      originalUsedMemoryInBytes = Double.parseDouble(usedMemory) * 1024 * 1024 * 1024;
    }
    // configGet returns name and value pairs, so index 1 holds the value.
    maxMemInBytes = Double.parseDouble(maxMemory.get(1));
    if (maxMemInBytes == 0 || (maxMemInBytes - originalUsedMemoryInBytes) > 500 * 1024) {
      return true;
    }
    return false;
  }

  /**
   * This Method is used to get the Memory used the External Cache
   * @param memInfo - Memory info from the External cache
   * @return String - Actual size of memory used by External Cache
   */
  protected static String getMemoryUsedByExternalCache(String memInfo) {
    String lines[] = null;
    // INFO sections start with '#', and the first line of each section is its title, hence the
    // scan starts at 1. Returns null when the field is absent.
    String[] sections = memInfo.split("#");
    String nameAndValue[] = null;
    for (String section : sections) {
      if (section.length() > 0) {
        lines = section.split("\r\n");
        for (int i = 1; i < lines.length; i++) {
          if (lines[i].contains("used_memory_human")) {
            nameAndValue = lines[i].split(":");
            return nameAndValue[1];
          }
        }
      }
    }
    return null;
  }

  /**
   * This Method is used to check the Connection availability of External Cache
   * @return Boolean - whether a connection to the External Cache could be obtained
   */
  public static boolean isConnectionAvailable() {
    Jedis jedis = null;
    try {
      jedis = ExternalCacheConnection.getInstance().getJedis();
      if (jedis == null) {
        return false;
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Runs even when no connection was obtained, so it receives null then.
      ExternalCacheConnection.getInstance().returnResource(jedis);
    }
    return false;
  }

  /**
   * This Method returns RAM Size String Value
   * @return String - RAM SIZE
   */
  public static String getRAMSize() {
    Jedis jedis = null;
    try {
      jedis = ExternalCacheConnection.getInstance().getJedis();
      if (jedis != null) {
        String ramMemoryValue = jedis.info("memory");
        // Splits on "\n" only, so the returned value can keep a trailing '\r'.
        String[] memValues = ramMemoryValue.split("\n");
        for (String val : memValues) {
          if (val.split(":")[0].equals("total_system_memory")) {
            return val.split(":")[1];
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      ExternalCacheConnection.getInstance().returnResource(jedis);
    }
    return null;
  }
}
