package com.normetix.service;

import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.utils.Variables;

import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsua;

public class MessageService {

	public void sendMessage(String callee, String message) throws SipService.SameThreadException{
		
		pj_str_t calleeStr = pjsua.pj_str_copy("<sip:"+callee+"@"+Variables.SERVER_URL+">");    
		pj_str_t messageStr = pjsua.pj_str_copy(message);

		byte[] user_data = new byte[1];	

		pjsua.im_send(2,calleeStr, null, messageStr, null, user_data);			
		System.out.println("msg to "+callee);
		
	}
	
	public void sendMessageWithUrl(String callee, String message) throws SipService.SameThreadException{
		
		pj_str_t calleeStr = pjsua.pj_str_copy(callee);    
		pj_str_t messageStr = pjsua.pj_str_copy(message);

		byte[] user_data = new byte[1];	

		pjsua.im_send(2,calleeStr, null, messageStr, null, user_data);			
		System.out.println("msg to "+callee);
		
	}
	
	public int checkCalleeWithMessage(final String callee, final int timeOut, final int mCount){
		
		OutgoingCallPstn.RETURNED_MESSAGE_COUNTER = 0;
		for(int i=0; i < mCount; i++){
			try {
				sendMessage(callee, "XCVQ");
			} catch (SipService.SameThreadException e) {
				e.printStackTrace();
			}
		}
		
		Thread isacilir = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(timeOut);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.out.println(mCount+"------"+OutgoingCallPstn.RETURNED_MESSAGE_COUNTER);
			}
			
		});
		isacilir.start();
		
		try {
			isacilir.join();
		} catch (InterruptedException e) {}
		
		return OutgoingCallPstn.RETURNED_MESSAGE_COUNTER;
	}
}
