/*
 * Checks on a background thread whether the server rejects this client version and, if so, shows
 * the server's message in a dialog. The server is contacted only when a network is connected and
 * the stored app version sorts before "6.2"; the call sends the OS release, "6.2" and the device
 * brand and model, and the JSON reply is read. The dialog is posted through the supplied handler
 * so it is built on that handler's thread, not on the worker.
 */
package com.nortarex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;

import com.nortarex.configuration.AppDefault;
import com.normetix.ws.WsConnector;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientTester{
	private static String ERROR_AUTH = "0";
	private static String NONE = "1";
	private static String JSON_RESPONSE = "response";
	private static String JSON_MESSAGE = "message";
	private static String JSON_RESPONSE_CODE_VERSION_INCOMPATIBLE = "200";


	
	public void checkClient(final Context context, final Handler handler){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				AppDefault ad = new AppDefault(context);
				ConnectivityManager connectivityService = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = connectivityService.getActiveNetworkInfo();
				// Versions are compared as strings, character by character: "6.1" sorts before
				// "6.2" and triggers the call, while "6.2" or "6.3" do not.
				if(ni != null && ni.isConnected() && ad.getAppVersion().compareTo("6.2") < 0){
					WsConnector wsc = new WsConnector();
					try {
						// get() blocks this worker until the web-service call finishes, which is
						// why the whole check runs off the caller's thread.
						String resultJSON = wsc.updateUserInfo(ad.getMyNumber(), ad.getPrivateKey(), Build.VERSION.RELEASE , "6.2", "Android - " + Build.BRAND + " - " + Build.MODEL).get();
						// The plain replies held in ERROR_AUTH and NONE are not JSON, so they are
						// skipped before parsing.
						if(resultJSON != null && !resultJSON.equals(ERROR_AUTH) && !resultJSON.equals(NONE)){
							JSONObject result = new JSONObject(resultJSON);
							String response = "";
							String message = "";
							if(!result.isNull(JSON_RESPONSE)){
								response = result.getString(JSON_RESPONSE);
							}
							if(!result.isNull(JSON_MESSAGE)){
								message = result.getString(JSON_MESSAGE);
							}

							// Missing fields stay empty strings, so a reply without "response"
							// never shows the dialog.
							if(response.equals(JSON_RESPONSE_CODE_VERSION_INCOMPATIBLE)){
								showOneClickUserDialog(context, handler, message);
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		thread.start();
	}

	public void showOneClickUserDialog(final Context context, Handler handler, final String msg){
		handler.post(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				// The dialog is not cancelable and closes only through OK.
				builder.setMessage(msg).setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

			}
		});
	}


}
