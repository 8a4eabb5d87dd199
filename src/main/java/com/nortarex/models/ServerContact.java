/*
 * Holds one user returned by the server for a server group: name, nick, phone number, group id,
 * avatar bitmap, last-message summary and last connection time. The three constructors differ only
 * in what they set beyond the group id, name, nick and number: the first leaves the avatar null,
 * the second decodes an avatar string through ImageProcessor, and the third also takes the summary
 * and connection time. getName falls back to the nick, and then to the number, when the stored
 * name is the placeholder "NONE NONE".
 */
package com.nortarex.models;

import android.graphics.Bitmap;

import com.nortarex.utils.ImageProcessor;

import java.util.Date;

public class ServerContact {	
	
	/*
	 * WEBSERVICE_JSON..... : STATIC STRINGS FOR WEBSERVICE JSON PARSING
	 * */
	public static final String WEBSERVICE_JSON_USERS_ARRAY = "serverGroupUsers";
	public static final String WEBSERVICE_JSON_SERVERUSERID = "userId";
	public static final String WEBSERVICE_JSON_NUMBER = "phoneNo";
	public static final String WEBSERVICE_JSON_NICKNAME = "nickName";
	public static final String WEBSERVICE_JSON_FIRSTNAME= "firstName";
	public static final String WEBSERVICE_JSON_LASTNAME = "lastName";
	public static final String WEBSERVICE_JSON_GROUPID = "groupId";
	public static final String WEBSERVICE_JSON_ICON = "icon";
	
	private String name;
    private String nick;
    private String number;
    private Bitmap avatar;
    private String lastMessageSummary;
    private long lastConnectionDate;
    private int groupId;
    
    /**
     * The avatar stays null, the summary starts empty and the connection time is set to now in
     * milliseconds.
     */
    public ServerContact(int groupId, String name, String nick, String number){
    	this.name = name;
        this.nick = nick;
        this.number = number;
        setGroupId(groupId);

        new ImageProcessor();        

        this.lastMessageSummary = "";
        this.lastConnectionDate = new Date().getTime();
    }
    
    public ServerContact(int groupId, String name, String nick, String number, String avatar) {
    	this.name = name;
        this.nick = nick;
        this.number = number;
        setGroupId(groupId);

        ImageProcessor imgProc = new ImageProcessor();        

        // The avatar is decoded from the string; the summary starts empty and the connection time
        // is now.
        this.avatar = imgProc.stringToBitMap(avatar);
        this.lastMessageSummary = "";
        this.lastConnectionDate = new Date().getTime();
        
    }

    /**
     * The only constructor that takes the summary and connection time from the caller instead of
     * the defaults.
     */
    public ServerContact(int groupId, String name, String nick, String number, String avatar, String lastMessageSummary, long lastConnectionDate) {
        this.name = name;
        this.nick = nick;
        this.number = number;
        setGroupId(groupId);

        ImageProcessor imgProc = new ImageProcessor();        

        this.avatar = imgProc.stringToBitMap(avatar);
        this.lastMessageSummary = lastMessageSummary;
        this.lastConnectionDate = lastConnectionDate;
    }

    /**
     * Requires a non-null name, and a non-null nick when the name is "NONE NONE"; a name "NONE
     * NONE" with nick "Ali" returns "Ali", and with nick "NONE" returns the number.
     */
    public String getName() {
    	if( this.name.equals("NONE NONE") ){
    		if( this.nick.equals("NONE")){
    			return this.number;
    		}else{
    			return this.nick;
    		}
    	}else{
    		return name;
    	}    	
    }

    /**
     * Stores the raw value, so getName may still return the nick or number after this call.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }
    
    public String getLastMessageSummary() {
        return lastMessageSummary;
    }

    public void setLastMessageSummary(String lastMessageSummary) {
        this.lastMessageSummary = lastMessageSummary;
    }
    
    public long getLastConnectionDate() {
        return lastConnectionDate;
    }

    public void setLastConnectionDate(long lastConnectionDate) {
        this.lastConnectionDate = lastConnectionDate;
    }
    
    public int getGroupId() {
		return groupId;
	}

	/**
	 * Called by every constructor to store the group id.
	 */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
}
