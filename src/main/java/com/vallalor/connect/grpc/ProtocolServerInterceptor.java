/*
 * Runs once for each incoming call: reads four metadata headers, stores each value under a
 * matching public Context key, and runs the rest of the call inside that context so handlers can
 * read the values with CONTEXT_USER.get() and the other keys.
 */
package com.vallalor.connect.grpc;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

/**
 * Copies the caller's user, site, session and request headers into the gRPC context of each call,
 * where GrpcServiceHelper.getLoggingContext reads them. A missing header gives "-".
 */
public class ProtocolServerInterceptor implements ServerInterceptor {
    public static final Context.Key<String> CONTEXT_USER = Context.key("user");
    public static final Context.Key<String> CONTEXT_SITE = Context.key("site");
    public static final Context.Key<String> CONTEXT_SESSION = Context.key("session");
    public static final Context.Key<String> CONTEXT_REQUEST = Context.key("request");

    /**
     * The header keys use the same names as the context keys and are read with the ASCII
     * marshaller, as plain strings.
     */
    private static final Metadata.Key<String> s_keyUser = Metadata.Key.of("user", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> s_keySite = Metadata.Key.of("site", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> s_keySession = Metadata.Key.of("session", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> s_keyRequest = Metadata.Key.of("request", Metadata.ASCII_STRING_MARSHALLER);

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        // Built on Context.current(), so values attached by earlier interceptors are kept.
        Context context = Context.current()
                .withValue(CONTEXT_USER, headerOrDash(headers, s_keyUser))
                .withValue(CONTEXT_SITE, headerOrDash(headers, s_keySite))
                .withValue(CONTEXT_SESSION, headerOrDash(headers, s_keySession))
                .withValue(CONTEXT_REQUEST, headerOrDash(headers, s_keyRequest));
        // Contexts.interceptCall attaches the context around each listener callback, so the values
        // are visible while every message of the call is handled, not only here.
        return Contexts.interceptCall(context, call, headers, next);
    }

    private static String headerOrDash(Metadata headers, Metadata.Key<String> key) {
        // If a header is sent more than once, Metadata.get gives the last value.
        String value = headers.get(key);
        return value != null ? value : "-";
    }
}
