/*
 * Ehcache key serializer that turns String cache keys into Kryo-encoded byte buffers and back,
 * delegating all encoding to a Kryo context whose registrator registers String.
 */
package de.zalrono.ums.service.usg.security.cache.serializer;

import java.nio.ByteBuffer;

import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;

public class KryoKeySerializer implements Serializer<String> {

    private KryoContext kryoContext;

    public KryoKeySerializer(ClassLoader classLoader) {
        this.kryoContext = DefaultKryoContext.newKryoContextFactory(kryo -> kryo.register(String.class));
    }

    @Override
    public ByteBuffer serialize(String object) throws SerializerException {
        return ByteBuffer.wrap(kryoContext.serialize(object));
    }

    @Override
    public String read(ByteBuffer binary) throws SerializerException {
        // Copies exactly the bytes between the buffer's position and limit; reading them advances
        // the position, so the buffer is consumed.
        final byte[] bytes = new byte[binary.remaining()];
        binary.get(bytes);
        return (String) kryoContext.deserialize(String.class, bytes);
    }

    @Override
    public boolean equals(String object, ByteBuffer binary) throws SerializerException {
        // Equality is decided by decoding the stored binary and comparing strings, not by
        // comparing raw bytes, and it consumes the buffer like read does.
        return object.equals(read(binary));
    }
}
