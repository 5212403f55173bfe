/*
 * Adds object reading to DataInput, with an optional target class and generic Type hint that an
 * implementation may use or ignore.
 */
package com.caldanor.hsf.service.common.serialize;

import java.io.IOException;
import java.lang.reflect.Type;

public interface ObjectInput extends DataInput {
    Object readObject() throws IOException, ClassNotFoundException;

    <T> T readObject(Class<T> cls) throws IOException, ClassNotFoundException;

    <T> T readObject(Class<T> cls, Type type) throws IOException, ClassNotFoundException;
}
