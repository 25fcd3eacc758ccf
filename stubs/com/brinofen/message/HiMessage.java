// Stand-in for the brinofen platform's message: holds the message body (ETF).
package com.brinofen.message;

public class HiMessage {
	private final HiETF body = new HiETF();

	public HiETF getETFBody() {
		return body;
	}
}
