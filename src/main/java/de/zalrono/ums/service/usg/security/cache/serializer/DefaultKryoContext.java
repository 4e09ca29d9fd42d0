/*
 * Serializes objects to bytes and back with Kryo. Each call borrows a pooled Kryo instance and
 * returns it afterwards, so concurrent callers never share one.
 */
package de.zalrono.ums.service.usg.security.cache.serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;
import com.esotericsoftware.kryo.util.Pool;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Thread-safe KryoContext: a pool of Kryo instances, each set up by the registrator. Class
 * information is written with every value, so a value can be read back as its interface, and
 * classes need not be registered.
 */
public class DefaultKryoContext implements KryoContext {

    private static final int DEFAULT_BUFFER_SIZE = 1024;

    private final Pool<Kryo> pool;

    private DefaultKryoContext(KryoClassRegistrator registrator) {
        // Pool(true, false) makes the pool thread-safe without soft references. create() runs only
        // when the pool is empty, so each instance is configured once and then reused.
        this.pool = new Pool<>(true, false) {
            @Override
            protected Kryo create() {
                Kryo kryo = new Kryo();
                kryo.setRegistrationRequired(false);
                // Tries a no-arg constructor first and falls back to Objenesis, which creates
                // instances without calling any constructor, for classes that have no such
                // constructor.
                kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
                registrator.register(kryo);
                return kryo;
            }
        };
    }

    public static KryoContext newKryoContextFactory(KryoClassRegistrator registrator) {
        return new DefaultKryoContext(registrator);
    }

    @Override
    public byte[] serialize(Object object) {
        return serialize(object, DEFAULT_BUFFER_SIZE);
    }

    @Override
    public byte[] serialize(Object object, int ensureCapacity) {
        Kryo kryo = pool.obtain();
        // Starts with ensureCapacity bytes, and the maxBufferSize of -1 lets the buffer grow
        // without limit.
        try (Output output = new Output(ensureCapacity, -1)) {
            kryo.writeClassAndObject(output, object);
            return output.toBytes();
        } finally {
            // Freeing in finally returns the instance to the pool even when the write fails.
            pool.free(kryo);
        }
    }

    @Override
    public Object deserialize(Class clazz, byte[] value) {
        Kryo kryo = pool.obtain();
        try (Input input = new Input(value)) {
            // clazz.cast throws ClassCastException when the stored class does not fit clazz; a
            // stored null passes as null.
            return clazz.cast(kryo.readClassAndObject(input));
        } finally {
            pool.free(kryo);
        }
    }
}
