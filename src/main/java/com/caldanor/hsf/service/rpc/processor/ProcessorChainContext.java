/*
 * Node view of one chain entry: its name, its processor, and mutable links to the entries on
 * either side.
 */
package com.caldanor.hsf.service.rpc.processor;

public interface ProcessorChainContext {

	String getName();
	Processor getProcessor();
	
	ProcessorChainContext getPre();
	void setPre(ProcessorChainContext pre);
	
	ProcessorChainContext getNext();
	void setNext(ProcessorChainContext next);
	

}
