/*
 * Describes Hessian2 by a name, a numeric content-type id and a content-type string. Each call
 * hands out a new HessianObjectOutput or HessianObjectInput bound to the given stream, and bytes
 * written through serialize are read back through deserialize.
 */
package com.caldanor.hsf.service.common.serialize.impl.hessian;

import com.caldanor.hsf.service.common.serialize.ObjectInput;
import com.caldanor.hsf.service.common.serialize.ObjectOutput;
import com.caldanor.hsf.service.common.serialize.Serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hessian2 serialization implementation, the default serializer of messages.
 */
public class HessianSerialization implements Serialization {

    public static final String NAME = "hessian";

    /**
     * getContentTypeId returns this constant, so changing it changes the id this serialization
     * reports.
     */
    public static final byte ID = 1;

    public byte getContentTypeId() {
        return ID;
    }

    public String getContentType() {
        return "x-application/hessian2";
    }

    public ObjectOutput serialize(OutputStream out) throws IOException {
        return new HessianObjectOutput(out);
    }

    public ObjectInput deserialize(InputStream is) throws IOException {
        return new HessianObjectInput(is);
    }

}
