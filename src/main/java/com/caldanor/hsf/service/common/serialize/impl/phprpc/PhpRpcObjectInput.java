/*
 * Reads a whole input stream into memory and hands the bytes to the PHPRPC library's
 * PHPSerializer, which rebuilds them as a Map. The no-argument readObject is the only method here
 * that reads from the stream.
 */
package com.caldanor.hsf.service.common.serialize.impl.phprpc;

import com.caldanor.hsf.service.common.serialize.ObjectInput;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Map;

import org.phprpc.util.PHPSerializer;

public class PhpRpcObjectInput implements ObjectInput {
	/**
	 * Each input instance has its own serializer, and it is only used inside readObject.
	 */
	private final PHPSerializer phpSeri = new PHPSerializer();
	private final InputStream is;

    public PhpRpcObjectInput(InputStream is) {
        this.is = is;
    }
    
	@Override
	public Object readObject() throws IOException {
		try {
			byte[] allByte = new byte[0];
			byte[] tempByte=new byte[0];
			byte[] buff = new byte[1024];
			int len = 0;
			boolean first=true;
			// Reads until the stream ends, so the call blocks until the sender closes it and the
			// message must fill the whole stream. Chunks of up to 1024 bytes are appended by
			// reallocating: after reads of 1024 and 300 bytes, allByte holds 1324 bytes.
			while((len=is.read(buff))!=-1){
			    if(first){
			    	tempByte=new byte[len];
			    	System.arraycopy(buff, 0, tempByte, 0, len);
			    	allByte=new byte[len];
					System.arraycopy(buff, 0, allByte, 0, len);
					first=false;
			    }else{
			    	int tempLen=tempByte.length;
			    	allByte=new byte[tempLen+len];
			    	System.arraycopy(tempByte, 0, allByte, 0, tempLen);
					System.arraycopy(buff, 0, allByte, tempLen, len);
					// tempByte keeps a copy of the bytes gathered so far, so the next chunk can be
					// appended after them.
					tempByte=new byte[allByte.length];
					System.arraycopy(allByte, 0, tempByte, 0, allByte.length);
 			    }
			}
			// An empty stream still reaches unserialize with a zero-length array. The result is
			// cast to Map, so a payload that is not a map fails here.
			return (Map)phpSeri.unserialize(allByte, Map.class);
		} catch (Exception e) {
			// Any failure, including read errors and the cast above, is rethrown as an IOException
			// with the original cause attached.
			throw new IOException("phprpc反序列化失败", e);
		}
	}

	@Override
	public <T> T readObject(Class<T> cls) throws IOException,
			ClassNotFoundException {
		return null;
	}

	@Override
	public <T> T readObject(Class<T> cls, Type type) throws IOException,
			ClassNotFoundException {
		// The Type argument is ignored and the call goes to the class-only overload.
		return readObject(cls);
	}

	@Override
	public boolean readBool() throws IOException {
		return false;
	}

	@Override
	public byte readByte() throws IOException {
		return 0;
	}

	@Override
	public short readShort() throws IOException {
		return 0;
	}

	@Override
	public int readInt() throws IOException {
		return 0;
	}

	@Override
	public long readLong() throws IOException {
		return 0;
	}

	@Override
	public float readFloat() throws IOException {
		return 0;
	}

	@Override
	public double readDouble() throws IOException {
		return 0;
	}

	@Override
	public byte[] readBytes() throws IOException {
		return null;
	}

	@Override
	public String readUTF() throws IOException {
		return "";
	}

}
