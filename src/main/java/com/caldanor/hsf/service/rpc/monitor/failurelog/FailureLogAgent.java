/*
 * Holds the process-wide failure-log sink, a FailureLogAgentImpl built when this class
 * initializes.
 */
package com.caldanor.hsf.service.rpc.monitor.failurelog;

import java.util.Map;

public abstract class FailureLogAgent {
	private static FailureLogAgent instance = new FailureLogAgentImpl();

	public abstract void storeFailure(Map<String, Object> failureMap);
	
	public static FailureLogAgent getInstance() {
		return instance;
	}
}
