/*
 * Writes statistics straight to a database: store pulls counters from the URL's parameters,
 * derives average elapsed time and throughput, and packs everything into a map keyed by the names
 * StatisticsMgrJdbcDao reads, which then inserts one row. The single instance is built during
 * class initialization, so statistics.interval is read once.
 */
package com.caldanor.hsf.service.rpc.transcation.statisticsredo;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.common.utils.UUIDGenerator;
import com.caldanor.hsf.service.rpc.transcation.humanredo.DBFailureMgrAgent;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBStatisticsMgrAgentImpl extends AbstractStatisticsMgrAgent {

	protected Log logger = LogFactory.getLog(DBFailureMgrAgent.class);

	private UUIDGenerator INVOKE_ID = new UUIDGenerator();
	StatisticsMgrJdbcDao statisticsMgrDao = new StatisticsMgrJdbcDao();
	/**
	 * 每隔一段时间打印一次调用次数、最快响应时间，其中成功、失败值表示上一次以来汇总。
	 */
	private long interval = DEFAULT_INTERVAL;

	private static DBStatisticsMgrAgentImpl instance = new DBStatisticsMgrAgentImpl();

	private DBStatisticsMgrAgentImpl() {
		String intervalText = ServiceConfigUtils.getString("statistics.interval");
		if (intervalText != null && !"".equals(intervalText)) {
			try {
				// A non-numeric value is logged and the five-minute default is kept.
				interval = Long.parseLong(intervalText);
			} catch (NumberFormatException nfe) {
				logger.error("参数配置非法，statistics.interval不是有效数字：" + intervalText);
			}
		}

		if (logger.isInfoEnabled()) {
			logger.info("直连数据库存储");
		}
	}

	public static DBStatisticsMgrAgentImpl getInstance() {
		return instance;
	}

	@Override
	public void store(URL url) {
		String application = url.getParameter("application");
		String service = url.getParameter("interface");
		String method = url.getParameter("method");
		String version = url.getParameter("version");
		String consumer = url.getParameter("consumer");
		String provider = url.getParameter("provider");
		String maxElapsed = url.getParameter("max.elapsed");
		String maxConcurrent = url.getParameter("max.concurrent");
		String success = url.getParameter("success");
		String failure = url.getParameter("failure");
		String timestamp = url.getParameter("timestamp");
		String elapsed = url.getParameter("elapsed");
		// This local interval is the reporting period carried in the URL and shadows the
		// configured field; both throughput and the stored interval are based on it.
		String interval = url.getParameter("interval");

		if (version == null) {
			version = "1.0";
		}
		double elapsedAver = average(elapsed, success, failure);
		double throughput = calculate(interval, success, failure);
		BigDecimal elapsedAverBD = new BigDecimal(elapsedAver);
		// Both figures are rounded half-up to three decimals, e.g. an average of 3800 / 3770 =
		// 1.00796... ms becomes 1.008.
		elapsedAverBD = elapsedAverBD.setScale(3, BigDecimal.ROUND_HALF_UP);

		BigDecimal throughputBD = new BigDecimal(throughput);
		throughputBD = throughputBD.setScale(3, BigDecimal.ROUND_HALF_UP);

		Map<String, Object> map = new HashMap<String, Object>();

		map.put("id", INVOKE_ID.getNextSeqId());
		map.put("application", application);
		map.put("serviceName", service);
		map.put("method", method);
		map.put("version", version);
		map.put("consumer", consumer);
		map.put("provider", provider);
		// The counters are parsed with Integer.valueOf, so a missing or non-numeric one throws and
		// no row is inserted.
		map.put("maxElapsed", Integer.valueOf(maxElapsed));
		map.put("maxConcurrent", Integer.valueOf(maxConcurrent));
		map.put("success", Integer.valueOf(success));
		map.put("failure", Integer.valueOf(failure));
		map.put("timestamp", formate(timestamp));
		map.put("elapsed", elapsedAverBD);
		map.put("throughput", throughputBD);
		// Stored in whole seconds by integer division: an interval of 2000 ms becomes 2, and 2500
		// also becomes 2.
		map.put("interval", Integer.valueOf(interval) / 1000);
		statisticsMgrDao.insert(map);
	}

	/**
	 * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the JVM's default time zone; a new
	 * SimpleDateFormat per call means no formatter is shared between threads.
	 */
	private static String formate(String timestamp) {
		long millis = Long.parseLong(timestamp);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(millis));
	}

	// successElapse，successCount，failureCount
	private static double average(String elapsed, String success, String failure) {
		long elapsedL = Long.parseLong(elapsed);
		long successL = Long.parseLong(success);
		long failureL = Long.parseLong(failure);
		// With no calls the average is 0 instead of a division by zero; otherwise, e.g., 3800 ms
		// over 1332 successes and 2438 failures gives about 1.008.
		if (successL + failureL == 0)
			return 0;
		return (double) elapsedL / (successL + failureL);
	}

	//interval,success,failure
	private double calculate(String interval, String success, String failure) {
		// Calls per second over the reporting period, with the interval first truncated to whole
		// seconds: an interval of 2000 and 3770 calls give seconds = 2 and a throughput of 1885.0.
		long seconds = Long.parseLong(interval) / 1000L;
		long successL = Long.parseLong(success);
		long failureL = Long.parseLong(failure);
		return ((double) (successL + failureL)) / seconds;
	}

	@Override
	public long getInterval() {
		return interval;
	}

}
