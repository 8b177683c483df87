/*
 * Callback pair that delivers a user id and amount after setting the total, or a failure message.
 */
package com.lorlador;

public interface SetTotalMoneyListener {
	
	 public void setTotalMoneyFailed(String message);
	 public void setTotalMoneySuccessed(String userId,long money);

}
