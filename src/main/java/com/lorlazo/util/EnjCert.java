/*
 * Runs a background client that connects to one server over plain TCP or TLS and obtains an
 * authorization ID through length-prefixed, typed messages, then keeps the link alive. Open stores
 * the endpoint and starts the worker thread, and Close clears a volatile flag that the worker's
 * loop checks. The worker connects and sends a type 0 and a type 1 message, the type 1 message
 * carrying a random 24-digit key. It then reads one reply and decrypts the ID with two AES passes:
 * first with a key carried in the reply, then with the random key. GetAuthID returns that result,
 * and the listener, if set, runs on the worker thread.
 */
package com.lorlazo.util;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class EnjCert  implements HandshakeCompletedListener {
	boolean m_bssl  = false;
	int		m_port;
	String	m_ip;
	Socket	m_socket;
	OutputStream m_outputstream;
	InputStream  m_inputstream;
	
	private OnCertCompleteListener m_listener;
	/**
	 * The worker appends 24 decimal digits here, and the 24 ASCII bytes become the AES-192 key for
	 * the second decrypt pass.
	 */
	String	m_firstkey = "";
// ##########################################################################################
// 									USER SECTION
// ##########################################################################################
	// 1. Open
	public void Open(boolean bssl, String ip, int port){
		m_bssl  = bssl;
		m_port	= port;
		m_ip	= ip;
		m_threadcontinue = true;
		// A Thread can be started only once, so a second Open on the same instance throws
		// IllegalThreadStateException.
		m_socketthread.start();
	}
// 2. Get AuthID
	public String GetAuthID(){
		// This stays null until a type 2 reply has been read and decrypted.
		return m_authID;
	}
// 3. Close
	public void Close(){
		// This only clears the flag. The worker sees it at its next loop check, up to about 4
		// seconds later, and then closes the socket.
		m_threadcontinue = false;
	}
// ##########################################################################################
// 									HELP SECTION
// ##########################################################################################
	// 1. Socket
	void InitSocket(){
		try {
			if(m_socket != null){
				m_socket.close();
				// Errors from close are ignored, and the field is nulled so that the next Connect
				// builds a fresh socket.
				m_socket = null;
			}
		} catch (Exception e) {
		}
	}
	boolean Connect(){
		try{
	        InetSocketAddress addr = new InetSocketAddress(m_ip,m_port);
	        if(m_bssl){
		        SSLSocketFactory lSSLSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		        m_socket = lSSLSocketFactory.createSocket();
	        }
	        else{
	        	m_socket = new Socket();
	        }

			// Reads time out after 5000 ms, and the connect attempt also has a 5000 ms limit.
			m_socket.setSoTimeout(5*1000);
			m_socket.connect(addr,5*1000);
			if(m_bssl){
				SSLSocket lSSLSocket = (SSLSocket) m_socket;
				lSSLSocket.startHandshake();
				// The default hostname verifier must accept m_ip against the session's
				// certificate, or the connection counts as failed.
				if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(m_ip, lSSLSocket.getSession())){
					throw new SSLPeerUnverifiedException(m_ip);
				}
			}
			m_outputstream = m_socket.getOutputStream();
			m_inputstream = m_socket.getInputStream();
			// A three-byte preamble is sent before any framed message.
			m_outputstream.write('E');
			m_outputstream.write('J');
			m_outputstream.write('c');
			return true;
		}
		catch(Exception ex1){
			Log.v("lorlazo", "error_socket:" + ex1.toString());
		}
		return false;
	}
	/**
	 * This is volatile so that a Close called from another thread is seen by the worker.
	 */
	volatile boolean m_threadcontinue = false;
	String  m_authID = null;
	Thread m_socketthread= new Thread(){
		public void run(){
			int icnt = 0;
			try{
				if(Connect()==false && m_listener!=null){
					m_listener.onOnCertComplete();
					InitSocket();
					return;
				}

				SendToCertServer(0, "abcdefg");
				SecureRandom random = new SecureRandom();
				for(int i=0; i<24; i++){
					m_firstkey += String.format("%d", random.nextInt(10)); 
				}
				SendToCertServer(1,m_firstkey);
				// Exactly one framed reply is read here. If that read fails, m_authID stays null,
				// but the listener is still called.
				ReadSocket();
				if(m_listener != null)
					m_listener.onOnCertComplete();
				
				while(m_threadcontinue){
					// When a keep-alive send fails, the worker waits 500 ms, reconnects, resets
					// the counter and resends the auth ID as type 5. If the reconnect fails, it
					// keeps retrying after another failed send.
					if(SendToCertServer(3, String.valueOf(icnt))==false){
						Thread.sleep(500);
						if(m_threadcontinue){
							InitSocket();
							if(Connect()){
								icnt = 0;
								SendToCertServer(5,m_authID);
							}
						    continue;
						}
					}
					icnt++;
					// Keep-alive messages are type 3 and carry the counter as text, "0", "1", "2"
					// and so on, one every 4 seconds.
					Thread.sleep(4000);
				}
			}
			catch(Exception ex){
				Log.v("lorlazo", ex.toString());
			}
			// Cleanup runs after both a normal exit and an exception.
			InitSocket();
			m_threadcontinue = false;
		}
	};

	/* read */
	boolean ReadSocket(byte[] bytes, int ilen){
		int ireadlen = 0;
		// The loop repeats until ilen bytes have arrived. End of stream or any exception,
		// including a read timeout, returns false.
		while(ireadlen<ilen){
			try{
				int iread = m_inputstream.read(bytes,ireadlen,ilen-ireadlen);
				if(iread < 0)
					return false;
				if(iread > 0)
					ireadlen += iread;
			}
			catch(Exception ex){
				return false;
			}
		}
		return true;
	}
	/**
	 * Each pair of hex characters becomes one byte, so "0aff" gives {0x0A, (byte)0xFF}. An odd
	 * length makes substring throw.
	 */
	byte[] HEXStringToBytes(String buffer){ 
		int inum = buffer.length(), ihalf = (inum/2);
		byte[] hexbytes = new byte[ihalf];
		for(int i=0; i<inum; i+=2){
			int idec = Integer.parseInt(buffer.substring(i,i+2),16);
			hexbytes[i/2] = (byte)(idec & 0xff);
		}
		return hexbytes;
	}

	// header: 4-byte little-endian body length followed by a type byte
	void ReadSocket(){
		byte[] header = new byte[5];
		if(!ReadSocket(header,5))
			return;
		int l1 = (header[0] & 0x000000ff);
		int l2 = (header[1] & 0x000000ff)<<8;
		int l3 = (header[2] & 0x000000ff)<<16;
		int l4 = (header[3] & 0x000000ff)<<24;
		// The header is little-endian, so the bytes 0x10, 0x01, 0, 0 give 16 + 256 = 272.
		int bodylen = l1|l2|l3|l4;
		Log.v("lorlazo", "bodylen:"+String.valueOf(bodylen));
		byte[] body = new byte[bodylen];
		if(!ReadSocket(body,bodylen))
			return;

		String id2="",key2="";
		Log.v("lorlazo", "type:"+String.valueOf(header[4]));
		// A type 2 body holds a 24-character key followed by hex ciphertext. Because the cipher is
		// ECB with no padding, the ciphertext must be a multiple of 16 bytes. The first pass
		// yields another hex string, which the second pass decrypts.
		if(header[4] == 2){
			String buffer = new String(body, 0, body.length);
			key2 = buffer.substring(0,24);
			id2 = buffer.substring(24);
			try{
				Log.v("lorlazo", "ID2:" +id2);
				Cipher  pCipher = Cipher.getInstance( "AES/ECB/NoPadding" );
				byte[] keybytes = key2.getBytes();
				byte[] idbytes = HEXStringToBytes(id2);
				pCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keybytes, "AES"));
				byte[] plainbytes = pCipher.doFinal(idbytes);
				id2 = new String(plainbytes, 0, plainbytes.length);
				Log.v("lorlazo", "id2:"+id2);
				
				keybytes = m_firstkey.getBytes();
				idbytes = HEXStringToBytes(id2);
				pCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keybytes, "AES"));
				plainbytes = pCipher.doFinal(idbytes);
				id2 = new String(plainbytes, 0, plainbytes.length);
				// Any trailing zero padding is cut at the first NUL character.
				int inull = id2.indexOf((char)0);
				if(inull >= 0)
					id2 = id2.substring(0, inull);
				m_authID = id2;
			}
			catch(Exception ex){
				Log.v("lorlazo", ex.toString());
			}
		}
	}
	/**
	 * Each frame is a 4-byte little-endian length, a type byte, then the body, so the message "12"
	 * with type 3 is sent as 02 00 00 00 03 '1' '2'. Any exception makes this return false.
	 */
	boolean SendToCertServer(int type, String msg){
		try {
			byte[] bytes = msg.getBytes();
			int ilen = bytes.length;
			m_outputstream.write((ilen & 0x000000ff));
			m_outputstream.write((ilen>>8 & 0x000000ff));
			m_outputstream.write((ilen>>16 & 0x000000ff));
			m_outputstream.write((ilen>>24 & 0x000000ff));
			m_outputstream.write(type);
			m_outputstream.write(bytes,0,bytes.length);
			m_outputstream.flush();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	public void setOnCertCompleteListener(OnCertCompleteListener listener) {

        // The listener should be set before Open, because the worker reads this field.
        m_listener = listener;
    }
	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		
	}
	public interface OnCertCompleteListener {

        public void onOnCertComplete();

    }
}
