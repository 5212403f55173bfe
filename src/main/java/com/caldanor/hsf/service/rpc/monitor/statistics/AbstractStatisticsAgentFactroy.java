/*
 * Caches one StatisticsAgent per URL identity string and creates it through the subclass on first
 * request.
 */
package com.caldanor.hsf.service.rpc.monitor.statistics;

import com.caldanor.hsf.service.common.URL;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractStatisticsAgentFactroy extends StatisticsAgentFactory {
	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * The lock and map are static, so every subclass instance shares one cache.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();
	private static final Map<String, StatisticsAgent> STATISTICS = new ConcurrentHashMap<String, StatisticsAgent>();

	/**
	 * The whole lookup and creation runs under the lock, so concurrent requests for a new key
	 * create only one agent. A null from createAgent caches nothing and throws
	 * IllegalStateException, which lets a later call try again.
	 */
	public StatisticsAgent getAgent(URL url){
		LOCK.lock();
		try{
			String uri = url.toIdentityString();
			StatisticsAgent statistics = STATISTICS.get(uri);
			if (statistics != null) {
				return statistics;
			}
			statistics = createAgent(url);
			if (statistics != null) {
				STATISTICS.put(uri, statistics);
				return statistics;
			}
			throw new IllegalStateException("Can not create statistics " + url);
		}finally{
			LOCK.unlock();
		}
	}

	protected abstract StatisticsAgent createAgent(URL url);
}
