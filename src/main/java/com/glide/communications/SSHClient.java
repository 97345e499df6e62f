/*
 * Wraps a j2ssh SshClient so that script code can open an authenticated SSH session and then copy
 * files with scp, run remote commands, start a terminal or get a port-forwarding client. Each
 * public operation first calls connect(), which reuses the live session when authentication has
 * completed and otherwise builds a new one, disconnecting whenever the attempt fails. Most
 * failures are not thrown to the caller: they are classified by SSHClientExceptionAnalyzer through
 * handleException and kept in fErrorStr and the error flags. Callers read these back through
 * getters that clear them on read. Host, user, credentials, proxy and timeouts must be set before
 * the session is built, because a live session is reused unchanged.
 */
package com.glide.communications;

import com.glide.script.api.GlideScriptable;
import com.glide.sys.TransactionCancelledException;
import com.glide.sys.TransactionCancelledLoopException;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.sshtools.j2ssh.ScpClient;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.SshEventAdapter;
import com.sshtools.j2ssh.authentication.KBIAuthenticationClient;
import com.sshtools.j2ssh.authentication.KBIPrompt;
import com.sshtools.j2ssh.authentication.KBIRequestHandler;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.authentication.PublicKeyAuthenticationClient;
import com.sshtools.j2ssh.configuration.ConfigurationLoader;
import com.sshtools.j2ssh.configuration.SshConnectionProperties;
import com.sshtools.j2ssh.connection.ChannelState;
import com.sshtools.j2ssh.forwarding.ForwardingClient;
import com.sshtools.j2ssh.session.SessionChannelClient;
import com.sshtools.j2ssh.transport.IgnoreHostKeyVerification;
import com.sshtools.j2ssh.transport.TransportProtocol;
import com.sshtools.j2ssh.transport.TransportProtocolException;
import com.sshtools.j2ssh.transport.TransportProtocolState;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKey;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKeyFile;
import com.sshtools.j2ssh.util.InvalidStateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@GlideScriptable(name="GlideSSHClient")
public class SSHClient {
	/**
	 * USER_HOME and SSH build the default key directory in getDefaultKeyPath, and the key file
	 * names used there match ID_DSA and IDENTITY.
	 */
	protected static final String IDENTITY = "identity";
	protected static final String SSH = ".ssh";
	protected static final String USER_HOME = "user.home";
	protected static final String ID_DSA = "id_dsa";

	protected static Object J2SSH_LOGGER;
	protected String fHostName;
	protected String fUserName;
	/**
	 * Used both for password authentication and as the answer to a single keyboard-interactive
	 * prompt.
	 */
	protected String fPassword; 
	protected String fPassPhrase; 
	/**
	 * Key text; when non-null it is used by publicKeyAuth in place of any key file.
	 */
	protected String fPrivateKey; 
	/**
	 * Replaced in getPrivateKeyFilePath by a default path when it is null or names a missing file.
	 */
	protected String fPrivateKeyFilePath; 
	protected String fServerId; 
	protected String fProxyHost;
	protected int fProxyPort;
	protected boolean fPublicKeyAuth; 
	protected boolean fConnected; 
	/**
	 * Authentication state: 4 means complete, and getResultError maps 2, 3 and 5. It starts at 0,
	 * so before any attempt getResultError returns "Unknown authentication state: 0".
	 */
	protected int fResult; 
	protected SshClient fClient; 
	/**
	 * Holds the last error message; getErrorStr returns it and clears it.
	 */
	protected String fErrorStr; 
	protected boolean fDebug; 
	protected boolean fDebugSsh; 
	protected int fDebugSshCount;

	protected int fSSHPort = 22;
	/**
	 * When true, keyboard-interactive is tried before password authentication instead of after it.
	 */
	protected boolean fKeyboardInteractive; 
	/**
	 * These three flags are set by handleException or by the error setters. isConnectionError,
	 * isClientError and hasCommandError clear their flag when read, and hasError does not.
	 */
	protected boolean fConnectionError; 
	protected boolean fClientError; 
	protected boolean fCommandError; 

	/**
	 * Socket timeout in milliseconds given to SshClient; getTerminal also passes it to the
	 * terminal as its sample limit.
	 */
	protected int fSshClientSocketTimeout = 60000;
	/**
	 * Milliseconds that rawRun waits for each channel state change and gives to its channel input
	 * stream.
	 */
	protected int fTimeout = 60000;

