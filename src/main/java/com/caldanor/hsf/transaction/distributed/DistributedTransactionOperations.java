/*
 * Contract for running a DistributedTransactionCallback, which may fail with
 * DistributedTransactionException.
 */
package com.caldanor.hsf.transaction.distributed;

public interface DistributedTransactionOperations {
	Object execute(DistributedTransactionCallback action)
			throws DistributedTransactionException;
}
