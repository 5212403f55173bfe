/*
 * Reads whole objects from a stream with the calling thread's Kryo from KryoCache, through one
 * Kryo Input wrapped around the stream for the life of this reader. Every primitive, string and
 * byte-array read throws UnsupportedOperationException, so the data must hold class-and-object
 * records. Kryo failures reach the caller as IOException with the Kryo exception as cause.
 */
package com.caldanor.hsf.service.common.serialize.impl.kryo;

import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.caldanor.hsf.service.common.serialize.ObjectInput;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Read side of KryoObjectOutput: only whole objects (class and object) are supported.
 */
public class KryoObjectInput implements ObjectInput {

    private Input input = null;

    public KryoObjectInput(InputStream input) {
        this.input = new Input(input);
    }

    public boolean readBool() throws IOException {
        throw new UnsupportedOperationException();
    }

    public byte readByte() throws IOException {
        throw new UnsupportedOperationException();
    }

    public short readShort() throws IOException {
        throw new UnsupportedOperationException();
    }

    public int readInt() throws IOException {
        throw new UnsupportedOperationException();
    }

    public long readLong() throws IOException {
        throw new UnsupportedOperationException();
    }

    public float readFloat() throws IOException {
        throw new UnsupportedOperationException();
    }

    public double readDouble() throws IOException {
        throw new UnsupportedOperationException();
    }

    public String readUTF() throws IOException {
        throw new UnsupportedOperationException();
    }

    public byte[] readBytes() throws IOException {
        throw new UnsupportedOperationException();
    }

    public Object readObject() throws IOException, ClassNotFoundException {
        try {
            // readClassAndObject reads the class tag before the object, so no expected type is
            // needed here.
            return KryoCache.getKryo().readClassAndObject(input);
        } catch (KryoException e) {
            // Wrapping keeps callers on the IOException contract while the cause keeps Kryo's
            // details.
            throw new IOException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T readObject(Class<T> cls) throws IOException, ClassNotFoundException {
        // cls is not checked here; because the cast is unchecked, a wrong type only fails with
        // ClassCastException where the caller uses the result.
        return (T) readObject();
    }

    /**
     * The Type argument is ignored.
     */
    public <T> T readObject(Class<T> cls, Type type) throws IOException, ClassNotFoundException {
        return readObject(cls);
    }
}
