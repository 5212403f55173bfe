/*
 * Plugs Kryo into the Serialization contract with content type id 4; each call returns a fresh
 * stream wrapper, and on the output side only whole-object writes work.
 */
package com.caldanor.hsf.service.common.serialize.impl.kryo;

import com.caldanor.hsf.service.common.serialize.ObjectInput;
import com.caldanor.hsf.service.common.serialize.ObjectOutput;
import com.caldanor.hsf.service.common.serialize.Serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KryoSerialization implements Serialization {
    public static final String NAME = "kryo";

    public byte getContentTypeId() {
        // Differs from the id 2 that HessianSerialization returns.
        return 4;
    }

    public String getContentType() {
        return "x-application/kryo";
    }

    public ObjectOutput serialize(OutputStream output) throws IOException {
        return new KryoObjectOutput(output);
    }

    public ObjectInput deserialize(InputStream input) throws IOException {
        return new KryoObjectInput(input);
    }
}
