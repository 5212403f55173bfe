/*
 * Remote contract that takes one batch of failure maps per storeFailure call.
 */
package com.caldanor.hsf.service.rpc.monitor.failurelog;

import java.util.List;
import java.util.Map;

public interface FailureLogService {
	public void storeFailure(List<Map<String,Object>> failureList);
}
