/*
 * Holds one message's local id, remote id, delivery state, lifespan and location string, with
 * setters for each and getters that return them unchanged. States 0 to 3 follow the progress of a
 * sent message, and 4 and 5 track whether a received message has been read.
 */
package com.nortarex.models;

/*
 * STATE CODES :
 * 		0 : Waiting for send
 * 		1 : Server Received
 * 		2 : Remote Received
 * 		3 : Remote Read
 * 		4 : Self Unread
 * 		5 : Self Read
 * */
public class MessageHelperPojo {
	public static final int STATE_WAITING_FOR_SEND = 0;
	public static final int STATE_SERVER_RECEIVED = 1;
	public static final int STATE_REMOTE_RECEIVED = 2;
	public static final int STATE_REMOTE_READ = 3;
	
	public static final int STATE_SELF_UNREAD = 4;
	public static final int STATE_SELF_READ = 5;
	
	/**
	 * With the no-argument constructor this keeps the int default 0, which is
	 * STATE_WAITING_FOR_SEND.
	 */
	private int state;
	private int id = 0;
	private int remoteId = 0;
	private int lifeSpan = 0;
	private String locationStr;
	
	public MessageHelperPojo(){	}
	public MessageHelperPojo(int id, int remoteId, int state, int lifeSpan, String locationStr){
		this.id = id;
		this.remoteId = remoteId;
		this.state = state;
		this.lifeSpan = lifeSpan;
		this.locationStr = locationStr;
	}
	
	
	public int getId() {
		return id;
	}
	public void setId(int id){
		this.id = id;
	}
	public int getState(){
		return this.state;
	}
	public void setState(int state){
		this.state = state;
	}
	
	public int getLifeSpan(){
		return this.lifeSpan;
	}
	public void setLifeSpan(int lifeSpan){
		this.lifeSpan = lifeSpan;
	}
	
	public int getRemoteId(){
		return this.remoteId;
	}
	public void setRemoteId(int remoteId){
		this.remoteId = remoteId;
	}
	
	public String getLocationStr(){
		return this.locationStr;
	}
	public void setLocationStr(String str){
		this.locationStr = str;
	}	
}
