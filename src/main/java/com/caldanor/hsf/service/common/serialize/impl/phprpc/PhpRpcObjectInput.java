package com.caldanor.hsf.service.common.serialize.impl.phprpc;

import com.caldanor.hsf.service.common.serialize.ObjectInput;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Map;

import org.phprpc.util.PHPSerializer;

public class PhpRpcObjectInput implements ObjectInput {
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
					tempByte=new byte[allByte.length];
					System.arraycopy(allByte, 0, tempByte, 0, allByte.length);
 			    }
			}
			Map map = (Map)phpSeri.unserialize(allByte, Map.class);
			return map;
		} catch (Exception e) {
			throw new IOException("phprpc反序列化失败", e);
		}
	}

	@Override
	public <T> T readObject(Class<T> cls) throws IOException,
			ClassNotFoundException {
		T result = null;
		return result;
	}

	@Override
	public <T> T readObject(Class<T> cls, Type type) throws IOException,
			ClassNotFoundException {
		return readObject(cls);
	}

	@Override
	public boolean readBool() throws IOException {
		boolean result = false;

		return result;
	}

	@Override
	public byte readByte() throws IOException {
		byte result = 0;

		return result;
	}

	@Override
	public short readShort() throws IOException {
		short result = 0;

		return result;
	}

	@Override
	public int readInt() throws IOException {
		int result = 0;

		return result;
	}

	@Override
	public long readLong() throws IOException {
		long result = 0;

		return result;
	}

	@Override
	public float readFloat() throws IOException {
		float result = 0;

		return result;
	}

	@Override
	public double readDouble() throws IOException {
		double result = 0;

		return result;
	}

	@Override
	public byte[] readBytes() throws IOException {
		byte[] result = null;

		return result;
	}

	@Override
	public String readUTF() throws IOException {
		String result = "";

		return result;
	}

}
