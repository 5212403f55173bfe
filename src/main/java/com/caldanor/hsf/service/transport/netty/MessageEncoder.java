/*
 * Netty encoder that turns each Message into the frame MessageDecoder reads: a length-prefixed
 * header string followed by a length-prefixed, compressed, serialized body. The SERIALIZER header
 * chooses the serialization, and any object that is not a Message is rejected. The frame is built
 * in memory and returned as one wrapped buffer.
 */
package com.caldanor.hsf.service.transport.netty;

import com.caldanor.hsf.service.common.io.Bytes;
import com.caldanor.hsf.service.common.io.UnsafeByteArrayOutputStream;
import com.caldanor.hsf.service.common.serialize.ObjectOutput;
import com.caldanor.hsf.service.common.serialize.Serialization;
import com.caldanor.hsf.service.common.serialize.SerializerFactory;
import com.caldanor.hsf.service.transport.Message;
import com.caldanor.hsf.service.transport.MessageEncodeException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * 
 * 消息编码类
 */
public class MessageEncoder extends OneToOneEncoder {
	protected final Log logger = LogFactory.getLog(MessageEncoder.class);

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel ch, Object msg)
			throws Exception {
		final UnsafeByteArrayOutputStream os = new UnsafeByteArrayOutputStream(
				1024);
		// Looking up the channel registers the Netty channel if it is connected. The finally block
		// removes the entry again if the connection has gone down in the meantime.
		NettyChannel channel = NettyChannel.getOrAddChannel(ch);
		try {
			if (msg instanceof Message) {
				encodeMessage(channel, os, (Message) msg);
			} else {
				throw new Exception("对象不是Message类型:"
						+ msg.getClass().getName());
			}
		} finally {
			NettyChannel.removeChannelIfDisconnected(ch);
		}
		return ChannelBuffers.wrappedBuffer(os.toByteBuffer());
	}

	/**
	 * 返回消息串
	 * @param headers 消息头
	 * @return String 头串
	 */
	private String getHeaderString(Map<String,String> headers){
		// Entries are joined as key=value with "&"; for example, a map of A to 1 and B to 2 gives
		// "A=1&B=2", in the map's iteration order. For MessageDecoder to split a pair back as
		// sent, keys must avoid "&" and "=", and values must avoid "&".
		Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
		StringBuffer sb = new StringBuffer();
		while(iterator.hasNext()){
			Map.Entry<String,String> entry = iterator.next();
			if(sb.length()>0)sb.append("&");
			sb.append(entry.getKey()).append("=").append(entry.getValue());
		}
		return sb.toString();
	}

	protected void encodeMessage(PigeonChannel channel, OutputStream os,
			Message msg) throws IOException {

		try {
			String header_str = getHeaderString(msg.getHeaders());
			byte[] header_data = header_str.getBytes("UTF-8");
			// The length prefix counts UTF-8 bytes, not characters, which matches the decoder's
			// readBytes(header_length).
			byte[] header_length = Bytes.int2bytes(header_data.length);

			String serializer = msg.getHeaders().get("SERIALIZER");
			Serialization serialization = SerializerFactory
					.getSerialization(serializer);

			if (serialization == null)
				throw new RuntimeException("没有找到对应的序列化实现:"+serializer);

			UnsafeByteArrayOutputStream bos  = new UnsafeByteArrayOutputStream(1024);
			// The body is fully serialized and flushed into its own buffer first, because its
			// compressed length must be known before its length prefix can be written.
			ObjectOutput out = serialization.serialize(bos);
			
			out.writeObject(msg.getBody());
			out.flushBuffer();
			bos.flush();
			bos.close();

			byte[] body_data = bos.toByteArray();
			body_data = Bytes.zip( body_data );
		
			byte[] body_length = Bytes.int2bytes(body_data.length);

			os.write(header_length);
			os.write(header_data);
			os.write(body_length);
			os.write(body_data);
			os.flush();
		} catch (Throwable t) {
			throw new MessageEncodeException(msg, t);
		}
	}

}
