/*
 * Models one game play record, keeping every value as a string, and moves it between the local
 * database, a SOAP service and display code. The twelve-argument constructor turns numeric amounts
 * from a local play into strings; save then stores them through GamePlayDataSource and keeps the
 * row id in gpDBSaveId. reverse and transmitGamePlay both act on that row id, so save or
 * retrieveGamePlay must run first to set it. On a new object the id is 0, not -1. retrieveGamePlay
 * loads a pending row for transmitGamePlay, and GamePlayList builds display rows with the
 * seven-argument constructor.
 */
package com.talrero.parafaithhlibrary.card.gameplay;

import android.content.Context;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

public class GamePlay {
	/**
	 * Local database row id set by save or retrieveGamePlay; -1 marks a row id that could not be
	 * parsed, and reverse then deletes nothing.
	 */
	private long gpDBSaveId;
	String playDate,credits,bonus,courtesy,creditPlus,gameName,tickets,creditPlusTime,status,cardNumber,
			machineId,gamePrice,gamesBalance,discountPercent,gameUsed,remainingBalance,user;
	
	public GamePlay() {
		
	}
	
	public GamePlay(String pDate,String gName,String crdts, String bns, String courtsy, String tkts,String creditPlusTime) {
		this.playDate = pDate;
		this.gameName = gName;
		this.credits = crdts;
		this.bonus = bns;
		this.courtesy = courtsy;
		this.tickets = tkts;
		this.creditPlusTime = creditPlusTime;
	}
	
	/**
	 * Each long becomes its decimal string, e.g. usedCredits 25 gives credits "25";
	 * remainingBalanceGames is stored as gamesBalance. gameName and tickets stay null here.
	 */
	public GamePlay(String machineId,String playTime,String cardNumber,long gamePrice,long usedCredits,long usedBonus,
			long usedCourtesy,long usedCreditPlus,long usedGames,long discountPercent,long remainingBalance,long remainingBalanceGames){
		this.playDate = playTime;
		this.credits = String.valueOf(usedCredits);
		this.bonus = String.valueOf(usedBonus);
		this.courtesy = String.valueOf(usedCourtesy);
		this.creditPlus = String.valueOf(usedCreditPlus);
		
		this.machineId = machineId;
		this.cardNumber = cardNumber;
		this.discountPercent = String.valueOf(discountPercent);
		this.remainingBalance = String.valueOf(remainingBalance);
		this.gamePrice = String.valueOf(gamePrice);
		this.gameUsed = String.valueOf(usedGames);
		this.gamesBalance = String.valueOf(remainingBalanceGames);
	}
	
	/**
	 * The id returned by createGamePlay is kept so reverse and transmitGamePlay can find this row
	 * later. user is stored on the object only after the insert.
	 */
	public void save(Context context,String user)  {
		GamePlayDataSource gpDataSoure = new GamePlayDataSource(context);
		gpDataSoure.open();
		this.gpDBSaveId = gpDataSoure.createGamePlay(this.machineId, this.cardNumber, this.gamePrice, this.playDate, this.credits, this.bonus, this.courtesy, this.creditPlus, this.gameUsed, this.discountPercent, this.remainingBalance, this.gamesBalance,user);
		gpDataSoure.close();
		this.user = user;
	}
	
	/**
	 * Returns true only when exactly one row with the saved id was deleted. An id of -1 skips the
	 * delete and returns false.
	 */
	public boolean reverse(Context context)  {
		boolean result = false;
		GamePlayDataSource gpDataSoure = new GamePlayDataSource(context);
		gpDataSoure.open();
		if(this.gpDBSaveId !=-1){
			int numberOfRowDelete = gpDataSoure.deleteGamePlay(this.gpDBSaveId);
			gpDataSoure.close();
			if(numberOfRowDelete==1)
				result = true;
		}
		return result;
	}
	
	public void retrieveGamePlay(Context context,long gpIdLast) throws GamePlayException {
		GamePlayDataSource gpDataSoure = new GamePlayDataSource(context);
		gpDataSoure.open();
		// gpIdLast is passed to the data source to choose which pending row comes back. An empty
		// map leaves every field of this object unchanged.
		HashMap<String,String> gamePlayData = gpDataSoure.getGamePlayToBeTransmitted(gpIdLast);
		if(gamePlayData.size()>0){
		try {
			this.gpDBSaveId = Long.parseLong(gamePlayData.get("_id"));
		} catch (Exception ex) {
			// Setting -1 before throwing means a later reverse on this object will not delete
			// anything.
			this.gpDBSaveId = -1;
			gpDataSoure.close();
			
			throw new GamePlayException(ex.getMessage());
		}
		this.machineId = gamePlayData.get("MachineId");
		this.cardNumber = gamePlayData.get("CardNumber");
		this.gamePrice = gamePlayData.get("GamePrice");
		this.playDate = gamePlayData.get("PlayTime");
		this.credits = gamePlayData.get("CreditsUsed");
		this.bonus = gamePlayData.get("BonusUsed");
		this.courtesy = gamePlayData.get("CourtesysUsed");
		this.creditPlus = gamePlayData.get("CreditPlusUsed");
		this.gameUsed = gamePlayData.get("GameUsed");
		this.discountPercent = gamePlayData.get("DiscountPercent");
		this.remainingBalance = gamePlayData.get("BalanceRemaining");
		this.gamesBalance = gamePlayData.get("BalanceGames");
		this.user = gamePlayData.get("UpdatedBy");
		}
		gpDataSoure.close();
	}
	
