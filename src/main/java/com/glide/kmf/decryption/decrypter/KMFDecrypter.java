/*
 * Finds KMF blocks in a byte stream and decrypts them, handing the bytes outside blocks to the
 * output through the scanner. A two-state machine drives a KMFPatternScanner. While it looks for a
 * start tag, scanned bytes go to the output. When either start tag matches, handleStartTag opens
 * an UntaggedKMFDecryptionTransformer and switches to end-tag scanning, where scanned bytes go
 * through that transformer until the end tag closes it. State, scanner and transformer are fields,
 * so a block may span several decrypt calls. An exception during end-tag scanning parks the
 * decrypter in FINISHED until the next call.
 */
package com.glide.kmf.decryption.decrypter;

import com.glide.kmf.commons.IKMFKeySource;
import com.glide.kmf.commons.meta.KMFTagMap;
import com.glide.kmf.commons.transformer.IKMFTransformer;
import com.glide.kmf.commons.util.bytes.KMFByteArrayConsumer;
import com.glide.kmf.commons.util.bytes.KMFIdentifierUtil;
import com.glide.kmf.commons.util.search.KMFPattern;
import com.glide.kmf.commons.util.search.KMFPatternScanner;
import com.glide.kmf.commons.util.search.KMFScanResult;
import com.glide.kmf.decryption.transformer.IKMFDecryptionTransformerFactory;
import com.glide.kmf.decryption.transformer.UntaggedKMFDecryptionTransformer;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * KMFDecrypter. See {@link IKMFDecrypter} for usage
 *
 * After construction, the scanner is set to look for the start tag of a
 * KMF block, and there is no transformer in progress.
 */
class KMFDecrypter implements IKMFDecrypter
{

    private static final Logger CLASS_LOG = LoggerFactory.getLogger(KMFDecrypter.class);

    /**
     * Tag patterns are built once from the tag map; the old and the current start tag both open a
     * block, and only fEndTagPattern closes one.
     */
    private KMFPattern            fEndTagPattern;

    private KMFPattern            fStartTagPattern;

    private KMFPattern            fOldStartTagPattern;


    /**
     * The key source, tag map and transformer factory are not used for decryption here but are
     * handed to each UntaggedKMFDecryptionTransformer created in handleStartTag.
     */
    private final IKMFKeySource                        fKeySource;

    private final KMFTagMap							  fKmfTagMap;

    final private IKMFDecryptionTransformerFactory     fDecryptionTransformerFactory;

    /**
     * Transformer for the block now open; it is null while no block is open, a rule that
     * startTransform and endTransform check with Preconditions.
     */
    private IKMFTransformer                            fDecryptionTransformer;

    private State                                      fState;

    /**
     * Replaced by a new scanner on every state change, so it matches the patterns of the current
     * state; it is kept between decrypt calls together with fState.
     */
    private KMFPatternScanner                          fScanner;

    /**
     * FINISHED is entered only when end-tag scanning throws; the next decrypt call with input
     * closes the leftover transform and goes back to start-tag scanning.
     */
    private enum State
    {
        LOOKING_FOR_START_TAG,

        LOOKING_FOR_END_TAG,

        FINISHED
    }

    KMFDecrypter(
            KMFTagMap aKmfTagMap,
            IKMFKeySource aKeySource,
            IKMFDecryptionTransformerFactory aDecryptionTransformerFactory )
    {
    	fKmfTagMap = aKmfTagMap;
        fEndTagPattern = new KMFPattern( aKmfTagMap.getEndTag() );
        fStartTagPattern = new KMFPattern( aKmfTagMap.getStartTag() );
        fOldStartTagPattern = new KMFPattern( aKmfTagMap.getOldStartTag() );


        fKeySource = aKeySource;
        fDecryptionTransformerFactory = aDecryptionTransformerFactory;

        lookForStartTag();
        if (CLASS_LOG.isDebugEnabled())
        {
           CLASS_LOG.debug("class={}, method=constructor", getClass().getSimpleName() );
        }
    }

