/*
 * Receives the value that Lorlador.getOnlineParams resolves for a key.
 */
package com.lorlador;

public interface GetOnlineParamsListener {

	public void onParamsReturn(String value);

}
