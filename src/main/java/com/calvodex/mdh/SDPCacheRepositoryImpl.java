package com.calvodex.mdh;

import com.adventnet.persistence.cache.CacheRepository;

/**
 * The product's cache repository: entries named by a String key are kept per helpdesk, the thread's
 * (the default one when the thread has none); the stored instance is handed out.
 */
public class SDPCacheRepositoryImpl extends CacheRepository {

    public Object getFromCache(String key) {
        return super.getFromCache(helpdeskKey(key));
    }

    public void addToCache(String key, Object value) {
        super.addToCache(helpdeskKey(key), value, null);
    }

    private static String helpdeskKey(String key) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return (helpdeskId != null ? helpdeskId : MDHSettings.getInstance().getDefaultHelpdeskId()) + "_" + key;
    }
}
