/*
 * Keeps a per-thread map of arbitrary key/value pairs behind static accessors, so values put on
 * one thread are not visible on others. Each thread's map is created by initialValue on first
 * access, and clear discards it so that the next access starts empty. init stores the servlet
 * context in the same map under KEY_SERVLET_CONTEXT.
 */
package com.caldanor.hsf.service.common.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApplicationContext {
	
    private static class OurContext extends ThreadLocal<Map> {
        @Override
        protected Map initialValue() {
            return new HashMap();
        }
    }
	private static Log log = LogFactory.getLog(ApplicationContext.class);

	public static final String KEY_SERVLET_CONTEXT = "javax.servlet.ServletContext";

	private static OurContext context = new OurContext();

	public static Set keys() {
		return context.get().keySet();
	}

	public static Object get(Object key) {
		return context.get().get(key);
	}

	public static void put(Object key, Object value) {
		context.get().put(key,value);
	}
	
	/**
	 * Call this when a pooled thread finishes its work; otherwise its entries stay visible to the
	 * next task run on that thread.
	 */
	public static void clear(){
		context.remove();
	}
	
	public static ServletContext getServletContext(){
		return (ServletContext)get(KEY_SERVLET_CONTEXT);
	}
	
	public static void init(ServletContext sc){
		put(KEY_SERVLET_CONTEXT, sc);
	}
	/**
	 * Returns the ThreadLocal itself, not the current thread's map, so callers must call get() to
	 * reach the entries.
	 */
	public static OurContext getAllContextParameter(){
		return context;
	}
	/**
	 * Arguments come as value then name, the reverse of put.
	 */
	public static void setContextParameter(Object obj,String name){
		context.get().put(name,obj);
	}
	public static Object getContextParameter(String parameterName){
		return context.get().get(parameterName);
		}

	/**
	 * Copies entries into the current thread's map. Every key must be a String or the cast throws,
	 * and any entries already copied stay in the map.
	 */
	public static void addAllContextParameter(HashMap map){
		java.util.Set keySet=map.keySet();
		Iterator i=keySet.iterator();
		while(i.hasNext()){
		String key=	(String)i.next();
		Object value=map.get(key);
		context.get().put(key,value);
		}
	}
		
}
