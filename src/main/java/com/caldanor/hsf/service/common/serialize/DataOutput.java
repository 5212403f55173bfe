/*
 * Declares write operations for primitives, UTF strings and byte arrays, implemented once per wire
 * format; any call may throw IOException from the underlying stream.
 */
package com.caldanor.hsf.service.common.serialize;

import java.io.IOException;

public interface DataOutput {
    void writeBool(boolean v) throws IOException;

    void writeByte(byte v) throws IOException;

    void writeShort(short v) throws IOException;

    void writeInt(int v) throws IOException;

    void writeLong(long v) throws IOException;

    void writeFloat(float v) throws IOException;

    void writeDouble(double v) throws IOException;

    void writeUTF(String v) throws IOException;

    void writeBytes(byte[] b) throws IOException;

    void writeBytes(byte[] b, int off, int len) throws IOException;

    /**
     * Pushes any buffered output to the destination stream; call it after the last write so
     * nothing is left waiting in a buffer.
     */
    void flushBuffer() throws IOException;
}
