package com.caldanor.hsf.service.common.serialize.impl.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.SerializerFactory;
import com.esotericsoftware.kryo.serializers.JavaSerializer;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Kryo is not thread safe: one instance per thread.
 */
public class KryoCache {

    private static final ThreadLocal<Kryo> KRYOS = new ThreadLocal<Kryo>() {
        @Override
        protected Kryo initialValue() {
            Kryo kryo = new Kryo();
            // classes are written by name, nothing is registered beforehand
            kryo.setRegistrationRequired(false);
            // shared and cyclic references survive the round trip
            kryo.setReferences(true);
            // no-arg constructor when there is one, else objenesis
            kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
            kryo.setDefaultSerializer(new JdkAwareSerializerFactory());
            // the unmodifiable wrappers cannot be refilled through add/put
            kryo.addDefaultSerializer(Collections.unmodifiableCollection(new HashSet<Object>()).getClass(), JavaSerializer.class);
            kryo.addDefaultSerializer(Collections.unmodifiableMap(new HashMap<Object, Object>()).getClass(), JavaSerializer.class);
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl != null) {
                kryo.setClassLoader(cl);
            }
            return kryo;
        }
    };

    private KryoCache() {
    }

    public static Kryo getKryo() {
        return KRYOS.get();
    }

    /**
     * Fields of JDK classes (exceptions included) cannot be reached by reflection on Java 9+,
     * so serializable ones go through Java serialization; all others use FieldSerializer.
     */
    private static class JdkAwareSerializerFactory implements SerializerFactory<Serializer> {

        private final SerializerFactory.FieldSerializerFactory fields = new SerializerFactory.FieldSerializerFactory();

        public Serializer newSerializer(Kryo kryo, Class type) {
            if (Serializable.class.isAssignableFrom(type)
                    && (Throwable.class.isAssignableFrom(type) || isJdkClass(type))) {
                return new JavaSerializer();
            }
            return fields.newSerializer(kryo, type);
        }

        public boolean isSupported(Class type) {
            return true;
        }

        private static boolean isJdkClass(Class type) {
            String name = type.getName();
            return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("sun.");
        }
    }
}
