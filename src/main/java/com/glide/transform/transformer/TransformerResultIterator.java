/*
 * Adapts a Transformer to Iterator: it yields each result that has a row or out-of-band row ready
 * and skips the rest. hasNext reads one result ahead and keeps it in fNextRow until next hands it
 * out. Repeated hasNext calls therefore lose no rows. Once the stream reports finished without a
 * ready row, the state becomes FINISHED and stays there.
 */
package com.glide.transform.transformer;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class TransformerResultIterator implements Iterator<TransformerResult>
{
    private final Transformer fTransformer;
    private TransformerResult fNextRow;
    private State fState;
    private Mode fMode;
    private static final String NO_ROWS_EXCEPTION_MESSAGE = "No more rows left in transformer: %s";

    enum State
    {
        IN_PROGRESS,
        FINISHED
    }

    enum Mode
    {
        RECORD,
        TRANSFORM
    }

    public TransformerResultIterator(Transformer transformer)
    {
        fTransformer = transformer;
        final TransformerRuleList ruleList = transformer.getTransformerDefinition().getRuleList();
        // Chosen once: an empty rule list means RECORD mode, reading the transformer record by
        // record; otherwise each step calls transform.
        fMode = ruleList.getRules().size() == 0 ? Mode.RECORD : Mode.TRANSFORM;
        fState = State.IN_PROGRESS;
        fNextRow = null;
    }

    private TransformerResult getNextRow()
    {
        TransformerResult transformerResult;
        switch (fState)
        {
            case IN_PROGRESS:
                // Skips results with nothing ready, such as a step that only advanced the stream.
                // The loop ends when a result is ready or the stream reports finished.
                do
                {
                    try
                    {
                        if (fMode == Mode.RECORD)
                        {
                            transformerResult = fTransformer.nextRecord();
                        }
                        else
                        {
                            transformerResult = fTransformer.transform();
                        }
                        if (transformerResult.isRowReady()
                                || transformerResult.isOutOfBandRowReady())
                        {
                            return transformerResult;
                        }
                    }
                    catch (Exception e)
                    {
                        // Wrap checked exceptions in an unchecked one
                        throw new RuntimeException(e);
                    }
                }
                while (transformerResult.getStreamState() != StreamParserState.STREAM_PARSER_FINISHED);
                // There is no break, so after marking FINISHED control falls into default and
                // returns null.
                fState = State.FINISHED;
            default:
                return null;
        }
    }

    @Override
    public boolean hasNext()
    {
        switch (fState)
        {
            case IN_PROGRESS:
                // Fetches only when nothing is cached, so repeated hasNext calls consume at most
                // one result.
                if (fNextRow == null)
                {
                    fNextRow = getNextRow();
                    if (fNextRow == null)
                    {
                        fState = State.FINISHED;
                        return false;
                    }
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public TransformerResult next()
    {
        switch (fState)
        {
            case IN_PROGRESS:
                if (fNextRow == null)
                {
                    fNextRow = getNextRow();
                }
                if (fNextRow != null)
                {
                    final TransformerResult nextRow = fNextRow;
                    // Clears the lookahead so the following call fetches a new result.
                    fNextRow = null;
                    return nextRow;
                }
                else
                {
                    fState = State.FINISHED;
                    // Reached when next is called without hasNext and the transformer has no ready
                    // row left.
                    throw new NoSuchElementException(String.format(NO_ROWS_EXCEPTION_MESSAGE, fTransformer.getTransformerDefinition()));
                }
            default:
                throw new NoSuchElementException(String.format(NO_ROWS_EXCEPTION_MESSAGE, fTransformer.getTransformerDefinition()));
        }
    }


}
