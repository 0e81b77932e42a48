/*
 * Fetches the plays recorded for one card from the GetGamePlays SOAP service and keeps them as
 * display-only GamePlay objects, read back by index. FetchGamePlayList must run before getGamePlay
 * and size return anything; it adds to the list and never clears it.
 */
package com.talrero.parafaithhlibrary.card.gameplay;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

public class GamePlayList {

	List<GamePlay> gamePlayList = new ArrayList<>();
	
	/**
	 * Each reply property becomes one GamePlay built from seven named fields. A missing field
	 * raises an exception that is rethrown as GamePlayListException. Entries added before such a
	 * failure stay in the list, and calling again appends more.
	 */
	public void FetchGamePlayList(Server server,String cardNumber,String loginId) throws GamePlayListException{
		SoapObject responseFromWS;
		try {
			ArrayList<NameValuePair> gamePlayDetailsFetchParams=new ArrayList<NameValuePair>();
			gamePlayDetailsFetchParams.add(new BasicNameValuePair("cardNumber", cardNumber));
			gamePlayDetailsFetchParams.add(new BasicNameValuePair("loginId", loginId));
			
			responseFromWS = ServerCallHandler.performServerWSCall(server, 
					"GetGamePlays", "http://gamevendor.example/GetGamePlays", gamePlayDetailsFetchParams);
			
			if (responseFromWS == null) {
				throw new GamePlayListException(
						"Game play list empty, please check setups..");
			}
			int numberOfProp = responseFromWS.getPropertyCount();
			// The -1 check applies only when the reply has exactly one entry; a reply with several
			// entries is always treated as data.
			if(numberOfProp==1){
				SoapObject gamePlayDetailsResponse = (SoapObject) responseFromWS.getProperty(0);
				// A single entry with id -1 carries the server's error message in GameName
				if (Integer.parseInt(gamePlayDetailsResponse.getProperty("GamePlayId").toString())==-1)
					throw new GamePlayListException(gamePlayDetailsResponse.getProperty("GameName").toString());
			}
			for (int i = 0; i < numberOfProp; i++) {
				SoapObject gamePlayDetailsResponse = (SoapObject) responseFromWS.getProperty(i);
				try {
					gamePlayList.add(new GamePlay(gamePlayDetailsResponse.getProperty("GamePlayDate").toString(), 
							gamePlayDetailsResponse.getProperty("GameName").toString(), 
							gamePlayDetailsResponse.getProperty("GamePlayCredits").toString(), 
							gamePlayDetailsResponse.getProperty("GamePlayBonus").toString(), 
							gamePlayDetailsResponse.getProperty("GamePlayCourtesy").toString(), 
							gamePlayDetailsResponse.getProperty("GamePlayTickets").toString(),
							gamePlayDetailsResponse.getProperty("GameTime").toString()));
				} catch (Exception ex) {
					throw new GamePlayListException(ex.getMessage());
				}
			}
		} catch (Exception ex) {
			throw new GamePlayListException(ex.getMessage());
		}
	}
	
	public GamePlay getGamePlay(int index){
		// Returns null for an index at or past the end; for example, with 3 entries, index 3 gives
		// null.
		return (index < gamePlayList.size() ? gamePlayList.get(index) : null);
	}
	
	public int size(){
		return (gamePlayList != null ? gamePlayList.size() :  0);
	}
	
	public class GamePlayListException extends Exception {
		private static final long serialVersionUID = 1L;
		
		  public GamePlayListException() {
			    super();
		  			}
		  
		  public GamePlayListException(String excepMessage) {
			    super(excepMessage);
		  			}
	}
}
