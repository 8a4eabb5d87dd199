/*
 * Stores named configuration values as single-column rows in a CONFIGURATIONS table, each row
 * being the name and value joined by "%%%". open must run before any other call, since it sets the
 * database field and creates the table. The lookup, replace and delete methods read every row
 * through getAllConf and compare the text before the first "%%%" with the name.
 */
package com.normetix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationsOperations {
	private SQLiteDatabase database;
	private SDatabase dbHelper;
 private String[] COLUMNS = new String[] { 
	        "conf"};
  public ConfigurationsOperations(Context context) {
		    dbHelper = new SDatabase(context);
		  }

  public void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
    database.execSQL("CREATE TABLE IF NOT EXISTS CONFIGURATIONS(conf);");
  }

  public void close() {
    dbHelper.close();
  }
  public void deleteConf(String conf) {
	    // If no row matches, val stays empty and the delete targets the text name plus "%%%"
	    // alone.
	    String val="";
	    ArrayList<String> currentConfList=(ArrayList<String>) getAllConf();
	    for (int i=0;i<currentConfList.size();i++)
	    	if(currentConfList.get(i).split("%%%")[0].equals(conf)){
	    		// The limit of 2 keeps any later "%%%" in the value, so the row "k%%%a%%%b" gives
	    		// "a%%%b". With several rows for one name, the last match sets val.
	    		val=currentConfList.get(i).split("%%%", 2)[1];
	    	}
	    	
	  		String[] crit={conf+"%%%"+val};
	 		database.delete("CONFIGURATIONS", "conf"
	        + "=?", crit);
	  }
	  public void addConf(String conf,String val) {
			ContentValues values = new ContentValues();
			values.put("conf",conf+"%%%"+val);
		    database.insert("CONFIGURATIONS", null, values);
		  }
  public void deleteAllConf() {
 		database.delete("CONFIGURATIONS", null, null);
  }
  
  public List<String> getAllConf() {
	    List<String> confs = new ArrayList<String>();

	    Cursor cursor = database.query("CONFIGURATIONS",
	        COLUMNS, null, null, null, null, null);

	    // On an empty table, isAfterLast is true at once and an empty list is returned.
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      confs.add(cursor.getString(0));
	      cursor.moveToNext();
	    }
	    // make sure to close the cursor
	    cursor.close();
	    return confs;
	  }
	  
	  
	  public void setConfiguration(String confName,String value){
		  ArrayList<String> currentConfList=(ArrayList<String>) getAllConf();
		    for (int i=0;i<currentConfList.size();i++)
		    	if(currentConfList.get(i).split("%%%")[0].equals(confName)){
		    		// Removes the existing row before addConf inserts the new one.
		    		deleteConf(currentConfList.get(i).split("%%%")[0]);
		    		break;
		    	}
		    addConf(confName, value);
	  }
	  public  String getConfValue(String confName){
		  String result=null;
		  ArrayList<String> currentConfList=(ArrayList<String>) getAllConf();
		    for (int i=0;i<currentConfList.size();i++)
		    	if(currentConfList.get(i).split("%%%")[0].equals(confName)){
		    		// The first matching row wins, and null is returned when no row matches.
		    		result= currentConfList.get(i).split("%%%", 2)[1];
		    		break;
		    	}
		    return result;
	  }
}
