/*
 * Exporter that registers itself in ServiceMgr under its key when constructed and removes that
 * entry on unexport, after the invoker has been destroyed.
 */
package com.caldanor.hsf.service.rpc.protocol.netty;

import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.protocol.AbstractExporter;

/**
 * <p>
 * NettyExporter默认使用netty实现。
 * </p>
 *
 */
public class NettyExporter extends AbstractExporter {

	public NettyExporter(Invoker invoker, String key) {
		super(invoker, key);
		ServiceMgr.addExportService(key, this);
	}

	@Override
	public void unexport() {
		super.unexport();
		ServiceMgr.removeExportService(serviceKey);
	}

}
