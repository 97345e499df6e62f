package com.glide.script;

import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.InterpretedScriptException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;

//------------------------------------------------------------------------------
public abstract class RhinoExceptions implements IScriptConstants
{
    /**
     * Frames whose class name starts with this prefix count as compiled script code; analyzeStack0
     * skips every other frame.
     */
    private static final String RHINO_GENERATED_CODE_PACKAGE = "org.mozilla.javascript.gen.";                              //$NON-NLS-1$
    /**
     * Captures the line number from a message naming the "<refname>" source, e.g. "... (<refname>;
     * line 12)" gives "12". matches() must cover the whole message, and without DOTALL a message
     * containing a line break never matches.
     */
    private static final Pattern PATTERN_LINE_NUMBER = Pattern.compile( "^.*<refname>.*; line (\\d+)\\).*$" );             //$NON-NLS-1$
    
    /**
     * Lines shown on each side of the failing line, so at most 7 lines are quoted.
     */
    public static final int CONTEXT_LINES = 3;

    /**
     * Each reporting method overwrites this, so getLogMessage returns only the most recent report.
     */
    protected String fLogMessage; // formatted error message 

    //-------------------------------------------------------------------------
    public void evalException( EvaluatorException e, String expression )
    {
        // When the message names a line that exists in expression, that line is quoted; otherwise
        // the whole expression is logged with no line.
        String msg = e.getMessage();
        Matcher mat = PATTERN_LINE_NUMBER.matcher( msg );
        if ( mat.matches() )
        {
            String lineNum = mat.group( 1 );
            // The group holds only digits, so parseInt never sees a sign or spaces.
            String rebelLine = getLine( expression, Integer.parseInt( lineNum ) );
            // getLine returns null for a line outside the expression, which falls through to the
            // generic message.
            if ( StringUtil.notNil( rebelLine ) )
            {
                fLogMessage = evalLogMessage( expression, lineNum, rebelLine );
                logScriptError( e, fLogMessage );
                return;
            }
        }

        // couldn't break up the stack and offending script, so just log the exception
        fLogMessage = "EvaluatorException(" + expression + ")";         //$NON-NLS-1$ //$NON-NLS-2$
        logScriptError( e, fLogMessage );
    }

    //-------------------------------------------------------------------------
    public boolean detailTrace( String script, JavaScriptException e )
    {
        // With no interpreted-script exception, the location comes only from the Java stack
        // frames.
        return detailTrace( script, e, null );
    }

    //-------------------------------------------------------------------------
    public boolean detailTrace( String script, JavaScriptException e, InterpretedScriptException ise )
    {
        // Becomes true once something was logged about the thrown value; a non-Throwable value is
        // logged but leaves it false.
        boolean answer = false;

        // A script may throw a wrapped Java object; unwrapping exposes the Java exception so it
        // can be classified below.
        Object o = e.getValue();
        if ( o instanceof NativeJavaObject )
        {
            o = ((NativeJavaObject)o).unwrap();
        }
        if ( o instanceof EvaluatorException )
        {
            evalException( (EvaluatorException)o, script );
            answer = true;
        }
        else if ( o instanceof Throwable )
        {
            Throwable t = (Throwable)o;
            // Only Exceptions go through stack analysis, because analyzeStack takes an Exception;
            // other Throwables go straight to the root-cause log.
            if ( t instanceof Exception )
            {
                Exception ex = (Exception)t;
                if ( ise != null )
                {
                    // ise is non-null here, so analyzeStack0 always reports its location and this
                    // returns true without reaching the fallback log.
                    return analyzeStack( ex, ise, true, script, null );
                }
                else if ( analyzeStack( ex, true ) )
                {
                    return true;
                }
            }

            // Reached for a non-Exception Throwable, or when no compiled script frame was found on
            // the stack.
            Log.info( "Couldn't decipher the stack trace resulting from the following JavaScriptException:" );  //$NON-NLS-1$
            Log.error( e );
            fLogMessage = script + "Root cause of JavaScriptException: " + t.getClass().getName() + " \n";    //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            Log.error( fLogMessage, t );
            answer = true;
        }
        else
        {
            // A thrown value that is not a Throwable has no stack to analyse, so only its class
            // and the script are logged.
            fLogMessage = "Root cause of JavaScriptException: " + o.getClass().getName() + "\n" + script;     //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            Log.error( fLogMessage );
        }

        return answer;
    }

    //==============================================
    // Stack Analysis
    //==============================================

