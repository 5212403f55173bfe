/*
 * Ordered, named collection of processors that is itself a Processor, so one chain can sit inside
 * another chain. Processors can be added at either end or next to a named one, removed, and looked
 * up by name or by instance. getNames and toMap report the current order.
 */
package com.caldanor.hsf.service.rpc.processor;

import java.util.List;
import java.util.Map;

public interface ProcessorChain extends Processor{

	
	
	void addFirst(String name, Processor processor);
    void addLast(String name, Processor processor);
    void addBefore(String baseName, String name, Processor processor);
    void addAfter(String baseName, String name, Processor processor);
    void remove(Processor processor);
    Processor remove(String name);
    Processor removeFirst();
    Processor removeLast();
    
    Processor getFirst();
    Processor getLast();
    Processor get(String name);
    ProcessorChainContext getContext(String name);
    ProcessorChainContext getContext(Processor processor);
    
    
    List<String> getNames();
    
    Map<String, Processor> toMap();
}
