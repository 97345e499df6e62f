package com.draritra.hedwig.communications.sessions;

import com.glide.util.AESCodec;
import com.glide.util.ByteBufferUtil;
import com.glide.util.CompressionUtil;
import com.draritra.hedwig.AObject;
import com.draritra.hedwig.communications.SlinkyCodec;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.messages.ASecureMessage;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

/** 
 * Class for a session
 */
public class Session {

	/** The session's AES codec */
	private AESCodec fCipher;
	
	/** The codec for the message bytes */
	private SlinkyCodec fCodec;
	
	/** The session number */
	private int fSession;
	
	/** The next message number */
	private long fNextMsgNum;
	
	/** True if at the server end */
	private boolean fServer;

	/** The ms time of creation */
	private long fCreatedTime;
	
	/** The authenticated user */
	private String fUser;

	/** The last challenge sent or received */
	private byte[] fChallenge;
	
	
	/**
	 * Constructs a new session.
	 * 
	 * @param session the session number
	 * @param key the session's encryption key
	 * @param server true if at the server end
	 */
	public Session(int session, SecretKey key, boolean server) {

		if (key != null) {
			fCipher = new AESCodec();
			fCipher.setKey(key);
		}

		fCodec = new SlinkyCodec();
		
		fSession = session;
		fServer = server;

		// the server end numbers its messages from a separate range
		fNextMsgNum = (true == server) ? 0x4000000000000000L : 0;
		
		fCreatedTime = System.currentTimeMillis();
		
	}

	/**
	 * Constructs a new session at the client end.
	 * 
	 * @param session the session number
	 * @param key the session's encryption key
	 */
	public Session(int session, SecretKey key) {
		this(session, key, false);
	}
	
	/**
	 * Constructs a new, insecure session.
	 * 
	 * @param server true if at the server end
	 */
	public Session(boolean server) {
		this(0, null, server);
	}
	
	/**
	 * Constructs a new, insecure session.
	 */
	public Session() {
		this(0, null);
	}
	
	
	/**
	 * Binds the specified message to this session
	 * 
	 * @param msg the message
	 */
	public void bind(ASecureMessage msg){
		msg.setSession(fSession);
		msg.setMsgNum(fNextMsgNum++);
	}
	
	/**
	 * Serializes, compresses and optionally encrypts a message.
	 * 
	 * @param msg the message to serialize and encrypt
	 * @return the serialized, compressed and encrypted message
	 */
	public ByteBuffer serialize(AMessage msg) {
		MsgInfo msgInfo = msgInfo(msg);
		ByteBuffer result = msg.serialize();
		result = compress(result);
		if (isEncrypted()) {
			result = encrypt(msgInfo, result);
		}
		msgInfo.message = encode(result);
		result = pack(msgInfo);
		return result;
	}

	/**
	 * Extracts, decrypts and deserializes a message.
	 * 
	 * @param msg the ByteBuffer
	 * @return a message converted from the ByteBuffer.
	 */
	public AMessage deserialize(ByteBuffer msg) {
		MsgInfo msgInfo = unpack(msg);
		ByteBuffer buff = decode(msgInfo.message);
		if (isEncrypted()) {
			buff = decrypt(msgInfo, buff);
		}
		buff = decompress(buff);
		return (AMessage)AObject.instantiate(buff);
	}
	
	/**
	 * Determines if the session has expired
	 * 
	 * @param lifetimeMS the session's lifetime (ms)
	 * @return true if the session has expired
	 */
	public boolean hasExpired(long lifetimeMS) {
		return System.currentTimeMillis() >= fCreatedTime + lifetimeMS;
		
	}
	
	/**
	 * @return true if encrypted
	 */
	public boolean isEncrypted() {
		return fCipher != null;
	}
	
	/**
	 * @return true if at the server end
	 */
	public boolean isServer() {
		return fServer;
	}
	
	/**
	 * Compresses the specified byte array
	 * 
	 * @param decompressed the uncompressed ByteBuffer
	 * @return the compressed ByteBuffer
	 */
	private ByteBuffer compress(ByteBuffer decompressed) {
		ByteBuffer buff = decompressed;
		ByteBufferUtil.flipper(buff);
		byte[] bytes = new byte[buff.limit()];
		buff.get(bytes);
		bytes = CompressionUtil.compress(bytes);
		if (buff.capacity() < bytes.length) {
			buff = ByteBuffer.allocate(bytes.length);
		}
		buff.clear();
		buff.put(bytes);
		return buff;
	}
	
	/**
	 * Expands the specified byte array
	 * 
	 * @param compressed the compressed byte array.
	 * @return the expanded ByteBuffer
	 */
	private ByteBuffer decompress(ByteBuffer compressed) {
		ByteBuffer buff = compressed;
		ByteBufferUtil.flipper(buff);
		byte[] bytes = new byte[buff.limit()];
		buff.get(bytes);
		bytes = CompressionUtil.expand(bytes);
		buff = ByteBuffer.wrap(bytes);
		return buff;
	}
	
