package com.glide.communications;

import com.glide.util.Guid;
import com.glide.util.Log;
import com.glide.util.ObjectUtil;
import com.glide.util.StringUtil;
import com.sshtools.j2ssh.connection.ChannelState;
import com.sshtools.j2ssh.session.SessionChannelClient;
import com.sshtools.j2ssh.util.InvalidStateException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides a remote shell for a glide script to execute multiple
 * commands, and handles password prompting for sudo at the right
 * time.
 */
public class SSHTerminal {

    // The marker used to tell SSHTerminal that we're prompting for a
    // password.
    public static final String PASSWORD_PROMPT = "===Service-Now_Password_Prompt===";
    
    // The states required for SSHTerminal (and secondarily, the
    // ThreadListener to communicate).  Notably, the ThreadListener
    // can *NOT* mark the thread as DONE.
    private static final int STATE_GATHERING = 0;
    private static final int STATE_GATHERED = 1;
    private static final int STATE_FINISHED = 2;

    // A Marker that tells us that the command is complete.
    private static final String EOO_MARKER = "===Service-Now EOO Marker===";

    // Used to attempt to get the "exit" status of the last command.
    // We view this as a "special line" of output.  The STRING is
    // sent.  The ACTUAL EXIT STATUS is then wrapped in a Regex and
    // parsed out of the output.  We shouldn't assume 100% exit status.
    private static final String EXIT_STATUS_PREFIX = "===Service-Now Exit Status Prefix===";
    private static final String EXIT_STATUS_SUFFIX = "===Service-Now Exit Status Suffix===";
    private static final Pattern PAT_EXIT_STATUS = Pattern.compile("^(.*?)" + EXIT_STATUS_PREFIX + "(\\d+)" + EXIT_STATUS_SUFFIX + "(.*)$");

    // Default value to set the ssh path variable to.
    private static final String DEFAULT_PATHS = "/usr/sbin:/usr/bin:/bin:/sbin";

    // TERM to set in ssh pseudo-terminal.
    private static final String TERMINAL_TYPE = "dumb";
    
    // The amount of time we wait between samples while gathering
    // input.
    private static final int SAMPLING_INTERVAL_MS = 50;

    // The default number of milliseconds the terminal will wait
    // without events before timing out.
    private static final int DEFAULT_TIMEOUT_MS = 60000;

    // Internal data that we use to handle the terminal session after
    // creation.
    private SSHClient fClient;
    private SessionChannelClient fSession;
    private BufferedWriter fWriter;
    private StringBuffer fInBuffer;
    private ArrayList fInLines;
    private Boolean fSync;

    // The thread that reads the terminal session input.
    private SSHTerminalListener fListener;

    // The expanded path we'll put in after the connection is made
    private String fExpandedPath;

    // The expanded path formatted for csh
    private String fExpandedCshPath;

    // Whether the SSHClient is telling this class we need to set the
    // path.
    private boolean fSetPath;
    
    // Whether we should print debugging info.
    private boolean fDebug;

    // Whether we should have "sudo -E" replace "sudo"
    private boolean fSudoPreserveEnv;

    // Flag that has the class merely hang until the other class takes
    // forced action against us.  A timeout of 0 means wait forever.
    private boolean fPreventTimeout;

    // The exit status of the last command we moved through the ssh pipe.
    private int fLastExitStatus = -1;

    // The explicit timeout passed in to us.  This converted
    // immediately to samples (rounded down) so that we don't have to
    // deal with measuring the timestamp all the time.
    private int fMaxSamples;

    // The current state of the system.
    private int fState;

    // The number of new lines and new non-line characters that were
    // available the last time we sampled the input buffer.
    private int fLastLines;
    private int fLastChars;

    // The number of new lines and new non-line characters that are
    // available the current time we sampled the input buffer.
    private int fThisLines;
    private int fThisChars;

    // The number of samples we have left until the timeout.  Each
    // sample probably represents about 50 milliseconds.
    private int fSamplesLeft;

    // The password we'll use to support sudo issues.
    private String fPassword;
    private boolean fSentPassword;

