package com.pelvetro.util;

/**
	Callback of <code>MyTimer</code>
*/
public interface IMyTimer {
	/**
		signalled when the timer expires
	*/
	public void timerExpired(MyTimer at);
}
