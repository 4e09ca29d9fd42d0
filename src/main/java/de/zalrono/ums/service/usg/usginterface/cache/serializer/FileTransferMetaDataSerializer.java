/*
 * Kryo-backed Ehcache serializer for FileTransferMetaData: serialize turns a value into a wrapped
 * byte array, read restores it from the remaining bytes of a buffer, and equals compares a value
 * with a stored buffer by decoding it first.
 */
package de.zalrono.ums.service.usg.usginterface.cache.serializer;

import de.zalrono.ums.service.usg.security.cache.serializer.DefaultKryoContext;
import de.zalrono.ums.service.usg.security.cache.serializer.KryoContext;
import de.zalrono.ums.service.usg.usginterface.data.FileTransferMetaData;

import java.nio.ByteBuffer;

import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;

public class FileTransferMetaDataSerializer implements Serializer<FileTransferMetaData> {

	/**
	 * Takes the ClassLoader that Ehcache passes in but keeps nothing from it.
	 */
	public FileTransferMetaDataSerializer(ClassLoader classLoader) {
	}

	/**
	 * FileTransferMetaData is registered with Kryo when the context is built, once per instance.
	 */
	private KryoContext kryoContext = DefaultKryoContext
			.newKryoContextFactory(kryo -> kryo.register(FileTransferMetaData.class));

	@Override
	public ByteBuffer serialize(FileTransferMetaData ftMetaData) throws SerializerException {
		// The byte array is wrapped, not copied, so the buffer starts at position 0 with its limit
		// at the encoded length.
		return ByteBuffer.wrap(kryoContext.serialize(ftMetaData));
	}

	@Override
	public FileTransferMetaData read(ByteBuffer byteBuffer) throws SerializerException {
		// Only the bytes between position and limit are decoded; a buffer already read to its
		// limit yields an empty array.
		byte[] bytes = new byte[byteBuffer.remaining()];
		byteBuffer.get(bytes);
		FileTransferMetaData ftMetaData = (FileTransferMetaData) kryoContext.deserialize(FileTransferMetaData.class, bytes);
		return ftMetaData;
	}

	@Override
	public boolean equals(FileTransferMetaData ftMetaData, ByteBuffer byteBuffer) throws SerializerException {
		// Equality follows FileTransferMetaData.equals on the decoded copy; a null ftMetaData
		// would throw at this call.
		FileTransferMetaData other = read(byteBuffer);
		return ftMetaData.equals(other);
	}
}