    // Whether to unset HISTFILE in the session.
    private boolean fUnsetHistory;

    // Cached session settings so that we don't repeat the same
    // setup commands.  Initially null / false.
    private String fCachedExpandedPath;
    private boolean fCachedUnsetHistory;



    /**
     * Initializes the Terminal with the client object we'll use to
     * get our other subobjects.
     */
    SSHTerminal(SSHClient pClient) {
        fClient = pClient;

        fSync = new Boolean(true);
        fInBuffer = new StringBuffer();
        fInLines = new ArrayList();

        fListener = null;

        setMaxSamples(DEFAULT_TIMEOUT_MS);
        setExpandedPath(DEFAULT_PATHS);
    }



    /**
     * Starts the SSH session.
     */
    public boolean start()
        throws IOException, InvalidStateException, InterruptedException
    {
        fSession = fClient.getSSHClient().openSessionChannel();
        fSession.getState().waitForState(ChannelState.CHANNEL_OPEN, fClient.getTimeout());

        if (false == fSession.requestPseudoTerminal(TERMINAL_TYPE, 80, 24, 0, 0, ""))
            return false;

        if (false == fSession.startShell())
            return false;

        OutputStream os = fSession.getOutputStream();
        fWriter = new BufferedWriter(new OutputStreamWriter(os, "US-ASCII"));

        // Create the background thread that listens to the
        // communications.
        fListener = new SSHTerminalListener(this);

        // Press RETURN just to generate some data...
        fWriter.write('\n');
        fWriter.flush();

        // Process everything that "scrolls" away.
        Pattern pat = Pattern.compile("^(?:.*\\n)*(.+)(?!\\n)$");
        boolean settled = false;
        int lastLength = 0;
        long samplesLeft = fMaxSamples;
        String snap = null;
        while (!settled) {
            Thread.sleep(SAMPLING_INTERVAL_MS);

            --samplesLeft;
            settled |= (samplesLeft <= 0 && !fPreventTimeout);
                
            synchronized (fSync) {
                snap = fInBuffer.toString();
                int thisLength = fInBuffer.length();
                    
                if (lastLength == thisLength) {
                    Matcher mat = pat.matcher(snap);
                    settled |= mat.matches();
                }

                lastLength = thisLength;
            }
        }

        truncateInput();
        
        debug("Settled login: " + snap);

        return true;
    }

    

    /**
     * Closes the SSH session.
     */
    public void close() {
        try {
            if (fListener != null)
                fListener.shutdown();
            fSession.close();
        } catch (Exception e) {
            fClient.setConnectionErrorStr(e.getMessage());
        }
    }


    /**
     * Loops until the end of the output.  This is used when the SSH
     * terminal might need to enter a password to act as a toggle that
     * says the current command is done.
     */
    private void waitForPrompt(String password)
        throws IOException
    {
        fPassword = password;
        fSentPassword = false;
        fState = STATE_GATHERED;
        fLastLines = 0;
        fLastChars = 0;
        fSamplesLeft = fMaxSamples;

        while (fState != STATE_FINISHED)
            pollEvents();

        debug("Wait for prompt done");
    }


    /**
     * Process a state change upon a polling event.
     */
    private void pollEvents()
        throws IOException
    {
        // Sleep for a bit to wait for processing.
        sleepForSampleInterval();
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("SSH terminal interrupted while waiting for input");
        --fSamplesLeft;

        synchronized (fSync) {
            getCurrentInputBufferState();

            if (fListener.isEOF()) {
                // We received an end of file -- abort.
                onEOF();
            } else if (fSamplesLeft < 0 && !fPreventTimeout) {
                // We ran out of samples -- abort.
                onTimeout();
            } else if (receivedChars()) {
                // We have character / line changes in this tick -- press
                // on.
                onReceivedChars();
            } else {
                // No new input in this tick.
                onIdle();
            }
        }
    }



    /**
     * Processes an end of session prematurely.
     */
    private void onEOF()
        throws IOException
    {
        debug("EOF event");
        throw new IOException("Unexpected end to SSH terminal connection");
    }


