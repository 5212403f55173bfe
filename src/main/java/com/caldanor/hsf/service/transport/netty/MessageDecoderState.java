package com.caldanor.hsf.service.transport.netty;

/**
 * 消息解码类状态类
 * 
 */
public enum MessageDecoderState {
	READ_HEADER_LENGTH,//读头长度
	READ_HEADER,//读头
	READ_BODY_LENGTH,//读消息体长度
	READ_BODY//读消息体
}
