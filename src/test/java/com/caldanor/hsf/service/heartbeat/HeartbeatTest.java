/*
 * With isHeartbeat on, a consumer connection to a Netty server must receive heartbeat requests and
 * answers. The server handler records the service and the answer status of each request it serves.
 * ServiceHeartBeater is then checked against a live port and a port with nothing bound.
 */
package com.caldanor.hsf.service.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.caldanor.hsf.demo.EchoService;
import com.caldanor.hsf.demo.LocalConfig;
import com.caldanor.hsf.demo.TestSettings;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;
import com.caldanor.hsf.service.rpc.exchange.MessageExchanger;
import com.caldanor.hsf.service.rpc.exchange.impl.Request;
import com.caldanor.hsf.service.rpc.exchange.impl.Response;
import com.caldanor.hsf.service.rpc.protocol.netty.NettyServerHandler;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;

/**
 * isHeartbeat=true时定时器对连接发心跳并得到回答；ServiceHeartBeater分辨活的和断的通道
 */
public class HeartbeatTest {

	static {
		// Runs at class load, so the settings are in place before any connection or heartbeat
		// timer exists.
		TestSettings.use("service.host=127.0.0.1\nisHeartbeat=true\n");
	}

	@Test
	public void heartbeatsAreAnsweredAndDeadChannelsNoticed() throws Exception {
		// Written by the server's handler thread and read by the test thread.
		final List<String> answers = new CopyOnWriteArrayList<String>();
		int port = NetUtils.getAvailablePort();
		// 服务端即NettyProtocol所用的处理类，只多记下每个请求的服务名和回答的状态
		MessageExchanger.bind(new URL("netty", "127.0.0.1", port), new NettyServerHandler() {
			// Delegates the real reply, then records "service=status" from the request and
			// response bodies.
			public Response reply(PigeonChannel channel, Request request) {
				Response res = super.reply(channel, request);
				answers.add(((Map<?, ?>) request.getBody()).get("service") + "=" + ((Map<?, ?>) res.getBody()).get("status"));
				return res;
			}
		});
		// Creating the reference opens the connection that the timer beats.
		ServiceConfig config = LocalConfig.of("HeartbeatTest.echo", port);
		new ServiceReference(config).get(EchoService.class);

		// 定时器每60秒一轮：打断它的等待，让它对刚建立的连接马上发一轮
		Thread timer = null;
		// Finds the timer thread by name. If it is absent, timer stays null and interrupt throws
		// NullPointerException.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("ChannelHeartBeaterTimer".equals(t.getName())) {
				timer = t;
			}
		}
		// Interrupts the timer every 100 ms, up to 50 times, until the first answer is recorded.
		for (int i = 0; i < 50 && answers.isEmpty(); i++) {
			timer.interrupt();
			Thread.sleep(100);
		}
		// The first recorded request is a heartbeat, and it was answered with status 200.
		assertEquals("HeartbeatService=200", answers.get(0));

		ServiceHeartBeater beater = new ServiceHeartBeater();
		URL live = new URL("netty", "127.0.0.1", port);
		// A free port with no server bound, so probes to it fail.
		URL dead = new URL("netty", "127.0.0.1", NetUtils.getAvailablePort());
		// The second argument is the status held before. A non-null result means the probe
		// disagrees with it: the live URL changes from false but not from true, and the dead URL
		// the reverse.
		assertNotNull(beater.beatStatusChangedForURL(live, false));
		assertNull(beater.beatStatusChangedForURL(live, true));
		assertNotNull(beater.beatStatusChangedForURL(dead, true));
		assertNull(beater.beatStatusChangedForURL(dead, false));
	}
}