    /**
     * Processes a timeout situation.
     */
    private void onTimeout()
        throws IOException
    {
        debug("Timeout event");
        throw new IOException("SSH terminal timed out while waiting for input");
    }



    /**
     * Processes the situation where we've received character input.
     */
    private void onReceivedChars()
    {
        debug("Received characters event (last[chars/lines]=" + fLastChars + "/" + fLastLines + " ... this[chars/lines]=" + fThisChars + "/" + fThisLines + ")");

        fSamplesLeft = fMaxSamples;
        fLastChars = fThisChars;
        fLastLines = fThisLines;

        fState = STATE_GATHERING;
    }


    /**
     * Specifies the action to take in the IDLE state.
     */
    private void onIdle()
        throws IOException
    {
        if (fState == STATE_GATHERING)
            fState = (checkForDone() ? STATE_FINISHED : STATE_GATHERED);
    }


    /**
     * Returns whether the end-of-output marker is in the received
     * lines; sends the password if we are being prompted for it.
     */
    private boolean checkForDone()
        throws IOException
    {
        debugBuffer("Checking for done on input buffer");

        boolean marker = false;
        for (int i=fInLines.size()-1; i>=0; --i) {
            String thisLine = (String) fInLines.get(i);
            marker = thisLine.endsWith(EOO_MARKER);

            if (marker && !EOO_MARKER.equals(thisLine)) {
                // We need to "split" this line in 2 parts: the EOO
                // on its own, and its preceding trailing data on the
                // other...
                thisLine = thisLine.substring(0, thisLine.lastIndexOf(EOO_MARKER));
                fInLines.set(i, thisLine);
                fInLines.add(i + 1, EOO_MARKER);
            }

            if (marker)
                break;
        }

        if (fInBuffer.toString().endsWith(PASSWORD_PROMPT)) {
            // Special transition -- send a password
            debug("Got password prompt");
            sendPassword();
            return false;
        }

        return marker;
    }