    /**
     * Figures out which script is at fault based on the stack trace.
     * @return true if any scripts were found in the stack; false
     * otherwise.
     */
    public boolean analyzeStack( Exception e, boolean showStack )
    {
        // No known source, so frames whose source cannot be fetched are reported without context
        // lines.
        return analyzeStack( e, showStack, null );
    }

    //-------------------------------------------------------------------------
    /**
     * Figures out which script is at fault based on the stack trace.
     * @return true if any scripts were found in the stack; false
     * otherwise.
     */
    public boolean analyzeStack( Exception e, boolean showStack, String knownSource )
    {
        return analyzeStack( e, showStack, knownSource, null );
    }

    //-------------------------------------------------------------------------
    /**
     * Figures out which script is at fault based on the stack trace.
     * @return true if any scripts were found in the stack; false
     * otherwise.
     */
    public boolean analyzeStack( Exception e, boolean showStack, String knownSource, String sourceKey )
    {
        // A null sourceKey turns "<ref>" frames into null source names, which are then shown as
        // "<refname>".
        return analyzeStack0( e, null, showStack, knownSource, sourceKey );
    }

    //-------------------------------------------------------------------------
    /**
     * Figures out which script is at fault based on the stack trace.
     * @return true if any scripts were found in the stack; false
     * otherwise.
     */
    public boolean analyzeStack( Exception e, InterpretedScriptException ise, boolean showStack, String knownSource, String sourceKey )
    {
        return analyzeStack0( e, ise, showStack, knownSource, sourceKey );
    }

    //-------------------------------------------------------------------------
    /**
     * Figures out which script is at fault based on the stack trace.
     * @return true if any scripts were found in the stack; false
     * otherwise.
     */
    public boolean analyzeStack0( Exception e, InterpretedScriptException ise, boolean showStack, String knownSource, String sourceKey )
    {
        boolean stackAnalyzed = false;

        if ( ise != null )
        {
            // The interpreted location is reported first and always without a stack; compiled
            // frames follow.
            displayFailingScript( e, ise.getSourceFile(), ise.getSourceLine(), knownSource, false );
            stackAnalyzed = true;
        }

        // Consecutive frames with the same source and line are reported once. The empty name and
        // -1 let the first script frame through.
        String prevSourceName = "";    //$NON-NLS-1$
        int prevLine = -1;

        StackTraceElement[] stack = e.getStackTrace();
        for ( int i = 0; i < stack.length; i++ )
        {
            StackTraceElement ste = stack[i];
            String klass = ste.getClassName();
            String sourceName = ste.getFileName();
            // Only this exact placeholder is replaced; a null sourceKey leaves the name null.
            if ( "<ref>".equals(sourceName))
            {
                // Replace the "<ref>" placeholder source name with the given source key
                sourceName = sourceKey;
            }
            int line = ste.getLineNumber();

            if ( klass.startsWith( RHINO_GENERATED_CODE_PACKAGE ) )
            {
                // The null check keeps equals off a null name, so every null-source frame is
                // reported, even repeats.
                if ( sourceName == null || !sourceName.equals( prevSourceName ) || line != prevLine )
                {
                    // StackTraceElement gives a negative line when it is unknown or native; such
                    // frames are skipped and do not update the previous source and line.
                    if ( line >= 0 )
                    {
                        displayFailingScript( e, sourceName, line, knownSource, showStack );
                        stackAnalyzed = true;
                        prevSourceName = sourceName;
                        prevLine = line;
                    }
                }
            }
        }
        return stackAnalyzed;
    }

    //-------------------------------------------------------------------------
    public void displayFailingScript( Exception e, String sourceName, int line, String knownSource, boolean showStack )
    {
        String contextLines;
        String indicatedSource = null;

        // getSource and translateSource are only ever given non-null names; a null name is shown
        // as "<refname>" and the source falls back to knownSource.
        if ( sourceName != null )
        {
            indicatedSource = getSource( sourceName );		
            sourceName = translateSource( sourceName );
        }	
        else
        {
            sourceName = "<refname>";    //$NON-NLS-1$
        }	
        // Source fetched by name takes priority. If both are null, getContextLines returns null
        // and only the header line is logged.
        String source = ( indicatedSource != null ) ? indicatedSource : knownSource;
        contextLines = getContextLines(source, line, CONTEXT_LINES);

        fLogMessage = "Caused by error in " + sourceName + " at line " + line;    //$NON-NLS-1$ //$NON-NLS-2$
        if ( StringUtil.notNil( contextLines ) )
        {
            fLogMessage += "\n\n" + contextLines + "\n";    //$NON-NLS-1$ //$NON-NLS-2$
        }

        if ( showStack )
        {
            fLogMessage += "\n" + Log.getStackTrace( e );    //$NON-NLS-1$
        }

        logScriptError( e, fLogMessage );
    }

