/*
 * Callback pair that delivers server data as a string array, or a failure message.
 */
package com.lorlador;

public interface GetServerDataListener {

	public void getDataFailed(String message);
	public void getDataSuccessed(String[] message);
}
