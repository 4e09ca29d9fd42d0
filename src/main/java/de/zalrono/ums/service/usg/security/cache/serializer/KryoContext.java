/*
 * Contract for turning objects into Kryo byte arrays and rebuilding them from bytes given the
 * expected class.
 */
package de.zalrono.ums.service.usg.security.cache.serializer;

public interface KryoContext {
    byte[] serialize(Object object);

    byte[] serialize(Object object, int ensureCapacity);

    Object deserialize(Class clazz, byte[] value);
}
