/*
 * Callback pair that delivers an update message and new version string, or a failure message.
 */
package com.lorlador;

public interface GetUpdateMessageListener {
	
	public void getGetUpdateMessageSuccessed(String message,String newVersion);
	public void getGetUpdateMessageFailed(String message);

}
