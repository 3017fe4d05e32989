/*
 * Callback through which a component reports new comment and praise counts to whoever listens.
 */
package com.pelrotia.vantop.common;

public interface CountListener {
	
	void commentsCount(int count);
	
	void praiseCount(int count);
	
}
