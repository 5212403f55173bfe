/*
 * Abstract callback: subclasses put their work in doInDistributedTransaction, and getHasExceptions
 * returns the mutable Boolean flag list itself.
 */
package com.caldanor.hsf.transaction.distributed;

import java.util.ArrayList;
import java.util.List;

public abstract class DistributedTransactionCallback {
	
	private List<Boolean> hasExceptions = new ArrayList<Boolean>();
	
	public List<Boolean> getHasExceptions() {
		return hasExceptions;
	}

	public abstract Object doInDistributedTransaction();
}