	@GlideScriptable
	public SSHClient(){
	}
	
	/**
	 * Only stores the settings; nothing connects until an operation calls connect().
	 */
	@GlideScriptable
	public SSHClient(String hostName, String userName, String password) {
		this();
		setHostName(hostName);
		setUserName(userName);
		setPassword(password);
	}
	
	/**
	 * Returns true only when authentication completes. Exceptions are classified and swallowed, so
	 * a false result is explained by getErrorStr and the error flags rather than by a throw.
	 */
	public boolean tryConnect() {
		boolean result = false;
		try {
			if (connect()) {
				result = isCompleted();
			} else {
				setErrorStr(getResultError());
			}
		} catch (Exception e) {
			handleException(e);
		}
		return result;
	}

	/**
	 * The error string is cleared first so that a stale message from an earlier call is not
	 * reported. Both conditions are needed to reuse a session: disconnect resets fConnected but
	 * leaves fResult at 4, so a closed session is always rebuilt.
	 */
	protected boolean connect() throws Exception {
		setErrorStr(null);

		// 4: authentication already complete
		if (fResult == 4 && fConnected) { 
			return true;
		}

		try {
			realConnect();
		} catch (Exception e) {
			// Closes any half-opened transport before the exception goes up, so the next call
			// starts fresh.
			disconnect();
			throw e;
		}

		boolean result = isCompleted();

		if (!result) {
			// A connected but unauthenticated transport is closed so that it is not reused.
			disconnect();
		}

		return result;
	}

	/**
	 * Builds a new SshClient on each call, replacing fClient, and then authenticates. When the
	 * host or user is missing it throws nothing: it sets result 5, so connect returns false and
	 * getResultError reports "Authentication canceled".
	 */
	protected void realConnect() throws Exception {		
		
		if ((getHostName() != null) && (getUserName() != null)) {
			ConfigurationLoader.initialize(false);

			fClient = new SshClient();

			fClient.setSocketTimeout(fSshClientSocketTimeout);

			
			// Forces the transport state to 5 when the connection drops, and logs in debug mode
			// when the transport carries an error.
			fClient.addEventHandler(
					new SshEventAdapter() {
						public void onDisconnect(TransportProtocol transport) {
							TransportProtocolState tps = transport.getState();
							// 5: disconnected transport state
							if (tps.getValue() != 5) {
								tps.setValue(5);
								if (tps.hasError()) {
									debugMessage("SSHClient called onDisconnect() with an error (state=" + tps.getValue() + ")");
								}
							}
						}
					}	
				);

			SshConnectionProperties properties = new SshConnectionProperties();
			properties.setHost(getHostName());
			properties.setPort(getPort());
			properties.setPrefPublicKey("ssh-dss"); 

			// A proxy is used only when both values are set. For example, setProxy("proxy", 0)
			// still connects directly.
			if (StringUtil.notNil(fProxyHost) && (fProxyPort > 0)) {
				// 2: transport through an HTTP proxy
				properties.setTransportProvider(2);
				properties.setProxyHost(fProxyHost);
				properties.setProxyPort(fProxyPort);
			}

			debugMessage("Connecting to " + getHostName() + ":" + getPort() + " using dss");
			fClient.connect(properties, new IgnoreHostKeyVerification());
			// Set before authentication starts so that disconnect() closes the transport even when
			// authentication then fails.
			fConnected = true;
			debugMessage("Connected");
			fServerId = fClient.getServerId(); 

			List availableMethods = fClient.getAvailableAuthMethods(getUserName());
			debugMessage("getAvailableAuthMethods: " + StringUtil.join(availableMethods));

			// Public-key mode ignores the list of methods the server offers.
			if (isPublicKeyAuth()) {
				publicKeyAuth();
			} else {
				boolean hasPassword = availableMethods.contains("password");
				boolean hasKBI = availableMethods.contains("keyboard-interactive");
				
				// Each attempt overwrites fResult, so connect sees only the last attempt's result.
				// With fKeyboardInteractive false and both methods offered, the order is password,
				// then keyboard-interactive if that did not complete. With it true,
				// keyboard-interactive goes first and password is the fallback. If neither method
				// is offered, fResult is left unchanged.
				if (hasPassword && !fKeyboardInteractive) {
					passwordAuth();
					if (isCompleted()) { 
						return;
					}
				}
				if (hasKBI) {
					kbiAuth();
					
					if (isCompleted()) { 
						return;
					}
				}
				if (hasPassword && fKeyboardInteractive) {
					passwordAuth();
				}
			} 

		} else {
		    String msg = "Connection required parameters missing: " + 
		    		(getHostName() == null?" hostname":"") + 
		    		(getUserName() == null?" username":"");
		    Log.error(msg);

	        // 5: authentication cancelled
	        setResult(5);
		}
	}

