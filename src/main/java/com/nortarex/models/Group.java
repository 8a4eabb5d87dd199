/*
 * Holds one node of a group tree for display: name, nick, number, avatar bitmap, last-message
 * preview, unread count, owner and group type. Each node has a parent link, a depth level, an
 * expanded flag and two separate child lists, childList and groups. The constructors that take a
 * string avatar keep the raw string in avatarText and decode it to a Bitmap through
 * ImageProcessor. setLastMessageSummary turns an incoming ComPacket into a short preview, and
 * setDefAvatar draws an initials avatar on a coloured oval and caches that drawable on the node.
 */
package com.nortarex.models;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.nortarex.utils.ImageProcessor;

import java.util.ArrayList;
import java.util.Date;

public class Group {
	/*
	 * WEBSERVICE_JSON..... : STATIC STRINGS FOR WEBSERVICE JSON PARSING
	 * */
	public static final String WEBSERVICE_JSON_SERVERGROUPDETAY_ARRAY = "serverGroups";
	
	/**
	 * This key differs from the one above only by a trailing s, so keep the two apart when
	 * parsing.
	 */
	public static final String WEBSERVICE_JSON_SERVERGROUPS_ARRAY = "serverGroup";
	public static final String WEBSERVICE_JSON_GROUPID = "groupid";
	public static final String WEBSERVICE_JSON_GROUPNAME = "groupname";
	public static final String WEBSERVICE_JSON_ICON = "icon";
	public static final String WEBSERVICE_JSON_OWNER = "owner";
	public static final String WEBSERVICE_JSON_SERVERGROUP_ISPUBLIC = "ispublic";
	
	/**
	 * The value is spelled "manuelGroup" and must match the service exactly.
	 */
	public static final String WEBSERVICE_JSON_MANUALGROUPS_ARRAY = "manuelGroup";
	public static final String WEBSERVICE_JSON_PARENTGROUPID = "parentGroupId";
	/*
	 * GROUP_TYPE_..... : STATIC GROUP TYPE ID'S
	 * */
	public static final String GROUP_TYPE_PRIVATE = "0";
	/**
	 * Group types are strings, not ints, so compare them to groupType with equals.
	 */
	public static final String GROUP_TYPE_PUBLIC = "1";
	public static final String GROUP_TYPE_MANUAL = "2";
	
	
	/**
	 * Holds the raw avatar string from the string-avatar constructors until setDefAvatar first
	 * runs and replaces it with the initials.
	 */
	private String avatarText = "";	
    private String name;
    private String nick;
    private String number;
    private Bitmap avatar;
    private String lastMessageSummary;
    private long lastConnectionDate;
    /**
     * childList and groups are independent lists; every constructor gives each one a fresh empty
     * ArrayList.
     */
    private ArrayList<Group> childList = null;
    private ArrayList<Group> groups;
    private int level = 0;
    private int id = 0;
    private Group parent;
    private boolean isExpanded = false;
    private int unReadMessageCount = 0;
    private String ownerNumber = null;
    private String groupType = null;
    /**
     * Cache for setDefAvatar; while it is non-null the initials and colour are not worked out
     * again, even after the name changes.
     */
    private GradientDrawable avatarDrawable = null;

    public Group(int id, String name, String nick, String number, Bitmap avatar, int level, Group parent) {
    	this.name = name;
        this.nick = nick;
        this.number = number;

        new ImageProcessor();        

        this.avatar = avatar;
        this.lastMessageSummary = "";
        // The connection time starts at the current time in milliseconds.
        this.lastConnectionDate = new Date().getTime();
        
        this.level = level;
        this.id = id;
        childList = new ArrayList<Group>();
        setGroups(new ArrayList<Group>());
        this.parent = parent;
    }

    public Group(int id, String name, String nick, String number, String avatar, int level, String owner, String groupType, String lastMessageSummary, long lastConnectionDate, int unReadMessageCount) {
        this.name = name;
        this.nick = nick;
        this.number = number;

        ImageProcessor imgProc = new ImageProcessor();        

        this.avatarText = avatar;
        // The original string is kept in avatarText as well as being decoded here.
        this.avatar = imgProc.stringToBitMap(avatar);
        this.lastMessageSummary = lastMessageSummary;
        this.lastConnectionDate = lastConnectionDate;
        
        this.level = level;
        this.id = id;
        childList = new ArrayList<Group>();
        setGroups(new ArrayList<Group>());
        this.ownerNumber = owner;
        this.groupType = groupType;
        this.unReadMessageCount = unReadMessageCount;
        
        
    }
    
    /**
     * This constructor leaves level at 0, parent and lastMessageSummary null, and
     * lastConnectionDate at 0.
     */
    public Group(int id, String name, String nick, String number, String avatar,String groupType) {
        this.name = name;
        this.nick = nick;
        this.number = number;

        this.avatarText = avatar;
        ImageProcessor imgProc = new ImageProcessor();        
        this.avatar = imgProc.stringToBitMap(avatar);
                
        this.id = id;
        childList = new ArrayList<Group>();
        setGroups(new ArrayList<Group>());

        this.groupType = groupType;
    }
    
    public String getAvatarText() {
		return avatarText;
	}

	public void setAvatarText(String avatarText) {
		this.avatarText = avatarText;
	}
	
	public String getName() {
        return name;
    }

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

