/*
 * Converts CacheData to and from bytes with Kryo for Ehcache, which calls serialize when storing a
 * value, read when loading it and equals when comparing a stored value with one in hand.
 */
package de.zalrono.ums.service.usg.usginterface.cache.serializer;

import de.zalrono.ums.service.usg.security.cache.serializer.DefaultKryoContext;
import de.zalrono.ums.service.usg.security.cache.serializer.KryoContext;
import de.zalrono.ums.service.usg.usginterface.data.CacheData;

import java.nio.ByteBuffer;

import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;

public class CacheDataSerializer implements Serializer<CacheData> {
    /**
     * Ehcache creates serializers through a constructor taking a ClassLoader; the loader goes
     * unused because the Kryo context below registers the class directly.
     */
    public CacheDataSerializer(ClassLoader classLoader) {
    }

    /**
     * The Kryo context is built once per serializer instance with CacheData registered, and both
     * directions go through it.
     */
    private KryoContext kryoContext = DefaultKryoContext.newKryoContextFactory(kryo -> kryo.register(CacheData.class));

    @Override
    public ByteBuffer serialize(CacheData cacheData) throws SerializerException {
        return ByteBuffer.wrap(this.kryoContext.serialize(cacheData));
    }

    @Override
    public CacheData read(ByteBuffer byteBuffer) throws SerializerException {
        // Copies from the current position to the limit, which leaves the buffer's position at its
        // limit afterwards.
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        CacheData cacheData = (CacheData) this.kryoContext.deserialize(CacheData.class, bytes);
        return cacheData;
    }

    @Override
    public boolean equals(CacheData cacheData, ByteBuffer byteBuffer) throws SerializerException {
        // Comparison deserializes first and then relies on CacheData.equals, not on byte equality
        // of the two encodings.
        CacheData other = read(byteBuffer);
        return cacheData.equals(other);
    }
}