	/**
	 * Returns early when no transport is open, so calling it before connecting or calling it twice
	 * does nothing beyond the debug message.
	 */
	public void disconnect() {
		debugMessage("Disconnecting");
		resetSSHLogger();

		if (!fConnected) { 
			return;
		}
		
		fClient.disconnect();
		fConnected = false;
	}

	/**
	 * Sets result 2 first, so every early return leaves the state failed: no key path, a missing
	 * passphrase, or an exception. Exceptions are classified and not rethrown, so connect learns
	 * the outcome only through fResult. Key text is turned into bytes with the platform default
	 * charset.
	 */
	protected void publicKeyAuth() {
		// 2: authentication failed until the key is accepted
		setResult(2);
		PublicKeyAuthenticationClient pk = new PublicKeyAuthenticationClient();
		pk.setUsername(getUserName());
		try {
			SshPrivateKeyFile file;
			
			if (fPrivateKey != null) {
				file = SshPrivateKeyFile.parse(fPrivateKey.getBytes());
			} else {
				String keyFilePath = getPrivateKeyFilePath();
				
				if (StringUtil.nil(keyFilePath)) {
					Log.warn("SSHAdaptor is not authenticating");
					return;
				}

				File keyFile = new File(keyFilePath); 
				file = SshPrivateKeyFile.parse(keyFile); 
			}
			
			if (file.isPassphraseProtected() && (getPassPhrase() == null)) {
				Log.error("Passphrase protected but no passphrase was provided for" + getUserName());
				return;
			}
			
			SshPrivateKey key = file.toPrivateKey(getPassPhrase());
			pk.setKey(key);
			setResult(fClient.authenticate(pk));
		} catch (Exception e) {
			handleException(e);
		}
	}
	
	/**
	 * Looks for home/.ssh/id_dsa and then home/.ssh/identity, and returns null if neither exists.
	 * For example, with user.home set to /home/a it first checks /home/a/.ssh/id_dsa.
	 */
	protected String getDefaultKeyPath() {
		String keyFilePath = System.getProperty(USER_HOME) + File.separator + SSH + File.separator + "id_dsa"; 
		File keyFile = new File(keyFilePath);
        
        if (!keyFile.exists()) { 
        	Log.info("Key file " + keyFile.getAbsolutePath() + " does not exist, trying alternate");
        	keyFilePath = System.getProperty(USER_HOME) + File.separator + SSH + File.separator + "identity"; 
        	keyFile = new File(keyFilePath);
        	
        	if (!keyFile.exists()) { 
        		Log.warn("Key file " + keyFile.getAbsolutePath() + " not found");
        		keyFilePath = null;
        	} else {
        		Log.info("Using key file " + keyFilePath);
        	}
        } else {
        	Log.info("Using key file " + keyFilePath);
        }		
        
        return keyFilePath;
	}

	/**
	 * An IOException from authenticate propagates to connect, which disconnects and rethrows it.
	 */
	protected void passwordAuth() throws IOException {
		PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
		pwd.setUsername(getUserName());
		pwd.setPassword(getPassword());
		setResult(fClient.authenticate(pwd));
	}

	/**
	 * Answers a single prompt with the password and answers every prompt with an empty string when
	 * there are several. For example, a server asking for a password and a one-time code gets ""
	 * for both. A null prompt array is left unanswered.
	 */
	protected void kbiAuth() throws IOException {
		KBIAuthenticationClient kbi = new KBIAuthenticationClient();
		kbi.setUsername(getUserName());
		kbi.setKBIRequestHandler(new KBIRequestHandler() {
			public void showPrompts(String name, String instructions, KBIPrompt[] prompts) {
				if (prompts != null) {
					if (prompts.length == 1) {
						prompts[0].setResponse(getPassword());
					} else {
						for (int i=0;i<prompts.length;i++) {
							prompts[i].setResponse("");
						}
					}
				}
			}
		});
		setResult(fClient.authenticate(kbi));
	}

