/*
 * Callback pair that delivers a currency name and original total, or a failure message.
 */
package com.lorlador;

public interface GetTotalMoneyListener {
	
	public void getTotalMoneyFailed(String message);
	public void getTotalMoneySuccessed(String currencyName,long origTotalMoney);

}
