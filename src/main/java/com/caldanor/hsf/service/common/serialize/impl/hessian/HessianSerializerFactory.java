package com.caldanor.hsf.service.common.serialize.impl.hessian;

import com.caucho.hessian.io.ClassFactory;
import com.caucho.hessian.io.SerializerFactory;

import java.util.Collection;

public class HessianSerializerFactory extends SerializerFactory {

    private static SerializerFactory SERIALIZER_FACTORY;

    public static SerializerFactory getInstance() {
        if (SERIALIZER_FACTORY == null) {
            SERIALIZER_FACTORY = new HessianSerializerFactory();
        }

        return SERIALIZER_FACTORY;
    }

    /**
     * A factory that reads only the classes in the packages of the given classes (subpackages not
     * included) and the plain java types that hessian allows itself (java.lang.Runtime, Process,
     * System and Thread excluded). Any other class named in the bytes is read as a HashMap and
     * never instantiated.
     */
    public static SerializerFactory getAllowInstance(Collection<Class<?>> types) {
        SerializerFactory factory = new HessianSerializerFactory();
        factory.setAllowNonSerializable(true);
        ClassFactory classFactory = factory.getClassFactory();
        for (Class<?> type : types) {
            while (type.isArray()) {
                type = type.getComponentType();
            }
            String name = type.getName();
            // java.* stays with hessian's own list, which keeps Runtime, Process, System and Thread out
            if (!type.isPrimitive() && !name.startsWith("java.")) {
                // allow turns each . into \. and * into .*, so [^.]+ is any name inside the package
                classFactory.allow(name.substring(0, name.lastIndexOf('.') + 1) + "[^.]+");
            }
        }
        return factory;
    }

    private HessianSerializerFactory() {
        super();
    }

    public ClassLoader getClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
