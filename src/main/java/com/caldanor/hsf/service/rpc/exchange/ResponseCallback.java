/*
 * Callback registered through ResponseFuture.addCallback, handed the Response in done.
 */
package com.caldanor.hsf.service.rpc.exchange;

import com.caldanor.hsf.service.rpc.exchange.impl.Response;

import java.io.Serializable;

public interface ResponseCallback extends Serializable {

	void done(Response response);

}