    /**
     * Sleeps between sample analysis.
     */
    private void sleepForSampleInterval() {
        try {
            Thread.sleep(SAMPLING_INTERVAL_MS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        };
    }



    /**
     * Sends a password for "sudo" purposes.
     */
    private void sendPassword()
        throws IOException
    {
        if (fSentPassword) {
            throw new IOException("Sent the password, but we're being asked for it again -- must be a bad password");
        } else if (fPassword == null) {
            throw new IOException("Terminal is being asked for a password, and we don't know it");
        }

        fWriter.write(fPassword);
        fWriter.write('\n');
        fWriter.flush();
        fSentPassword = true;

        debug("Sent sudo password...");
        debug("Current: " + getCurrentBuffer(5));
    }



    /**
     * Returns the output that's been gained so far.
     */
    private String getCurrentBuffer() {
        String answer = null;
        synchronized (fSync) {
            answer = StringUtil.join(fInLines, "\n") + fInBuffer.toString();
        }
        return answer;
    }


    /**
     * Returns the output that's been gained so far, limited to the
     * first maxLines complete lines.
     */
    private String getCurrentBuffer(int maxLines) {
        if (fInLines.size() <= maxLines)
            return getCurrentBuffer();

        StringBuffer answer = new StringBuffer();
        synchronized (fSync) {
            for (int i=0; i<maxLines; ++i)
                answer.append((String) fInLines.get(i) + "\n");
            answer.append(fInBuffer);
        }
        return answer.toString();
    }

    

    /**
     * Packages up the number of lines and characters in the current
     * input buffer.
     */
    private void getCurrentInputBufferState() {
        synchronized (fSync) {
            fThisLines = fInLines.size();
            fThisChars = fInBuffer.length();
        }
    }



    /**
     * Returns whether the current lines or characters differ from our
     * last sample.
     */
    private boolean receivedChars() {
        return (fLastLines != fThisLines
                || fLastChars != fThisChars);
    }



    /**
     * Truncates the input from being processed.
     */
    private void truncateInput() {
        synchronized (fSync) {
            fInLines.clear();
            fInBuffer.setLength(0);
        }
    }

    

    /**
     * Returns the echo command that prints the exit status of the
     * previous command wrapped in the exit status markers.
     */
    private String getExitStatusEcho() {
        StringBuffer buf = new StringBuffer();
        buf.append("echo \"").append(EXIT_STATUS_PREFIX).append("$?").append(EXIT_STATUS_SUFFIX).append("\"");
        return buf.toString();
    }


    /**
     * Parses the last exit status out of the specified line, if it's
     * there.  If this is detected, we parse out the status code and
     * return whatever was left of the line without the status code
     * in it.  Otherwise, we return the line untouched.
     */
    private String parseLastExitStatus(String line) {
        if (StringUtil.nil(line))
            return line;
        
        Matcher mat = PAT_EXIT_STATUS.matcher(line);
        if (!mat.find())
            return line;

        fLastExitStatus = StringUtil.parseInt(mat.group(2));
        return mat.group(1)+ mat.group(3);
    }



    /**
     * Returns whether we are completely sure the last command was
     * successful.  It assumes a status code of 0 to be completely
     * without error, and that's it.
     */
    public final boolean lastCommandSuccessful() {
        return (fLastExitStatus == 0);
    }
    


    /**
     * Sends a line to the system, and adds a newline.  This is a
     * one-shot approach to sending a line.  For accurate response,
     * the system needs to wait until the response to the line comes
     * back.
     */
    private void sendLine(String line)
        throws IOException
    {
        sendLine(line, true);
    }
    private void sendLine(String line, boolean trim)
        throws IOException
    {
        StringBuffer buf = new StringBuffer();

        if (StringUtil.notNil(line.trim())) {
            buf.append((trim ? line.trim() : line));
            if (trim || !line.endsWith("\n"))
                buf.append("; ");
        }

        buf.append(getExitStatusEcho()).append("; ");
        buf.append("echo '").append(EOO_MARKER).append("'");

        fWriter.write(buf.toString());
        debug("Sending line: " + buf.toString() + ";");
        fWriter.write('\n');
        fWriter.flush();
    }



    /**
     * Returns the output of the last client command we gave to the
     * system.  We optionally recognize a password so that we can fire
     * it off if we find a console asking for one.
     */
    public ArrayList getOutputLines (String password)
        throws IOException
    {
        waitForPrompt(password);

        ArrayList answer = new ArrayList();

        synchronized (fSync) {
            for (int i=1; i<fInLines.size(); ++i) {
                String line = (String) fInLines.get(i);

                if (line.equals(EOO_MARKER))
                    // Exit immediately, ignoring anything after it.
                    break;
            
                line = parseLastExitStatus(line);

                // Skip lines that are only the password prompt.
                if (line.equals(PASSWORD_PROMPT))
                    continue;
            
                if (line.indexOf(PASSWORD_PROMPT) > -1)
                    line = line.replaceAll(PASSWORD_PROMPT, "");
                if (line.indexOf(EOO_MARKER) > -1)
                    line = line.replaceAll(EOO_MARKER, "");
                answer.add(line);
            }
        }
        truncateInput();
        debug("Got output lines: " + StringUtil.join(answer, "\n"));
        return answer;
    }



    /**
     * Returns the sudo prefix to use: "sudo -E " when we want to
     * preserve the environment and the remote sudo lists the -E
     * option in its help, otherwise "sudo ".
     */
    private String getSudoType(String password) {
        if (!fSudoPreserveEnv)
            return "sudo ";

        try {
            sendLine("sudo -h");
            String sudoArgs = getOutputLines(password).toString();
            if (!sudoArgs.matches("(?s)^.*\\[\\-.*E.*\\].*$"))
                return "sudo ";
            return "sudo -E ";
        } catch (Exception e) {
            fClient.setConnectionErrorStr(e.getMessage());
            return "sudo ";
        }
    }



    /**
     * Executes a root (sudo) command, and returns its output.  If the
     * command requires a password, it expects us to give it one.
     * The command is first checked against the "sudo -l" listing
     * unless it is a script.
     */
    public String executeSudoCommand(String command, String password, boolean isScript) {
        if (fClient.getErrorStr() != null)
            return null;

        String out = null;
        try {
            truncateInput();
            debugConnectionTest();

            // List the sudo permissions, using our marker as the
            // password prompt.
            sendLine("sudo -p '"+PASSWORD_PROMPT+"' -l");
            ArrayList lines = getOutputLines(password);
        
            boolean allowed = false;
            Pattern pat = Pattern.compile("(?:/(?:[^/,]+/)*([^,]+))|(ALL)");

            // We need "offset" information to know where in the
            // command to insert the "sudo -p <marker>" prefix.  The
            // pattern is a simple approximation of sudoers entries,
            // not a full parser.
            int offset = 0;
            for (int i=0; i<lines.size() && !allowed; ++i) {
                String line = (String) lines.get(i);
                Matcher mat = pat.matcher(line);
                while (mat.find() && !allowed) {
                    String spec = mat.group(1);
                    if (spec == null)
                        spec = mat.group(2);

                    allowed = ("ALL".equals(spec));
                    offset = command.indexOf(spec);
                    while (offset > 0 && " \t;&|(/".indexOf(command.charAt(offset - 1)) < 0)
                        offset = command.indexOf(spec, offset + 1);
                    while (offset > 0 && " \t;&|(".indexOf(command.charAt(offset - 1)) < 0)
                        --offset;
                    allowed |= (offset >= 0);
                }
            }

            // Real quick, let's allow scripts straight through.
            if (isScript)
                allowed = true;

            if (allowed) {
                prepareTerminalSession();

                if (!isScript) {
                    String sudo = getSudoType(password);
                    if (offset > 0) {
                        command = (new StringBuffer(command)).insert(offset, sudo + "-p '" + PASSWORD_PROMPT + "' ").toString();
                    } else if (command.startsWith(sudo)) {
                        command = sudo + "-p '" + PASSWORD_PROMPT + "' " + command.substring(sudo.length());
                    } else {
                        command = sudo + "-p '" + PASSWORD_PROMPT + "' " + command;
                    }
                }
                    
                // Send the LINE ITSELF...
                sendLine(command);

                // Get the output lines...
                lines = getOutputLines(password);
                StringBuffer sb = new StringBuffer();
                for (int i=0; i<lines.size(); ++i) {
                    sb.append((String) lines.get(i));
                    sb.append("\n");
                }

                out = trimOutput(sb.toString());
            } else {
                fClient.setCommandError("No sudo permission for this command: " + command);
            }
        } catch (Exception e) {
            fClient.setConnectionErrorStr(e.getMessage());
        }

        if (!lastCommandSuccessful() && !fClient.hasError())
            fClient.setCommandError(out);

        return out;
    }



    /**
     * Collapses multiple trailing newlines into a single one.
     */
    private String trimOutput(String output) {
        return output.replaceAll("\n{2,}$", "\n");
    }



    /**
     * Executes a command, and returns its output.
     */
    public String executeCommand(String command) {
        if (fClient.getErrorStr() != null)
            return null;

        String out = null;
        try {
            truncateInput();
            debugConnectionTest();
            prepareTerminalSession();
            sendLine(command);
            ArrayList lines = getOutputLines(null);
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<lines.size(); ++i) {
                sb.append((String) lines.get(i));
                sb.append("\n");
            }

            out = trimOutput(sb.toString());
        } catch (Exception e) {
            fClient.setConnectionErrorStr(e.getMessage());
        }

        debug("Execute command returned: " + out);

        if (!lastCommandSuccessful() && !fClient.hasError())
            fClient.setCommandError(out);

        return out;
    }


