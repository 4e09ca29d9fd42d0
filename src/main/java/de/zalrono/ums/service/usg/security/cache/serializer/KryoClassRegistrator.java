/*
 * Callback that is handed a Kryo instance so callers can register the classes it will handle.
 */
package de.zalrono.ums.service.usg.security.cache.serializer;

import com.esotericsoftware.kryo.Kryo;

public interface KryoClassRegistrator {
    void register(Kryo kryo);
}
