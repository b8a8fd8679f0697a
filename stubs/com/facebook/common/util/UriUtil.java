// Stand-in for Fresco (com.facebook.common.util.UriUtil), whose image pipeline needs native
// decoders: the URI scheme SimpleDraweeView reads as a local resource id.
package com.facebook.common.util;

public final class UriUtil {
    /** "res:/2131165299" names the drawable with that id. */
    public static final String LOCAL_RESOURCE_SCHEME = "res";

    private UriUtil() {
    }
}