    /**
     * This sends the commands we need to put the terminal in a
     * "good", reasonable state prior to running the Client's script
     * on it.  It consists mostly of changing the path or other basic
     * environment variables.  The path is cached so that it is only
     * set again when it changes.
     */
    private void prepareTerminalSession()
        throws IOException
    {
        if (fSetPath
                && ObjectUtil.areNotEqual(fExpandedPath, fCachedExpandedPath)) {
            String pathExp = "PATH=$PATH:" + fExpandedPath + "\n";
            if (isCsh())
                pathExp = "set path = (" + fExpandedCshPath + " $path)";
            sendLine(pathExp, false);
            waitForPrompt(null);
            truncateInput();
            fCachedExpandedPath = fExpandedPath;
        }

        if (fUnsetHistory && !fCachedUnsetHistory && !isCsh()) {
            sendLine("unset HISTFILE");
            getOutputLines(null);
            fCachedUnsetHistory = true;
        }
    }
        


    /**
     * Returns whether the environment we're running in uses a [t]csh
     * shell.
     */
    private boolean isCsh()
        throws IOException
    {
        Pattern cshPat = Pattern.compile("^-?t?csh$");
        sendLine("echo $0");
        ArrayList lines = getOutputLines(null);
        return (lines.size() > 0 && cshPat.matcher((String) lines.get(0)).matches());
    }
    


