/*
 * Static helpers for a gRPC service. They build a Micrometer meter registry, gather per-call
 * logging fields from the interceptor's context values, and turn SQL and OData exceptions into
 * gRPC errors. Each error reply carries an UNKNOWN status whose description is cut to at most 1024
 * ASCII characters. It also carries string trailers such as the SQL state, vendor code or response
 * code.
 */
package com.vallalor.connect.util;

import com.vallalor.connect.grpc.ProtocolServerInterceptor;
import com.elverel.odata.ODataException;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.core.instrument.distribution.pause.NoPauseDetector;
import io.micrometer.core.instrument.logging.LoggingMeterRegistry;
import io.micrometer.core.instrument.logging.LoggingRegistryConfig;
import io.micrometer.newrelic.NewRelicConfig;
import io.micrometer.newrelic.NewRelicMeterRegistry;

import java.sql.SQLException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class GrpcServiceHelper {
    private static final Metadata.Key<String> s_keySQLState = Metadata.Key.of("sqlstate", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> s_keyVendorCode = Metadata.Key.of("vendorcode", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> s_keyResponseCode = Metadata.Key.of("responsecode", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Names the system property that gives the metrics reporting step in whole minutes. The
     * property is read on every step call.
     */
    private static final String TABLEAU_METRICS_INTERVAL_MINUTES = "tableau.metrics.interval.minutes";

    /**
     * A meterType of "logging" selects a registry that writes meters to the log; any other value
     * selects NewRelicMeterRegistry. meterType must not be null. Both registries read their step
     * from the interval property, defaulting to 5 minutes for logging and 1 minute otherwise. A
     * non-numeric property value makes Long.valueOf throw NumberFormatException.
     */
    public static MeterRegistry initMeterRegistry(String meterType, boolean enableJVMMetrics, Tags tags) {
        MeterRegistry meterRegistry;
        if (meterType.equals("logging")) {
            LoggingRegistryConfig config = new LoggingRegistryConfig() {
                public Duration step() {
                    String interval = Optional.ofNullable(System.getProperty(TABLEAU_METRICS_INTERVAL_MINUTES))
                        .orElse("5");
                    return Duration.ofMinutes(Long.valueOf(interval));
                }

                public String get(String key) {
                    // Every other setting comes from the library's default logging config.
                    return LoggingRegistryConfig.DEFAULT.get(key);
                }
            };
            meterRegistry = new LoggingMeterRegistry(config, Clock.SYSTEM);
        } else {
            NewRelicConfig newRelicConfig = new NewRelicConfig() {
                public String accountId() {
                    return "YOUR_ACCOUNT_ID";
                }

                public String apiKey() {
                    return "YOUR_API_KEY";
                }

                public String get(String k) {
                    // Returning null for every key leaves each remaining setting at its default.
                    return null;
                }

                public Duration step() {
                    String interval = Optional.ofNullable(System.getProperty(TABLEAU_METRICS_INTERVAL_MINUTES))
                        .orElse("1");
                    return Duration.ofMinutes(Long.valueOf(interval));
                }
            };
            meterRegistry = new NewRelicMeterRegistry(newRelicConfig, Clock.SYSTEM);
        }
        // NoPauseDetector switches off pause compensation for timers in this registry.
        meterRegistry.config().pauseDetector(new NoPauseDetector());
        // Reduce some metrics that do not concern us
        if (enableJVMMetrics) {
            meterRegistry.config().meterFilter(MeterFilter.denyNameStartsWith("jvm.memory.max"));
            meterRegistry.config().meterFilter(MeterFilter.denyNameStartsWith("jvm.memory.committed"));
            meterRegistry.config().meterFilter(MeterFilter.denyNameStartsWith("jvm.buffer"));
            new JvmMemoryMetrics(tags).bindTo(meterRegistry);
            new JvmGcMetrics(tags).bindTo(meterRegistry);
        }
        return meterRegistry;
    }

    /**
     * Returns only fields that have a real value. Each context string is skipped when it is empty
     * or "-", and protocol is added only when protocolId is non-zero. For example, user "u1", site
     * "-", an empty session, request "r1" and id 7 give {user=u1, req=r1, protocol=7}.
     */
    public static Map<String, String> getLoggingContext(long protocolId) {
        Map<String, String> ctx = new HashMap<>();
        String user    = ProtocolServerInterceptor.CONTEXT_USER.get();
        String site    = ProtocolServerInterceptor.CONTEXT_SITE.get();
        String session = ProtocolServerInterceptor.CONTEXT_SESSION.get();
        String request = ProtocolServerInterceptor.CONTEXT_REQUEST.get();
        if (!user.isEmpty() && !user.equals("-")) {
            ctx.put("user", user);
        }
        if (!site.isEmpty() && !site.equals("-")) {
            ctx.put("site", site);
        }
        if (!session.isEmpty() && !session.equals("-")) {
            ctx.put("sess", session);
        }
        if (!request.isEmpty() && !request.equals("-")) {
            ctx.put("req", request);
        }
        if (protocolId != 0) {
            ctx.put("protocol", Long.toString(protocolId));
        }
        return ctx;
    }

    /**
     * The message will be truncated at 1024 and also
     * perhaps relevent: gRPC generates an error when any header/key value contains char > 127
    */
    public static String formatExceptionMessageForResponse(String msg) {
        // Null becomes an empty string. Otherwise the first 1024 chars are kept, and each char
        // above 0x7F becomes '?'. So "café" becomes "caf?", and a character outside the BMP, being
        // two chars, becomes "??".
        if (msg == null) {
            return "";
        }
        String formatted = msg;
        if (msg.length() > 1024) {
            formatted = msg.substring(0, 1024);
        }
        final StringBuilder sb = new StringBuilder(formatted);
        for(int i = 0; i < sb.length(); i++) {
            if(sb.charAt(i) > 0x7F) {
                sb.setCharAt(i, '?');
            }
        }

        return sb.toString();
    }

    /**
     * Puts the SQL state ("0" when the driver gave none) and the vendor code as decimal text into
     * the trailers, with the cleaned message as the status description. onError ends the call, so
     * responseObserver must not be used afterwards.
     */
    public static void handleSQLException(StreamObserver<?> responseObserver, SQLException e) {
        Metadata metadata = new Metadata();
        String sqlstate = e.getSQLState();
        metadata.put(s_keySQLState, sqlstate != null ? sqlstate : "0");
        metadata.put(s_keyVendorCode, Integer.toString(e.getErrorCode()));
        String msg = formatExceptionMessageForResponse(e.getMessage());
        Status status = Status.UNKNOWN.withDescription(msg);
        responseObserver.onError(status.asException(metadata));
    }

    /**
     * OData errors follow the same pattern. The response code, or "0" when it is null, goes into
     * the responsecode trailer.
     */
    public static void handleODataException(StreamObserver<?> responseObserver, ODataException e) {
        Metadata metadata = new Metadata();
        String responseCode = e.getResponseCode();
        metadata.put(s_keyResponseCode, responseCode != null ? responseCode : "0");
        Status status = Status.UNKNOWN.withDescription(formatExceptionMessageForResponse(e.getMessage()));
        responseObserver.onError(status.asException(metadata));
    }
}
