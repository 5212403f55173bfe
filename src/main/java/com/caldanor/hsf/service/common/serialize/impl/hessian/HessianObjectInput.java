/*
 * Decodes values from a stream through one Hessian2Input, mapping each typed read to the nearest
 * Hessian read. Bytes and shorts come back as ints and floats come back as doubles, then are
 * narrowed by a cast; this matches HessianObjectOutput, which widens them on write. The
 * one-argument constructor installs HessianSerializerFactory.getInstance() and allows
 * non-Serializable classes, while the second constructor uses the caller's factory unchanged.
 */
package com.caldanor.hsf.service.common.serialize.impl.hessian;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.SerializerFactory;
import com.caldanor.hsf.service.common.serialize.ObjectInput;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

public class HessianObjectInput implements ObjectInput {

    private final Hessian2Input mH2i;

    public HessianObjectInput(InputStream is) {
        mH2i = new Hessian2Input(is);
        mH2i.setSerializerFactory(HessianSerializerFactory.getInstance());
        // The non-Serializable setting is applied to the factory just installed, so classes
        // without Serializable can still be decoded.
        mH2i.getSerializerFactory().setAllowNonSerializable(true);
    }

    public HessianObjectInput(InputStream is, SerializerFactory factory) {
        mH2i = new Hessian2Input(is);
        mH2i.setSerializerFactory(factory);
    }

    public boolean readBool() throws IOException {
        return mH2i.readBoolean();
    }

    public byte readByte() throws IOException {
        // The cast keeps only the low 8 bits, so an int of 300 read here comes back as 44.
        return (byte) mH2i.readInt();
    }

    public short readShort() throws IOException {
        return (short) mH2i.readInt();
    }

    public int readInt() throws IOException {
        return mH2i.readInt();
    }

    public long readLong() throws IOException {
        return mH2i.readLong();
    }

    public float readFloat() throws IOException {
        return (float) mH2i.readDouble();
    }

    public double readDouble() throws IOException {
        return mH2i.readDouble();
    }

    public byte[] readBytes() throws IOException {
        return mH2i.readBytes();
    }

    public String readUTF() throws IOException {
        return mH2i.readString();
    }

    public Object readObject() throws IOException {
        return mH2i.readObject();
    }

    @SuppressWarnings("unchecked")
    public <T> T readObject(Class<T> cls) throws IOException, ClassNotFoundException {
        return (T) mH2i.readObject(cls);
    }

    /**
     * The Type argument is ignored, and decoding depends only on cls.
     */
    public <T> T readObject(Class<T> cls, Type type)
            throws IOException, ClassNotFoundException {
        return readObject(cls);
    }
}
