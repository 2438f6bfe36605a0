// Stand-in for the host platform: reads entity metadata from classpath /metadata/<id>.json (cached).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class EntityMetadataCache {
    private static final Map<String, EntityType> CACHE = new ConcurrentHashMap<>();

    public static EntityType getDataEntityType(String id) {
        EntityType type = CACHE.get(id);
        if (type != null) {
            return type;
        }
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            type = new EntityType(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CACHE.put(id, type);
        return type;
    }
}
