/*
 * Client for a SOAP web service that runs each remote operation on an Android background task.
 * Every public method builds a SoapObject for one operation, puts it in the shared Request field
 * and then constructs and starts a task that copies that request when it is built. Plain tasks
 * send it through makeCall with the ksoap2 transport, and file tasks send it through
 * makeCallWithListener with a transfer id. Both return the reply's string form, or null when the
 * transport or XML parsing fails. Before every send, allowAllSSL replaces the process-wide
 * HttpsURLConnection hostname verifier and socket factory.
 */
package com.normetix.ws;

import android.os.AsyncTask;

import com.nortarex.emojicon.EmojiconHandler;
import com.normetix.utils.Variables;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class WsConnector {
	
	/**
	 * Both JSON key constants hold the same string, so their values cannot tell the two uses
	 * apart.
	 */
	public static final String JSON_SETFILE_FILEPATH        = "filepath";
	public static final String JSON_CREATEGROUP_FILEPATH    = "filepath";

	
	/**
	 * Holds the most recently built request; each task copies it in its constructor, so building
	 * the request and constructing the task must stay back to back within one method.
	 */
	private SoapObject Request;
	/**
	 * Never assigned in this class, so both call helpers pass its default null as the SOAP action.
	 */
	private String SOAP_ACTION;
	
	/**
	 * Endpoint for both transports, taken from Variables rather than Vars.URL and fixed once at
	 * class initialization.
	 */
	static final String URL =Variables.WS_SERVER_PATH;
	static final String NAMESPACE = "http://mypack/";

	/**
	 * Sends name, IMEI and simId; the caller reads the reply string from the returned, already
	 * started task, and that string is null if the call failed.
	 */
	public AsyncTask<Void, Void, String>isUserDefined(String name, String IMEI, String simId) 
	{
		Request = new SoapObject(NAMESPACE, Vars.METHOD_IS_USER_DEFINED);
		Request.addProperty("name", name);
		Request.addProperty("IMEI", IMEI);
		Request.addProperty("simId", simId);
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}
	
	/**
	 * Same three properties as isUserDefined, sent under the insert operation.
	 */
	public AsyncTask<Void, Void, String>insert(String name, String IMEI, String simId) 
	{
		Request = new SoapObject(NAMESPACE, Vars.METHOD_INSERT);
		Request.addProperty("name", name);
		Request.addProperty("IMEI", IMEI);
		Request.addProperty("simId", simId);
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}
	
	/**
	 * The argument travels as telNo, alongside the device's own number and key from Variables; the
	 * operation name is the literal checkStatusV02, not Vars.METHOD_CHECK_STATUS.
	 */
	public AsyncTask<Void, Void, String>checkStatus(String name) 
	{
		Request = new SoapObject(NAMESPACE, "checkStatusV02");
		Request.addProperty("telNo", name);
		Request.addProperty("myNum", Variables.MY_NUMBER);
		Request.addProperty("privateKey", Variables.PRIVATE_KEY );
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}
	
	/**
	 * Property names are sent exactly as written and their spelling differs between operations,
	 * for example privatekey here and privateKey in checkStatus.
	 */
	public AsyncTask<Void, Void, String>setStatus(String name, String status) 
	{
		Request = new SoapObject(NAMESPACE, Vars.METHOD_SET_STATUS);
		Request.addProperty("name", name);
		Request.addProperty("status", status);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}
	
	/**
	 * Besides source, destination and body, the own number from Variables goes out as name, and
	 * apikey is sent as an empty string.
	 */
	public AsyncTask<Void, Void, String>setMessage(String source, String dest, String body) 
	{
		
		// Only bodies shorter than 1500 characters get their emojis encoded
		
		String mesaj =body;
		// Example: a 1499-character body passes through emojiToBase64, while a 1500-character body
		// is sent as the raw text.
		if(body.length()<1500){
		mesaj= EmojiconHandler.emojiToBase64(body);
		}
		
		Request = new SoapObject(NAMESPACE, "setMessageV02");
		Request.addProperty("Source", source);
		Request.addProperty("Destination", dest);
		Request.addProperty("body", mesaj);
		Request.addProperty("name", Variables.MY_NUMBER);
		Request.addProperty("apikey", "");
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	public AsyncTask<Void, Void, String>getMessagesV02(String source) 
	{
		// Fetches messages for the given number, authenticated with the stored key.
		Request = new SoapObject(NAMESPACE, "getMessagesV02");
		Request.addProperty("telNo",source);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}
	
	public AsyncTask<Void, Void, String>setMissedCall(String source, String dest) 
	{
		// Reports a missed call from source to dest.
		Request = new SoapObject(NAMESPACE, "SetMissedCall");
		Request.addProperty("Source", source);
		Request.addProperty("Destination", dest);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}
	
	public AsyncTask<Void, Void, String>getMissedCall(String name) 
	{
		// Reads missed calls for the given name.
		Request = new SoapObject(NAMESPACE, "GetMissedCall");
		Request.addProperty("name", name);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}
	
	/**
	 * Unlike most methods, this sends the privateKey argument instead of Variables.PRIVATE_KEY,
	 * together with the number and nick.
	 */
	public AsyncTask<Void, Void, String>registerMe(String number, String nick, String privateKey) 
	{
		Request = new SoapObject(NAMESPACE, "RegisterMe");
		Request.addProperty("name", number);
		Request.addProperty("privatekey", privateKey);
		Request.addProperty("nick", nick);
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	/**
	 * Sends all five arguments to RegisterMeWithKeysv2, with the IMEI and SIM id under the same
	 * property names that insert uses.
	 */
	public AsyncTask<Void, Void, String>registerMeWithKeys(String telNo, String privatekey, String publicKey, String imei, String simiId) 
	{
		Request = new SoapObject(NAMESPACE, "RegisterMeWithKeysv2");
		Request.addProperty("name", telNo);
		Request.addProperty("privatekey", privatekey);
		Request.addProperty("publickey", publicKey);
		Request.addProperty("IMEI", imei);
		Request.addProperty("simId", simiId);
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	/**
	 * The number is sent as name, together with the stored key.
	 */
	public AsyncTask<Void, Void, String> getDefaultUsers(String Number) 
	{
    	Request = new SoapObject(NAMESPACE, "getDefaultUsers");
		Request.addProperty("name", Number);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}
	
	public AsyncTask<Void, Void, String> getDefaultGroups(String Number) 
	{
    	// The operation name carries its own suffix; the properties match getDefaultUsers.
    	Request = new SoapObject(NAMESPACE, "getDefaultGroupsWithAdminV20150420");
		Request.addProperty("name", Number);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}
	
	public AsyncTask<Void, Void, String>sendWallMessage(String source, String Destination) 
	{
		
		// Sends source and destination with the stored key.
		Request = new SoapObject(NAMESPACE, "sendWallMessage");
		Request.addProperty("Source", source);
		Request.addProperty("Destination", Destination);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	/**
	 * The creator is sent twice, as creator and as name, and the members list is passed through as
	 * one string in whatever format the caller built.
	 */
	public AsyncTask<Void, Void, String>createGroup(String creator, String members, String groupName) 
	{
		Request = new SoapObject(NAMESPACE, "createManualGroup");
		Request.addProperty("creator", creator);
		Request.addProperty("members", members);
		Request.addProperty("name", creator);
		Request.addProperty("groupName", groupName);
		Request.addProperty("apikey", "");
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	/**
	 * telNo is sent as both member and name; the id property here is spelled groupID, while
	 * updateGroup uses groupId.
	 */
	public AsyncTask<Void, Void, String>leaveGroup(String telNo, String groupId) 
	{
		Request = new SoapObject(NAMESPACE, "leaveManualGroup");
		Request.addProperty("member", telNo);
		Request.addProperty("name", telNo);
		Request.addProperty("groupID", groupId);
		Request.addProperty("apikey", "");
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}
	
	/**
	 * The updater is sent as both updater and name, next to the members string and groupId.
	 */
	public AsyncTask<Void, Void, String>updateGroup(String updater, String members, String groupId) 
	{
		Request = new SoapObject(NAMESPACE, "updateManualGroup");
		Request.addProperty("updater", updater);
		Request.addProperty("members", members);
		Request.addProperty("name", updater);
		Request.addProperty("groupId", groupId);
		Request.addProperty("apikey", "");
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		
		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	/**
	 * telNo goes out as both id and name, and the key sent is Variables.PRIVATE_KEY.
	 */
	public AsyncTask<Void, Void, String>updateUserInfo(String telNo, String privateKey, String osVersion, String appVersion, String deviceInfo)
	{
		Request = new SoapObject(NAMESPACE, "updateUserInfo");
		Request.addProperty("id",telNo);
		Request.addProperty("name",telNo);
		Request.addProperty("privatekey",Variables.PRIVATE_KEY);
		Request.addProperty("osVersion",osVersion);
		Request.addProperty("appVersion",appVersion);
		Request.addProperty("deviceInfo",deviceInfo);

		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	/**
	 * The requester is always Variables.MY_NUMBER with the stored key; id and remoteNumber come
	 * from the arguments.
	 */
	public AsyncTask<Void, Void, String>getUserStatus(String id, String privateKey, String remoteNumber)
	{
		Request = new SoapObject(NAMESPACE, "getUserStatus");
		Request.addProperty("name", Variables.MY_NUMBER);
		Request.addProperty("id", id);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		Request.addProperty("remoteNumber", remoteNumber);

		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	/**
	 * The request carries only the own number and the stored key from Variables.
	 */
	public AsyncTask<Void, Void, String> gettrkey(String tel, String key)
	{
		Request = new SoapObject(NAMESPACE, "GettrKey");
		Request.addProperty("name", Variables.MY_NUMBER);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);

		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	public AsyncTask<Void, Void, String> getManuelGroup()
	{
		// Lists manual groups for the own number.
		Request = new SoapObject(NAMESPACE, "getManuelGroup");
		Request.addProperty("telNo", Variables.MY_NUMBER);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);

		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	/**
	 * groupIDs is forwarded as a single groupids string.
	 */
	public AsyncTask<Void, Void, String> getManualGroupUsers(String groupIDs)
	{
		Request = new SoapObject(NAMESPACE, "getManualGroupUsers");
		Request.addProperty("telNo",  Variables.MY_NUMBER);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		Request.addProperty("groupids", groupIDs);

		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	public AsyncTask<Void, Void, String> getServerGroup()
	{
		// Lists server groups for the own number.
		Request = new SoapObject(NAMESPACE, "getServerGroup");
		Request.addProperty("telNo", Variables.MY_NUMBER);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);

		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	public AsyncTask<Void, Void, String> getServerGroupDetay(String groupIDs)
	{
		// Same groupids pattern as getManualGroupUsers, sent under the server-group detail
		// operation.
		Request = new SoapObject(NAMESPACE, "getServerGroupDetay");
		Request.addProperty("telNo", Variables.MY_NUMBER);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		Request.addProperty("groupids", groupIDs);

		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	public AsyncTask<Void, Void, String> getServerGroupUsers(String groupIDs)
	{
		// Same groupids pattern, returning the members of server groups.
		Request = new SoapObject(NAMESPACE, "getServerGroupUsers");
		Request.addProperty("telNo", Variables.MY_NUMBER);
		Request.addProperty("privatekey", Variables.PRIVATE_KEY);
		Request.addProperty("groupids", groupIDs);

		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}


	/**
	 * random serves twice, as the id property of the upload and as the transfer id handed to the
	 * listener task.
	 */
	public AsyncTask<Void, Void, String> setFile(long random, String fileString)
	{
		Request = new SoapObject(NAMESPACE, "setFile");
		Request.addProperty("telno",  Variables.MY_NUMBER);
		Request.addProperty("privatekey",Variables.PRIVATE_KEY);
		Request.addProperty("id",random);
		Request.addProperty("fileString", fileString);

		AsyncCallWsLstener task=new AsyncCallWsLstener(random);
		return task.execute();
	}

	/**
	 * Here random reaches only the listener task, and the file is identified by its server path
	 * under fileServerPath.
	 */
	public AsyncTask<Void, Void, String> getFile(long random, String filename)
	{
		Request = new SoapObject(NAMESPACE, "getFile");
		Request.addProperty("telNo",  Variables.MY_NUMBER);
		Request.addProperty("privatekey",Variables.PRIVATE_KEY);
		Request.addProperty("fileServerPath", filename);

		AsyncCallWsLstener task=new AsyncCallWsLstener(random);
		return task.execute();
	}

	/**
	 * Registers a web client id for the own number.
	 */
	public AsyncTask<Void, Void, String> registerWebClient(String webclientid)
	{
		Request = new SoapObject(NAMESPACE, "registerWebClient");
		Request.addProperty("name", Variables.MY_NUMBER);
		Request.addProperty("privatekey",Variables.PRIVATE_KEY);
		Request.addProperty("webclientid", webclientid);


		AsyncCallWs task = new AsyncCallWs();
		return task.execute();
	}

	/**
	 * Defines no onPostExecute, so the reply string is reachable only through the task object the
	 * public method returns.
	 */
	private class AsyncCallWs extends AsyncTask<Void, Void, String> {
		private final SoapObject request = Request; // the request set just before this task, not a later one's
		protected String doInBackground(Void... params) { 
			return makeCall(request); 
		}  
	}

	/**
	 * Copies Request in the same way as AsyncCallWs and also keeps the transfer id for
	 * makeCallWithListener.
	 */
	private class AsyncCallWsLstener extends AsyncTask<Void, Void, String> {
		private long id;
		private final SoapObject request = Request;

		public AsyncCallWsLstener(long id)
		{
			this.id=id;
		}

		protected String doInBackground(Void... params) {
			return makeCallWithListener(id, request);
		}
	}

	/**
	 * Wraps the request in a SOAP 1.1 envelope, posts it with a one-header list and unwraps the
	 * primitive reply.
	 */
	private String makeCall(SoapObject Request) {

		SoapSerializationEnvelope soapEnvelope  = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.dotNet = false;
		soapEnvelope.setOutputSoapObject(Request);
		
		ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
        // Asks the server to close the connection after each reply, so consecutive calls do not
        // reuse a socket.
        headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

        
		// The second argument is the timeout in milliseconds, 60000 being 60 seconds.
		HttpTransportSE aht = new HttpTransportSE(URL, 60000);
		// Runs on every call, reinstalling the process-wide HTTPS defaults before the request goes
		// out.
		allowAllSSL();
		String result = null;

		try {
			aht.call(SOAP_ACTION, soapEnvelope, headerPropertyArrayList);
			// The reply must be a single primitive value; its toString is the string that callers
			// receive.
			SoapPrimitive ResultSoap =(SoapPrimitive)soapEnvelope.getResponse();
			result= ResultSoap.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		// Still null here when an IOException or XmlPullParserException was caught above.
		return result;
		
	}

	// Same as makeCall, but the transport reports progress for the given transfer id
	private String makeCallWithListener(long id, SoapObject Request) {

		SoapSerializationEnvelope soapEnvelope  = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.dotNet = false;
		soapEnvelope.setOutputSoapObject(Request);

		ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
		headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));


		// Uses the nortarex transport rather than ksoap2's, since only that one offers
		// callWithListener.
		com.nortarex.utils.HttpTransportSE aht = new com.nortarex.utils.HttpTransportSE(URL, 60000);
		allowAllSSL();
		String result = null;

		try {

			aht.callWithListener(SOAP_ACTION, soapEnvelope, headerPropertyArrayList, null, id);
			SoapPrimitive ResultSoap =(SoapPrimitive)soapEnvelope.getResponse();
			result= ResultSoap.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Created lazily by the first allowAllSSL call and reused for every SSLContext after that.
	 */
	private static TrustManager[] trustManagers;

	/**
	 * Passes each trust decision to the platform's default X509 trust manager, looking it up anew
	 * on every check instead of caching it.
	 */
	public static class PlatformX509TrustManager implements
	X509TrustManager
	{

		private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

		private static X509TrustManager platformTrustManager() throws CertificateException {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// Initialising with a null KeyStore makes the factory use the system's default
				// trusted certificates.
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						// The first X509TrustManager that the factory lists is the one used.
						return (X509TrustManager) tm;
					}
				}
			} catch (GeneralSecurityException e) {
				// Lookup failures are rethrown as CertificateException, so a check fails rather
				// than passing.
				throw new CertificateException(e);
			}
			throw new CertificateException("No default X509TrustManager available");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			platformTrustManager().checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			platformTrustManager().checkServerTrusted(chain, authType);
		}

		/**
		 * Tries the check with auth type RSA and turns a CertificateException into false.
		 */
		public boolean isClientTrusted(X509Certificate[] chain) {
			try {
				checkClientTrusted(chain, "RSA");
				return (true);
			} catch (CertificateException e) {
				return (false);
			}
		}

		/**
		 * Server counterpart of isClientTrusted, with the same RSA auth type and the same
		 * exception-to-false mapping.
		 */
		public boolean isServerTrusted(X509Certificate[] chain) {
			try {
				checkServerTrusted(chain, "RSA");
				return (true);
			} catch (CertificateException e) {
				return (false);
			}
		}



		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Falls back to the empty _AcceptedIssuers array when the platform manager cannot be
			// obtained.
			try {
				return platformTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return (_AcceptedIssuers);
			}
		}
	}

	/**
	 * Sets the default hostname verifier and default SSL socket factory for every later
	 * HttpsURLConnection in the process and returns the context behind that factory.
	 */
	public static SSLContext allowAllSSL() {

		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

			@Override
			public boolean verify(String hostname, SSLSession session) {
				// The installed verifier answers false for every hostname and session.
				return false;
			}
		});

		SSLContext context = null;
		if (trustManagers == null) {
			trustManagers = new TrustManager[] { new PlatformX509TrustManager() };
		}

		try {
			context = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered; trust comes from the shared
			// PlatformX509TrustManager.
			context.init(null, trustManagers, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
		} catch (KeyManagementException e) {
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(context
				.getSocketFactory());

		return context;
	}
}
