/*
 * Reads values written by the matching HessianObjectOutput, delegating each call to one
 * HessianInput over the given stream. Bytes, shorts and floats have no narrow Hessian form, so
 * they arrive as int or double and are cast down here; the writer must have widened them the same
 * way or the stream falls out of step.
 */
package com.caldanor.hsf.service.common.serialize.impl.hessian1;

import com.caucho.hessian.io.HessianInput;
import com.caldanor.hsf.service.common.serialize.ObjectInput;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

public class HessianObjectInput implements ObjectInput {

    private final HessianInput mHi;

    public HessianObjectInput(InputStream is) {
        mHi = new HessianInput(is);
        // The factory is one instance shared by every input and output in this package, so
        // enabling non-Serializable classes here changes it for all of them.
        mHi.setSerializerFactory(HessianSerializerFactory.getInstance());
        mHi.getSerializerFactory().setAllowNonSerializable(true);
    }

    public boolean readBool() throws IOException {
        return mHi.readBoolean();
    }

    public byte readByte() throws IOException {
        return (byte) mHi.readInt();
    }

    public short readShort() throws IOException {
        return (short) mHi.readInt();
    }

    public int readInt() throws IOException {
        return mHi.readInt();
    }

    public long readLong() throws IOException {
        return mHi.readLong();
    }

    public float readFloat() throws IOException {
        return (float) mHi.readDouble();
    }

    public double readDouble() throws IOException {
        return mHi.readDouble();
    }

    public byte[] readBytes() throws IOException {
        return mHi.readBytes();
    }

    public String readUTF() throws IOException {
        return mHi.readString();
    }

    public Object readObject() throws IOException {
        return mHi.readObject();
    }

    public <T> T readObject(Class<T> cls) throws IOException, ClassNotFoundException {
        return (T) mHi.readObject(cls);
    }

    /**
     * The generic Type hint is dropped; only the raw class guides decoding.
     */
    public <T> T readObject(Class<T> cls, Type type)
            throws IOException, ClassNotFoundException {
        return readObject(cls);
    }
}
