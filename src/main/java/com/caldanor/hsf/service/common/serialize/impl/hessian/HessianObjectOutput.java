/*
 * Encodes values onto a stream through one Hessian2Output that uses
 * HessianSerializerFactory.getInstance() with non-Serializable classes allowed. Bytes and shorts
 * are written as Hessian ints and floats as doubles, which is the form HessianObjectInput reads
 * back before narrowing. Written data can stay in Hessian2Output's own buffer until flushBuffer is
 * called.
 */
package com.caldanor.hsf.service.common.serialize.impl.hessian;

import com.caucho.hessian.io.Hessian2Output;
import com.caldanor.hsf.service.common.serialize.ObjectOutput;

import java.io.IOException;
import java.io.OutputStream;

public class HessianObjectOutput implements ObjectOutput {

    private final Hessian2Output mH2o;

    public HessianObjectOutput(OutputStream os) {
        mH2o = new Hessian2Output(os);
        mH2o.setSerializerFactory(HessianSerializerFactory.getInstance());
        mH2o.getSerializerFactory().setAllowNonSerializable(true);
    }

    public void writeBool(boolean v) throws IOException {
        mH2o.writeBoolean(v);
    }

    public void writeByte(byte v) throws IOException {
        // The byte is widened to an int, so its sign is kept; e.g. -1 is written as the int -1.
        mH2o.writeInt(v);
    }

    public void writeShort(short v) throws IOException {
        mH2o.writeInt(v);
    }

    public void writeInt(int v) throws IOException {
        mH2o.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        mH2o.writeLong(v);
    }

    public void writeFloat(float v) throws IOException {
        // Widening a float to a double is exact, so the reader's cast back yields the same float.
        mH2o.writeDouble(v);
    }

    public void writeDouble(double v) throws IOException {
        mH2o.writeDouble(v);
    }

    public void writeBytes(byte[] b) throws IOException {
        mH2o.writeBytes(b);
    }

    public void writeBytes(byte[] b, int off, int len) throws IOException {
        mH2o.writeBytes(b, off, len);
    }

    public void writeUTF(String v) throws IOException {
        mH2o.writeString(v);
    }

    public void writeObject(Object obj) throws IOException {
        mH2o.writeObject(obj);
    }

    // Hessian2Output keeps its own buffer: push it to the stream
    public void flushBuffer() throws IOException {
        mH2o.flush();
    }
}
