/*
 * Stores Spring Security UserDetails in an Ehcache cache as bytes, converting each value through
 * one shared Kryo context in both directions.
 */
package de.zalrono.ums.service.usg.security.cache.serializer;

import java.nio.ByteBuffer;

import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;
import org.springframework.security.core.userdetails.UserDetails;

public class UserDetailsSerializer implements Serializer<UserDetails> {
    /**
     * Created once per serializer with UserDetails registered; serialize and read both use it.
     */
    private KryoContext kryoContext = DefaultKryoContext.newKryoContextFactory((kryo) -> kryo.register(UserDetails.class));


    /**
     * The class loader argument is not used.
     */
    public UserDetailsSerializer(ClassLoader classLoader) {}

    public ByteBuffer serialize(UserDetails userDetails) throws SerializerException {
            return ByteBuffer.wrap(this.kryoContext.serialize(userDetails));
    }

    public UserDetails read(ByteBuffer byteBuffer) throws ClassNotFoundException, SerializerException {
        byte[] bytes = new byte[byteBuffer.remaining()];
        // Copies the bytes from position to limit and advances the buffer's position to its limit.
        byteBuffer.get(bytes);
        return (UserDetails) kryoContext.deserialize(UserDetails.class, bytes);
    }

    public boolean equals(UserDetails userDetails, ByteBuffer byteBuffer) throws ClassNotFoundException, SerializerException {
            // Deserializes the buffer, so the result depends on the UserDetails implementation's
            // equals.
            return userDetails.equals(this.read(byteBuffer));
    }

}
