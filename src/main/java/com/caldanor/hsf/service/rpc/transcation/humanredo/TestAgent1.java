/*
 * Replays the stored failure with id "0" once through the factory's agent.
 */
package com.caldanor.hsf.service.rpc.transcation.humanredo;

public class TestAgent1 {

	public static void main(String[] args) {
		for (int i = 0; i < 1; i++) {
			FailureMgrFactory.getInstance().getFailureMgrAgent().redo(String.valueOf(i));
		}
	}
}
