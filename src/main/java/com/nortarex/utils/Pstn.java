/*
 * Opens the device's SMS app through an ACTION_SENDTO intent, with the recipient and the message
 * text filled in.
 */
package com.nortarex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Pstn {
    public static void sendsms(String address, String msgContent, Context context){
        Uri uri = Uri.parse("smsto:" + address);      
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);    
        it.putExtra("sms_body", msgContent);    
        context.startActivity(it);  
    }
}