    /**
     * Builds a preview of at most 40 characters; both type and body must be non-null for a text
     * packet, and type alone for file types.
     */
    public void setLastMessageSummary(ComPacket compacket) {
        
    	String messageSum;
    	if( compacket.type.equals("image") ){
    		messageSum = "Image";
    	}else if(compacket.type.equals("pdf")){
    		messageSum = "PDF";
    	}else if( compacket.type.equals("excel"))
    		messageSum = "Excel";    		
    	else if( compacket.type.equals("word"))
    		messageSum = "Word";
    	else if( compacket.type.equals("ppt"))
    		messageSum = "Power Point";
    	else if( compacket.type.equals("genericfile"))
    		messageSum = "File";    		
    	else if( compacket.type.equals("voicerecord"))
    		messageSum = "Voice Message";
    	else if( compacket.body.length() > 40)
    		messageSum = compacket.body.substring(0, 39);
    	else
    		messageSum = compacket.body;
    	
    	// Caps every preview, label or body, at 40 characters before any sender prefix is removed.
    	if(messageSum.length() > 40)
    		messageSum = messageSum.substring(0, 39);
    	
    	// Keeps only the part between the first ":\n" and any later one, so "Ayse:\nSee you"
    	// becomes "See you".
    	if( messageSum.contains(":\n"))
    		messageSum = messageSum.split(":\n", -1)[1];    	
    			
    	this.lastMessageSummary = messageSum;
    }
    
    public long getLastConnectionDate() {
        return lastConnectionDate;
    }

    public void setLastConnectionDate(long lastConnectionDate) {
        this.lastConnectionDate = lastConnectionDate;
        
    }
    
    public ArrayList<Group> getChildList() {
        return childList;
    }
    public void setChildList(ArrayList<Group> childList) {
        this.childList = childList;
    }
    
    public void addChild(Group group){
    	this.childList.add(group);
    }
    
    /**
     * An index at or past the end returns null; a negative index still throws from ArrayList.
     */
    public Group getChild(int index){
    	if(index < this.childList.size())
    		return this.childList.get(index);
    	else
    		return null;
    }
    
    public ArrayList<Group> getGroups(){
        return groups;
    }
    
    public void setGroups(ArrayList<Group> groups){
        this.groups = groups;
    }
    
    public void addSubGroup(Group group){
    	this.groups.add(group);
    }
    
    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
        
    }
    public int getLevel() {
        return level;
    }
    
    public void setLevel(int level) {
        this.level = level;
    }
    
    
    public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public Group getParent() {
		return parent;
	}
	

	public void setParent(Group parent) {
		this.parent = parent;
	}
	

    public int getUnReadMessageCount() {
		return unReadMessageCount;
	}


	public void setUnReadMessageCount(int unReadMessageCount) {
		this.unReadMessageCount = unReadMessageCount;
	}


	public String getOwnerNumber() {
		return ownerNumber;
	}


	public void setOwnerNumber(String ownerNumber) {
		this.ownerNumber = ownerNumber;
	}


	public String getGroupType() {
		return groupType;
	}


	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}
	
	/**
	 * Requires a non-null name on the first call; later calls reuse the cached drawable and only
	 * set the text again.
	 */
	public void setDefAvatar(TextView userImage){
		
    	if(this.avatarDrawable == null){
	    	ArrayList<Integer> colors = new ArrayList<Integer>();
			colors.add( Color.parseColor("#e56555") );
			colors.add( Color.parseColor("#f28c48") );
			colors.add( Color.parseColor("#eec764") );
			colors.add( Color.parseColor("#76c84d") );
			colors.add( Color.parseColor("#5fbed5") );
			colors.add( Color.parseColor("#549cdd") );
			colors.add( Color.parseColor("#8e85ee") );
			colors.add( Color.parseColor("#f2749a") );		
			
			// Splitting on single spaces leaves empty parts wherever spaces repeat, and trailing
			// spaces are dropped by split.
			String[] parts = this.name.toUpperCase().split(" ");
			int total = 0 ;
			
			this.avatarText = "";
			// With several words the initials are the first letters of the first and last parts; a
			// leading space makes parts[0] empty, so avatarText stays "".
			if(parts.length > 1){
				if(parts[0].length()>0 && parts[parts.length-1].length()>0)
					this.avatarText = parts[0].toUpperCase().substring(0, 1) + parts[parts.length-1].toUpperCase().substring(0, 1);
			}else{
				if(this.name.length()>0)
					this.avatarText = this.name.toUpperCase().substring(0, 1);
			}		
			
			// Sums the uppercase first letters of every non-empty part to pick a colour that is
			// stable for the same name.
			for (String string : parts) {				
				if(string.length() > 0)
					total += string.toUpperCase().charAt(0);
			}
			
			// For "ali veli" the total is 'A' 65 plus 'V' 86, which is 151, and 151 % 8 = 7 picks
			// the last colour; "Mehmet" gives 77 % 8 = 5.
			int colorNDX = total % colors.size();
			
			GradientDrawable drawable = new GradientDrawable();
			drawable.setColor(colors.get(colorNDX) );
			drawable.setShape(GradientDrawable.OVAL);
			// Sets the drawable's intrinsic size to 20 by 20 pixels.
			drawable.setSize(20, 20);
			
			userImage.setText(this.avatarText);
			this.avatarDrawable = drawable;
    	}
        
    	// Runs on every call, so text set later through setAvatarText is shown in uppercase.
    	userImage.setText(this.avatarText.toUpperCase());
		userImage.setBackground(this.avatarDrawable);
	}
}
