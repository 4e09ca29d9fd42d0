/*
 * Lets Ehcache hold TempFileMetaData in serialized form by encoding it with a Kryo context that
 * has the class registered. Values written by serialize are turned back by read, and equals
 * decodes a stored buffer before comparing.
 */
package de.zalrono.ums.service.usg.usginterface.cache.serializer;

import de.zalrono.ums.service.usg.security.cache.serializer.DefaultKryoContext;
import de.zalrono.ums.service.usg.security.cache.serializer.KryoContext;
import de.zalrono.ums.service.usg.usginterface.data.TempFileMetaData;

import java.nio.ByteBuffer;

import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;

public class TempFileMetaDataSerializer implements Serializer<TempFileMetaData> {

    /**
     * The ClassLoader argument satisfies the constructor shape Ehcache expects and is ignored.
     */
    public TempFileMetaDataSerializer(ClassLoader classLoader) {
    }

    /**
     * Registration covers TempFileMetaData itself; the Kryo context is created once per
     * serializer.
     */
    private KryoContext kryoContext = DefaultKryoContext.newKryoContextFactory(kryo -> kryo.register(TempFileMetaData.class));

    @Override
    public ByteBuffer serialize(TempFileMetaData tempFileMetaData) throws SerializerException {
        // Wraps the encoded array directly, so no extra copy is made before Ehcache receives it.
        return ByteBuffer.wrap(kryoContext.serialize(tempFileMetaData));
    }

    @Override
    public TempFileMetaData read(ByteBuffer byteBuffer) throws SerializerException {
        // Reading consumes the buffer: its position moves to the limit, so a second read on the
        // same buffer would get no bytes.
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        TempFileMetaData tempFileMetaData = (TempFileMetaData) kryoContext.deserialize(TempFileMetaData.class, bytes);
        return tempFileMetaData;
    }

    @Override
    public boolean equals(TempFileMetaData tempFileMetaData, ByteBuffer byteBuffer) throws SerializerException {
        // The result rests on TempFileMetaData.equals after decoding, not on comparing the raw
        // bytes.
        TempFileMetaData other = read(byteBuffer);
        return tempFileMetaData.equals(other);
    }
}
