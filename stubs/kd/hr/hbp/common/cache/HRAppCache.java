// Stand-in of the host platform: an app's shared cache, kept with the store.
package kd.hr.hbp.common.cache;

import java.util.Map;

import host.HostStore;

public class HRAppCache {

    private final Map<String, Object> values;

    private HRAppCache(Map<String, Object> values) {
        this.values = values;
    }

    public static HRAppCache get(String app) {
        return new HRAppCache(HostStore.get().cache(app));
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}
