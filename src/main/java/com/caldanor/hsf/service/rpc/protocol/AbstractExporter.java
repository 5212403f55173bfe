/*
 * Base exporter that holds the service invoker and its key. The constructor rejects a null invoker
 * or one with no URL. unexport destroys the invoker once and throws on any later call.
 */
package com.caldanor.hsf.service.rpc.protocol;

import com.caldanor.hsf.service.rpc.Invoker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exporter内部抽象实现。
 *
 */
public abstract class AbstractExporter implements Exporter {
    /**
     * logger对象
     */
    protected final Log logger = LogFactory.getLog(getClass());
    /**
     * Invoker对象。
     */
    private final Invoker invoker;
    /**
     * Exporter对应的serviceKey
     */
    protected final String serviceKey;

    /**
     * Set only after the invoker has been destroyed; volatile so a value written by one thread is
     * seen by the others.
     */
    private volatile boolean unexported = false;

    public AbstractExporter(Invoker invoker, String serviceKey) {
        if (invoker == null) {
            throw new IllegalStateException("service invoker == null");
        }
        if (invoker.getUrl() == null) {
            throw new IllegalStateException("service url == null");
        }
        this.invoker = invoker;
        this.serviceKey = serviceKey;
    }

    public Invoker getInvoker() {
        return invoker;
    }

    /**
     * 注销服务
     */
    public void unexport() {
        if (unexported) {
            throw new IllegalStateException("The exporter " + this + " unexported!");
        }
        // If destroy throws, the flag stays false and a later unexport will try again.
        getInvoker().destroy();
        unexported = true;
    }

    @Override
    public String toString() {
        return getInvoker().toString();
    }

    public String getServiceKey() {
        return serviceKey;
    }
}