	/**
	 * Checks that the local source exists before connecting, so a missing file costs no
	 * connection. Transaction-cancellation exceptions are rethrown unchanged so that cancelling
	 * reaches the caller, and all other exceptions are classified and swallowed.
	 */
	public boolean putFile(String srcFile, String dstFile, boolean recursive) {
		boolean wentOK = false;

		File f = new File(srcFile);
		if (!f.exists()) {
			setErrorStr("SSHClient() putFile: file does not exist, " + srcFile);
			return wentOK;
		}

		try {
			if (connect()) {
				ScpClient scp = fClient.openScpClient(); 
				// In debug mode the scp client is rebuilt with an SSHChannelDebugListener; each
				// transfer method does the same.
				if (isDebug()) {
					scp = new ScpClient(fClient, false, new SSHChannelDebugListener(true));
				}
				scp.put(f.getAbsolutePath(), dstFile, recursive);
				wentOK = true;
			} else {
				setErrorStr(getResultError());
			}
		} catch (Exception e) {
			if ((e instanceof TransactionCancelledException) || (e instanceof TransactionCancelledLoopException)) {
				throw (RuntimeException)e;
			}
			handleException(e);
		}

		return wentOK;
	}

	/**
	 * Sends length bytes from source as dstFile in dstDir. On an exception the error string ends
	 * up as the exception message whatever its classification, because setErrorStr runs after
	 * handleException.
	 */
	public boolean putInputStream(InputStream source, long length, String dstFile, String dstDir) {
		boolean wentOK = false;

		try {
			if (connect()) {
				ScpClient scp = fClient.openScpClient(); 
				if (isDebug()) {
					scp = new ScpClient(fClient, false, new SSHChannelDebugListener(true));
				}
				scp.put(source, length, dstFile, dstDir);
				wentOK = true;
			} else {
				setErrorStr(getResultError());
			}

		} catch (Exception e) {
			handleException(e);
			setErrorStr(e.getMessage());
		}
		return wentOK;
	}

	/**
	 * srcFile is the local file that receives the data, as the existence check and debug message
	 * treat it; it is made absolute and an existing file is overwritten, and dstFile is passed as
	 * the remote path.
	 */
	public boolean getFile(String srcFile, String dstFile, boolean recursive) {
		boolean wentOK = false;

		File f = new File(srcFile);
		if (f.exists()) {
			debugMessage("SSHClient.getFile(): local file `" + srcFile + "` already exists; overwriting.");
		}

	    try {
			if (connect()) {
	    		ScpClient scp = fClient.openScpClient(); 
				if (isDebug()) {
					scp = new ScpClient(fClient, false, new SSHChannelDebugListener(true));
				}
				scp.get(f.getAbsolutePath(), dstFile, recursive);
				wentOK = true;
			}  else {
				setErrorStr(getResultError());
			}			
		} catch (Exception e) {
			handleException(e);
		}
		
		return wentOK;
	}

	/**
	 * Returns null when connecting or reading fails. The session stays open while the caller reads
	 * the returned stream.
	 */
	public InputStream getInputStream(String srcFile) {

	    InputStream is = null;
	    try {
			if (connect()) {
	    		ScpClient scp = fClient.openScpClient(); 
				if (isDebug()) {
					scp = new ScpClient(fClient, false, new SSHChannelDebugListener(true));
				}
				is = scp.get(srcFile);
			}  else {
				setErrorStr(getResultError());
			}			
		} catch (Exception e) {
			handleException(e);
		}
		
		return is;
	}

	/**
	 * Returns the command output, or null when connecting or running fails; the reason is then in
	 * getErrorStr.
	 */
	public String executeCommand(String command) {

		String out = null;
		try {
			if (connect()) {
				out = rawRun(command);
			} else {
				setErrorStr(getResultError());
			}			
		} catch (Exception e) {
			handleException(e);
		}

		return out;
	}

	/**
	 * On any failure the client is disconnected, so no session is left open without a terminal to
	 * use it.
	 */
	public SSHTerminal getTerminal() {
		SSHTerminal term = null;

		try {
            if (connect()) {
	        	term = new SSHTerminal(this);
	        	term.setMaxSamples(fSshClientSocketTimeout);
	        	term.start();
            }  else {
				setErrorStr(getResultError());
			}			
		} catch (Exception e) {
			handleException(e);
		}

		if (term == null) {
			Log.error("Terminal is NULL");
			disconnect();
		}

		return term;
	}

