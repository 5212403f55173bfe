/*
 * Registers an exported invoker in ServiceMgr under its service key when constructed and removes
 * that entry on unexport, which is how the HTTP request handler finds the invoker to call.
 */
package com.caldanor.hsf.service.rpc.protocol.http;

import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.protocol.AbstractExporter;

public class HttpExporter extends AbstractExporter
{
    public HttpExporter(Invoker invoker, String key)
    {
        super(invoker, key);
        ServiceMgr.addExportService(key, this);
    }

    public void unexport()
    {
        super.unexport();
        ServiceMgr.removeExportService(serviceKey);
    }

}
