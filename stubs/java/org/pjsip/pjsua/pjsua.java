/*
 * Stands in for org.pjsip.pjsua.pjsua, the native pjsip binding (pjsua over JNI; no Java build is
 * served). A small user agent on JAIN-SIP (RI) in the pjsua style: static calls, events through one
 * Callback. It registers accounts, sends and receives MESSAGE, and signals calls (INVITE with a
 * minimal SDP, ACK, BYE; no media). Every request goes over UDP to the outbound proxy given to
 * create(), whatever transport the account names (sips: and ;transport= are dropped).
 * Account ids are handed out in order of acc_add starting at 2 (on the device the transports' local
 * accounts take the ids below), so MessageService's raw id 2 is the app's first account; an id that
 * is not in use means the default account (the first one still added).
 */
package org.pjsip.pjsua;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class pjsua {
	public static final int PJ_SUCCESS = 0;
	public static final int PJ_EINVAL = 70004;
	public static final int PJSIP_INV_STATE_CALLING = 1;
	public static final int PJSIP_INV_STATE_INCOMING = 2;
	public static final int PJSIP_INV_STATE_CONNECTING = 4;
	public static final int PJSIP_INV_STATE_CONFIRMED = 5;
	public static final int PJSIP_INV_STATE_DISCONNECTED = 6;

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Random random = new Random();
	private static int stackCount;

	private static Callback callback;
	private static SipStack stack;
	private static SipProvider provider;
	private static ListeningPoint lp;
	private static AddressFactory addresses;
	private static HeaderFactory headers;
	private static MessageFactory messages;
	private static ExecutorService worker;
	private static Timer timer;
	private static final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	private static final Map<Integer, Call> calls = new HashMap<Integer, Call>();
	private static int nextAccId = 2;
	private static int nextCallId;

	private static class Account {
		int id, expires;
		String user;
		Address address;
		URI registrar;
		CallIdHeader callId;
		long cseq;
	}

	private static class Pager {
		int accId;
		String to, body;
		byte[] userData;
	}

	private static class Call {
		int id, accId, state;
		String sipCallId, localTag;
		ClientTransaction ct;
		ServerTransaction st;
		Dialog dialog;
	}

	public static pj_str_t pj_str_copy(String s) {
		return new pj_str_t(s);
	}

	/** Starts the stack on a free UDP port of the local address that routes to proxy ("host[:port]"). */
	public static synchronized int create(Callback cb, String proxy) {
		if (stack != null) {
			return PJ_SUCCESS;
		}
		try {
			String[] hp = proxy.split(":");
			int proxyPort = hp.length > 1 ? Integer.parseInt(hp[1].trim()) : 5060;
			DatagramSocket probe = new DatagramSocket();
			probe.connect(InetAddress.getByName(hp[0].trim()), proxyPort);
			String ip = probe.getLocalAddress().getHostAddress();
			int port = probe.getLocalPort();
			probe.close();
			Properties p = new Properties();
			p.setProperty("javax.sip.STACK_NAME", "pjsua" + (++stackCount));
			p.setProperty("javax.sip.OUTBOUND_PROXY", hp[0].trim() + ":" + proxyPort + "/udp");
			SipFactory f = SipFactory.getInstance();
			f.setPathName("gov.nist");
			stack = f.createSipStack(p);
			addresses = f.createAddressFactory();
			headers = f.createHeaderFactory();
			messages = f.createMessageFactory();
			lp = stack.createListeningPoint(ip, port, "udp");
			provider = stack.createSipProvider(lp);
			provider.addSipListener(new Listener());
			callback = cb;
			worker = Executors.newSingleThreadExecutor();
			timer = new Timer(true);
			return PJ_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			stack = null;
			return PJ_EINVAL;
		}
	}

	public static synchronized void destroy() {
		if (stack == null) {
			return;
		}
		timer.cancel();
		worker.shutdown();
		try {
			stack.stop();
		} catch (NullPointerException e) {
			// stopped before its UDP thread ran (JAIN-SIP sets the thread's channel list up in run())
		}
		stack = null;
		accounts.clear();
		calls.clear();
	}

	/** Adds the account and sends its REGISTER; the outcome arrives in on_reg_state. */
	public static synchronized int acc_add(pjsua_acc_config cfg, int[] p_acc_id) {
		try {
			Account a = new Account();
			a.address = addresses.createAddress(udp(cfg.id));
			a.user = ((SipURI) a.address.getURI()).getUser();
			a.registrar = addresses.createURI(udp(cfg.reg_uri));
			a.expires = cfg.reg_timeout;
			a.callId = provider.getNewCallId();
			a.id = nextAccId++;
			accounts.put(a.id, a);
			register(a, a.expires);
			p_acc_id[0] = a.id;
			return PJ_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			return PJ_EINVAL;
		}
	}

	/** Unregisters (REGISTER with expiry 0) and forgets the account. */
	public static synchronized int acc_del(int acc_id) {
		Account a = accounts.remove(acc_id);
		if (a == null) {
			return PJ_EINVAL;
		}
		try {
			register(a, 0);
			return PJ_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			return PJ_EINVAL;
		}
	}

	/** Sends a MESSAGE (mime_type null = text/plain); the outcome arrives in on_pager_status. */
	public static synchronized int im_send(int acc_id, pj_str_t to, pj_str_t mime_type, pj_str_t content,
			pjsua_msg_data msg_data, byte[] user_data) {
		Account a = account(acc_id);
		if (a == null) {
			return PJ_EINVAL;
		}
		try {
			Address target = addresses.createAddress(udp(to.getPtr()));
			Request r = request(a, Request.MESSAGE, target, provider.getNewCallId());
			String[] type = (mime_type == null ? "text/plain" : mime_type.getPtr()).split("/");
			ContentTypeHeader ct = headers.createContentTypeHeader(type[0], type[1]);
			ct.setParameter("charset", "UTF-8");
			r.setContent(content.getPtr().getBytes(UTF8), ct);
			Pager pager = new Pager();
			pager.accId = a.id;
			pager.to = to.getPtr();
			pager.body = content.getPtr();
			pager.userData = user_data;
			send(r, pager);
			return PJ_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			return PJ_EINVAL;
		}
	}

	/** Sends an INVITE with a minimal SDP offer; states arrive in on_call_state. */
	public static synchronized int call_make_call(int acc_id, pj_str_t dst_uri, int[] p_call_id) {
		Account a = account(acc_id);
		if (a == null) {
			return PJ_EINVAL;
		}
		try {
			CallIdHeader callId = provider.getNewCallId();
			Request r = request(a, Request.INVITE, addresses.createAddress(udp(dst_uri.getPtr())), callId);
			r.setContent(sdp(), headers.createContentTypeHeader("application", "sdp"));
			Call c = newCall(a.id, callId.getCallId(), PJSIP_INV_STATE_CALLING);
			c.localTag = ((FromHeader) r.getHeader(FromHeader.NAME)).getTag();
			c.ct = send(r, c);
			p_call_id[0] = c.id;
			fireCallState(c, 0);
			return PJ_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			return PJ_EINVAL;
		}
	}

	/** Answers an incoming call: 2xx with the SDP answer, or a rejection code. */
	public static synchronized int call_answer(int call_id, int code) {
		Call c = calls.get(call_id);
		if (c == null || c.st == null) {
			return PJ_EINVAL;
		}
		try {
			Response r = messages.createResponse(code, c.st.getRequest());
			c.localTag = tag();
			((ToHeader) r.getHeader(ToHeader.NAME)).setTag(c.localTag);
			if (code / 100 == 2) {
				r.addHeader(contact(account(c.accId)));
				r.setContent(sdp(), headers.createContentTypeHeader("application", "sdp"));
			}
			c.st.sendResponse(r);
			c.dialog = c.st.getDialog();
			if (code / 100 == 2) {
				c.state = PJSIP_INV_STATE_CONNECTING;
				fireCallState(c, code);
			} else {
				disconnect(c, code);
			}
			return PJ_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			return PJ_EINVAL;
		}
	}

	/** Ends a call: BYE when answered, CANCEL while calling out, 603 for an unanswered incoming call. */
	public static synchronized int call_hangup(int call_id) {
		Call c = calls.get(call_id);
		if (c == null) {
			return PJ_EINVAL;
		}
		try {
			if (c.state == PJSIP_INV_STATE_CALLING) {
				provider.getNewClientTransaction(c.ct.createCancel()).sendRequest();
				disconnect(c, Response.REQUEST_TERMINATED);
			} else if (c.state == PJSIP_INV_STATE_INCOMING) {
				return call_answer(call_id, Response.DECLINE);
			} else {
				ClientTransaction t = provider.getNewClientTransaction(c.dialog.createRequest(Request.BYE));
				c.dialog.sendRequest(t);
				disconnect(c, Response.OK);
			}
			return PJ_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			return PJ_EINVAL;
		}
	}

	private static String udp(String uri) {
		return uri.replace("sips:", "sip:").replaceAll(";transport=\\w+", "");
	}

	private static String tag() {
		return Long.toHexString(random.nextLong());
	}

	private static Account account(int id) {
		Account a = accounts.get(id);
		return a != null || accounts.isEmpty() ? a : accounts.values().iterator().next();
	}

	private static Account accountFor(Request r) {
		String user = ((SipURI) r.getRequestURI()).getUser();
		for (Account a : accounts.values()) {
			if (a.user.equals(user)) {
				return a;
			}
		}
		return account(-1);
	}

	private static javax.sip.header.ContactHeader contact(Account a) throws Exception {
		SipURI uri = addresses.createSipURI(a.user, lp.getIPAddress());
		uri.setPort(lp.getPort());
		return headers.createContactHeader(addresses.createAddress(uri));
	}

	private static byte[] sdp() {
		String ip = lp.getIPAddress();
		long now = System.currentTimeMillis() / 1000;
		return ("v=0\r\no=- " + now + " " + now + " IN IP4 " + ip + "\r\ns=pjsua\r\nc=IN IP4 " + ip
				+ "\r\nt=0 0\r\nm=audio " + (lp.getPort() + 2) + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n").getBytes(UTF8);
	}

	private static Request request(Account a, String method, Address to, CallIdHeader callId) throws Exception {
		ArrayList<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(headers.createViaHeader(lp.getIPAddress(), lp.getPort(), "udp", null));
		URI target = method.equals(Request.REGISTER) ? a.registrar : to.getURI();
		long cseq = method.equals(Request.REGISTER) ? ++a.cseq : 1;
		Request r = messages.createRequest(target, method, callId, headers.createCSeqHeader(cseq, method),
				headers.createFromHeader(a.address, tag()), headers.createToHeader(to, null), via,
				headers.createMaxForwardsHeader(70));
		r.addHeader(contact(a));
		return r;
	}

	private static ClientTransaction send(Request r, Object data) throws Exception {
		ClientTransaction t = provider.getNewClientTransaction(r);
		t.setApplicationData(data);
		t.sendRequest();
		return t;
	}

	private static void register(Account a, int expires) throws Exception {
		Request r = request(a, Request.REGISTER, a.address, a.callId);
		r.addHeader(headers.createExpiresHeader(expires));
		send(r, a);
	}

	private static Call newCall(int accId, String sipCallId, int state) {
		Call c = new Call();
		c.id = nextCallId++;
		c.accId = accId;
		c.sipCallId = sipCallId;
		c.state = state;
		calls.put(c.id, c);
		return c;
	}

	/** The call a request belongs to: same Call-ID and our tag in To (none: CANCEL of an incoming call). */
	private static Call callFor(Request r) {
		String id = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
		String tag = ((ToHeader) r.getHeader(ToHeader.NAME)).getTag();
		for (Call c : calls.values()) {
			if (c.sipCallId.equals(id) && (tag == null ? c.st != null : tag.equals(c.localTag))) {
				return c;
			}
		}
		return null;
	}

	private static void disconnect(Call c, int code) {
		calls.remove(c.id);
		c.state = PJSIP_INV_STATE_DISCONNECTED;
		fireCallState(c, code);
	}

	private static void fireCallState(final Call c, final int code) {
		final int state = c.state;
		worker.execute(new Runnable() {
			public void run() {
				callback.on_call_state(c.id, state, code);
			}
		});
	}

	private static synchronized void onFinalResponse(ClientTransaction t, Response r, final int code) throws Exception {
		if (stack == null) {
			return;
		}
		Object data = t.getApplicationData();
		if (data instanceof Account) {
			final Account a = (Account) data;
			final int expires = ((javax.sip.header.ExpiresHeader) t.getRequest().getHeader("Expires")).getExpires();
			if (code == Response.OK && expires > 0) {
				timer.schedule(new TimerTask() {
					public void run() {
						synchronized (pjsua.class) {
							try {
								if (accounts.get(a.id) == a) {
									register(a, a.expires);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}, expires * 500L);
			}
			worker.execute(new Runnable() {
				public void run() {
					callback.on_reg_state(a.id, code, expires);
				}
			});
		} else if (data instanceof Pager) {
			final Pager p = (Pager) data;
			worker.execute(new Runnable() {
				public void run() {
					callback.on_pager_status(p.accId, pj_str_copy(p.to), pj_str_copy(p.body), p.userData, code);
				}
			});
		} else if (data instanceof Call && calls.containsKey(((Call) data).id)) {
			Call c = (Call) data;
			if (code / 100 == 2 && r != null) {
				c.dialog = t.getDialog();
				long cseq = ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber();
				c.dialog.sendAck(c.dialog.createAck(cseq));
				c.state = PJSIP_INV_STATE_CONFIRMED;
				fireCallState(c, code);
			} else if (code >= 300) {
				disconnect(c, code);
			}
		}
	}

	private static synchronized void onRequest(RequestEvent e) throws Exception {
		if (stack == null) {
			return;
		}
		final Request r = e.getRequest();
		String method = r.getMethod();
		if (method.equals(Request.ACK)) {
			Call c = callFor(r);
			if (c != null && c.state == PJSIP_INV_STATE_CONNECTING) {
				c.state = PJSIP_INV_STATE_CONFIRMED;
				fireCallState(c, Response.OK);
			}
			return;
		}
		ServerTransaction st = e.getServerTransaction();
		if (st == null) {
			st = provider.getNewServerTransaction(r);
		}
		final Account a = accountFor(r);
		if (method.equals(Request.INVITE) && a != null) {
			final Call c = newCall(a.id, ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId(),
					PJSIP_INV_STATE_INCOMING);
			c.st = st;
			final String from = ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI().toString();
			worker.execute(new Runnable() {
				public void run() {
					callback.on_incoming_call(a.id, c.id, pj_str_copy(from));
				}
			});
			return;
		}
		Call c = callFor(r);
		Response resp = messages.createResponse(a == null || !method.equals(Request.MESSAGE) && c == null
				? Response.NOT_FOUND : Response.OK, r);
		if (((ToHeader) resp.getHeader(ToHeader.NAME)).getTag() == null) {
			((ToHeader) resp.getHeader(ToHeader.NAME)).setTag(tag());
		}
		st.sendResponse(resp);
		if (c != null && method.equals(Request.BYE)) {
			disconnect(c, Response.OK);
		} else if (c != null && method.equals(Request.CANCEL) && c.state == PJSIP_INV_STATE_INCOMING) {
			c.st.sendResponse(messages.createResponse(Response.REQUEST_TERMINATED, c.st.getRequest()));
			disconnect(c, Response.REQUEST_TERMINATED);
		} else if (method.equals(Request.MESSAGE) && a != null) {
			final String from = ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI().toString();
			final String to = ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().getURI().toString();
			ContentTypeHeader ct = (ContentTypeHeader) r.getHeader(ContentTypeHeader.NAME);
			final String type = ct == null ? "text/plain" : ct.getContentType() + "/" + ct.getContentSubType();
			final String body = r.getRawContent() == null ? "" : new String(r.getRawContent(), UTF8);
			worker.execute(new Runnable() {
				public void run() {
					callback.on_pager(a.id, pj_str_copy(from), pj_str_copy(to), pj_str_copy(type), pj_str_copy(body));
				}
			});
		}
	}

	private static class Listener implements SipListener {
		public void processRequest(RequestEvent e) {
			try {
				onRequest(e);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void processResponse(ResponseEvent e) {
			int code = e.getResponse().getStatusCode();
			try {
				if (e.getClientTransaction() != null && code >= 200) {
					onFinalResponse(e.getClientTransaction(), e.getResponse(), code);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void processTimeout(TimeoutEvent e) {
			try {
				if (!e.isServerTransaction()) {
					onFinalResponse(e.getClientTransaction(), null, Response.REQUEST_TIMEOUT);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void processIOException(IOExceptionEvent e) {
			System.out.println("pjsua: I/O error towards " + e.getHost() + ":" + e.getPort());
		}

		public void processTransactionTerminated(TransactionTerminatedEvent e) {
			// calls end on BYE, CANCEL or a final response; nothing is kept per transaction
		}

		public void processDialogTerminated(DialogTerminatedEvent e) {
			// see processTransactionTerminated
		}
	}
}
