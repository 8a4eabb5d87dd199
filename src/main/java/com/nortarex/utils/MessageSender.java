/*
 * Sends chat messages through an ISipService and normalizes the recipient number before each send.
 * Text goes straight out as a packet string. Attachments are first uploaded on a background thread
 * through FileUpDownloader, then announced with a ComPacket carrying the server path, and the
 * stored message is then marked with state 1. When the upload yields no path, the stored message
 * body is replaced with a packet holding the Base64 data and the local path, which resendMessage
 * can later turn into a new send.
 */
package com.nortarex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;

import com.nortarex.message.PortalDataFetcher;
import com.nortarex.models.ComPacket;
import com.nortarex.models.Group;
import com.nortarex.models.MessageHelperPojo;
import com.normetix.api.ISipService;
import com.normetix.db.MessageOperations;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;

public class MessageSender{
	private Context context;
	private ISipService service;
	/**
	 * Used only by sendStaticSipMessage, which sends nothing until this field has been assigned.
	 */
	public static ISipService staticService;
	
	public MessageSender(Context context, ISipService service) {
		this.context = context;
		this.service = service;
	}

	/**
	 * Sends only when the service is set. A RemoteException from the call is printed, not
	 * rethrown.
	 */
	public void sendSipMessage(String message, String number) {
		try {
			if (service != null){
				System.out.println("servise not null");
				service.sendMessage(message, ContactsList.normalizeNumber(number), 0);
			}else{
				System.out.println("servise null");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public static void sendStaticSipMessage(String message, String number) {
		try {
			if (staticService != null){
				System.out.println("staticService not null");
				staticService.sendMessage(message, ContactsList.normalizeNumber(number), 0);
			}else{
				System.out.println("staticService null");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * fileString is the Base64 file content and localFilePath is the file on the device. The whole
	 * attempt runs on a new thread that starts only when the active network is connected;
	 * otherwise the call returns without sending.
	 */
	public void sendAttachMessage(final String number, final String fileString,
			final String messageType, final int lifeSpan, final int currentMessageId,
			final String localFilePath) {
		{
			Thread sender = new Thread( new Runnable() {
				public void run() {
					System.out.println("Start message sender");
					FileUpDownloader fileUpDownloader = FileUpDownloader.getInstance();

					try {
						// join blocks this worker until the upload thread ends, so getPath below
						// can read the result stored for this message id.
						fileUpDownloader.upload(currentMessageId, fileString).join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
					String fileServerPath =  fileUpDownloader.getPath(currentMessageId);
					
					// A null, single-space or empty path counts as a failed upload.
					if(fileServerPath == null || fileServerPath.equals(" ") || fileServerPath.equals("")){
						// upload failed: keep the packet in the stored message body for a later resend
						PortalDataFetcher pdf = new PortalDataFetcher(context);
						// The last path segment becomes the name, so /sdcard/x/123.PNG gives
						// 123.PNG. Its last dot-separated part, PNG, becomes the extension.
						String fileName = localFilePath.split("/")[localFilePath.split("/").length - 1];
						ComPacket packetImage = new ComPacket(context);
						packetImage.type = messageType;
						// On this path fileServerPath holds the Base64 data and body holds the
						// local path. resendAttachedMessage reads body back to rebuild the data.
						packetImage.fileServerPath = fileString;
						packetImage.lifespan = lifeSpan;
						packetImage.fileName = fileName;
						packetImage.body = localFilePath;
						packetImage.id = currentMessageId;
						packetImage.to = number;
						packetImage.extension = fileName.split("\\.")[fileName.split("\\.").length-1];
						pdf.updateMessageBody(currentMessageId, packetImage.toString());
						
					}else{
						System.out.println("Finished file upload, path: " + fileServerPath);
						// fileSize is the byte length of the Base64 string, not of the original
						// file.
						sendAttachMessagePacket(number, fileServerPath, localFilePath, messageType, lifeSpan, currentMessageId, fileString.getBytes().length);
						
						System.out.println("Finished packet send   "+currentMessageId);
						
						MessageOperations mo = new MessageOperations(context);
						MessageHelperPojo mhp = mo.getMessage(currentMessageId);
						// State 1 is written only when the message row exists.
						if (mhp != null) {
							mhp.setState(1);
							mo.updateMessage(mhp);
						}
					}
				}
			});
			ConnectivityManager connectivityService = (ConnectivityManager)(context.getSystemService(Context.CONNECTIVITY_SERVICE)); 
			NetworkInfo ni = connectivityService.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				sender.start();
			};
		}
	}

	private void sendAttachMessagePacket(final String number,
			final String fileServerPath, final String localFilePath,
			final String messageType, final int lifeSpan, final int currentMessageId, int fileSize) {

		ComPacket packetImage = new ComPacket(context);
		
		// A number containing the group prefix also sets groupTo, while to keeps the same number.
		if (number.contains(Variables.GROUP_NUMBER_PREFIX)) {
			packetImage.groupTo = number;
		}
		
		String fileName = localFilePath.split("/")[localFilePath.split("/").length - 1];

		packetImage.type = messageType;
		packetImage.fileServerPath = fileServerPath;
		packetImage.lifespan = lifeSpan;
		packetImage.id = currentMessageId;
		packetImage.fileName = fileName;
		packetImage.to = number;
		packetImage.fileSize = fileSize;
		packetImage.extension = fileName.split("\\.")[fileName.split("\\.").length-1];
		sendSipMessage(packetImage.toString(), number);
	}

	
	@SuppressWarnings("unused")
	private String sendAttachFileToGroup(final Group group, final String fileServerPath,
			final int lifeSpan, final String localFilePath) {
		String result = null;
		String to="";
		String fileName = localFilePath.split("/")[localFilePath.split("/").length - 1];
		ComPacket packetImage = new ComPacket(context);
		packetImage.type = "image";
		packetImage.fileServerPath = fileServerPath;
		packetImage.lifespan = lifeSpan;
		packetImage.groupTo = group.getNumber();
		packetImage.to = group.getNumber();
		packetImage.fileName = fileName;
		packetImage.extension = fileName.split("\\.")[fileName.split("\\.").length-1];
		sendSipMessage(packetImage.toString(), to);

		return result;

	}

	/**
	 * Re-reads the local file named in packet.body into Base64. It then runs the same
	 * upload-then-send flow under the original message id.
	 */
	public void resendAttachedMessage(ComPacket packet) {
		IOManager ioManager = new IOManager();
		String fileString = ioManager.fileToString(packet.body);
		
		sendAttachMessage(packet.to,
				fileString, packet.type, packet.lifespan, packet.id, packet.body);
	}
	
	public void resendMessage(ComPacket packet) {
		
		// text and voicetext packets are sent again unchanged. Any other type is treated as an
		// attachment and uploaded again.
		if(packet.type.equals("text") || packet.type.equals("voicetext")){
			sendSipMessage(packet.toString(), packet.to);
        } else {
        	resendAttachedMessage(packet);
        }

	}
}
