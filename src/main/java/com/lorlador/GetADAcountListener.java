/*
 * Callback pair that delivers a currency name and amount, or a failure message.
 */
package com.lorlador;

public interface GetADAcountListener {
	 public void getADAcountFailed(String message);
	 public void getADAcountSuccessed(String currencyName,long money);
}
