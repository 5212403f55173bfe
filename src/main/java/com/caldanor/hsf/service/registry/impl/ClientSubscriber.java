/*
 * Pushes a given address list for one service key straight to the local listeners held by every
 * configured registry. It loads the registry URLs and gets the registry object for each one
 * through RegistryImpl.getRegistry. It then reads that registry's live subscribed map and hands
 * every matching listener the same SimpleNotification, which carries the list.
 */
package com.caldanor.hsf.service.registry.impl;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.registry.RegistryAgent;
import com.caldanor.hsf.service.rpc.bootstrap.RegistryLoader;
import com.caldanor.hsf.service.rpc.notify.NotificationListener;
import com.caldanor.hsf.service.rpc.notify.SimpleNotification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class ClientSubscriber implements IClientSubscriber
{
    public void flushServiceUrls(String serviceKey, List<URL> urls)
    {
        RegistryLoader registryLoader = new RegistryLoader();
        
        List<URL> registryUrls = registryLoader.loadRegistries();
        
        // If no registry URL is loaded, whether the result is null or empty, no listener is told.
        if (null == registryUrls || registryUrls.size() <= 0)
        {
            return;
        }
        
        for (URL registryURL : registryUrls)
        {
            RegistryAgent registry = RegistryImpl.getRegistry(registryURL);
            
            // Every registry must be a FailbackAgent, since any other RegistryAgent type makes
            // this cast throw ClassCastException; the map read here is the live one, not a copy.
            ConcurrentMap<String, NotificationListener> listeners = ((FailbackAgent) registry).getSubscribed();
            
            // One notification object is built per registry and shared by all of that registry's
            // matching listeners.
            SimpleNotification notification = new SimpleNotification();
            notification.setData(urls);
            
            // Keys are full URL strings: each listener of this service key is told, and a registry
            // without one is skipped.
            for (Map.Entry<String, NotificationListener> entry : listeners.entrySet())
            {
                if (serviceKey.equals(URL.valueOf(entry.getKey()).getServiceKey()))
                    entry.getValue().handleNotification(notification);
            }
        }
    }
}
