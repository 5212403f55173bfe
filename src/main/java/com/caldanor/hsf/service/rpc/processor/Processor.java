/*
 * One step that turns a message into a new message; a chain feeds each step's result to the next
 * step.
 */
package com.caldanor.hsf.service.rpc.processor;

public interface Processor {

	Object process(Object message);

}
