package com.glide.communications;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;

/**
 * DELETE that can carry a body (the commons DeleteMethod cannot).
 */
public class DeleteMethod extends EntityEnclosingMethod {

    public DeleteMethod(final String uri) {
        super(uri);
    }

    @Override
    public String getName() {
        return "DELETE";
    }

}