    /**
     * Attempts to send a simple string to the system, and waits for
     * it to post back to our queue.
     */
    private void debugConnectionTest()
        throws IOException
    {
        if (fDebug) {
            debug("Debug sending ping request");
            sendLine("echo connecting test " + Guid.generate(this));
            ArrayList lines = getOutputLines(null);
            debug("Debug ping response: " + StringUtil.join(lines, ","));
        }
    }



    //////////////////////////////////////////////////////////////////////
    //
    // Behavior and methods meant to be accessed or tweaked from
    // external classes using this one.
    //

    /**
     * Returns the current session input buffer
     */
    public StringBuffer getInBuffer() {
        return fInBuffer;
    }


    /**
     * Returns the host name we are connected to.
     */
    public String getHost() {
        return (fClient == null ? "" : fClient.getHostName());
    }


    /**
     * Returns the session object, open and readable/writable
     */
    public SessionChannelClient getSession() {
        return fSession;
    }


    /**
     * Returns the object used to synchronize access to the input
     * buffers.
     */
    public Boolean getSync() {
        return fSync;
    }

    
    /**
     * Returns the expanded path for us to add to.
     */
    public String getExpandedPath() {
        return fExpandedPath;
    }


    /**
     * Sets the path we're going to try to add to.
     */
    public void setExpandedPath(String pExpandedPath) {
        fExpandedPath = pExpandedPath;
        ArrayList parts = StringUtil.split(fExpandedPath, ":");
        fExpandedCshPath = StringUtil.join(parts, " ");
    }


    /**
     * Specifies whether debuggery should ensue.
     */
    public void setDebug(boolean debug) {
        fDebug = debug;
    }


    /**
     * Sets whether HISTFILE should be unset in the session to prevent
     * storage in history files.
     */
    public void suppressHistory() {
        fUnsetHistory = true;
    }


    private void debugBuffer(String msg) {
        if (!fDebug)
            return;

        String lines = null;
        String buffer = null;
        synchronized (fSync) {
            lines = StringUtil.join(fInLines, "\n");
            buffer = fInBuffer.toString();
        }

        debug(msg + "\nComplete Lines Buffer:\n"
              + lines
              + "\nCurrent Line Buffer:\n"
              + buffer);
    }


    private void debug(String msg) {
        if (fDebug)
            Log.debug(msg);
    }


    /** Adds the passed-in String, marking the end of a line. */
    public void addLine(String line) {
        // Store a copy of the line
        String s = new String(line);
        fInLines.add(s);
    }

    /**
     * Sets whether path should be set
     */
    public void setPath(boolean setPath) {
        fSetPath = setPath;
    }


    /**
     * Sets whether sudo should be run as "sudo -E" when supported
     */
    public void setPreserveSudoEnvironment(boolean preserveEnv) {
        fSudoPreserveEnv = preserveEnv;
    }
        
    /**
     * Sets the timeout, converted to sampling intervals.  A timeout
     * below one interval disables the timeout.
     */
    public void setMaxSamples(int timeoutMs) {
        fMaxSamples = timeoutMs / SAMPLING_INTERVAL_MS;
        if (fMaxSamples == 0)
            fPreventTimeout = true;
        else
            fPreventTimeout = false;
    }
}
