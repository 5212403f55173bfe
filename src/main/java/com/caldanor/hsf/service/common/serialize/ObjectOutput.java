package com.caldanor.hsf.service.common.serialize;

import java.io.IOException;

/**
 * Object output interface, adds object serialization to the data output.
 */
public interface ObjectOutput extends DataOutput {
    void writeObject(Object obj) throws IOException;
}
