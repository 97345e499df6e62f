/*
 * A runtime exception that wraps a Rhino EcmaError together with the script name, the script text
 * and a RhinoExceptions helper, so error reports can show where the script failed. The position
 * and message getters read straight from the EcmaError, while the display source name and context
 * lines come from the helper. getLogMessage combines these into a header line followed by a source
 * excerpt.
 */
package com.glide.script;

import com.glide.util.IConstants;
import com.glide.util.StringUtil;

import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Scriptable;

public class RhinoEcmaError extends RuntimeException implements IConstants {
    private static final long serialVersionUID = 1L;

    protected EcmaError fEcmaError;
    protected String fName;
    protected String fExpression;
    protected RhinoExceptions fExceptions;

    public RhinoEcmaError(EcmaError error, String name, String expression, RhinoExceptions exceptions) {
        super(error);
        fEcmaError = error;
        fName = name;
        fExpression = expression;
        fExceptions = exceptions;
    }

    public String getDisplaySourceName() {
        String alt = getAlternateSourceName();
        // translateSource may supply an alternate name; without one, the raw Rhino source name is
        // shown.
        return alt == null ? getSourceName() : alt;
    }

    public String getLineSource(int contextLines) {
        String lineSource = fEcmaError.lineSource();
        if (!StringUtil.nil(lineSource)) return lineSource;

        // Without Rhino's own line text, context lines are cut from the stored expression, but
        // only for a positive line number; otherwise the result is null.
        int lineNum = getLineNumber();
        return lineNum > 0 ? fExceptions.getContextLines(fExpression, lineNum, contextLines) : null;
    }

    public String getLogMessage() {
        StringBuffer sb = new StringBuffer();
        int line = fEcmaError.lineNumber();
        int column = fEcmaError.columnNumber();
        String source = getLineSource(3);
        String sourceName = fEcmaError.sourceName();
        if (!StringUtil.nil(sourceName)) {
            sb.append(getDisplaySourceName());
            sb.append(" : ");
        }

        sb.append("Line(" + line + ") column(" + column + ")\n");

        if (source == null && StringUtil.areEqual(fName, sourceName))
            source = fExceptions.getContextLines(fExpression, line, 3);
        if (StringUtil.notNil(source))
            sb.append(source);
        else if (StringUtil.areEqual(fName, sourceName)) {
            sb.append(fExpression);
            sb.append('\n');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return fEcmaError.toString();
    }

    protected String getAlternateSourceName() {
        return fExceptions.translateSource(getSourceName());
    }

    public String getName() {
        return fEcmaError.getName();
    }

    @Override
    public String getMessage() {
        return fEcmaError.getErrorMessage();
    }

    public String getSourceName() {
        return fEcmaError.sourceName();
    }

    public int getLineNumber() {
        return fEcmaError.lineNumber();
    }

    public Scriptable getErrorObject() {
        return null;
    }

    public EcmaError getEcmaError() {
        return fEcmaError;
    }

    public int getColumnNumber() {
        return fEcmaError.columnNumber();
    }

    public String getLineSource() {
        // Asks for zero extra context lines around the failing line.
        return getLineSource(0);
    }
}
