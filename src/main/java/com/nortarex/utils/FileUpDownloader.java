/*
 * Tracks file uploads and downloads for messages, each on its own thread, in one process-wide
 * instance, and lets UI rows follow their progress. Every transfer adds a FilePojo record keyed by
 * message id to a shared list; the worker updates that record's flags and notifies its listener,
 * and the query methods scan the list by id. A row can attach its listener before a download
 * starts through a placeholder record, which download copies. Static helpers decide from stored
 * preferences and the current network whether a file may download automatically, and show the
 * dialogs that edit those preferences.
 */
package com.nortarex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nortarex.configuration.AppDefault;
import com.nortarex.message.PortalDataFetcher;
import com.nortarex.models.ComPacket;
import com.nortarex.models.portal.PortalRow;
import com.normetix.api.SipMessage;
import com.normetix.ws.WsConnector;
import com.talratra.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUpDownloader {

	/**
	 * Keys take the form "auto_download_<net>_<kind>", with net 0 mobile or 1 Wi-Fi and kind 0
	 * photo, 1 audio, 2 video or 3 other file, plus "auto_download_2" for the size-limit index.
	 */
	public static final String CONF_PREFIX = "auto_download_";
	
	public static final int DOWNLOAD = 1;
	public static final int UPLOAD = 2;
	
	/**
	 * Records are added but never removed; one id can have several (a placeholder and one per
	 * transfer), and each method acts on the first match or on every match.
	 */
	private ArrayList<FilePojo> list = new ArrayList<FilePojo>();
	private Context context;
	
	private static FileUpDownloader instance = new FileUpDownloader();
	private FileUpDownloader(){
		
	}
	
	public static FileUpDownloader getInstance(){
		return instance;
	}
	
	/**
	 * isFinished means the worker is done or cancelled, and isCompleted that it succeeded; path is
	 * set only by uploads and size only by downloads.
	 */
	class FilePojo{
		long id;
		Thread thread;
		int processPercent = 0;
		boolean isFinished;
		boolean isCompleted;
		String path;
		OnStateChangeListener listener;
		PortalRow portalRow;
		float size;
		int type;
	}
	
	public static interface OnStateChangeListener{
		public void onChanged(int lastPercent, int currentPercent);
	}
	
	public void setOnChangeListener(PortalRow row, OnStateChangeListener onStateChangeListener){
		boolean found = false;
		for(FilePojo filePojo : list){
			// Every record with this id gets the row and listener, older finished ones included.
			if(row.getId() == filePojo.id){
				filePojo.portalRow = row;
				filePojo.listener = onStateChangeListener;
				found = true;
			}
		}
		if(!found){
			// no transfer yet: kept for the download the row starts
			FilePojo waiting = new FilePojo();
			waiting.id = row.getId();
			// Marked finished so isProcessing, getProcess, getSize and cancelProcess pass over it,
			// while download later copies its row and listener.
			waiting.isFinished = true;
			waiting.portalRow = row;
			waiting.listener = onStateChangeListener;
			list.add(waiting);
		}
	}
	
	public Thread upload(final long id, final String fileString){
		final FilePojo filePojo = new FilePojo();
		Thread uploadThread = new Thread(new Runnable() {
			public void run() {
				WsConnector wsc = new WsConnector();
				try {
					// get() blocks this worker until the server answers; a null reply counts as
					// failure.
					String resultJSONString = wsc.setFile(id, fileString).get();
					if(resultJSONString == null){
						filePojo.isCompleted = false;
						filePojo.isFinished = true;
					}else{
						JSONObject result = new JSONObject(resultJSONString);
						if(!result.isNull("filepath")){
							filePojo.path = result.getString("filepath");
							System.out.println("UploadFile path-:  " + filePojo.path);
						}
						filePojo.isFinished = true;
						filePojo.isCompleted = true;
						// A listener is present only if setOnChangeListener ran for this id after
						// the record was listed; it gets a final 99 to 100 step.
						if(filePojo.listener != null)
							filePojo.listener.onChanged(99, 100);
						filePojo.processPercent = 100;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs on every exit, exceptions included, so isProcessing cannot stay true
					// for a failed upload.
					filePojo.isFinished = true;
				}
			}
		});
		
		// The record is filled and listed before the thread starts, so queries see it at once; the
		// returned thread lets the caller wait on it or interrupt it.
		filePojo.id = id;
		filePojo.isFinished = false;
		filePojo.type = UPLOAD;
		filePojo.thread = uploadThread;
		list.add(filePojo);
		uploadThread.start();
		return uploadThread;
	}
	
	public void download(final long id, final String fileServerPath, Context context){
		this.context = context;
		final FilePojo filePojo = new FilePojo();
		final PortalDataFetcher pdf = new PortalDataFetcher(context);
		// Message lookup and body parsing run on the caller's thread; the packet's type, file name
		// and size drive the worker below.
		SipMessage msg = pdf.getMessage(id);
		final ComPacket packet = new ComPacket(msg.getBody());
		
		Thread downloadThread = new Thread(new Runnable() {
			public void run() {
				WsConnector wsc = new WsConnector();
				try {
					String fileString = wsc.getFile(id, fileServerPath).get();
					filePojo.isFinished = true;
					if(fileString != null){
						filePojo.isCompleted = true;
						
						// store the downloaded file locally and point the message body at it
						IOManager iom = new IOManager();
						// Each known type has its own writer, and body becomes the value it
						// returns; an unlisted type leaves body as parsed, and the stored message
						// is rewritten in both cases.
						if(packet.type.equals("pdf")){
							packet.body = iom.writeOutPDF(fileString);
		                }else if(packet.type.equals("excel")){
		                	packet.body = iom.writeOutExcel(fileString);
		                }else if(packet.type.equals("genericfile")){
		                	packet.body = iom.writeOutGenericFile(fileString,baseName(packet.fileName));
		                }else if(packet.type.equals("image")) {
		                	packet.body = iom.imageWriter(fileString);
		                }else if(packet.type.equals("ppt")){
		                	packet.body = iom.writeOutPPT(fileString);
		                }else if(packet.type.equals("voicerecord")){
		                	packet.body = iom.writeOutVoiceRecord(fileString);
		                }else if(packet.type.equals("word")){
		                	packet.body = iom.writeOutWord(fileString);
		                }
						
						System.out.println(packet.body + "  down path");
						pdf.updateMessageBody(id, packet.toString());
					}else{
						filePojo.isCompleted = false;
					}
					// Also runs after a null reply, which hands the row the body as parsed from
					// the stored message.
					if(filePojo.portalRow != null){
						filePojo.portalRow.setLocalPath(packet.body);
					}
					// Fires on success and on a null reply alike, so the UI sees 100 once the call
					// returns.
					if(filePojo.listener != null)
						filePojo.listener.onChanged(99, 100);
					filePojo.processPercent = 100;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
					// This thread has no finally block, so a failed call is marked finished here.
					filePojo.isFinished = true;
					if(filePojo.listener != null)
						filePojo.listener.onChanged(99, 100);
				}
			}
		});
		
		// Picks up a listener attached earlier, such as through the placeholder from
		// setOnChangeListener; with several matches, the last one in the list wins.
		for(FilePojo waiting : list){
			if(waiting.id == id && waiting.listener != null){
				filePojo.portalRow = waiting.portalRow;
				filePojo.listener = waiting.listener;
			}
		}
		filePojo.id = id;
		filePojo.isFinished = false;
		filePojo.type = DOWNLOAD;
		filePojo.thread = downloadThread;
		filePojo.size = packet.fileSize;
		list.add(filePojo);
		downloadThread.start();
	}

	private static String baseName(String name){
		// Keeps only the last path element: "a/b/report.txt" gives "report.txt", and null stays
		// null.
		return name == null ? null : new File(name).getName();
	}

	public String getPath(long id){
		for(FilePojo filePojo : list){
			// The first completed record with this id wins; download records leave path null.
			if(id == filePojo.id && filePojo.isCompleted){
				return filePojo.path;
			}
		}
		return null;
	}
	
	public void onChanged(long id, int lastPercent, int currentPercent, int type){
		for(FilePojo filePojo : list){
			if(id == filePojo.id){
				// Progress reaches only records of the given type (DOWNLOAD or UPLOAD) that have a
				// listener, and the stored percent changes only for those.
				if(filePojo.type == type && filePojo.listener != null){
					filePojo.listener.onChanged(lastPercent, currentPercent);
					filePojo.processPercent = currentPercent;
				}
			}
		}
	}
	
	public boolean isProcessing(long id){
		for(FilePojo filePojo : list){
			if(id == filePojo.id){
				if(!filePojo.isFinished){
					return true;
				}
			}
		}
		return false;
	}
	
	public int getProcess(long id){
		for(FilePojo filePojo : list){
			if(id == filePojo.id){
				// Only running transfers report progress; finished or unknown ids give 0.
				if(!filePojo.isFinished){
					return filePojo.processPercent;
				}
			}
		}
		return 0;
	}
	
	public void cancelProcess(long id){
		for(FilePojo filePojo : list){
			if(id == filePojo.id){
				// The flags are set before the interrupt so the worker and the queries already see
				// the transfer as finished and failed; placeholders are passed over because they
				// start finished.
				if(!filePojo.isFinished){
					filePojo.isFinished = true;
					filePojo.isCompleted = false;
					filePojo.thread.interrupt();
				}
			}
		}
	}
	
	public float getSize(long id){
		for(FilePojo filePojo : list){
			if(id == filePojo.id){
				if(!filePojo.isFinished){
					// Upload records keep a size of 0.
					return filePojo.size;
				}
			}
		}
		return 0.0f;
	}
	
	public static boolean canAutoStart(ComPacket packet, Context context){
		boolean result = false;
		AppDefault ad = new AppDefault(context);
		
		// Index 0..3 from the size dialog, and the limit is 2^index million: 0 allows 1,000,000, 1
		// allows 2,000,000 and 2 allows 4,000,000, while 3 skips the check.
		int maxSize = ad.getConfInt(CONF_PREFIX + 2); // index of 1 MB, 2 MB, 4 MB, Unlimited
		if(maxSize == 3 || packet.fileSize <= (1 << maxSize) * 1000000){
			ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			int settingIdx = 0;
			
			// Wi-Fi wins when both networks are up; with neither connected nor connecting, nothing
			// downloads automatically.
			if(wifi != null && wifi.isConnectedOrConnecting()){
				settingIdx = 1;
			}else if(mobile != null && mobile.isConnectedOrConnecting()){
				settingIdx = 0;
			}else{
				return result;
			}
			
			// Images and voice records each need their own flag for this network; e.g. an image on
			// Wi-Fi needs "auto_download_1_0".
			if((!packet.type.equals("image") || ad.getConfBool(CONF_PREFIX + settingIdx + "_" + 0))
					&& (!packet.type.equals("voicerecord") || ad.getConfBool(CONF_PREFIX + settingIdx + "_" + 1))){
            	if(packet.type.equals("image") || packet.type.equals("voicerecord")){
            		result = true;
            	}else if(packet.fileName.contains(".mp4") || 
            			packet.fileName.contains(".3gp") || 
            			packet.fileName.contains(".avi") || 
            			packet.fileName.contains(".mkv")){
            		// A name containing a listed video extension anywhere uses the video flag
            		// (kind 2); any other type uses the file flag (kind 3).
            		result = ad.getConfBool(CONF_PREFIX + settingIdx + "_" + 2);
            	}else{
            		result = ad.getConfBool(CONF_PREFIX + settingIdx + "_" + 3);
            	}
            }
		}
		
		return result;
	}
	
	public static void setAutoStart(int setting, int opts){
	}
	
	public static void getAutoStart(int setting, int opts){
	}
	
	public static void createAndShowAutoDownloadSettingsDialog(final Context context){
		// Top-level menu order matches the switch below: 0 mobile kinds, 1 Wi-Fi kinds, 2 size
		// limit.
		final String[] settings = { 
				context.getResources().getString(R.string.home_menu_auto_download_on_mobile),
				context.getResources().getString(R.string.home_menu_auto_download_on_wifi),
				context.getResources().getString(R.string.home_menu_auto_download_max_size)};
		// This order gives the kind index used in the preference keys and in canAutoStart.
		final String[] settingParams =  { 				
				"Photo",
				"Audio",
				"Video",
				"File"};
		
		// This order gives the stored index, which canAutoStart uses as the shift exponent.
		final String[] settingMaxSizes = {
				"1 MB",
				"2 MB",
				"4 MB",
				"Unlimited"
		};
		
		final AppDefault ad = new AppDefault(context);
	
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					final boolean[] mobileSelected = {
							ad.getConfBool(CONF_PREFIX + 0 + "_" + 0),
							ad.getConfBool(CONF_PREFIX + 0 + "_" + 1),
							ad.getConfBool(CONF_PREFIX + 0 + "_" + 2),
							ad.getConfBool(CONF_PREFIX + 0 + "_" + 3)
					};
					
					final AlertDialog.Builder mobileBuilder = new AlertDialog.Builder(context);
					mobileBuilder.setMultiChoiceItems(settingParams, mobileSelected, new DialogInterface.OnMultiChoiceClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// Each tick is saved at once, not when Ok is pressed.
							ad.setConfBool(CONF_PREFIX + 0 + "_" + which, isChecked);
						}
					}).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reopens the top-level menu from the same builder, which gives a
							// fresh dialog.
							builder.show();
						}
					});
					
					mobileBuilder.show();
				break;
				case 1:
					final boolean[] wifiSelected = {
							ad.getConfBool(CONF_PREFIX + 1 + "_" + 0),
							ad.getConfBool(CONF_PREFIX + 1 + "_" + 1),
							ad.getConfBool(CONF_PREFIX + 1 + "_" + 2),
							ad.getConfBool(CONF_PREFIX + 1 + "_" + 3)
					};
					
					final AlertDialog.Builder wifiBuilder = new AlertDialog.Builder(context);
					wifiBuilder.setMultiChoiceItems(settingParams, wifiSelected, new DialogInterface.OnMultiChoiceClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							ad.setConfBool(CONF_PREFIX + 1 + "_" + which, isChecked);
						}
					}).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							builder.show();
						}
					});
					
					wifiBuilder.show();
				break;
				case 2:
					final AlertDialog.Builder maxSizeBuilder = new AlertDialog.Builder(context);
					maxSizeBuilder.setSingleChoiceItems(settingMaxSizes, ad.getConfInt(CONF_PREFIX + 2), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saves the chosen index, closes this list and returns to the
							// top-level menu.
							ad.setConfInt(CONF_PREFIX + 2, which);
							
							dialog.dismiss();
							builder.show();
						}
					});
					
					maxSizeBuilder.show();
				break;

				default:
					break;
				}
			}
		});
		
		builder.show();
	}
}
