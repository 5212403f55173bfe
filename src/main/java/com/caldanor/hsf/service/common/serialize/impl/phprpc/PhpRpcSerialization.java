/*
 * Registers the PHPRPC format under content-type id 5 and the name phprpc. It wraps each stream it
 * is given in a new PhpRpcObjectOutput or PhpRpcObjectInput.
 */
package com.caldanor.hsf.service.common.serialize.impl.phprpc;

import com.caldanor.hsf.service.common.serialize.ObjectInput;
import com.caldanor.hsf.service.common.serialize.ObjectOutput;
import com.caldanor.hsf.service.common.serialize.Serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhpRpcSerialization implements Serialization {
	 
    public static final String NAME = "phprpc";
    public static final byte ID = 5;

	@Override
	public byte getContentTypeId() {
		return ID;
	}

	@Override
	public String getContentType() {
		return "x-application/phprpc";
	}

	@Override
	public ObjectOutput serialize(OutputStream out) throws IOException {
		return new PhpRpcObjectOutput(out);
	}

	@Override
	public ObjectInput deserialize(InputStream is) throws IOException {
		return new PhpRpcObjectInput(is);
	}

}
