/*
 * Netty replaying decoder that rebuilds Message objects from frames laid out as header length,
 * UTF-8 header text, body length and compressed body. Checkpoints record how much of a frame has
 * been consumed, so when bytes run short, decoding resumes at the saved state instead of reparsing
 * earlier fields. Lengths and header text are held in instance fields between calls, so an
 * instance must not be shared across connections.
 */
package com.caldanor.hsf.service.transport.netty;

import com.caldanor.hsf.service.common.io.Bytes;
import com.caldanor.hsf.service.common.io.UnsafeByteArrayInputStream;
import com.caldanor.hsf.service.common.serialize.ObjectInput;
import com.caldanor.hsf.service.common.serialize.Serialization;
import com.caldanor.hsf.service.common.serialize.SerializerFactory;
import com.caldanor.hsf.service.transport.Message;
import com.caldanor.hsf.service.transport.MessageDecodeException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;

/**
 * 消息解码类
 * 
 */
public class MessageDecoder extends ReplayingDecoder<MessageDecoderState> {

	protected final Log logger = LogFactory.getLog(MessageDecoder.class);

	private int header_length;

	private String header;

	private int body_length;

	public MessageDecoder()
	{
		super(MessageDecoderState.READ_HEADER_LENGTH);
	}

	/**
	 * 获取消息头集合
	 * @param headers 消息头内容
	 * @return Map 消息头集合
	 */
	private Map<String,String> getHeaders(String headers){
		// Header text is a list of "&"-separated key=value pairs. For example, "SERIALIZER=x&flag"
		// yields SERIALIZER to x and flag to flag, since a part without "=" maps to itself. Blank
		// parts are dropped, and a later duplicate key overwrites an earlier one.
		String[] parts = headers.split("\\&");
		Map<String,String> ret = new HashMap<String,String>();
		for(String part: parts){
			part = part.trim();
			if(part.length()>0){
				int j = part.indexOf('=');
				if(j>=0){
					ret.put(part.substring(0, j), part.substring(j+1));
				}else{
					ret.put(part, part);
				}
			}
		}
		return ret;
	}

	protected Object decode(ChannelHandlerContext ctx, Channel ch,
			ChannelBuffer buffer, MessageDecoderState state) throws Exception {
		// The cases fall through on purpose. A fresh frame reads every field in one call, while a
		// resumed one skips the fields already checkpointed.
		switch (state) {
		case READ_HEADER_LENGTH:
			header_length = buffer.readInt();
			checkpoint(MessageDecoderState.READ_HEADER);
		case READ_HEADER:
			ChannelBuffer headerFrame = buffer.readBytes(header_length);
			byte[] headerData = headerFrame.array();
			header = new String(headerData, "UTF-8");
			checkpoint(MessageDecoderState.READ_BODY_LENGTH);
		case READ_BODY_LENGTH:
			body_length = buffer.readInt();
			checkpoint(MessageDecoderState.READ_BODY);
		case READ_BODY:
			break;
		default:
			throw new IllegalStateException(state + " is not right.");
		}

		// The state is reset only after the whole body has been read. A short body therefore
		// replays from READ_BODY with the saved lengths and header.
		ChannelBuffer frame = buffer.readBytes(body_length);

		checkpoint(MessageDecoderState.READ_HEADER_LENGTH);

		byte[] data = Bytes.unzip(frame.array());

		UnsafeByteArrayInputStream bis = new UnsafeByteArrayInputStream(data);

		Message msg = new Message();

		Map<String,String> headers =  getHeaders(header);
		msg.setHeaders(headers);
		try {
			String serializer = headers.get("SERIALIZER");
			Serialization ser = SerializerFactory.getSerialization(serializer);
			ObjectInput inputObj = ser.deserialize(bis);
			Object body =inputObj.readObject();
			msg.setBody(body);
		} catch (Throwable t) {
			throw new MessageDecodeException(msg, t);
		} finally {
			// The channel's registry entry is dropped if Netty reports it disconnected, whether or
			// not deserialization succeeded.
			NettyChannel.removeChannelIfDisconnected(ch);
		}
		return msg;
	}

}
