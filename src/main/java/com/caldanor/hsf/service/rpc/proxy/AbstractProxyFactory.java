/*
 * Adds no members; proxy factories extend it to implement ProxyFactory.
 */
package com.caldanor.hsf.service.rpc.proxy;

public abstract class AbstractProxyFactory implements ProxyFactory {

}
