/*
 * Base for agents that persist one statistics URL per store call and report, in milliseconds, how
 * often that should happen. DEFAULT_INTERVAL is 5 * 60 * 1000 = 300000 ms, five minutes; both
 * agents here start from it and replace it with a parsable statistics.interval setting.
 */
package com.caldanor.hsf.service.rpc.transcation.statisticsredo;

import com.caldanor.hsf.service.common.URL;

public abstract class AbstractStatisticsMgrAgent {
	/**默认存储统计信息时间间隔，任意时间间隔*/
	protected long DEFAULT_INTERVAL = 5 * 60 * 1000;

	/**
	 * 存储统计信息
	 * @param url
	 */
	 public abstract void store(URL url);
	 /**
	  * 间隔时间 ，毫秒为单位，定义url<br/>
	  * 每隔一段时间打印一次调用次数、最快响应时间，其中成功、失败值表示上一次以来汇总。<br/>
	  * hsf.statistics://service.demo.consumer
	  * .hsf/com.demo?refer=service.demo.consumer.
	  * hsf&service.demo.provider.
	  * hsf&pid=4616&controlMaxCount=0&controlMaxInterval=120000&
	  * controlMaxEnable=0&controlMinCount=0&degrade=0&size=88&constructor=0&
	  * timestamp=1415845852303&interval=2000&interface=com.demo&
	  * thebiggestrt=2&failure=2438&version=0.0&application=service.demo.consumer&
	  * switchStatistics=1&statistics=1&max.elapsed=11&controlMinType=0&
	  * enableFailMockReturn=0&success=1332&max.concurrent=190&timeout=1000&
	  * generic=false&average=1.0085&count=3770&failureLongtime=1342&max
	  * .concurrent.count=230&id=com.demo&
	  * controlStatus=0&controlMinEnable=0&min.elapsed=4
	*/
	 
	 public abstract long getInterval();
}
