/*
 * Chooses and wires the card reader implementation for the running device. The constructor reads
 * the device configuration through DeviceEnvironment. getReaderInstance then validates the
 * configured reader type, creates the first matching reader class and attaches two callbacks found
 * by reflection on the activity, so the activity must declare both. Every failure on that path
 * surfaces as CardReaderFactoryException.
 */
package com.talrero.parafaithhlibrary.card;

import android.app.Activity;

import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;

import java.lang.reflect.Method;

public class CardReaderFactory {
	
	
	private DeviceEnvironment devEnv;
	private Activity activity;
	
	/**
	 * Class Constructor
	 *
	 * @param activity current Activity object
	 * @throws CardReaderFactoryException
	 */
	public CardReaderFactory(Activity activity) throws CardReaderFactoryException {
		try{
			this.activity = activity;
			devEnv = new DeviceEnvironment(activity);			
		}
		catch (DeviceEnvironment.DeviceEnvironmentException de){
			// Concatenating with "" turns a null message into the text "null" instead of a null
			// message.
			throw new CardReaderFactoryException("" + de.getMessage());
		}
	}
	
	
	/**
	 * Instantiate a CardReader
	 *
	 * @return a CardReader object
	 * @throws CardReaderFactoryException
	 */
	public CardReader getReaderInstance() throws CardReaderFactoryException{
		try{
            CardReader cardReader;
            // Validity is checked before the type tests, so a bad configuration reports the usage
            // message rather than the instantiation message.
            if (!devEnv.isCardReaderTypeValid()){
                throw new CardReaderFactoryException(activity.getResources().getString(R.string.CardReaderUsageMsg));
            }
            // Tests run in a fixed order and the first true one wins if several flags hold. Only
            // the last three reader types receive the activity.
            if (devEnv.isCardReaderLFWedge()){
                cardReader = new LFWedgeCardReader();
            }
            else if (devEnv.isCardReaderLFESW()){
                cardReader = new LFESWCardReader();
            }
            else if (devEnv.isCardReaderHFNFC()){
                cardReader = new HFNFCCardReader();
            }
            else if (devEnv.isCardReaderHFI2C()){
                cardReader = new HFI2CCardReaderWriter();
            }
            else if (devEnv.isCardReaderLFA125()){
                cardReader = new LFA125CardReader(activity);
            }
            else if (devEnv.isCardReaderUnipayIII()){
                cardReader = new UniPayIIICardReader(activity);
            }
            else if (devEnv.isCardReaderAdyen()){
                cardReader = new AdyenNFCCardReader(activity);
            }
            else {
                // Reached only when the type passed validation but none of the seven tests
                // matched.
                throw new CardReaderFactoryException(activity.getResources().getString(R.string.CardReaderInstantiateMsg));
            }

            // Callbacks are looked up by name on the activity
            @SuppressWarnings("rawtypes")
            Class[] cardNumberParameterTypes;

            cardNumberParameterTypes = new Class[1];
            cardNumberParameterTypes[0] = String.class;

			@SuppressWarnings("unchecked")
			Method mReaderCallback = activity.getClass().getMethod("handleCardNumber", cardNumberParameterTypes);
			cardReader.setCardNumberRetrievedMethod(mReaderCallback, activity);

			@SuppressWarnings("rawtypes")
            Class[] cardSearchParameterTypes;
			cardSearchParameterTypes = new Class[2];
			cardSearchParameterTypes[0] = String.class;
			// The second parameter is Integer, not int, so a handler declared with a primitive int
			// would not be found.
			cardSearchParameterTypes[1] = Integer.class;
			
			@SuppressWarnings("unchecked")
			Method mReaderCardProgressCallback = activity.getClass().getMethod("handleCardSearchProgress", cardSearchParameterTypes);
			cardReader.setCardNumberReadProgressMethod(mReaderCardProgressCallback, activity);
			
			return cardReader;
		}
		catch (Exception e){
			// Also catches the CardReaderFactoryException thrown above and rewraps it with the
			// same message text; only the message is carried over.
			throw new CardReaderFactoryException("" + e.getMessage());
		}

	}
	
	
	/**
	 * Checked exception used for every factory error; it carries only a message and no cause.
	 */
	static public class CardReaderFactoryException extends Exception {
		
		private static final long serialVersionUID = 1L;

		public CardReaderFactoryException(){
			super();
		}
		
		public CardReaderFactoryException(String excepMessage){
			super(excepMessage);
		}
	}

}
