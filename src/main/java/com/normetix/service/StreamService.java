package com.normetix.service;

import android.content.Context;

import com.normetix.db.ConfigurationsOperations;

public class StreamService {
	
	public void writeInLanguage(Context ctx, String language){
		ConfigurationsOperations com = new ConfigurationsOperations(ctx);
		com.open();
		com.setConfiguration("in_lang", language);
		com.close();
	}
	
	public String getInLanguage(Context ctx){
		ConfigurationsOperations com = new ConfigurationsOperations(ctx);
		com.open();
		String in_lang = com.getConfValue("in_lang");
		com.close();
		if(in_lang==null)
			in_lang = "tr";
		
		return in_lang;
	}
	
	public String getOutLanguage(Context ctx){
		ConfigurationsOperations com = new ConfigurationsOperations(ctx);
		com.open();
		String out_lang = com.getConfValue("out_lang");
		com.close();
		if(out_lang==null)
			out_lang = "tr";
		
		return out_lang;
	}
	
	public void writeOutLanguage(Context ctx, String language){
		ConfigurationsOperations com = new ConfigurationsOperations(ctx);
		com.open();
		com.setConfiguration("out_lang", language);
		com.close();
	}
	
}
