/*
 * Callback pair that delivers a total after spending money, or a failure message.
 */
package com.lorlador;

public interface SpendMoneyListener {
	
	public void  spendMoneySuccess(long total);
	public void spendMoneyFailed(String message);
}
