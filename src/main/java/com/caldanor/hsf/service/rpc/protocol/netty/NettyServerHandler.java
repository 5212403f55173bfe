/*
 * Handles requests on the server side and builds their responses. reply reads the map body,
 * answers heartbeat and distributed-transaction commands itself, and otherwise finds the
 * NettyExporter by a service key built from the body's protocol, port, service, version and group,
 * then invokes it. Each response built here reuses the request id, copies the SERIALIZER header
 * and carries a map with a status key plus a result or an error message. caught turns encode and
 * decode failures into error responses addressed by message id and returns null for anything else.
 */
package com.caldanor.hsf.service.rpc.protocol.netty;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.io.UnsafeByteArrayInputStream;
import com.caldanor.hsf.service.common.serialize.ObjectInput;
import com.caldanor.hsf.service.common.serialize.Serialization;
import com.caldanor.hsf.service.common.serialize.SerializerFactory;
import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcContext;
import com.caldanor.hsf.service.rpc.RpcInvocation;
import com.caldanor.hsf.service.rpc.RpcResult;
import com.caldanor.hsf.service.rpc.bootstrap.RequestHeader;
import com.caldanor.hsf.service.rpc.exchange.impl.Request;
import com.caldanor.hsf.service.rpc.exchange.impl.Response;
import com.caldanor.hsf.service.rpc.exchange.impl.ServerSideChannelHandler;
import com.caldanor.hsf.service.transport.Message;
import com.caldanor.hsf.service.transport.MessageDecodeException;
import com.caldanor.hsf.service.transport.MessageEncodeException;
import com.caldanor.hsf.service.transport.ThreadExecutionException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;
import com.caldanor.hsf.transaction.distributed.DistributedTransactionManagerUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 服务端处理客户端发过来的请求的handler。
 *
 */
public class NettyServerHandler extends ServerSideChannelHandler
{

