/*
 * Declares typed reads of primitives, strings and byte arrays, each able to throw IOException, so
 * decoding backends expose one set of read calls.
 */
package com.caldanor.hsf.service.common.serialize;

import java.io.IOException;

/**
 * Data input interface, the read side of DataOutput.
 */
public interface DataInput {
    boolean readBool() throws IOException;

    byte readByte() throws IOException;

    short readShort() throws IOException;

    int readInt() throws IOException;

    long readLong() throws IOException;

    float readFloat() throws IOException;

    double readDouble() throws IOException;

    String readUTF() throws IOException;

    byte[] readBytes() throws IOException;
}