	@GlideScriptable
	public ForwardingClient getForwardingClient() {
		ForwardingClient fc = null;

		try {
            if (connect()) {
            	fc = fClient.getForwardingClient();
            }  else {
				setErrorStr(getResultError());
			}			
		} catch (Exception e) {
			handleException(e);
		}

		if (fc == null) {
			disconnect();
		}

		return fc;
	}

	protected static final List CONNECTION_ERROR_CLASSES = Arrays.asList(
		new Class[] {
			InterruptedException.class,
			TransportProtocolException.class,
			InvalidStateException.class
		}
	);

	protected static final Set CONNECTION_ERROR_CLASS_SET = new HashSet();
	static {
		CONNECTION_ERROR_CLASS_SET.addAll(CONNECTION_ERROR_CLASSES);
	}

	/**
	 * The message is stored only for client or connection errors. Both flags are overwritten on
	 * each call, so an earlier true flag becomes false if the new exception is neither. For
	 * example, IOException "Permission denied (publickey)" sets the client flag, clears the
	 * connection flag and stores the message.
	 */
	protected void handleException(Exception e) {
		SSHClientExceptionAnalyzer ea = new SSHClientExceptionAnalyzer();
		ea.process(e);
		
		if (ea.isClientError() || ea.isConnectionError()) {
			fErrorStr = e.getMessage();
		}
		
		fConnectionError = ea.isConnectionError();
		fClientError = ea.isClientError(); 
	}
	
