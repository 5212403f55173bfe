/*
 * Hessian serializer factory shared, as one lazily created instance, by HessianObjectInput and
 * HessianObjectOutput; it resolves classes named in the data through the calling thread's context
 * class loader.
 */
package com.caldanor.hsf.service.common.serialize.impl.hessian1;

import com.caucho.hessian.io.SerializerFactory;

public class HessianSerializerFactory extends SerializerFactory {

    private static SerializerFactory SERIALIZER_FACTORY;

    public static SerializerFactory getInstance() {
        if (SERIALIZER_FACTORY == null) {
            SERIALIZER_FACTORY = new HessianSerializerFactory();
        }

        return SERIALIZER_FACTORY;
    }

    private HessianSerializerFactory() {
        super();
    }

    public ClassLoader getClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
