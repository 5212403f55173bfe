/*
 * Contract for pushing a new address list to a service key's listeners.
 */
package com.caldanor.hsf.service.registry.impl;

import com.caldanor.hsf.service.common.URL;

import java.util.List;

public interface IClientSubscriber {
  public void flushServiceUrls(String serviceKey, List<URL> urls);
}
