/*
 * Serializes UsgSettings for Ehcache through a Kryo context with UsgSettings registered; read
 * reverses serialize, and equals compares a value against a stored buffer by decoding it.
 */
package de.zalrono.ums.service.usg.usginterface.cache.serializer;

import de.zalrono.ums.service.usg.security.cache.serializer.DefaultKryoContext;
import de.zalrono.ums.service.usg.security.cache.serializer.KryoContext;
import de.zalrono.ums.service.usg.usginterface.data.UsgSettings;

import java.nio.ByteBuffer;

import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;

public class UsgSettingsSerializer implements Serializer<UsgSettings> {
    /**
     * Ehcache constructs the serializer with a ClassLoader, which is accepted here and not kept.
     */
    public UsgSettingsSerializer(ClassLoader classLoader) {
    }

    /**
     * Each instance builds its own Kryo context with UsgSettings registered.
     */
    private KryoContext kryoContext = DefaultKryoContext.newKryoContextFactory(kryo -> kryo.register(UsgSettings.class));

    @Override
    public ByteBuffer serialize(UsgSettings usgSettings) throws SerializerException {
        // Returns the Kryo output wrapped as a buffer positioned at 0.
        return ByteBuffer.wrap(kryoContext.serialize(usgSettings));
    }

    @Override
    public UsgSettings read(ByteBuffer byteBuffer) throws SerializerException {
        // Sizes the array from remaining(), so only the bytes after the current position are
        // decoded.
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        UsgSettings usgSettings = (UsgSettings) kryoContext.deserialize(UsgSettings.class, bytes);
        return usgSettings;
    }

    @Override
    public boolean equals(UsgSettings usgSettings, ByteBuffer byteBuffer) throws SerializerException {
        // Decodes the stored form and defers to UsgSettings.equals for the answer.
        UsgSettings other = read(byteBuffer);
        return usgSettings.equals(other);
    }
}