    @Override
    public void decrypt( byte[] aInput, int aOffset, int aLength, final KMFByteArrayConsumer aOutput )
    {
        if (CLASS_LOG.isDebugEnabled())
        {
           CLASS_LOG.debug("class={}, method=decrypt, operation=begin, input={}, offset={}, length={}, output={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(aInput), aOffset, aLength, KMFIdentifierUtil.generateId(aOutput.toString()));
        }

        // Each pass advances aOffset and shrinks aLength by what the scanner consumed, or in
        // FINISHED only resets state; the loop ends once aLength reaches zero, so a zero-length
        // segment changes nothing.
        while (aLength != 0)
        {
            switch ( fState )
            {
                case LOOKING_FOR_START_TAG:
                        if (CLASS_LOG.isDebugEnabled())
                        {
                            CLASS_LOG.debug("class={}, method=decrypt, operation=LOOKING_FOR_START_TAG, input={}, offset={}, length={}, output={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(aInput), aOffset, aLength, KMFIdentifierUtil.generateId(aOutput.toString()));
                        }

                        // Bytes scanned here go to aOutput, the consumer given to the scanner.
                        KMFScanResult result = fScanner.scan( aInput, aOffset, aLength, aOutput );
                        aOffset += result.consumed();
                        aLength -= result.consumed();
                        // A matched start tag opens a transform and switches the scanner before
                        // the rest of the segment is scanned.
                        result.pattern().ifPresent( p -> handleStartTag( p, aOutput ) );
                        break;


                case LOOKING_FOR_END_TAG:
                        if (CLASS_LOG.isDebugEnabled())
                        {
                            CLASS_LOG.debug("class={}, method=decrypt, operation=LOOKING_FOR_END_TAG, input={}, offset={}, length={}, output={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(aInput), aOffset, aLength, KMFIdentifierUtil.generateId(aOutput.toString()));
                        }

                        try
                        {
                            // Here the scanner's consumer is the open transformer, so block bytes
                            // reach aOutput only through it.
                            result = fScanner.scan( aInput, aOffset, aLength, ( arr, off, len ) -> fDecryptionTransformer.content( arr, off, len, aOutput ) );
                            aOffset += result.consumed();
                            aLength -= result.consumed();
                            // The end-tag scanner also matches the current start tag, so a second
                            // start tag before an end tag counts as an error.
                            if (result.pattern().isPresent() && !result.pattern().get().equals(fEndTagPattern)) {
                                throw new KMFDecrypterException("No matching end tag for start tag");
                            }
                            result.pattern().ifPresent( p -> handleEndTag( aOutput ) );
                        }
                        // Terminate on any exception
                        catch (Exception ex)
                        {
                        	// Marking FINISHED before rethrowing leaves the transform open for the
                        	// next decrypt call or destroy to release.
                        	fState = State.FINISHED;
                        	throw ex;
                        }

                        break;

                case FINISHED:
                	if (CLASS_LOG.isDebugEnabled())
                    {
                        CLASS_LOG.debug("class={}, method=decrypt, operation=FINISHED, input={}, offset={}, length={}, output={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(aInput), aOffset, aLength, KMFIdentifierUtil.generateId(aOutput.toString()));
                    }
                	
                	endTransform(aOutput); // End the transform left over from the FINISHED state
                	// Processing of the same segment then resumes in start-tag scanning; this pass
                	// consumes no input.
                	lookForStartTag();
                	break;

                default:
                	break;
            }
        }

        if (CLASS_LOG.isDebugEnabled())
        {
           CLASS_LOG.debug("class={}, method=decrypt, operation=end, input={}, offset={}, length={}, output={}", getClass().getSimpleName(), KMFIdentifierUtil.generateId(aInput), aOffset, aLength, KMFIdentifierUtil.generateId(aOutput.toString()));
        }
    }

    @Override
    public void destroy()
    {
        // Only an open transformer holds resources; between blocks the field is null and nothing
        // happens.
        if ( fDecryptionTransformer != null )
        {
            fDecryptionTransformer.destroy();
        }
    }

    private void lookForStartTag()
    {
        fState = State.LOOKING_FOR_START_TAG;
        fScanner = new KMFPatternScanner( fOldStartTagPattern, fStartTagPattern );
    }

    private void lookForEndTag( KMFPattern aEndTag )
    {
        fState = State.LOOKING_FOR_END_TAG;
        // The current start tag is scanned for too, so decrypt can reject a new block opening
        // inside an open one.
        fScanner = new KMFPatternScanner( aEndTag, fStartTagPattern );
    }

    private void handleStartTag( KMFPattern aStartTag, KMFByteArrayConsumer aOutput )
    {
        IKMFTransformer decryptionTransformer = null;
        KMFPattern endTag = null;

        // Both start tags lead to the same untagged transformer and the same end tag.
        if ( aStartTag.equals( fStartTagPattern ) || aStartTag.equals( fOldStartTagPattern) )
        {
            decryptionTransformer = new UntaggedKMFDecryptionTransformer( fKmfTagMap, fKeySource, fDecryptionTransformerFactory );
            endTag = fEndTagPattern;
        }

        // The transform must be started before the scanner switches, because block bytes after the
        // tag go straight to the transformer.
        startTransform( decryptionTransformer, aOutput );
        lookForEndTag( endTag );
    }

    private void handleEndTag( KMFByteArrayConsumer aOutput )
    {
        endTransform( aOutput );
        lookForStartTag();
    }

    private void startTransform( IKMFTransformer aDecryptionTransformer, KMFByteArrayConsumer aOutput )
    {
        Preconditions.checkState( fDecryptionTransformer == null, "Transform already in progress" );
        fDecryptionTransformer = aDecryptionTransformer;
        fDecryptionTransformer.start( aOutput );
    }

    private void endTransform( KMFByteArrayConsumer aOutput )
    {
        Preconditions.checkState( fDecryptionTransformer != null, "No transform in progress" );
        fDecryptionTransformer.finish( aOutput );

        // Clearing the field after destroy lets the next startTransform pass its check.
        fDecryptionTransformer.destroy();
        fDecryptionTransformer = null;
    }

}