	@Override
	public Response reply(PigeonChannel channel, Request request)
	{
		// Read before the try so that every error response below can still carry this id and
		// serializer.
		long requestId = request.getId();
		String serializer = request.getHeader("SERIALIZER");
		try
		{
			//提取请求的body
			@SuppressWarnings("unchecked")
			Map<String, Object> body = (Map<String, Object>) request.getBody();
			//取得服务名称
			String path = (String) body.get(NettyProtocol.SERVICE_NAME_KEY);
			
			//如果服务名为心跳检测，则直接执行心跳检测
			if (Constants.HEARTBEAT_SERVICE.equals(path))
			{
				return executeHeartbeat(requestId, serializer);
			} else if(Constants.TRANS_COMMAND_SERVICE.equals(path)) {
				String command = (String) body.get(NettyProtocol.METHOD_NAME_KEY);
				String transId = "";
				Object obj = body.get(NettyProtocol.ARGUMENTS_KEY);
				if(obj instanceof Object[]) {
					// The transaction id is the first element of the arguments when they form an
					// array; otherwise it stays the empty string.
					transId = ((Object[])obj)[0].toString();
				}
				return executeTransCommand(requestId, serializer, transId, command);
			}
			String version = (String) body.get("version");
			//取得协议名称
			String protocol = (String) body.get("protocol");
			// The port arrives as a string; if it is missing or not numeric, the exception lands
			// in the catch block and the reply is STATUS_NO_METHOD_ERROR.
			int port = Integer.valueOf((String) body.get("port"));
			//通过请求获取serviceKey
			String serviceKey = NettyProtocol.serviceKey(protocol, null, port, path, version, (String) body.get("group"));
			NettyExporter exporter = (NettyExporter) ServiceMgr.findExportService(serviceKey);
			//如果找不到exporter，则直接返回一个404的response
			if (exporter == null)
			{
				// No exporter under this key yields STATUS_NO_SERVICE_ERROR naming the requested
				// service, and no invocation happens.
				Response res = new Response(requestId);
				res.setHeader("SERIALIZER", serializer);
				Map map = new HashMap();
				String errorMsg = "指定服务不存在！服务名： " + path;
				if (logger.isErrorEnabled())
				{
					logger.error(errorMsg);
				}
				map.put(Constants.ERROR_MSG, errorMsg);
				map.put(Constants.STATUS_KEY, Constants.STATUS_NO_SERVICE_ERROR);
				res.setBody(map);
				return res;
			}
			//根据请求参数生成一个RpcInvocation对象，用于进行服务调用
			RpcInvocation invocation = new RpcInvocation();
			invocation.setMethodName((String) body.get(NettyProtocol.METHOD_NAME_KEY));
			invocation.setAttachments((Map<String,String>) body.get(NettyProtocol.ATTACHMENTS_KEY));
			// Arguments may arrive as an Object[] or as an ArrayList, which is copied into an
			// array; any other type leaves the invocation's arguments unset.
			Object obj = body.get(NettyProtocol.ARGUMENTS_KEY);
			if(obj instanceof Object[]) {
				invocation.setArguments((Object[])obj);
			} else if(obj instanceof ArrayList<?>){
				List<?> list = (List<?>)obj;
				Object[] args = new Object[list.size()];
				for(int i=0;i<list.size();i++) {
					args[i] = list.get(i);
				}
				invocation.setArguments(args);
			}
			invocation.setParameterTypes((Class<?>[]) body.get(NettyProtocol.ARGTYPES_KEY));
			//设置当前RpcContext中的url为请求中的url
			RpcContext.getContext().setUrl(URL.valueOf(channel.getRemoteAddress().toString()));
			Map<String, String> headerMap = request.getHeaders();
			// Headers with the plain permission prefix become string permissions with the prefix
			// stripped, while object-prefixed ones are Base64-decoded and read with the request's
			// serializer; for example, a header of the plain prefix plus "user" stores a
			// permission named "user".
			for (Iterator<Map.Entry<String, String>> iterator = headerMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if(key.startsWith(Constants.HEADER_PERMISSION_PREFIX) && !key.startsWith(Constants.HEADER_PERMISSION_PREFIX_OBJ)){
					RequestHeader.putPermission(entry.getKey().substring(Constants.HEADER_PERMISSION_PREFIX.length()), entry.getValue());
				}
				if(key.startsWith(Constants.HEADER_PERMISSION_PREFIX_OBJ)){
					//对象类型的权限信息需要先反序列化再放入permission中
					Serialization ser = SerializerFactory.getSerialization(serializer);
					UnsafeByteArrayInputStream bis = new UnsafeByteArrayInputStream(Base64.getDecoder().decode(value));
					ObjectInput inputObj = ser.deserialize(bis);
					Object data = inputObj.readObject();
					RequestHeader.putPermission(entry.getKey().substring(Constants.HEADER_PERMISSION_PREFIX_OBJ.length()), data);
				}
				// The transaction header is matched ignoring case and stored under its key as
				// sent.
				if(key.equalsIgnoreCase(Constants.TRANSACTION_KEY)) {
					RequestHeader.putString(key, value);
				}
			}
			//调用exporter中的invoker进行服务执行
			Result result = exporter.getInvoker().invoke(invocation);
			//经过服务执行后，组装Response
			Response res = new Response(requestId);
			res.setHeader("SERIALIZER", serializer);
			Map map = new HashMap();
			// On failure the status is STATUS_SERVICE_EXEC_ERROR, and the message is the
			// exception's own text, or a default when that is blank; the result is still attached
			// below, so the client can rethrow the original exception.
			if(result.getException()!=null){
				map.put(Constants.STATUS_KEY, Constants.STATUS_SERVICE_EXEC_ERROR);
				String errorMsg = result.getException().getMessage();
				if (errorMsg != null && errorMsg.trim().length() > 0)
				{
					
				} else
				{
					errorMsg = "执行服务出错！";
				}
				map.put(Constants.ERROR_MSG, errorMsg);
			}else{
				map.put(Constants.STATUS_KEY, Constants.STATUS_OK);
			}
			map.put(Constants.RESULT_KEY, result);
			res.setBody(map);
			return res;
		} catch (Throwable t)
		{
			// Any Throwable, including a failed cast of the body or of its fields, becomes
			// STATUS_NO_METHOD_ERROR, using the cause's toString when there is a cause and a
			// default message otherwise.
			logger.error("NettyServerHandler处理出错:", t);
			String errorMsg = "";
			if (t.getCause() != null)
			{
				errorMsg = t.getCause().toString();
			}
			if (errorMsg != null && errorMsg.trim().length() > 0)
			{
				
			} else
			{
				errorMsg = "服务端找不到匹配的方法！";
			}
			Response res = new Response(requestId);
			res.setHeader("SERIALIZER", serializer);
			Map map = new HashMap();
			map.put(Constants.ERROR_MSG, errorMsg);
			map.put(Constants.STATUS_KEY, Constants.STATUS_NO_METHOD_ERROR);
			res.setBody(map);
			return res;
		} finally
		{
			//出错时也清除本次请求的头信息，以免带入该线程的下一个请求
			RpcContext.getContext().getMap().remove(Constants.PERMISSION_KEY);
			RequestHeader.removeString(Constants.TRANSACTION_KEY);
		}
	}
	
