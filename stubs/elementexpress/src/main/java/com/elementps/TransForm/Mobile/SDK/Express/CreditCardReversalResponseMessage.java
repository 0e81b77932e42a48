/*
 * Stand-in for the Element Express mobile SDK (com.elementps.TransForm.Mobile.SDK.Express), which
 * no package registry serves: the type of a reversal's reply (ExpressCompletedEvent.getType()).
 */
package com.elementps.TransForm.Mobile.SDK.Express;

public class CreditCardReversalResponseMessage {
}