	public void transmitGamePlay(Context context,Server server,int threadId) throws GamePlayException {
			try{
		ArrayList<NameValuePair> gamePlayStoreParams=new ArrayList<NameValuePair>();
		gamePlayStoreParams.add(new BasicNameValuePair("cardNumber", this.cardNumber));
		gamePlayStoreParams.add(new BasicNameValuePair("machineId", this.machineId));
		gamePlayStoreParams.add(new BasicNameValuePair("gamePrice", this.gamePrice));
		gamePlayStoreParams.add(new BasicNameValuePair("playTime", this.playDate));
		gamePlayStoreParams.add(new BasicNameValuePair("creditsUsed", this.credits));
		gamePlayStoreParams.add(new BasicNameValuePair("bonusUsed", this.bonus));
		gamePlayStoreParams.add(new BasicNameValuePair("courtesyUsed", this.courtesy));
		gamePlayStoreParams.add(new BasicNameValuePair("creditPlusUsed", this.creditPlus));
		gamePlayStoreParams.add(new BasicNameValuePair("gameUsed", this.gameUsed));
		gamePlayStoreParams.add(new BasicNameValuePair("discountPercent", this.discountPercent));
		gamePlayStoreParams.add(new BasicNameValuePair("balanceRemaining", this.remainingBalance));
		gamePlayStoreParams.add(new BasicNameValuePair("balanceGames", this.gamesBalance));
		if (this.user == null) 
			this.user = "";
		// A fresh GUID is made on each call, so sending the same row twice gives the same uniqId
		// (the row id) but a different guidVal.
		UUID guid = UUID.randomUUID();
        String uniqueID = guid.toString();
		gamePlayStoreParams.add(new BasicNameValuePair("playUser", this.user));
		gamePlayStoreParams.add(new BasicNameValuePair("uniqId", String.valueOf(this.gpDBSaveId)));
		gamePlayStoreParams.add(new BasicNameValuePair("guidVal", uniqueID));
		gamePlayStoreParams.add(new BasicNameValuePair("threadId", String.valueOf(threadId)));
		
		SoapObject responseFromWS = ServerCallHandler.performServerWSCall(server, 
				"SaveMifareGameDetails", "http://gamevendor.example/SaveMifareGameDetails", gamePlayStoreParams);
		
		if(responseFromWS == null){
			throw new GamePlayException("Game play response empty, please check setups..");	
		}
		// The reply must hold exactly one property: a nested object whose first property is a
		// status word and whose second is a message.
		if(responseFromWS.getPropertyCount()!=1){
			throw new GamePlayException("Invalid response on saving game play, please check setups..");
		}
		SoapObject gamePlaySaveResponse = (SoapObject) responseFromWS.getProperty(0);
		String name = gamePlaySaveResponse.getProperty(0).toString();
		String value = gamePlaySaveResponse.getProperty(1).toString();
		// ERROR records a retry attempt on the row and throws. SUCCESS marks the row transmitted
		// and throws unless exactly one row was updated. Any other status only throws.
		if(name.compareTo("ERROR")==0){
			GamePlayDataSource gpDataSource = new GamePlayDataSource(context);
			gpDataSource.open();
			gpDataSource.SetRetryAttempts(this.gpDBSaveId);
			gpDataSource.close();
			throw new GamePlayException("Game play response exception."+value);
		}else if (name.compareTo("SUCCESS")==0){
			GamePlayDataSource gpDataSource = new GamePlayDataSource(context);
			gpDataSource.open();
			int updateFlag = gpDataSource.SetGPTransmitted(this.gpDBSaveId);
			gpDataSource.close();
			if(updateFlag!=1){
				throw new GamePlayException("Exception in updating the game play record in the DB as transmitted");
			}
		}else{
			throw new GamePlayException("Game play response exception."+value);
		}	
	}catch(Exception ex){
			throw new GamePlayException(ex.getMessage());
		}	
	}
	
	public String getPlayeDate(){
		return this.playDate;
	}
	
	public String getGameName(){
		return this.gameName;
	}
	
	public String getBonus(){
		return this.bonus;
	}
	
	public String getCourtesy(){
		return this.courtesy;
	}
	
	public String getCredits(){
		return this.credits;
	}
	
	public String getTickets(){
		return this.tickets;
	}
	
	public String getCreditPlusTime(){
		return this.creditPlusTime;
	}
	
	public void setStatus(String statusOfGamePlay) {
		this.status = statusOfGamePlay;
	}
	
	/**
	 * True only for the exact string "1"; for example "2" or "01" gives false.
	 */
	public boolean isGameUsed(){
		if(this.gameUsed.compareTo("1")==0)
			return true;
		else
			return false;
	}
	
	public String getStatus(){
		// A status that was never set is shown as the text "Null status" rather than null.
		return (this.status==null ? "Null status" : this.status);
	}
	
	public long getGPId() {
		return this.gpDBSaveId;
	}
	
	public class GamePlayException extends Exception {
		private static final long serialVersionUID = 1L;
		
		  public GamePlayException() {
			    super();
		  			}
		  
		  public GamePlayException(String excepMessage) {
			    super(excepMessage);
		  			}
	}
	
	public String getPlayDate() {
		return this.playDate;
	}
	
	public void setPlayDate(String pDate) {
		this.playDate = pDate;
	}
	
	public void setGameName(String gameName) {
    this.gameName = gameName;
  }

  public void setCredits(String credits) {
    this.credits = credits;
  }
  
}