	/**
	 * Needs a connected fClient, which the public callers make sure of through connect(). It waits
	 * up to fTimeout for the channel to open, runs the command, waits for the channel to close,
	 * and decodes all buffered output with the default charset. A first line warning about the
	 * home directory is dropped, so "Could not chdir to home directory /x\nok\n" becomes "ok\n".
	 * The finally block closes the stream and the session even when an exception is thrown.
	 */
	public String rawRun(String command) throws IOException, InterruptedException {
		String out = null;

		SessionChannelClient session = fClient.openSessionChannel();
		ChannelClientInputStream inputStream = null;
		try {
			session.getState().waitForState(ChannelState.CHANNEL_OPEN, fTimeout);
			inputStream = new ChannelClientInputStream(session, fTimeout);
			if (session.executeCommand(command)) {
				session.getState().waitForState(ChannelState.CHANNEL_CLOSED, fTimeout);
				out = new String(inputStream.getAllDataFromBuffers());
				
			    if (!StringUtil.nil(out) && (out.indexOf('\n') > -1)) {
			    	String firstLine = out.substring(0, out.indexOf('\n'));
			    	
			    	if (firstLine.indexOf("not chdir to home directory") > -1) {
			    		out = out.substring(out.indexOf('\n') + 1);
			    	}
			    }
			} else {
				// Returns null in this case, with the reason kept in the error string.
				setErrorStr("Could not start shell on remote system)");
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			session.close();
		}

		return out ;
	}


	public String getClassName() {
		return "SSHAdaptor";
	}
	public String getHostName() {
		return fHostName;
	}
	public int getPort() {
		return fSSHPort;
	}
	public void setHostName(String hostName) {
		fHostName = hostName;
	}
	@GlideScriptable
	public void setPort(int port) {
		fSSHPort = port;
	}
	public String getPassword() {
		return fPassword;
	}
	public void setPassword(String password) {
		fPassword = password;
	}
	public String getUserName() {
		return fUserName;
	}
	public void setUserName(String userName) {
		fUserName = userName;
	}
	public int getResult() {
		return fResult;
	}
	/**
	 * Only meaningful after an incomplete attempt; 4 is not mapped, so a completed state reads as
	 * unknown.
	 */
	public String getResultError() {
		switch (getResult()) {
		case 2: return "Authentication failed";
		case 3: return "Authentication partially failed";
		case 5: return "Authentication canceled";
		default: return "Unknown authentication state: " + getResult();
		}
	}
	/**
	 * Cancelled (5) is not counted as a failure here.
	 */
	public boolean authenticationFailed() {
		return getResult() == 2 || getResult() == 3;
	}
	public void setResult(int result) {
		fResult = result;
	}
	/**
	 * Clears on read, so a second call with no new error returns null.
	 */
	public String getErrorStr() {
		String answer = fErrorStr;
		fErrorStr = null;
		return answer;
	}

	public String getServerId() {
		return fServerId;
	}

	public void setErrorStr(String errorStr) {
		debugMessage("Setting error string to: " + errorStr);
		fErrorStr = errorStr;
	}
	
	/**
	 * Sets the connection flag without clearing the other flags.
	 */
	public void setConnectionErrorStr(String errorStr) {
		fErrorStr = errorStr;
		fConnectionError = true;
	}
	public void setClientErrorStr(String errorStr) {
		fErrorStr = errorStr;
		fClientError = true;
	}

	public void setCommandError(String errorMessage) {
		fCommandError = true;
		setErrorStr(errorMessage);
	}
	
	/**
	 * Clears on read, while hasError below reports all three flags without clearing any.
	 */
	public final boolean hasCommandError() {
		boolean commandError = fCommandError;
		fCommandError = false;
		return commandError;
	}
	
	public boolean hasError() {
		return fClientError || fConnectionError || fCommandError;
	}
	
	public int getTimeout() {
		return fTimeout;
	}
	public void setTimeout(int timeout) {
		fTimeout = timeout;
	}
	public void setSocketTimeout(int timeout) {
		fSshClientSocketTimeout = timeout;
	}
	public String getPassPhrase() {
		return fPassPhrase;
	}
	public void setPassPhrase(String passPhrase) {
		fPassPhrase = passPhrase;
	}

	/**
	 * Caches the resolved path, so a configured path that is missing is replaced permanently by a
	 * default. Returns null when no default key file exists either.
	 */
	public String getPrivateKeyFilePath() {
		if (fPrivateKeyFilePath == null) {
			fPrivateKeyFilePath = getDefaultKeyPath();
		} else {
			File file = new File(fPrivateKeyFilePath);
			if (!file.exists()) { 
				Log.info("Key file " + fPrivateKeyFilePath + " not found, trying defaults");
				fPrivateKeyFilePath = getDefaultKeyPath();
			}
		}
		
		return fPrivateKeyFilePath;
	}
	
	public void setPrivateKey(String pKey) {
		fPrivateKey = pKey;
	}
	
	public void setPrivateKeyFilePath(String privateKeyFilePath) {
		fPrivateKeyFilePath = privateKeyFilePath;
	}

	public boolean isPublicKeyAuth() {
		return fPublicKeyAuth;
	}

	public boolean isConnected() {
		return fConnected;
	}

	public boolean isCompleted() {
		return (fResult == 4);
	}

	public void setPublicKeyAuth(boolean publicKeyAuth) {
		fPublicKeyAuth = publicKeyAuth;
	}

	/**
	 * Logs at info level when either fDebug or fDebugSsh is on.
	 */
	public void debugMessage(String message) {
		if (isDebug()) {
			Log.info("SSH DEBUG: " + message);
		}
	}
	public boolean isDebug() {
		return fDebug || fDebugSsh;
	}	
	public void setDebugSsh(boolean debugSsh) {
		fDebugSsh = debugSsh;
	}
	public boolean getDebugSsh() {
		return fDebugSsh;
	}
	public void setDebugSshCount(int debugSshCount) {
		fDebugSshCount = debugSshCount;
	}
	public int getDebugSshCount() {
		return fDebugSshCount;
	}
	public void setDebug(boolean debug) {
		fDebug = debug;
	}
	public boolean getDebug() {
		return fDebug;
	}
	public boolean isKeyboardInteractive() {
		return fKeyboardInteractive;
	}
	public void setKeyboardInteractive(boolean keyboardInteractive) {
		fKeyboardInteractive = keyboardInteractive;
	}
	public boolean getKeyboardInteractive() {
		return fKeyboardInteractive;
	}

	public void setSSHDebugLogger() {

	}

	public void resetSSHLogger() {
	}

	/**
	 * Null before the first connect; disconnect does not clear it.
	 */
	public SshClient getSSHClient() {
		return fClient;
	}	
	
	/**
	 * Takes effect only when realConnect next builds a session.
	 */
	public void setProxy(String hostname, int port) {
		fProxyHost = hostname;
		fProxyPort = port;
	}
	
	/**
	 * Both flag getters clear their flag when read.
	 */
	public boolean isClientError() {
		boolean answer = fClientError;
		fClientError = false;
		return answer;
	}
	
	public boolean isConnectionError() {
		boolean answer = fConnectionError;
		fConnectionError = false;
		return answer;
	}
	
}
