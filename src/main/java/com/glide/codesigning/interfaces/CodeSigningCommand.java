package com.glide.codesigning.interfaces;

import com.glide.codesigning.exception.KMFCodeSigningException;

/**
 * A code signing step that can be run.
 */
public interface CodeSigningCommand {

    void execute() throws KMFCodeSigningException;
}
