/*
 * Writes values through one HessianOutput over the given stream, in the layout HessianObjectInput
 * reads back. byte and short are widened to int and float to double, so 0.1f goes out as the
 * double 0.10000000149011612 and is cast back to 0.1f on reading.
 */
package com.caldanor.hsf.service.common.serialize.impl.hessian1;

import com.caucho.hessian.io.HessianOutput;
import com.caldanor.hsf.service.common.serialize.ObjectOutput;

import java.io.IOException;
import java.io.OutputStream;

public class HessianObjectOutput implements ObjectOutput {

    private final HessianOutput mHo;

    public HessianObjectOutput(OutputStream os) {
        mHo = new HessianOutput(os);
        mHo.setSerializerFactory(HessianSerializerFactory.getInstance());
        // Also sets the shared package factory to accept classes that do not implement
        // Serializable, matching the reading side.
        mHo.getSerializerFactory().setAllowNonSerializable(true);
    }

    public void writeBool(boolean v) throws IOException {
        mHo.writeBoolean(v);
    }

    public void writeByte(byte v) throws IOException {
        mHo.writeInt(v);
    }

    public void writeShort(short v) throws IOException {
        mHo.writeInt(v);
    }

    public void writeInt(int v) throws IOException {
        mHo.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        mHo.writeLong(v);
    }

    public void writeFloat(float v) throws IOException {
        mHo.writeDouble(v);
    }

    public void writeDouble(double v) throws IOException {
        mHo.writeDouble(v);
    }

    public void writeBytes(byte[] b) throws IOException {
        mHo.writeBytes(b);
    }

    public void writeBytes(byte[] b, int off, int len) throws IOException {
        mHo.writeBytes(b, off, len);
    }

    public void writeUTF(String v) throws IOException {
        mHo.writeString(v);
    }

    /**
     * Nulls, collections, maps and beans are handled by the serializers of the shared factory.
     */
    public void writeObject(Object obj) throws IOException {
        mHo.writeObject(obj);
    }

    public void flushBuffer() throws IOException {
        mHo.flush();
    }
}
