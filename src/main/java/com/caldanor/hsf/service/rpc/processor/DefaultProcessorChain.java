/*
 * Keeps named processors in a doubly linked list with head and tail pointers, plus a name-to-node
 * map for lookup by name. The methods treat an empty map as an empty chain. The add methods splice
 * a new node next to an existing one. process() passes a message through every processor in turn,
 * each taking the previous one's output, from head to tail or from tail to head depending on the
 * flag given at construction. Lookup by processor walks the list comparing references.
 */
package com.caldanor.hsf.service.rpc.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public  class DefaultProcessorChain implements ProcessorChain {

	private DefaultProcessorChainContext head = null;
	private DefaultProcessorChainContext tail = null;
	
	/**
	 * Every add puts its new node here, and the empty checks throughout test this map rather than
	 * head.
	 */
	private final Map<String, DefaultProcessorChainContext> name2ctx = new HashMap<String, DefaultProcessorChainContext>();
	
	/**
	 * True makes process() run head to tail; false makes it run tail to head.
	 */
	private final boolean isSeqenceChain;
	
	public DefaultProcessorChain(boolean isSeqenceChain) {
		this.isSeqenceChain = isSeqenceChain;
	}
	


	@Override
	public void addAfter(String baseName, String name, Processor processor) {
		// An unknown baseName throws NoSuchElementException before anything is changed.
		DefaultProcessorChainContext ctx = getContextOrDie(baseName);
		
		// Appending after the tail goes through addLast so the tail pointer moves; the else branch
		// can rely on ctx having a successor.
		if(ctx==tail) {
			this.addLast(name, processor);
		}else {
			// The successor is relinked before ctx.setNext, because afterwards ctx.getNext() would
			// return the new node instead.
			DefaultProcessorChainContext newCtx = new DefaultProcessorChainContext(ctx, ctx.getNext(), name , processor);
			ctx.getNext().setPre(newCtx);
			ctx.setNext(newCtx);
			
			name2ctx.put(name, newCtx);
		}
	}

	@Override
	public void addBefore(String baseName, String name, Processor processor) {
		DefaultProcessorChainContext ctx = getContextOrDie(baseName);
		
		// Inserting before the head goes through addFirst so the head pointer moves; the else
		// branch can rely on ctx having a predecessor.
		if(ctx==head) {
			this.addFirst(name, processor);
		}else {
			DefaultProcessorChainContext newCtx = new DefaultProcessorChainContext(ctx.getPre(), ctx, name , processor);
			// The predecessor is relinked before ctx.setPre, because afterwards ctx.getPre() would
			// return the new node.
			ctx.getPre().setNext(newCtx);
			ctx.setPre(newCtx);
			
			name2ctx.put(name, newCtx);
		}
	}

	@Override
	public void addFirst(String name, Processor processor) {
		// The first node of an empty chain becomes both head and tail through init.
		if(name2ctx.isEmpty()) {
			init(name,processor);
		}else {
			DefaultProcessorChainContext oldHead = head;
			DefaultProcessorChainContext newHead = new DefaultProcessorChainContext( null, oldHead, name, processor);
			
			oldHead.setPre(newHead);
			head = newHead;
			
			name2ctx.put(name, newHead);
		}

	}

	@Override
	public void addLast(String name, Processor processor) {
		if(name2ctx.isEmpty()) {
			init(name,processor);
		}else {
			DefaultProcessorChainContext oldTail = tail;
			DefaultProcessorChainContext newTail = new DefaultProcessorChainContext( oldTail, null, name, processor);
			
			oldTail.setNext(newTail);
			tail = newTail;
			
			name2ctx.put(name, newTail);
		}
	}

	@Override
	public Processor get(String name) {
		DefaultProcessorChainContext ctx = name2ctx.get(name);
		if(ctx==null) return null;
		return ctx.getProcessor();
	}

	@Override
	public Processor getFirst() {
		DefaultProcessorChainContext ctx = head;
		if(ctx==null) return null;
		return ctx.getProcessor();
	}

	@Override
	public Processor getLast() {
		DefaultProcessorChainContext ctx = tail;
		if(ctx==null) return null;
		return ctx.getProcessor();
	}

	/**
	 * Finds the node by reference and throws NoSuchElementException if the processor is not in the
	 * chain.
	 */
	public void remove(Processor processor) {
		remove(getContextOrDie(processor));
	}

	/**
	 * Throws NoSuchElementException for an unknown name; otherwise it returns the processor that
	 * was unlinked.
	 */
	public Processor remove(String name) {
		return remove(getContextOrDie(name)).getProcessor();
	}

	@Override
	public Processor removeFirst() {
		if(name2ctx.isEmpty()) {
			throw new NoSuchElementException();
		}
		
		DefaultProcessorChainContext oldHead = head;
		if(oldHead==null) {
			throw new NoSuchElementException();
		}
		
		// A head with no successor is the only node, so both ends and the whole map are cleared.
		if(oldHead.getNext()==null) {
			tail = null;
			head = null;
			name2ctx.clear();
		}else {
			// The successor becomes the head, and its back link is cut so the old head is no
			// longer reachable from the list.
			head = (DefaultProcessorChainContext) oldHead.getNext();
			oldHead.getNext().setPre(null);
			
			name2ctx.remove(oldHead.getName());
		}
		
		return oldHead.getProcessor();
	}

	@Override
	public Processor removeLast() {
		if(name2ctx.isEmpty()) {
			throw new NoSuchElementException();
		}
		
		DefaultProcessorChainContext oldTail = tail;
		if(oldTail==null) {
			throw new NoSuchElementException();
		}
		
		// A tail with no predecessor is the only node, so the chain empties completely.
		if(oldTail.getPre()==null) {
			tail = null;
			head = null;
			name2ctx.clear();
		}else {
			tail = (DefaultProcessorChainContext) oldTail.getPre();
			oldTail.getPre().setNext(null);
			
			name2ctx.remove(oldTail.getName());
		}
		
		return oldTail.getProcessor();
	}

	@Override
	public List<String> getNames() {
		List<String> list = new ArrayList<String>();
		
		// This check is needed because the do-while below dereferences head before it tests for
		// null.
		if(name2ctx.isEmpty()) {
			return list;
		}

		ProcessorChainContext ctx = head;
		do {
			list.add(ctx.getName());
			ctx = ctx.getNext();
		} while (ctx != null);
		
		return list;
	}

	@Override
	public Map<String, Processor> toMap() {
		// LinkedHashMap keeps the chain order, head first, in the returned map.
		Map<String, Processor> map = new LinkedHashMap<String, Processor>();
		
		if(name2ctx.isEmpty()) {
			return map;
		}

		ProcessorChainContext ctx = head;
		do {
			map.put(ctx.getName(), ctx.getProcessor());
			ctx = ctx.getNext();
		} while (ctx != null);
		
		return map;
	}

	/**
	 * Resets the chain to a single node that is both head and tail; clearing the map first drops
	 * any stale entries.
	 */
	private void init(String name, Processor processor) {
		DefaultProcessorChainContext ctx = new DefaultProcessorChainContext( null, null, name, processor);
		
		tail = ctx;
		head = ctx;
		
		name2ctx.clear();
		name2ctx.put(name, ctx);
	}




	@Override
	public ProcessorChainContext getContext(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }

        // Returns null for an unknown name; getContextOrDie turns that null into an exception.
        return name2ctx.get(name);
	}
	
	private DefaultProcessorChainContext getContextOrDie(String name) {
		DefaultProcessorChainContext ctx = (DefaultProcessorChainContext) getContext(name);
		if (ctx == null) {
			throw new NoSuchElementException(name);
		} else {
			return ctx;
		}
	}
	
	private DefaultProcessorChainContext getContextOrDie(Processor processor) {
		DefaultProcessorChainContext ctx = (DefaultProcessorChainContext) getContext(processor);
		if (ctx == null) {
			// The message uses the class name because a processor carries no name of its own.
			throw new NoSuchElementException(processor.getClass().getName());
		} else {
			return ctx;
		}
	}

	@Override
	public ProcessorChainContext getContext(Processor processor) {
        if (processor == null) {
            throw new NullPointerException("processor");
        }

		if(name2ctx.isEmpty()) {
			return null;
		}

		ProcessorChainContext ctx = head;
		do {
			// The comparison is by reference, so an equal but distinct processor is not found; the
			// first match from the head wins.
			if(ctx.getProcessor()==processor) {
				return ctx;
			}
			ctx = ctx.getNext();
		} while (ctx != null);
		
		return null;
	}

	private DefaultProcessorChainContext remove(DefaultProcessorChainContext ctx) {
		// When head equals tail the chain has one node, which must be ctx since ctx was just found
		// in it, so everything is cleared.
		if (head == tail) {
			tail = null;
			head = null;
			
			name2ctx.clear();
		}else if (ctx == head) {
			// End nodes go through removeFirst or removeLast so the head or tail pointer moves.
			removeFirst();
		}else if (ctx == tail) {
			removeLast();
		}else {
			// A middle node has both neighbours, so prev and next are non-null here.
			ProcessorChainContext prev = ctx.getPre();
			ProcessorChainContext next = ctx.getNext();
			prev.setNext(next);
			next.setPre(prev);
			
			name2ctx.remove(ctx.getName());
		}
		
		return ctx;
	}

	@Override
	public Object process(Object message) {
		// An empty chain returns the message unchanged.
		if(name2ctx.isEmpty()) {
			return message;
		}
		
		/*
		 * 判断链条的顺序，isSeqenceChain为true时从头到尾处理，否则从尾到头处理
		 */
		if(isSeqenceChain) {
			ProcessorChainContext ctx = head;
			do {
				
				Processor p = ctx.getProcessor();
				// Each processor's result becomes the next processor's input; with A then B, the
				// result is B.process(A.process(m)).
				message = p.process(message);

				ctx = ctx.getNext();
			} while (ctx != null);
		}else {
			ProcessorChainContext ctx = tail;
			do {
				Processor p = ctx.getProcessor();
				// Walking back from the tail, the same A then B chain returns
				// A.process(B.process(m)).
				message = p.process(message);

				ctx = ctx.getPre();
			} while (ctx != null);
			
		}

	
		return message;
	}


	/**
	 * List node; pre is null at the head and next is null at the tail.
	 */
	private class DefaultProcessorChainContext implements ProcessorChainContext {

		private ProcessorChainContext pre = null;
		private ProcessorChainContext next = null;
		private String name = null;
		private Processor processor = null;
		
		
		public DefaultProcessorChainContext(ProcessorChainContext pre, ProcessorChainContext next, String name,
				Processor processor) {
			super();
			this.pre = pre;
			this.next = next;
			this.name = name;
			this.processor = processor;
		}

		public ProcessorChainContext getPre() {
			return pre;
		}

		public void setPre(ProcessorChainContext pre) {
			this.pre = pre;
		}

		public ProcessorChainContext getNext() {
			return next;
		}

		public void setNext(ProcessorChainContext next) {
			this.next = next;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Processor getProcessor() {
			return processor;
		}

		public void setProcessor(Processor processor) {
			this.processor = processor;
		}
		
		
	}
}
