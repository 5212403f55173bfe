/*
 * Checked exception for distributed transaction failures, carrying a message and optionally the
 * first underlying cause.
 */
package com.caldanor.hsf.transaction.distributed;

/**
 * 分布式事务执行出错
 */
public class DistributedTransactionException extends Exception {

	private static final long serialVersionUID = -2915741021930532715L;

	public DistributedTransactionException(String message) {
		super(message);
	}

	public DistributedTransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
