/*
 * Wraps one arbitrary object as a Notification; the one-argument constructor and the setter reject
 * null, but the no-argument constructor leaves data null.
 */
package com.caldanor.hsf.service.rpc.notify;

public class SimpleNotification implements Notification {
	
	private static final long serialVersionUID = 6639295121496316285L;

	public SimpleNotification(Object o) {
		if(o==null) {
			throw new NullPointerException("通知内容为空");
		}
		this.data = o;
	}
	
	public SimpleNotification() {
		
	}

	private Object data = null;
	
	
	public Object getData() {
		return data;
	}
	
	public void setData(Object o) {
		if(o==null) {
			throw new NullPointerException("通知内容为空");
		}
		this.data = o;
	}

	@Override
	public String toString() {
		// Covers the null data left by the no-argument constructor, giving an empty string.
		if(data==null) return "";
		return data.toString();
	}

}
