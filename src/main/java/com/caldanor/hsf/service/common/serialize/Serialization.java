/*
 * Describes one wire format: its numeric and textual content type, plus factories that wrap a
 * stream in an object writer or reader.
 */
package com.caldanor.hsf.service.common.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Serialization {

    byte getContentTypeId();

    String getContentType();

    ObjectOutput serialize(OutputStream output) throws IOException;

    ObjectInput deserialize(InputStream input) throws IOException;
}
