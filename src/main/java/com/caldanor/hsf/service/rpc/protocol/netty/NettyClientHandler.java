/*
 * Client-side error hook. Encode and decode failures become a synthetic Response that carries the
 * failing message's id and SERIALIZER header, plus a body with an error message and an encode or
 * decode status. ThreadExecutionException and any other error are only logged, and null is
 * returned for them.
 */
package com.caldanor.hsf.service.rpc.protocol.netty;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.rpc.exchange.impl.ClientSideChannelHandler;
import com.caldanor.hsf.service.rpc.exchange.impl.Response;
import com.caldanor.hsf.service.transport.Message;
import com.caldanor.hsf.service.transport.MessageDecodeException;
import com.caldanor.hsf.service.transport.MessageEncodeException;
import com.caldanor.hsf.service.transport.ThreadExecutionException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;

import java.util.HashMap;
import java.util.Map;

public class NettyClientHandler extends ClientSideChannelHandler {
	@Override
	protected Response caught(PigeonChannel pc, Throwable e) {
		if(e instanceof ThreadExecutionException) {
			// 线程执行异常只记录日志
		} else if(e instanceof MessageEncodeException){
			MessageEncodeException mee = (MessageEncodeException)e;
			
			// The id is taken from the message that failed, so the synthetic response carries that
			// message's id.
			Response res = new Response(getMsgId(mee.getMsg()));
			res.setHeader("SERIALIZER", mee.getMsg().getHeader("SERIALIZER"));
			
			Map map = new HashMap();
			map.put(Constants.ERROR_MSG, "客户端组装请求数据出错！"+mee.getMessage());
			map.put(Constants.STATUS_KEY, Constants.STATUS_ENCODE_ERROR);
			res.setBody(map);
			
			return res;
		} else if(e instanceof MessageDecodeException) {
			MessageDecodeException mee = (MessageDecodeException)e;
			
			Response res = new Response(getMsgId(mee.getMsg()));
			res.setHeader("SERIALIZER", mee.getMsg().getHeader("SERIALIZER"));
			
			Map map = new HashMap();
			map.put(Constants.ERROR_MSG, "客户端解析响应数据出错！"+mee.getMessage());
			map.put(Constants.STATUS_KEY, Constants.STATUS_DECODE_ERROR);
			res.setBody(map);
			
			return res;	
		}
		
		//其他类型异常记录错误信息到日志即可
		if(logger.isErrorEnabled()) {
			logger.error("出现异常：", e);
		}
		
		return null;
	}
	
	/**
	 * Reads the "ID" header first, then "id". If both are missing, or the value is not numeric,
	 * Long.parseLong throws NumberFormatException; it is logged and rethrown out of caught.
	 */
	private Long getMsgId(Message msg) {
		String id = msg.getHeader("ID");
		if(id == null) {
			id = msg.getHeader("id");
		}
		
		try {
			return Long.parseLong(id);
		} catch(NumberFormatException ex) {
			logger.error("出现异常：", ex);
			throw ex;
		}
	}
}