    //==============================================
    // Utils
    //==============================================

    /**
     * Returns a particular line of a script. Will return null if
     * something goes wrong.
     *
     * @param expression A String script.
     * @param line - The line to be returned. Lines are indexed from 1.
     */
    public String getLine( String expression, int line )
    {
        // line is 1-based; zero, a negative value or one past the last line gives null.
        ArrayList lines = StringUtil.split( expression, "\n" );    //$NON-NLS-1$
        if ( lines != null && line > 0 && line <= lines.size() )
        {
            return (String)lines.get( line - 1 );
        }
        return null;
    }

    //-------------------------------------------------------------------------
    public void logScriptError( Exception e, String message )
    {
        log( getLogScriptErrorMessage( e, message ) );
    }

    //-------------------------------------------------------------------------
    /**
     * Formats errors from within scripts in a standard way. 
     */
    public String getLogScriptErrorMessage( Exception e, String message )
    {
        // Produces e.g. "java.lang.IllegalStateException: boom" then a new line indented three
        // spaces holding message; ": ..." is left out when e has no message.
        StringBuffer sb = new StringBuffer();
        sb.append( e.getClass().getName() );

        if ( e.getMessage() != null )
        {
            sb.append( ": " );    //$NON-NLS-1$
            sb.append( e.getMessage() );
        }
        sb.append( "\n   " );    //$NON-NLS-1$
        sb.append( message );

        return sb.toString();
    }

    //-------------------------------------------------------------------------
    public String getContextLines( String script, int line, int contextLines )
    {
        // Example: line 5, contextLines 3, 10 lines gives indexes 1..7 (lines 2..8) with the
        // marker on line 5; line 2 clamps the start to the first line.
        if ( script == null )
            return null;

        int index = line - 1;
        // String.split drops trailing empty strings, so a line number pointing into trailing blank
        // lines returns null.
        String[] lineStrs = script.split( "\n" );    //$NON-NLS-1$
        ArrayList lines = StringUtil.fromStringArray( lineStrs );
        if ( index < 0 || lines == null || index >= (lines.size()) )
            return null;

        int startLine = Math.max( (index - contextLines), 0 );
        int endLine = Math.min( (index + contextLines), (lines.size() - 1) );

        StringBuffer sb = new StringBuffer();
        for ( int i = startLine; i <= endLine; i++ )
        {
            // The marker and the three spaces are the same width, so the numbers stay aligned.
            sb.append( (i == index) ? "==>" : "   " );                                            //$NON-NLS-1$ //$NON-NLS-2$
            // Shown numbers are 1-based (i + 1) to match the line argument.
            sb.append( StringUtil.pad( Integer.toString( i + 1 ), 4, ' ', true ) );
            sb.append( ": " );                                                     //$NON-NLS-1$
            sb.append( (String)lines.get( i ) );
            // No newline follows the last line; displayFailingScript adds its own.
            if ( i < endLine )
                sb.append( '\n' );
        }

        return sb.toString();
    }

    //-------------------------------------------------------------------------
    public String getLogMessage()
    {
        return fLogMessage;
    }

    //=========================================
    // Abstract methods
    //=========================================

    // Log a warning. Subclasses may override this.
    protected void log( String msg )
    {
        // Default level is warn; every report method ends here.
        Log.warn( msg );
    }

    //-------------------------------------------------------------------------
    // Returns the script source for the given source name
    protected abstract String getSource( String sourceName );

    //-------------------------------------------------------------------------
    // Returns a displayable name for the given source name
    protected abstract String translateSource( String sourceName );

    //-------------------------------------------------------------------------
    private String evalLogMessage( String expression, String lineNum, String rebelLine )
    {
        // Format: "Line(12)", a tab-indented copy of the failing line, then "evaluateString(" plus
        // the full expression and ")".
        StringBuffer sb = new StringBuffer();
        sb.append( "Line(" );
        sb.append( lineNum );
        sb.append( ")\n\t" );
        sb.append( rebelLine );
        sb.append( "\nevaluateString(" );
        sb.append( expression );
        sb.append( ")" );
        return sb.toString();
    }

    //-------------------------------------------------------------------------
    // Add an error message, and display to the user
    protected abstract void addErrorMessage( String msg );

}
