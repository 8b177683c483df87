/*
 * Callback pair that delivers a new total after giving money, or a failure message.
 */
package com.lorlador;

public interface GiveMoneyListener {
	
	public void giveMoneySuccess(long total);
	public void giveMoneyFailed(String message);

}
