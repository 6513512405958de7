/*
 * Contract through which PayNative hands recharge requests and server responses to the payment
 * activity.
 */
package com.lanbera.pay;

public interface PayInterface 
{
	void setRechargeMessage(String rechargeMsg);
	void responseMessage(String responseMsg);
}
