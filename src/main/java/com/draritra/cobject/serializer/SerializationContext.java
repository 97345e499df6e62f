package com.draritra.cobject.serializer;

import com.fasterxml.jackson.databind.SerializerProvider;
import com.draritra.cobject.ComplexObjectType;

public abstract class SerializationContext {

    /**
     * Each thread lazily gets its own empty context. removeContext makes the next get() create a
     * new one.
     */
    private static final ThreadLocal<SerializerContext> CTX_HOLDER = ThreadLocal.withInitial(SerializerContext::get);

    static SerializerContext getContext() {
		return CTX_HOLDER.get();
	}

	static SerializerContext getContext(ComplexObjectType type) {
		SerializerContext ctx = CTX_HOLDER.get();
		ctx.setResultType(type);
		return ctx;
	}

	static void setContext(SerializerContext ctx) {
		CTX_HOLDER.set(ctx);
	}
	
	static void removeContext() {
		CTX_HOLDER.remove();
	}

	/**
	 * @param provider - The provider to look into for the SerializerContext
	 * @return The {@link SerializerContext} from the provider if it exists. Otherwise, it returns the ThreadLocal {@link SerializerContext}
	 */
	static SerializerContext findContext(SerializerProvider provider, ComplexObjectType type) {
		// A context passed as the "ctx" attribute wins. It is also made the thread-local context,
		// so later getContext calls on this thread return it.
		SerializerContext ctx = (SerializerContext) provider.getAttribute("ctx");
		if(ctx != null) {
			setContext(ctx);
			return ctx;
		}
		ctx = getContext();
		// As in setResultType, this only takes effect if the context has no result yet.
		ctx.setResultType(type);
		return ctx;
	}
}