	/**
	 * Encrypts the specified byte array
	 * 
	 * @param msgInfo the message's binding information
	 * @param white the white data
	 * @return the encrypted byte array
	 */
	private ByteBuffer encrypt(MsgInfo msgInfo, ByteBuffer white) {
		if (msgInfo.session == 0) {
			throw new IllegalArgumentException("Trying to encrypt an insecure message");
		}else if (msgInfo.session != fSession) {
			throw new IllegalArgumentException("Trying to encrypt a message belonging to another session");
		}
		setIV(msgInfo.session, msgInfo.msgNum);
		return fCipher.encrypt(white);
	}
	
	/**
	 * Decrypts the specified byte array
	 * 
	 * @param msgInfo the message's binding information
	 * @param black the black data
	 * @return the decrypted byte array
	 */
	private ByteBuffer decrypt(MsgInfo msgInfo, ByteBuffer black) {
		if (msgInfo.session == 0) {
			throw new IllegalArgumentException("Trying to decrypt an insecure message");
		}else if (msgInfo.session != fSession) {
			throw new IllegalArgumentException("Trying to decrypt a message belonging to another session");
		}		
		setIV(msgInfo.session, msgInfo.msgNum);
		return fCipher.decrypt(black);
	}
	
	/**
	 * Wraps a wrapped AMessage for sending
	 * 
	 * @param msgInfo the message's binding information
	 * @return the message plus binding information
	 */
	private ByteBuffer pack(MsgInfo msgInfo) {
		ByteBufferUtil.flipper(msgInfo.message);
		ByteBuffer result = ByteBuffer.allocate(12 + msgInfo.message.limit());
		result.putInt(msgInfo.session);
		if (msgInfo.session != 0) {
			result.putLong(msgInfo.msgNum);
		}
		result.put(msgInfo.message);
		return result;
	}
	
	/**
	 * Extracts the binding information and the wrapped AMessage from a serialized message.
	 * 
	 * @param msg the serialized message
	 * @return the extracted message and binding information
	 */
	private MsgInfo unpack(ByteBuffer msg) {
		ByteBufferUtil.flipper(msg);
		MsgInfo result = new MsgInfo();
		result.session = msg.getInt();
		if (result.session != 0) {
			result.msgNum = msg.getLong();
		}
		result.message = msg.slice();
		return result;
	}
	
	/**
	 * Binding information for a message
	 */
	private class MsgInfo {
		private ByteBuffer message;
		private int session;
		private long msgNum;
	}
	
	/**
	 * Gets the binding and session information for a message
	 * @param msg the message
	 */
	private MsgInfo msgInfo(AMessage msg) {
		MsgInfo result = new MsgInfo();
		if (!(msg instanceof ASecureMessage)) {
			return result;
		}
		ASecureMessage secMsg = (ASecureMessage)msg;
		result.session = secMsg.getSession();
		result.msgNum = secMsg.getMsgNum();
		if (result.session != fSession) {
			throw new IllegalArgumentException("Trying to get bind information for a message belonging to another session");
		}
		return result;		
	}
	
	/**
	 * Sets the cipher's initial input vector for encrypting and decrypting message numbers.
	 */
	private void setIV(int session, long msgNum) {
		ByteBuffer iv = ByteBuffer.allocate(16);
		iv.putInt(session);
		iv.putInt(0);
		iv.putLong(msgNum);
		iv.flip();
		fCipher.setIV(iv);
	}
	
	
	/**
	 * Encodes a byte array
	 */
	private ByteBuffer encode(ByteBuffer white) {
		return fCodec.encode(white);
	}
	
	/**
	 * Decodes a byte array
	 */
	private ByteBuffer decode(ByteBuffer black) {
		return fCodec.decode(black);
	}
	
	/**
	 * @return Returns the key.
	 */
	public SecretKey getKey() {
		return fCipher.getKey();
	}
	/**
	 * @return the next message number
	 */
	public long getNextMsgNum() {
		return fNextMsgNum;
	}
	
	/**
	 * @return the session
	 */
	public int getSession() {
		return fSession;
	}
	
	/**
	 * @return the authenticated user.  Returns null if not authenticated.
	 */
	public String getUser() {
		return fUser;
	}
	
	/**
	 * Sets the authenticated user
	 * @param user the authenticated user.
	 */
	public void setUser(String user) {
		fUser = user;
	}
	
	/**
	 * @return true if the session has been authenticated
	 */
	public boolean isAuthenticated() {
		return fUser != null;
	}

	/**
	 * @return Returns the challenge.
	 */
	public byte[] getChallenge() {
		return fChallenge;
	}
	/**
	 * @param challenge The challenge to set.
	 */
	public void setChallenge(byte[] challenge) {
		this.fChallenge = challenge;
	}
	
}
