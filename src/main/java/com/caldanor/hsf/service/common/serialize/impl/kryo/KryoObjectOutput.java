/*
 * Writes whole objects with Kryo into an Output buffer wrapping the given stream; the primitive,
 * string and byte-array writes of DataOutput are not supported and throw
 * UnsupportedOperationException. Callers use writeObject and then flushBuffer, since Kryo's Output
 * holds bytes in its buffer until flushed.
 */
package com.caldanor.hsf.service.common.serialize.impl.kryo;

import com.esotericsoftware.kryo.io.Output;
import com.caldanor.hsf.service.common.serialize.ObjectOutput;

import java.io.IOException;
import java.io.OutputStream;

public class KryoObjectOutput implements ObjectOutput {

    private Output output = null;

    public KryoObjectOutput(OutputStream output) {
        this.output = new Output(output);
    }

    public void writeBool(boolean v) throws IOException {
        // Every primitive write throws, so code that needs field-by-field DataOutput writes has to
        // pick another Serialization.
        throw new UnsupportedOperationException();
    }

    public void writeByte(byte v) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeShort(short v) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeInt(int v) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeLong(long v) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeFloat(float v) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeDouble(double v) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeUTF(String v) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeBytes(byte[] b) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeBytes(byte[] b, int off, int len) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void flushBuffer() throws IOException {
        output.flush();
    }

    public void writeObject(Object obj) throws IOException {
        // writeClassAndObject records the object's class ahead of its data, so the reader needs no
        // target class, and a null object is written as a marker; the Kryo instance comes from
        // KryoCache.getKryo().
        KryoCache.getKryo().writeClassAndObject(output, obj);
    }
}