	/**
	 * 当收到客户端的心跳请求时，进行心跳检测的处理。
	 * @param requestId 请求的id
	 * @param serializer 序列化器
	 * @return 组装的Response
	 */
	private Response executeHeartbeat(long requestId, String serializer)
	{
		// Answers with STATUS_OK and an empty RpcResult, without touching any exporter.
		Response res = new Response(requestId);
		res.setHeader("SERIALIZER", serializer);
		Map map = new HashMap();
		map.put(Constants.STATUS_KEY, Constants.STATUS_OK);
		map.put(Constants.RESULT_KEY, new RpcResult());
		res.setBody(map);
		return res;
	}

	@Override
	public Response caught(PigeonChannel channel, Throwable exception) {
		// A ThreadExecutionException, like any type other than the two handled below, is only
		// logged, and the null return means no response is sent.
		if(!(exception instanceof ThreadExecutionException)){
			if(exception instanceof MessageEncodeException){
				MessageEncodeException mee = (MessageEncodeException)exception;
				// The response id comes from the failed message's headers, so the client can match
				// this error to its pending request.
				Response res = new Response(getMsgId(mee.getMsg()));
				res.setHeader("SERIALIZER", mee.getMsg().getHeader("SERIALIZER"));
				Map map = new HashMap();
				map.put(Constants.ERROR_MSG, "服务端组装响应数据出错！");
				map.put(Constants.STATUS_KEY, Constants.STATUS_ENCODE_ERROR);
				res.setBody(map);
				return res;
			}
			
			// 增加消息解析失败的返回
			if(exception instanceof MessageDecodeException){
				MessageDecodeException mee = (MessageDecodeException)exception;
				Response res = new Response(getMsgId(mee.getMsg()));
				res.setHeader("SERIALIZER", mee.getMsg().getHeader("SERIALIZER"));
				Map map = new HashMap();
				map.put(Constants.ERROR_MSG, "服务端解析请求数据出错！");
				map.put(Constants.STATUS_KEY, Constants.STATUS_DECODE_ERROR);
				res.setBody(map);
				return res;
			}
		}
		if(logger.isErrorEnabled()){
			logger.error("出现异常：", exception);				
		}
		return null;
	}
	
	private Response executeTransCommand(long requestId, String serializer, String transId, String command) {
		// Success returns STATUS_OK with RpcResult("success"); any Throwable becomes
		// STATUS_SERVICE_EXEC_ERROR whose message names the command and appends the exception's
		// text when present.
		Response res = new Response(requestId);
		res.setHeader("SERIALIZER", serializer);
		Map map = new HashMap();
		try {
			DistributedTransactionManagerUtil.executeCommand(transId, command, false);
			map.put(Constants.STATUS_KEY, Constants.STATUS_OK);
			map.put(Constants.RESULT_KEY, new RpcResult("success"));
		}catch(Throwable e) {
			map.put(Constants.STATUS_KEY, Constants.STATUS_SERVICE_EXEC_ERROR);
			String errorMsg = "执行分布式事务" + command + "时出错！";
			if(e.getMessage() != null) {
				errorMsg += e.getMessage();
			}
			map.put(Constants.ERROR_MSG, errorMsg);
		}
		res.setBody(map);
		return res;
	}
	
	private Long getMsgId(Message msg){		
		// The "ID" header is tried before "id"; if neither holds a number, including both being
		// absent, the NumberFormatException is logged and rethrown out of caught.
		String id = msg.getHeader("ID");
		if(id == null){
			id = msg.getHeader("id");
		}
		try{
			return Long.parseLong(id);
		}catch(NumberFormatException e){
			logger.error("出现异常：", e);
			throw e;
		}
	}

}
