/*
 * HttpClient request that carries a body and differs from its parent only by reporting PATCH as
 * the method name.
 */
package com.glide.communications;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;

public class PatchMethod extends EntityEnclosingMethod {

    public PatchMethod() {
        super();
    }

    public PatchMethod(final String uri) {
        super(uri);
    }

    @Override
    public String getName() {
        return "PATCH";
    }

}
