package com.talratra.testing;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.sip.*;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/** A second user agent at kamailio (127.0.0.1:5060) that plays the peer in the tests. */
public class SipPeer implements SipListener {
	public final String number;
	final SipProvider provider;
	final AddressFactory af;
	final HeaderFactory hf;
	final MessageFactory mf;
	final int port;
	final BlockingDeque<String> got = new LinkedBlockingDeque<String>();
	public Dialog dialog;

	public SipPeer(String number, int port) throws Exception {
		this.number = number;
		this.port = port;
		Properties pr = new Properties();
		pr.setProperty("javax.sip.STACK_NAME", "peer" + port);
		pr.setProperty("javax.sip.OUTBOUND_PROXY", "127.0.0.1:5060/udp");
		SipFactory f = SipFactory.getInstance();
		f.setPathName("gov.nist");
		SipStack stack = f.createSipStack(pr);
		af = f.createAddressFactory();
		hf = f.createHeaderFactory();
		mf = f.createMessageFactory();
		provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
		provider.addSipListener(this);
		Request reg = request("REGISTER", "sip:127.0.0.1");
		reg.setHeader(hf.createToHeader(af.createAddress(uri(number)), null));
		reg.addHeader(hf.createExpiresHeader(300));
		provider.getNewClientTransaction(reg).sendRequest();
		next("RESP 200 REGISTER");
	}

	public static String uri(String number) {
		return "sip:" + number + "@127.0.0.1";
	}

	Request request(String method, String to) throws Exception {
		Address me = af.createAddress(uri(number));
		Request r = mf.createRequest(af.createURI(to), method, provider.getNewCallId(), hf.createCSeqHeader(1L, method),
				hf.createFromHeader(me, "t" + System.nanoTime()), hf.createToHeader(af.createAddress(to), null),
				new ArrayList<ViaHeader>(Arrays.asList(hf.createViaHeader("127.0.0.1", port, "udp", null))),
				hf.createMaxForwardsHeader(70));
		r.addHeader(hf.createContactHeader(af.createAddress("sip:" + number + "@127.0.0.1:" + port)));
		return r;
	}

	/** Sends a MESSAGE with this text body to the number. */
	public void send(String toNumber, String body) throws Exception {
		Request msg = request("MESSAGE", uri(toNumber));
		msg.setContent(body.getBytes("UTF-8"), hf.createContentTypeHeader("text", "plain"));
		provider.getNewClientTransaction(msg).sendRequest();
	}

	/** Places a call to the number; returns once it is answered. */
	public void call(String toNumber) throws Exception {
		Request inv = request("INVITE", uri(toNumber));
		inv.setContent("v=0\r\n", hf.createContentTypeHeader("application", "sdp"));
		ClientTransaction ct = provider.getNewClientTransaction(inv);
		ct.sendRequest();
		next("RESP 200 INVITE");
		dialog = ct.getDialog();
		dialog.sendAck(dialog.createAck(1L));
	}

	public void hangUp() throws Exception {
		dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest("BYE")));
		next("RESP 200 BYE");
	}

	public void processRequest(RequestEvent e) {
		try {
			Request r = e.getRequest();
			got.add(r.getMethod() + " " + (r.getRawContent() == null ? "" : new String(r.getRawContent(), "UTF-8")));
			if (r.getMethod().equals("ACK"))
				return;
			ServerTransaction st = e.getServerTransaction() != null ? e.getServerTransaction() : provider.getNewServerTransaction(r);
			Response resp = mf.createResponse(200, r);
			ToHeader to = (ToHeader) resp.getHeader(ToHeader.NAME);
			if (to.getTag() == null)
				to.setTag("p" + System.nanoTime());
			if (r.getMethod().equals("INVITE")) {
				resp.addHeader(hf.createContactHeader(af.createAddress("sip:" + number + "@127.0.0.1:" + port)));
				resp.setContent("v=0\r\n", hf.createContentTypeHeader("application", "sdp"));
			}
			st.sendResponse(resp);
			if (r.getMethod().equals("INVITE"))
				dialog = st.getDialog();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void processResponse(ResponseEvent e) {
		got.add("RESP " + e.getResponse().getStatusCode() + " " + ((CSeqHeader) e.getResponse().getHeader(CSeqHeader.NAME)).getMethod());
	}

	public void processTimeout(TimeoutEvent e) {
	}

	public void processIOException(IOExceptionEvent e) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent e) {
	}

	public void processDialogTerminated(DialogTerminatedEvent e) {
	}

	/**
	 * The next request or response received that starts with the prefix ("MESSAGE", "RESP 200 BYE"...), waiting up
	 * to 8 s; what came before it stays for later calls (a MESSAGE and an INVITE may arrive in either order).
	 */
	public String next(String prefix) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		ArrayList<String> before = new ArrayList<String>();
		try {
			while (System.currentTimeMillis() < end) {
				String s = got.poll(200, TimeUnit.MILLISECONDS);
				if (s != null && s.startsWith(prefix))
					return s;
				if (s != null)
					before.add(s);
			}
			fail("the peer got no " + prefix);
			return null;
		} finally {
			for (int i = before.size() - 1; i >= 0; i--)
				got.addFirst(before.get(i));
		}
	}

	/** The next MESSAGE body that contains the text. */
	public String nextMessage(String containing) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			String s = next("MESSAGE");
			if (s.contains(containing))
				return s.substring("MESSAGE ".length());
		}
		fail("the peer got no MESSAGE with " + containing);
		return null;
	}

	public void clear() {
		got.clear();
	}
}
