/*
 * Configuration keys for the transport layer, each paired with a DEFAULT_ value used when the key
 * is absent. The RabbitMQ section splits into client, server, broadcast, reply-queue and
 * correlation-id groups.
 */
package com.caldanor.hsf.service.transport;

public class Constants {

	/**
	 * For example, 4 available processors give 4 * 2 + 1 = 9 threads. The value is fixed when the
	 * class initialises.
	 */
	public static final int DEFAULT_IO_THREADS = Runtime.getRuntime().availableProcessors() * 2 + 1;
	public static final String SERIALIZATION_KEY = "serialization";
	public static final String DEFAULT_SERIALIZATION = "hessian";

	/************************************************************
	 * RabbitMQ传输协议相关的配置
	 ************************************************************/

	/************ 客户端相关配置 **************/
	public static final String RABBITMQ_CLIENT_EXCHANGE_KEY = "rabbitmq.client.exchange";
	/**
	 * Each *_KEY names a URL or config parameter, and the matching DEFAULT_ constant is its
	 * fallback value.
	 */
	public static final String DEFAULT_RABBITMQ_CLIENT_EXCHANGE = "loushang.client.exchange";

	public static final String RABBITMQ_CLIENT_EXCHANGE_TYPE_KEY = "rabbitmq.client.exchange.type";
	/**
	 * A direct exchange delivers a message only to queues bound with exactly the same routing key.
	 */
	public static final String DEFAULT_RABBITMQ_CLIENT_EXCHANGE_TYPE = "direct";

	public static final String RABBITMQ_CLIENT_QUEUE_KEY = "rabbitmq.client.queue";
	/**
	 * The client default queue name is the same as the server default at
	 * DEFAULT_RABBITMQ_SERVER_QUEUE, so with defaults both sides use one queue.
	 */
	public static final String DEFAULT_RABBITMQ_CLIENT_QUEUE = "loushang.queue";

	public static final String RABBITMQ_CLIENT_ROUTINGKEY_KEY = "rabbitmq.client.routingkey";
	public static final String DEFAULT_RABBITMQ_CLIENT_ROUTINGKEY = "loushang.client.routing";

	public static final String RABBITMQ_CLIENT_PUBLISHKEY_KEY = "rabbitmq.client.publishkey";
	/**
	 * The default publish key equals the default routing key, so published messages match the
	 * default binding.
	 */
	public static final String DEFAULT_RABBITMQ_CLIENT_PUBLISHKEY = "loushang.client.routing";

	public static final String RABBITMQ_CLIENT_REPLY_QUEUE_KEY = "rabbitmq.client.reply.queue";
	/**
	 * The same name as DEFAULT_RABBITMQ_SERVER_REPLY_QUEUE.
	 */
	public static final String DEFAULT_RABBITMQ_CLIENT_REPLY_QUEUE = "loushang.reply.queue";

	/************ 服务端相关配置 **************/
	public static final String RABBITMQ_SERVER_EXCHANGE_KEY = "rabbitmq.server.exchange";
	public static final String DEFAULT_RABBITMQ_SERVER_EXCHANGE = "loushang.server.exchange";

	public static final String RABBITMQ_SERVER_EXCHANGE_TYPE_KEY = "rabbitmq.server.exchange.type";
	public static final String DEFAULT_RABBITMQ_SERVER_EXCHANGE_TYPE = "direct";

	public static final String RABBITMQ_SERVER_QUEUE_KEY = "rabbitmq.server.queue";
	public static final String DEFAULT_RABBITMQ_SERVER_QUEUE = "loushang.queue";

	public static final String RABBITMQ_SERVER_ROUTINGKEY_KEY = "rabbitmq.server.routingkey";
	public static final String DEFAULT_RABBITMQ_SERVER_ROUTINGKEY = "loushang.server.routing";

	public static final String RABBITMQ_SERVER_PUBLISHKEY_KEY = "rabbitmq.server.publishkey";
	/**
	 * As on the client side, the publish key and the routing key defaults are equal.
	 */
	public static final String DEFAULT_RABBITMQ_SERVER_PUBLISHKEY = "loushang.server.routing";

	/************ 广播相关配置 **************/
	public static final String RABBITMQ_BROADCAST_EXCHANGE_TYPE = "fanout";
	/**
	 * The broadcast values have no *_KEY and cannot be overridden by configuration. A fanout
	 * exchange ignores routing keys and copies each message to every bound queue.
	 */
	public static final String RABBITMQ_BROADCAST_EXCHANGE_NAME = "loushang.broadcast.exchange";
	public static final String RABBITMQ_BROADCAST_ROUTINGKEY = "loushang.broadcast.routing";
	public static final String RABBITMQ_BROADCAST_PUBLISHKEY = "loushang.broadcast.routing";

	/************ 回复服务端调用完毕的队列名 **************/
	public static final String RABBITMQ_SERVER_REPLY_QUEUE_KEY = "rabbitmq.server.reply.queue";
	public static final String DEFAULT_RABBITMQ_SERVER_REPLY_QUEUE = "loushang.reply.queue";

	/************ 消息ID相关配置 **************/
	public static final String RABBITMQ_CLIENT_CORRELATIONID_KEY = "rabbitmq.client.correlationid";
	/**
	 * The correlation-id keys come without defaults.
	 */
	public static final String RABBITMQ_SERVER_CORRELATIONID_KEY = "rabbitmq.server.correlationid";
}
