/*
 * Adapts the generated gRPC protocol service to ProtocolService. Each RPC reads its request
 * fields, calls the matching ProtocolService method, builds the protobuf reply, and sends one
 * onNext followed by onCompleted. Every RPC body runs inside wrap. wrap puts a protocol-id logging
 * context on the thread and logs the call. It turns SQL, OData and other exceptions into gRPC
 * errors, and records the call's duration under the RPC name in one or two meter registries. The
 * constructor creates those registries and registers ProtocolService's own meters on each, using
 * the same tags.
 */
package com.vallalor.connect.grpc;

import com.vallalor.connect.generated.ProtocolServiceGrpc;
import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.vallalor.connect.service.ConstructProtocolResult;
import com.vallalor.connect.service.ProtocolDescription;
import com.vallalor.connect.service.ProtocolService;
import com.vallalor.connect.service.QueryResults;
import com.vallalor.connect.util.GrpcServiceHelper;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.odata.ODataException;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.sql.SQLException;
import java.util.Map;

import org.apache.logging.log4j.CloseableThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcProtocolService extends ProtocolServiceGrpc.ProtocolServiceImplBase {
    private static final Logger m_logger = LoggerFactory.getLogger(GrpcProtocolService.class);
    private static final String FETCH_RESULTS = "fetchResults";
    private static final String INSERT_DATA = "insertData";
    private final ProtocolService m_protocolService;
    /**
     * The logging registry is always created; it times every RPC in wrap.
     */
    private MeterRegistry m_meterRegistry;
    /**
     * Null unless newrelicEnabled was true; wrap checks for null before recording into it.
     */
    private MeterRegistry m_newrelicMeterRegistry;
    private Tags m_tags;

    GrpcProtocolService(ProtocolService protocolService, boolean newrelicEnabled, Tags tags) {
        m_protocolService = protocolService;
        // Micrometer Tags are immutable, so and returns a new set holding the caller's tags plus
        // service=JavaProtocolService; every timer and registered meter carries both.
        m_tags = tags.and("service", "JavaProtocolService");
        m_meterRegistry = GrpcServiceHelper.initMeterRegistry("logging", true, m_tags);
        // ProtocolService's meters are registered on each registry this class creates, with the
        // same tags as the RPC timers.
        m_protocolService.registerMeters(m_meterRegistry, m_tags);
        if (newrelicEnabled) {
            m_newrelicMeterRegistry = GrpcServiceHelper.initMeterRegistry("newRelic", true, m_tags);
            m_protocolService.registerMeters(m_newrelicMeterRegistry, m_tags);
        }
    }

    @Override
    public void constructProtocol(ProtocolServiceProtos.ConstructProtocolRequest request, StreamObserver<ProtocolServiceProtos.ConstructProtocolResponse> responseObserver) {
        // The request carries no protocol id, so 0 is passed for the logging context.
        wrap(responseObserver, "constructProtocol", 0L, () -> {
            ConstructProtocolResult result = m_protocolService.constructProtocol(
                    request.getType(),
                    request.getUrl(),
                    request.getPropertiesMap(),
                    request.getAttrMap());
            ProtocolServiceProtos.VersionDetails versionDetails = ProtocolServiceProtos.VersionDetails.newBuilder()
                    .setDbmsVersionString(result.getDBMSVersionString())
                    .setDriverInternalVersionString(result.getDriverInternalVersionString())
                    .setDriverJDBCVersionString(result.getJDBCVersionString())
                    .setDriverName(result.getDriverName()).build();
            // The protocol id returned here is the id that later requests pass as protocolId to
            // reach this protocol.
            ProtocolServiceProtos.ConstructProtocolResponse response = ProtocolServiceProtos.ConstructProtocolResponse.newBuilder()
                    .setProtocolId(result.getProtocolId())
                    .setVersionDetails(versionDetails)
                    .build();
            // If constructProtocol or a getter throws before this line, wrap sends onError
            // instead, so the client gets exactly one terminal signal.
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void setCapabilities(ProtocolServiceProtos.SetCapabilitiesRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
        // request.getProtocolId() is read for the logging context before the action runs, and
        // again inside the action for the service call.
        wrap(responseObserver, "setCapabilities", request.getProtocolId(), () -> {
            m_protocolService.setCapabilities(request.getProtocolId(), request.getCapabilitiesMap());
            responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void closeProtocol(ProtocolServiceProtos.CloseProtocolRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
        wrap(responseObserver, "closeProtocol", request.getProtocolId(), () -> {
            // Whatever the service does with an unknown id decides the outcome; any exception it
            // throws reaches the client as an error through wrap.
            m_protocolService.closeProtocol(request.getProtocolId());
            responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void runQuery(ProtocolServiceProtos.QueryRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
        wrap(responseObserver, "runQuery", request.getProtocolId(), () -> {
            // Only an empty message comes back here. Row data is returned by fetchResults for the
            // same protocol id.
            m_protocolService.runQuery(request.getProtocolId(), request.getQuery(), request.getParameters());
            responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void fetchResults(ProtocolServiceProtos.ProtocolRequest request, StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver) {
        // FETCH_RESULTS is also the name logRpc checks to log this call at trace level rather than
        // info.
        wrap(responseObserver, FETCH_RESULTS, request.getProtocolId(), () -> {
            // The TuplesMessage from the service is sent unchanged.
            ProtocolServiceProtos.TuplesMessage tuples = m_protocolService.fetchResults(request.getProtocolId());
            responseObserver.onNext(tuples);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void closeQuery(ProtocolServiceProtos.ProtocolRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
        wrap(responseObserver, "closeQuery", request.getProtocolId(), () -> {
            m_protocolService.closeQuery(request.getProtocolId());
            responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void readTableMetadata(ProtocolServiceProtos.ReadTableMetadataRequest request, StreamObserver<ProtobufMetadata.MetadataMessage> responseObserver) {
        wrap(responseObserver, "readTableMetadata", request.getProtocolId(), () -> {
            // The five request fields are passed in order: protocol id, catalog, schema, table and
            // the escape-underscore flag.
            ProtobufMetadata.MetadataMessage metadata = m_protocolService.readTableMetadata(
                    request.getProtocolId(),
                    request.getCatalog(),
                    request.getSchema(),
                    request.getTable(),
                    request.getEscapeUnderscore());
            responseObserver.onNext(metadata);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void readQueryMetadata(ProtocolServiceProtos.ReadQueryMetadataRequest request, StreamObserver<ProtobufMetadata.MetadataMessage> responseObserver) {
        wrap(responseObserver, "readQueryMetadata", request.getProtocolId(), () -> {
            ProtobufMetadata.MetadataMessage metadata = m_protocolService.readQueryMetadata(
                    request.getProtocolId(),
                    request.getQuery(),
                    request.getUsePreparedQuery());
            responseObserver.onNext(metadata);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void readKeys(ProtocolServiceProtos.ReadKeysRequest request, StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver) {
        wrap(responseObserver, "readKeys", request.getProtocolId(), () -> {
            // The whole request is handed to the service, which reads its own fields.
            QueryResults results = m_protocolService.readKeys(request);
            // QueryResults metadata and data are copied into a TuplesMessage, the same reply type
            // fetchResults uses.
            ProtocolServiceProtos.TuplesMessage tuplesMessage = ProtocolServiceProtos.TuplesMessage.newBuilder()
                    .setMetadata(results.metadata)
                    .setData(results.data)
                    .build();
            responseObserver.onNext(tuplesMessage);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void isConnected(ProtocolServiceProtos.ConnectionCheckRequest request, StreamObserver<ProtocolServiceProtos.ConnectionCheckResponse> responseObserver) {
        wrap(responseObserver, "isConnected", request.getProtocolId(), () -> {
            // A failure during the check reaches the client as a gRPC error through wrap, not as
            // connected=false.
            boolean connected = m_protocolService.checkConnectionState(request.getProtocolId());
            ProtocolServiceProtos.ConnectionCheckResponse response = ProtocolServiceProtos.ConnectionCheckResponse.newBuilder().setConnected(connected).build();
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void listProtocols(ProtocolServiceProtos.EmptyMessage request, StreamObserver<ProtocolServiceProtos.ListProtocolsResponse> responseObserver) {
        // No single protocol applies, so 0 is used for the logging context.
        wrap(responseObserver, "listProtocols", 0L, () -> {
            ProtocolServiceProtos.ListProtocolsResponse.Builder responseBuilder = ProtocolServiceProtos.ListProtocolsResponse.newBuilder();
            // When the service lists no protocols, the reply is an empty ListProtocolsResponse
            // rather than an error.
            for (ProtocolDescription pds : m_protocolService.listProtocols()) {
                ProtocolServiceProtos.ProtocolDescription desc = ProtocolServiceProtos.ProtocolDescription.newBuilder()
                        .setProtocolId(pds.protocolId)
                        .setUrl(pds.url)
                        .build();
                responseBuilder.addProtocols(desc);
            }
            responseObserver.onNext(responseBuilder.build());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void startInsertData(ProtocolServiceProtos.StartInsertDataRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
        wrap(responseObserver, "startInsertData", request.getProtocolId(), () -> {
            // The query is given to the service here; rows follow in insertData calls with the
            // same protocol id, and endInsertData ends the sequence.
            m_protocolService.startInsertData(request.getProtocolId(), request.getQuery());
            responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void insertData(ProtocolServiceProtos.InsertDataRequest request, StreamObserver<ProtocolServiceProtos.InsertDataResponse> responseObserver) {
        // INSERT_DATA is also checked by logRpc, so each batch logs at trace level.
        wrap(responseObserver, INSERT_DATA, request.getProtocolId(), () -> {
            // The service's boolean is returned to the client as success, so a false result is an
            // ordinary reply, not a gRPC error.
            boolean success = m_protocolService.insertData(request.getProtocolId(), request.getColumnDataList(), request.getNumRows());
            ProtocolServiceProtos.InsertDataResponse response = ProtocolServiceProtos.InsertDataResponse.newBuilder().setSuccess(success).build();
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void endInsertData(ProtocolServiceProtos.EndInsertDataRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
        wrap(responseObserver, "endInsertData", request.getProtocolId(), () -> {
            m_protocolService.endInsertData(request.getProtocolId());
            responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void enumerateNames(ProtocolServiceProtos.EnumerateNamesRequest request, StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver) {
        wrap(responseObserver, "enumerateNames", request.getProtocolId(), () -> {
            // Shaped like readKeys: the whole request goes to the service, and its QueryResults
            // become a TuplesMessage.
            QueryResults results = m_protocolService.enumerateNames(request);
            ProtocolServiceProtos.TuplesMessage tuplesMessage = ProtocolServiceProtos.TuplesMessage.newBuilder()
                    .setMetadata(results.metadata)
                    .setData(results.data)
                    .build();
            responseObserver.onNext(tuplesMessage);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void getDialectProperties(ProtocolServiceProtos.ProtocolRequest request, StreamObserver<ProtocolServiceProtos.GetDialectPropertiesResponse> responseObserver) {
        wrap(responseObserver, "getDialectProperties", request.getProtocolId(), () -> {
            String dialectProperties = m_protocolService.getDialectProperties(request.getProtocolId());
            // Protobuf string setters throw NullPointerException on null, so a null from the
            // service would reach the client as an INTERNAL error through wrap.
            ProtocolServiceProtos.GetDialectPropertiesResponse response = ProtocolServiceProtos.GetDialectPropertiesResponse.newBuilder().setDialectProperties(dialectProperties).build();
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        });
    }

    /**
     * fetchResults and insertData log only their bare name at trace level. Every other RPC logs at
     * info, for example "RPC runQuery. ".
     */
    void logRpc(String rpcName) {
        if (rpcName.equals(FETCH_RESULTS) || rpcName.equals(INSERT_DATA))
            m_logger.trace(rpcName);
        else
            m_logger.info("RPC {}. ", rpcName);
    }

    @FunctionalInterface
    interface Action {
        void doit() throws Exception;
    }

    /**
     * The catch order matters: SQLException and ODataException get specific handlers, and any
     * other Exception becomes an INTERNAL status. A Throwable that is not an Exception is not
     * caught, but the finally block still records the timer and closes the logging context.
     */
    void wrap(StreamObserver<?> responseObserver, String caller, long protocolId, Action action) {
        // Started before the context is set up, so the recorded time covers the context setup,
        // logging, the action and any error handling.
        Timer.Sample timerSample = Timer.start();
        Map<String, String> ctx = GrpcServiceHelper.getLoggingContext(protocolId);
        // CloseableThreadContext adds these entries to the log4j thread context for this thread;
        // closing it in finally removes them, so they do not carry over to the next call handled
        // on the same thread.
        final CloseableThreadContext.Instance ctc = CloseableThreadContext.putAll(ctx);
        try {
            logRpc(caller);
            action.doit();
        } catch (SQLException e) {
            // The exception is passed as the last argument with no placeholder for it, so SLF4J
            // logs its stack trace after filling in caller, SQLState and error code.
            m_logger.error("Failed in {}. SQLState={}, ErrorCode={}.", caller, e.getSQLState(), e.getErrorCode(), e);
            GrpcServiceHelper.handleSQLException(responseObserver, e);
        } catch (ODataException e) {
            m_logger.error("Failed in {}. ResponseCode={}.", caller, e.getResponseCode(), e);
            GrpcServiceHelper.handleODataException(responseObserver, e);
        } catch (Exception e) {
            m_logger.error("Failed in {}.", caller, e);
            String msg = GrpcServiceHelper.formatExceptionMessageForResponse(e.getMessage());
            // Other failures carry only the formatted message as the description of an INTERNAL
            // status.
            Status status = Status.INTERNAL.withDescription(msg);
            responseObserver.onError(status.asException());
        } finally {
            // Timers are named after the RPC name, so each RPC gets its own timer per registry.
            // Each stop measures from Timer.start to that stop, so the second registry gets the
            // same interval plus the small gap between the two stops.
            timerSample.stop(m_meterRegistry.timer(caller, m_tags));
            if (null != m_newrelicMeterRegistry)
                timerSample.stop(m_newrelicMeterRegistry.timer(caller, m_tags));
            ctc.close();
        }
    }
}
