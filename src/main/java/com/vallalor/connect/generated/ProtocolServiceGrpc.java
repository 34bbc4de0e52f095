/*
 * Defines the client and server bindings for a remote service made of sixteen unary calls. The
 * calls open and close protocol instances, run queries, fetch and close their results, read
 * metadata, keys and names, check a connection, list protocols, carry the start, insert and end
 * steps for data, read dialect properties and set capabilities. Each call has a MethodDescriptor
 * that is built lazily and then cached; it fixes the call's full name and its protobuf
 * marshallers, and the three client stubs and the server binding all fetch these same descriptor
 * objects. On the client side a stub sends one request over a Channel in callback, blocking or
 * future style. On the server side bindService registers a MethodHandlers object per call, which
 * switches on a numeric id to reach the matching overridable method of ProtocolServiceImplBase.
 * All the lazy fields share one lock, the class object, and getServiceDescriptor gathers every
 * method descriptor into one ServiceDescriptor.
 */
package com.vallalor.connect.generated;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

/**
 * Holds only static members and nested types; callers reach the service through the three stub
 * factories, the ImplBase class, or the descriptor getters.
 */
public final class ProtocolServiceGrpc {

  /**
   * Private, so the holder is never instantiated; every member is static or a nested type.
   */
  private ProtocolServiceGrpc() {}

  /**
   * Service name used on the wire; each full method name is this value, a slash, and the method
   * name. The string literal repeated in each descriptor getter must stay equal to this constant,
   * because getServiceDescriptor builds its ServiceDescriptor under this name and gRPC rejects
   * methods whose service part differs.
   */
  public static final String SERVICE_NAME = "tableau.connect.ProtocolService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.ConstructProtocolRequest,
      ProtocolServiceProtos.ConstructProtocolResponse> getConstructProtocolMethod;

  /**
   * Returns the descriptor for the call that creates a protocol instance, building it on first use
   * and returning the same object afterwards. The stubs call this on every request, and
   * bindService and getServiceDescriptor call it during setup, so all of them share one instance.
   */
  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.ConstructProtocolRequest,
      ProtocolServiceProtos.ConstructProtocolResponse> getConstructProtocolMethod() {
    // Reading the volatile field into a local means the common path, where the descriptor is
    // already built, does one volatile read and returns that value, even if another thread writes
    // the field in between.
    io.grpc.MethodDescriptor<ProtocolServiceProtos.ConstructProtocolRequest, ProtocolServiceProtos.ConstructProtocolResponse> getConstructProtocolMethod;
    // Fast path without locking: once the field is set, no caller enters the synchronized block
    // again.
    if ((getConstructProtocolMethod = ProtocolServiceGrpc.getConstructProtocolMethod) == null) {
      // Locks on the class object, the same monitor used by every other descriptor getter and by
      // getServiceDescriptor, so only one thread builds a descriptor at a time.
      synchronized (ProtocolServiceGrpc.class) {
        // Checked again under the lock because another thread may have built and stored the
        // descriptor between the unlocked read and getting the monitor; without this second check,
        // two different descriptor objects could be stored one after the other.
        if ((getConstructProtocolMethod = ProtocolServiceGrpc.getConstructProtocolMethod) == null) {
          // The builder finishes before the volatile write, so any thread that later sees a
          // non-null field also sees a fully built descriptor. UNARY means one request message in
          // and one response message out. The marshallers come from the default instances, so
          // incoming bytes are parsed into these exact message classes. The schema supplier lets
          // protobuf reflection find this method by its name string, which has to match the method
          // name in the proto service.
          ProtocolServiceGrpc.getConstructProtocolMethod = getConstructProtocolMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.ConstructProtocolRequest, ProtocolServiceProtos.ConstructProtocolResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "ConstructProtocol"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.ConstructProtocolRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.ConstructProtocolResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("ConstructProtocol"))
              .build();
        }
      }
    }
    // Returns the local copy, which is non-null on both the fast and the locked path.
    return getConstructProtocolMethod;
  }

  /**
   * Cached descriptor for closing a protocol instance; it stays null until the getter below first
   * builds it, and it is volatile so that other threads never see it half-built.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.CloseProtocolRequest,
      ProtocolServiceProtos.EmptyMessage> getCloseProtocolMethod;

  /**
   * Uses the same lazy, double-checked build as getConstructProtocolMethod. The response type is
   * EmptyMessage, so a successful call carries no data, and success is known only from the call
   * completing without an error status.
   */
  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.CloseProtocolRequest,
      ProtocolServiceProtos.EmptyMessage> getCloseProtocolMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.CloseProtocolRequest, ProtocolServiceProtos.EmptyMessage> getCloseProtocolMethod;
    if ((getCloseProtocolMethod = ProtocolServiceGrpc.getCloseProtocolMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getCloseProtocolMethod = ProtocolServiceGrpc.getCloseProtocolMethod) == null) {
          // The full name becomes SERVICE_NAME, a slash and CloseProtocol. The string given to the
          // schema supplier uses the same method name, so if the proto method is renamed, both
          // strings must change together.
          ProtocolServiceGrpc.getCloseProtocolMethod = getCloseProtocolMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.CloseProtocolRequest, ProtocolServiceProtos.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "CloseProtocol"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.CloseProtocolRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("CloseProtocol"))
              .build();
        }
      }
    }
    return getCloseProtocolMethod;
  }

  /**
   * Cached descriptor for running a query; it takes a QueryRequest and its reply is EmptyMessage,
   * so this call returns no rows itself. The descriptor that returns TuplesMessage for a
   * ProtocolRequest is FetchResults.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.QueryRequest,
      ProtocolServiceProtos.EmptyMessage> getRunQueryMethod;

  /**
   * Built once, like the other descriptor getters; the name string RunQuery is what the server
   * matches when routing, so it has to agree with the server's proto definition.
   */
  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.QueryRequest,
      ProtocolServiceProtos.EmptyMessage> getRunQueryMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.QueryRequest, ProtocolServiceProtos.EmptyMessage> getRunQueryMethod;
    if ((getRunQueryMethod = ProtocolServiceGrpc.getRunQueryMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getRunQueryMethod = ProtocolServiceGrpc.getRunQueryMethod) == null) {
          ProtocolServiceGrpc.getRunQueryMethod = getRunQueryMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.QueryRequest, ProtocolServiceProtos.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "RunQuery"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.QueryRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("RunQuery"))
              .build();
        }
      }
    }
    return getRunQueryMethod;
  }

  /**
   * Cached descriptor for fetching results; it takes the general ProtocolRequest and returns a
   * TuplesMessage.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.ProtocolRequest,
      ProtocolServiceProtos.TuplesMessage> getFetchResultsMethod;

  /**
   * ProtocolRequest is the request type of FetchResults, CloseQuery and GetDialectProperties
   * alike. What tells these three apart on the wire is their full method name, and in Java it is
   * their response type.
   */
  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.ProtocolRequest,
      ProtocolServiceProtos.TuplesMessage> getFetchResultsMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.ProtocolRequest, ProtocolServiceProtos.TuplesMessage> getFetchResultsMethod;
    if ((getFetchResultsMethod = ProtocolServiceGrpc.getFetchResultsMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getFetchResultsMethod = ProtocolServiceGrpc.getFetchResultsMethod) == null) {
          ProtocolServiceGrpc.getFetchResultsMethod = getFetchResultsMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.ProtocolRequest, ProtocolServiceProtos.TuplesMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "FetchResults"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.ProtocolRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.TuplesMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("FetchResults"))
              .build();
        }
      }
    }
    return getFetchResultsMethod;
  }

  /**
   * Cached descriptor for closing a query; it takes a ProtocolRequest and replies with an
   * EmptyMessage.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.ProtocolRequest,
      ProtocolServiceProtos.EmptyMessage> getCloseQueryMethod;

  /**
   * Same double-checked pattern; no other call in this service pairs ProtocolRequest with
   * EmptyMessage.
   */
  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.ProtocolRequest,
      ProtocolServiceProtos.EmptyMessage> getCloseQueryMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.ProtocolRequest, ProtocolServiceProtos.EmptyMessage> getCloseQueryMethod;
    if ((getCloseQueryMethod = ProtocolServiceGrpc.getCloseQueryMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getCloseQueryMethod = ProtocolServiceGrpc.getCloseQueryMethod) == null) {
          ProtocolServiceGrpc.getCloseQueryMethod = getCloseQueryMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.ProtocolRequest, ProtocolServiceProtos.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "CloseQuery"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.ProtocolRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("CloseQuery"))
              .build();
        }
      }
    }
    return getCloseQueryMethod;
  }

  /**
   * Cached descriptor for reading table metadata; its response type, MetadataMessage, comes from a
   * separate protobuf package, not from ProtocolServiceProtos.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.ReadTableMetadataRequest,
      com.elverel.data.generated.ProtobufMetadata.MetadataMessage> getReadTableMetadataMethod;

  /**
   * The response marshaller is built from that outer message's default instance, so replies are
   * parsed with that message's own parser.
   */
  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.ReadTableMetadataRequest,
      com.elverel.data.generated.ProtobufMetadata.MetadataMessage> getReadTableMetadataMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.ReadTableMetadataRequest, com.elverel.data.generated.ProtobufMetadata.MetadataMessage> getReadTableMetadataMethod;
    if ((getReadTableMetadataMethod = ProtocolServiceGrpc.getReadTableMetadataMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getReadTableMetadataMethod = ProtocolServiceGrpc.getReadTableMetadataMethod) == null) {
          ProtocolServiceGrpc.getReadTableMetadataMethod = getReadTableMetadataMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.ReadTableMetadataRequest, com.elverel.data.generated.ProtobufMetadata.MetadataMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "ReadTableMetadata"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.ReadTableMetadataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.elverel.data.generated.ProtobufMetadata.MetadataMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("ReadTableMetadata"))
              .build();
        }
      }
    }
    return getReadTableMetadataMethod;
  }

  /**
   * Cached descriptor for reading query metadata; it returns the same MetadataMessage type as
   * ReadTableMetadata but takes its own ReadQueryMetadataRequest.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.ReadQueryMetadataRequest,
      com.elverel.data.generated.ProtobufMetadata.MetadataMessage> getReadQueryMetadataMethod;

  /**
   * Built once under the shared class lock, like every descriptor getter in this class.
   */
  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.ReadQueryMetadataRequest,
      com.elverel.data.generated.ProtobufMetadata.MetadataMessage> getReadQueryMetadataMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.ReadQueryMetadataRequest, com.elverel.data.generated.ProtobufMetadata.MetadataMessage> getReadQueryMetadataMethod;
    if ((getReadQueryMetadataMethod = ProtocolServiceGrpc.getReadQueryMetadataMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getReadQueryMetadataMethod = ProtocolServiceGrpc.getReadQueryMetadataMethod) == null) {
          ProtocolServiceGrpc.getReadQueryMetadataMethod = getReadQueryMetadataMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.ReadQueryMetadataRequest, com.elverel.data.generated.ProtobufMetadata.MetadataMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "ReadQueryMetadata"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.ReadQueryMetadataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.elverel.data.generated.ProtobufMetadata.MetadataMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("ReadQueryMetadata"))
              .build();
        }
      }
    }
    return getReadQueryMetadataMethod;
  }

  /**
   * Cached descriptor for reading keys; it takes a ReadKeysRequest and replies with a
   * TuplesMessage.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.ReadKeysRequest,
      ProtocolServiceProtos.TuplesMessage> getReadKeysMethod;

  /**
   * TuplesMessage is the reply type of FetchResults, ReadKeys and EnumerateNames, so one piece of
   * client code that reads rows can handle the replies of all three.
   */
  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.ReadKeysRequest,
      ProtocolServiceProtos.TuplesMessage> getReadKeysMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.ReadKeysRequest, ProtocolServiceProtos.TuplesMessage> getReadKeysMethod;
    if ((getReadKeysMethod = ProtocolServiceGrpc.getReadKeysMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getReadKeysMethod = ProtocolServiceGrpc.getReadKeysMethod) == null) {
          ProtocolServiceGrpc.getReadKeysMethod = getReadKeysMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.ReadKeysRequest, ProtocolServiceProtos.TuplesMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "ReadKeys"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.ReadKeysRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.TuplesMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("ReadKeys"))
              .build();
        }
      }
    }
    return getReadKeysMethod;
  }

  /**
   * Cached descriptor for enumerating names, returning its results as a TuplesMessage.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.EnumerateNamesRequest,
      ProtocolServiceProtos.TuplesMessage> getEnumerateNamesMethod;

  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.EnumerateNamesRequest,
      ProtocolServiceProtos.TuplesMessage> getEnumerateNamesMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.EnumerateNamesRequest, ProtocolServiceProtos.TuplesMessage> getEnumerateNamesMethod;
    if ((getEnumerateNamesMethod = ProtocolServiceGrpc.getEnumerateNamesMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getEnumerateNamesMethod = ProtocolServiceGrpc.getEnumerateNamesMethod) == null) {
          ProtocolServiceGrpc.getEnumerateNamesMethod = getEnumerateNamesMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.EnumerateNamesRequest, ProtocolServiceProtos.TuplesMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "EnumerateNames"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.EnumerateNamesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.TuplesMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("EnumerateNames"))
              .build();
        }
      }
    }
    return getEnumerateNamesMethod;
  }

  /**
   * Cached descriptor for the connection check; this call has its own request and response
   * messages.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.ConnectionCheckRequest,
      ProtocolServiceProtos.ConnectionCheckResponse> getIsConnectedMethod;

  /**
   * Lazily built like the others. The name on the wire is IsConnected, while the Java methods on
   * the stubs and on ImplBase are named isConnected.
   */
  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.ConnectionCheckRequest,
      ProtocolServiceProtos.ConnectionCheckResponse> getIsConnectedMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.ConnectionCheckRequest, ProtocolServiceProtos.ConnectionCheckResponse> getIsConnectedMethod;
    if ((getIsConnectedMethod = ProtocolServiceGrpc.getIsConnectedMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getIsConnectedMethod = ProtocolServiceGrpc.getIsConnectedMethod) == null) {
          ProtocolServiceGrpc.getIsConnectedMethod = getIsConnectedMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.ConnectionCheckRequest, ProtocolServiceProtos.ConnectionCheckResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "IsConnected"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.ConnectionCheckRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.ConnectionCheckResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("IsConnected"))
              .build();
        }
      }
    }
    return getIsConnectedMethod;
  }

  /**
   * Cached descriptor for listing protocols. It is the only call whose request is an EmptyMessage,
   * so callers can send the default instance.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.EmptyMessage,
      ProtocolServiceProtos.ListProtocolsResponse> getListProtocolsMethod;

  /**
   * The request marshaller is built from the default instance of EmptyMessage, the same type that
   * several other calls use as their reply.
   */
  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.EmptyMessage,
      ProtocolServiceProtos.ListProtocolsResponse> getListProtocolsMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.EmptyMessage, ProtocolServiceProtos.ListProtocolsResponse> getListProtocolsMethod;
    if ((getListProtocolsMethod = ProtocolServiceGrpc.getListProtocolsMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getListProtocolsMethod = ProtocolServiceGrpc.getListProtocolsMethod) == null) {
          ProtocolServiceGrpc.getListProtocolsMethod = getListProtocolsMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.EmptyMessage, ProtocolServiceProtos.ListProtocolsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "ListProtocols"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.ListProtocolsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("ListProtocols"))
              .build();
        }
      }
    }
    return getListProtocolsMethod;
  }

  /**
   * Cached descriptor for starting a data insert; the reply is an EmptyMessage.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.StartInsertDataRequest,
      ProtocolServiceProtos.EmptyMessage> getStartInsertDataMethod;

  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.StartInsertDataRequest,
      ProtocolServiceProtos.EmptyMessage> getStartInsertDataMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.StartInsertDataRequest, ProtocolServiceProtos.EmptyMessage> getStartInsertDataMethod;
    if ((getStartInsertDataMethod = ProtocolServiceGrpc.getStartInsertDataMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getStartInsertDataMethod = ProtocolServiceGrpc.getStartInsertDataMethod) == null) {
          ProtocolServiceGrpc.getStartInsertDataMethod = getStartInsertDataMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.StartInsertDataRequest, ProtocolServiceProtos.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "StartInsertData"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.StartInsertDataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("StartInsertData"))
              .build();
        }
      }
    }
    return getStartInsertDataMethod;
  }

  /**
   * Cached descriptor for inserting data; unlike the start and end calls, it returns its own
   * InsertDataResponse.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.InsertDataRequest,
      ProtocolServiceProtos.InsertDataResponse> getInsertDataMethod;

  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.InsertDataRequest,
      ProtocolServiceProtos.InsertDataResponse> getInsertDataMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.InsertDataRequest, ProtocolServiceProtos.InsertDataResponse> getInsertDataMethod;
    if ((getInsertDataMethod = ProtocolServiceGrpc.getInsertDataMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getInsertDataMethod = ProtocolServiceGrpc.getInsertDataMethod) == null) {
          ProtocolServiceGrpc.getInsertDataMethod = getInsertDataMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.InsertDataRequest, ProtocolServiceProtos.InsertDataResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "InsertData"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.InsertDataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.InsertDataResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("InsertData"))
              .build();
        }
      }
    }
    return getInsertDataMethod;
  }

  /**
   * Cached descriptor for ending a data insert; the reply is an EmptyMessage.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.EndInsertDataRequest,
      ProtocolServiceProtos.EmptyMessage> getEndInsertDataMethod;

  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.EndInsertDataRequest,
      ProtocolServiceProtos.EmptyMessage> getEndInsertDataMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.EndInsertDataRequest, ProtocolServiceProtos.EmptyMessage> getEndInsertDataMethod;
    if ((getEndInsertDataMethod = ProtocolServiceGrpc.getEndInsertDataMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getEndInsertDataMethod = ProtocolServiceGrpc.getEndInsertDataMethod) == null) {
          ProtocolServiceGrpc.getEndInsertDataMethod = getEndInsertDataMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.EndInsertDataRequest, ProtocolServiceProtos.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "EndInsertData"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.EndInsertDataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("EndInsertData"))
              .build();
        }
      }
    }
    return getEndInsertDataMethod;
  }

  /**
   * Cached descriptor for reading dialect properties; the field name repeats the Get prefix
   * because the call itself is named GetDialectProperties.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.ProtocolRequest,
      ProtocolServiceProtos.GetDialectPropertiesResponse> getGetDialectPropertiesMethod;

  /**
   * Takes the shared ProtocolRequest and returns a GetDialectPropertiesResponse.
   */
  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.ProtocolRequest,
      ProtocolServiceProtos.GetDialectPropertiesResponse> getGetDialectPropertiesMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.ProtocolRequest, ProtocolServiceProtos.GetDialectPropertiesResponse> getGetDialectPropertiesMethod;
    if ((getGetDialectPropertiesMethod = ProtocolServiceGrpc.getGetDialectPropertiesMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getGetDialectPropertiesMethod = ProtocolServiceGrpc.getGetDialectPropertiesMethod) == null) {
          ProtocolServiceGrpc.getGetDialectPropertiesMethod = getGetDialectPropertiesMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.ProtocolRequest, ProtocolServiceProtos.GetDialectPropertiesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "GetDialectProperties"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.ProtocolRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.GetDialectPropertiesResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("GetDialectProperties"))
              .build();
        }
      }
    }
    return getGetDialectPropertiesMethod;
  }

  /**
   * Cached descriptor for setting capabilities; the reply is an EmptyMessage.
   */
  private static volatile io.grpc.MethodDescriptor<ProtocolServiceProtos.SetCapabilitiesRequest,
      ProtocolServiceProtos.EmptyMessage> getSetCapabilitiesMethod;

  public static io.grpc.MethodDescriptor<ProtocolServiceProtos.SetCapabilitiesRequest,
      ProtocolServiceProtos.EmptyMessage> getSetCapabilitiesMethod() {
    io.grpc.MethodDescriptor<ProtocolServiceProtos.SetCapabilitiesRequest, ProtocolServiceProtos.EmptyMessage> getSetCapabilitiesMethod;
    if ((getSetCapabilitiesMethod = ProtocolServiceGrpc.getSetCapabilitiesMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getSetCapabilitiesMethod = ProtocolServiceGrpc.getSetCapabilitiesMethod) == null) {
          ProtocolServiceGrpc.getSetCapabilitiesMethod = getSetCapabilitiesMethod =
              io.grpc.MethodDescriptor.<ProtocolServiceProtos.SetCapabilitiesRequest, ProtocolServiceProtos.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "tableau.connect.ProtocolService", "SetCapabilities"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.SetCapabilitiesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("SetCapabilities"))
              .build();
        }
      }
    }
    return getSetCapabilitiesMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ProtocolServiceStub newStub(io.grpc.Channel channel) {
    // Each call returns a new stub bound to the given channel with the default CallOptions. A stub
    // holds no connection of its own, so many stubs can share one channel.
    return new ProtocolServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ProtocolServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Blocking stub methods return the response directly; a failed call is thrown as a
    // StatusRuntimeException on the calling thread.
    return new ProtocolServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ProtocolServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Future stub methods return a ListenableFuture at once; the future later completes with the
    // response or fails with the call's status.
    return new ProtocolServiceFutureStub(channel);
  }

  /**
   * Server base class: subclass it, override the calls to be served, and register the instance
   * with a gRPC server, which calls bindService to get the routing table. Any call left without an
   * override answers with an UNIMPLEMENTED status instead of failing when the server starts.
   */
  public static abstract class ProtocolServiceImplBase implements io.grpc.BindableService {

    /**
     * <pre>
     * Creates protocol instance
     * </pre>
     */
    public void constructProtocol(ProtocolServiceProtos.ConstructProtocolRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.ConstructProtocolResponse> responseObserver) {
      // Default body: asyncUnimplementedUnaryCall closes the call with status UNIMPLEMENTED for
      // this method. An override must reply through responseObserver, either with onNext once
      // followed by onCompleted, or with onError.
      asyncUnimplementedUnaryCall(getConstructProtocolMethod(), responseObserver);
    }

    /**
     * <pre>
     * Close protocol instance
     * </pre>
     */
    public void closeProtocol(ProtocolServiceProtos.CloseProtocolRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
      // Same default; an override of this call replies with an EmptyMessage.
      asyncUnimplementedUnaryCall(getCloseProtocolMethod(), responseObserver);
    }

    /**
     * <pre>
     * Run query
     * </pre>
     */
    public void runQuery(ProtocolServiceProtos.QueryRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
      // Unimplemented by default; the descriptor is fetched here only so the error status can name
      // the method.
      asyncUnimplementedUnaryCall(getRunQueryMethod(), responseObserver);
    }

    /**
     * <pre>
     * Fetch results
     * </pre>
     */
    public void fetchResults(ProtocolServiceProtos.ProtocolRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver) {
      // Default rejection; an override sends its rows as one TuplesMessage through onNext, then
      // calls onCompleted.
      asyncUnimplementedUnaryCall(getFetchResultsMethod(), responseObserver);
    }

    /**
     * <pre>
     * Close query
     * </pre>
     */
    public void closeQuery(ProtocolServiceProtos.ProtocolRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
      // Default rejection; an override replies with an EmptyMessage.
      asyncUnimplementedUnaryCall(getCloseQueryMethod(), responseObserver);
    }

    /**
     * <pre>
     * Read table metadata
     * </pre>
     */
    public void readTableMetadata(ProtocolServiceProtos.ReadTableMetadataRequest request,
        io.grpc.stub.StreamObserver<com.elverel.data.generated.ProtobufMetadata.MetadataMessage> responseObserver) {
      // An override replies with one MetadataMessage.
      asyncUnimplementedUnaryCall(getReadTableMetadataMethod(), responseObserver);
    }

    /**
     * <pre>
     * Read query metadata
     * </pre>
     */
    public void readQueryMetadata(ProtocolServiceProtos.ReadQueryMetadataRequest request,
        io.grpc.stub.StreamObserver<com.elverel.data.generated.ProtobufMetadata.MetadataMessage> responseObserver) {
      asyncUnimplementedUnaryCall(getReadQueryMetadataMethod(), responseObserver);
    }

    /**
     * <pre>
     * Read keys
     * </pre>
     */
    public void readKeys(ProtocolServiceProtos.ReadKeysRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver) {
      // Default rejection; an override returns its keys as one TuplesMessage.
      asyncUnimplementedUnaryCall(getReadKeysMethod(), responseObserver);
    }

    /**
     * <pre>
     * Enumerate names
     * </pre>
     */
    public void enumerateNames(ProtocolServiceProtos.EnumerateNamesRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver) {
      asyncUnimplementedUnaryCall(getEnumerateNamesMethod(), responseObserver);
    }

    /**
     * <pre>
     * Check connection
     * </pre>
     */
    public void isConnected(ProtocolServiceProtos.ConnectionCheckRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.ConnectionCheckResponse> responseObserver) {
      // Default rejection; an override replies with a ConnectionCheckResponse.
      asyncUnimplementedUnaryCall(getIsConnectedMethod(), responseObserver);
    }

    /**
     * <pre>
     * List protocols
     * </pre>
     */
    public void listProtocols(ProtocolServiceProtos.EmptyMessage request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.ListProtocolsResponse> responseObserver) {
      // Because this default rejects the call, a server that does not override it answers every
      // protocol listing with UNIMPLEMENTED.
      asyncUnimplementedUnaryCall(getListProtocolsMethod(), responseObserver);
    }

    /**
     * <pre>
     * Start insert data
     * </pre>
     */
    public void startInsertData(ProtocolServiceProtos.StartInsertDataRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
      asyncUnimplementedUnaryCall(getStartInsertDataMethod(), responseObserver);
    }

    /**
     * <pre>
     * insert data
     * </pre>
     */
    public void insertData(ProtocolServiceProtos.InsertDataRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.InsertDataResponse> responseObserver) {
      // Of the three data-insert calls, this is the only one whose override replies with something
      // other than an EmptyMessage.
      asyncUnimplementedUnaryCall(getInsertDataMethod(), responseObserver);
    }

    /**
     * <pre>
     * end insert data
     * </pre>
     */
    public void endInsertData(ProtocolServiceProtos.EndInsertDataRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
      asyncUnimplementedUnaryCall(getEndInsertDataMethod(), responseObserver);
    }

    /**
     * <pre>
     * get dialect properties
     * </pre>
     */
    public void getDialectProperties(ProtocolServiceProtos.ProtocolRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.GetDialectPropertiesResponse> responseObserver) {
      // Default rejection; an override replies with a GetDialectPropertiesResponse.
      asyncUnimplementedUnaryCall(getGetDialectPropertiesMethod(), responseObserver);
    }

    /**
     * <pre>
     * set capabilities
     * </pre>
     */
    public void setCapabilities(ProtocolServiceProtos.SetCapabilitiesRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
      // Last default; each of the sixteen overridable methods follows this same pattern.
      asyncUnimplementedUnaryCall(getSetCapabilitiesMethod(), responseObserver);
    }

    /**
     * Final, so subclasses cannot change the routing. It pairs each method descriptor with a
     * MethodHandlers that holds this instance and the method's id. The ServerServiceDefinition
     * builder checks that the registered methods match the ServiceDescriptor passed in, so adding
     * a call to getServiceDescriptor without adding it here, or the reverse, fails when the
     * definition is built.
     */
    @Override public final io.grpc.ServerServiceDefinition bindService() {
      // Every entry uses asyncUnaryCall, which wraps the MethodHandlers as a unary server handler.
      // Each entry's id must be the METHODID constant whose switch case calls the method of the
      // same name, for example METHODID_RUN_QUERY, 2, with getRunQueryMethod. A wrong pairing
      // sends requests to the wrong method, and fails with a ClassCastException where the request
      // types differ.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getConstructProtocolMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.ConstructProtocolRequest,
                ProtocolServiceProtos.ConstructProtocolResponse>(
                  this, METHODID_CONSTRUCT_PROTOCOL)))
          .addMethod(
            getCloseProtocolMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.CloseProtocolRequest,
                ProtocolServiceProtos.EmptyMessage>(
                  this, METHODID_CLOSE_PROTOCOL)))
          .addMethod(
            getRunQueryMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.QueryRequest,
                ProtocolServiceProtos.EmptyMessage>(
                  this, METHODID_RUN_QUERY)))
          .addMethod(
            getFetchResultsMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.ProtocolRequest,
                ProtocolServiceProtos.TuplesMessage>(
                  this, METHODID_FETCH_RESULTS)))
          .addMethod(
            getCloseQueryMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.ProtocolRequest,
                ProtocolServiceProtos.EmptyMessage>(
                  this, METHODID_CLOSE_QUERY)))
          .addMethod(
            getReadTableMetadataMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.ReadTableMetadataRequest,
                com.elverel.data.generated.ProtobufMetadata.MetadataMessage>(
                  this, METHODID_READ_TABLE_METADATA)))
          .addMethod(
            getReadQueryMetadataMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.ReadQueryMetadataRequest,
                com.elverel.data.generated.ProtobufMetadata.MetadataMessage>(
                  this, METHODID_READ_QUERY_METADATA)))
          .addMethod(
            getReadKeysMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.ReadKeysRequest,
                ProtocolServiceProtos.TuplesMessage>(
                  this, METHODID_READ_KEYS)))
          .addMethod(
            getEnumerateNamesMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.EnumerateNamesRequest,
                ProtocolServiceProtos.TuplesMessage>(
                  this, METHODID_ENUMERATE_NAMES)))
          .addMethod(
            getIsConnectedMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.ConnectionCheckRequest,
                ProtocolServiceProtos.ConnectionCheckResponse>(
                  this, METHODID_IS_CONNECTED)))
          .addMethod(
            getListProtocolsMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.EmptyMessage,
                ProtocolServiceProtos.ListProtocolsResponse>(
                  this, METHODID_LIST_PROTOCOLS)))
          .addMethod(
            getStartInsertDataMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.StartInsertDataRequest,
                ProtocolServiceProtos.EmptyMessage>(
                  this, METHODID_START_INSERT_DATA)))
          .addMethod(
            getInsertDataMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.InsertDataRequest,
                ProtocolServiceProtos.InsertDataResponse>(
                  this, METHODID_INSERT_DATA)))
          .addMethod(
            getEndInsertDataMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.EndInsertDataRequest,
                ProtocolServiceProtos.EmptyMessage>(
                  this, METHODID_END_INSERT_DATA)))
          .addMethod(
            getGetDialectPropertiesMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.ProtocolRequest,
                ProtocolServiceProtos.GetDialectPropertiesResponse>(
                  this, METHODID_GET_DIALECT_PROPERTIES)))
          .addMethod(
            getSetCapabilitiesMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                ProtocolServiceProtos.SetCapabilitiesRequest,
                ProtocolServiceProtos.EmptyMessage>(
                  this, METHODID_SET_CAPABILITIES)))
          .build();
    }
  }

  /**
   * Callback-style client stub: each call starts at once and reports its single response, or its
   * error, to the StreamObserver passed in, without blocking the caller.
   */
  public static final class ProtocolServiceStub extends io.grpc.stub.AbstractStub<ProtocolServiceStub> {
    /**
     * Reached through newStub; uses the channel with the default call options.
     */
    private ProtocolServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    /**
     * Used by build when an option changes, keeping the same channel with the new options.
     */
    private ProtocolServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build from its with methods, such as withDeadline, so each change of
     * option yields a new stub and leaves this one unchanged.
     */
    @Override
    protected ProtocolServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ProtocolServiceStub(channel, callOptions);
    }

    /**
     * <pre>
     * Creates protocol instance
     * </pre>
     */
    public void constructProtocol(ProtocolServiceProtos.ConstructProtocolRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.ConstructProtocolResponse> responseObserver) {
      // Creates a new ClientCall from the channel for this descriptor and this stub's options,
      // then sends the request. asyncUnaryCall sends one message, half-closes the call, and
      // delivers either onNext then onCompleted, or onError, to responseObserver.
      asyncUnaryCall(
          getChannel().newCall(getConstructProtocolMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Close protocol instance
     * </pre>
     */
    public void closeProtocol(ProtocolServiceProtos.CloseProtocolRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
      // Same pattern; on success the observer receives one EmptyMessage.
      asyncUnaryCall(
          getChannel().newCall(getCloseProtocolMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Run query
     * </pre>
     */
    public void runQuery(ProtocolServiceProtos.QueryRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getRunQueryMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Fetch results
     * </pre>
     */
    public void fetchResults(ProtocolServiceProtos.ProtocolRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver) {
      // A new ClientCall is created for every invocation, so one stub can issue several of these
      // calls at the same time.
      asyncUnaryCall(
          getChannel().newCall(getFetchResultsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Close query
     * </pre>
     */
    public void closeQuery(ProtocolServiceProtos.ProtocolRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getCloseQueryMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Read table metadata
     * </pre>
     */
    public void readTableMetadata(ProtocolServiceProtos.ReadTableMetadataRequest request,
        io.grpc.stub.StreamObserver<com.elverel.data.generated.ProtobufMetadata.MetadataMessage> responseObserver) {
      // The observer receives a MetadataMessage, parsed by the response marshaller of the
      // table-metadata descriptor.
      asyncUnaryCall(
          getChannel().newCall(getReadTableMetadataMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Read query metadata
     * </pre>
     */
    public void readQueryMetadata(ProtocolServiceProtos.ReadQueryMetadataRequest request,
        io.grpc.stub.StreamObserver<com.elverel.data.generated.ProtobufMetadata.MetadataMessage> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getReadQueryMetadataMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Read keys
     * </pre>
     */
    public void readKeys(ProtocolServiceProtos.ReadKeysRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getReadKeysMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Enumerate names
     * </pre>
     */
    public void enumerateNames(ProtocolServiceProtos.EnumerateNamesRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getEnumerateNamesMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Check connection
     * </pre>
     */
    public void isConnected(ProtocolServiceProtos.ConnectionCheckRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.ConnectionCheckResponse> responseObserver) {
      // A failure of the transport itself reaches the observer through onError, not as a response.
      asyncUnaryCall(
          getChannel().newCall(getIsConnectedMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * List protocols
     * </pre>
     */
    public void listProtocols(ProtocolServiceProtos.EmptyMessage request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.ListProtocolsResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getListProtocolsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Start insert data
     * </pre>
     */
    public void startInsertData(ProtocolServiceProtos.StartInsertDataRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getStartInsertDataMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * insert data
     * </pre>
     */
    public void insertData(ProtocolServiceProtos.InsertDataRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.InsertDataResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getInsertDataMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * end insert data
     * </pre>
     */
    public void endInsertData(ProtocolServiceProtos.EndInsertDataRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getEndInsertDataMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * get dialect properties
     * </pre>
     */
    public void getDialectProperties(ProtocolServiceProtos.ProtocolRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.GetDialectPropertiesResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getGetDialectPropertiesMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * set capabilities
     * </pre>
     */
    public void setCapabilities(ProtocolServiceProtos.SetCapabilitiesRequest request,
        io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver) {
      // Same pattern for the last call; none of these methods returns a value, and results arrive
      // only through responseObserver.
      asyncUnaryCall(
          getChannel().newCall(getSetCapabilitiesMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client stub: each method waits on the calling thread until the server replies, then
   * returns the response message.
   */
  public static final class ProtocolServiceBlockingStub extends io.grpc.stub.AbstractStub<ProtocolServiceBlockingStub> {
    private ProtocolServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    /**
     * Used by build when an option changes, keeping the same channel with the new options.
     */
    private ProtocolServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Lets the inherited with methods return a blocking stub of this same type, carrying the
     * changed options.
     */
    @Override
    protected ProtocolServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ProtocolServiceBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Creates protocol instance
     * </pre>
     */
    public ProtocolServiceProtos.ConstructProtocolResponse constructProtocol(ProtocolServiceProtos.ConstructProtocolRequest request) {
      // blockingUnaryCall starts the call on the channel with this stub's options and waits for
      // it. Any non-OK status, including UNIMPLEMENTED from a server method left without an
      // override, is thrown as a StatusRuntimeException.
      return blockingUnaryCall(
          getChannel(), getConstructProtocolMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Close protocol instance
     * </pre>
     */
    public ProtocolServiceProtos.EmptyMessage closeProtocol(ProtocolServiceProtos.CloseProtocolRequest request) {
      // Returns an EmptyMessage on success, so the only information is whether the method returns
      // or throws.
      return blockingUnaryCall(
          getChannel(), getCloseProtocolMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Run query
     * </pre>
     */
    public ProtocolServiceProtos.EmptyMessage runQuery(ProtocolServiceProtos.QueryRequest request) {
      return blockingUnaryCall(
          getChannel(), getRunQueryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Fetch results
     * </pre>
     */
    public ProtocolServiceProtos.TuplesMessage fetchResults(ProtocolServiceProtos.ProtocolRequest request) {
      // Returns the server's single TuplesMessage for this request; a large reply is limited by
      // the channel's maximum inbound message size.
      return blockingUnaryCall(
          getChannel(), getFetchResultsMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Close query
     * </pre>
     */
    public ProtocolServiceProtos.EmptyMessage closeQuery(ProtocolServiceProtos.ProtocolRequest request) {
      return blockingUnaryCall(
          getChannel(), getCloseQueryMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Read table metadata
     * </pre>
     */
    public com.elverel.data.generated.ProtobufMetadata.MetadataMessage readTableMetadata(ProtocolServiceProtos.ReadTableMetadataRequest request) {
      // Blocks until the MetadataMessage arrives or the call fails.
      return blockingUnaryCall(
          getChannel(), getReadTableMetadataMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Read query metadata
     * </pre>
     */
    public com.elverel.data.generated.ProtobufMetadata.MetadataMessage readQueryMetadata(ProtocolServiceProtos.ReadQueryMetadataRequest request) {
      return blockingUnaryCall(
          getChannel(), getReadQueryMetadataMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Read keys
     * </pre>
     */
    public ProtocolServiceProtos.TuplesMessage readKeys(ProtocolServiceProtos.ReadKeysRequest request) {
      return blockingUnaryCall(
          getChannel(), getReadKeysMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Enumerate names
     * </pre>
     */
    public ProtocolServiceProtos.TuplesMessage enumerateNames(ProtocolServiceProtos.EnumerateNamesRequest request) {
      return blockingUnaryCall(
          getChannel(), getEnumerateNamesMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Check connection
     * </pre>
     */
    public ProtocolServiceProtos.ConnectionCheckResponse isConnected(ProtocolServiceProtos.ConnectionCheckRequest request) {
      // Returns the ConnectionCheckResponse; if the call fails, this throws instead of returning a
      // response.
      return blockingUnaryCall(
          getChannel(), getIsConnectedMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * List protocols
     * </pre>
     */
    public ProtocolServiceProtos.ListProtocolsResponse listProtocols(ProtocolServiceProtos.EmptyMessage request) {
      return blockingUnaryCall(
          getChannel(), getListProtocolsMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Start insert data
     * </pre>
     */
    public ProtocolServiceProtos.EmptyMessage startInsertData(ProtocolServiceProtos.StartInsertDataRequest request) {
      return blockingUnaryCall(
          getChannel(), getStartInsertDataMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * insert data
     * </pre>
     */
    public ProtocolServiceProtos.InsertDataResponse insertData(ProtocolServiceProtos.InsertDataRequest request) {
      // The only data-insert method of this stub that returns a message other than EmptyMessage.
      return blockingUnaryCall(
          getChannel(), getInsertDataMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * end insert data
     * </pre>
     */
    public ProtocolServiceProtos.EmptyMessage endInsertData(ProtocolServiceProtos.EndInsertDataRequest request) {
      return blockingUnaryCall(
          getChannel(), getEndInsertDataMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * get dialect properties
     * </pre>
     */
    public ProtocolServiceProtos.GetDialectPropertiesResponse getDialectProperties(ProtocolServiceProtos.ProtocolRequest request) {
      return blockingUnaryCall(
          getChannel(), getGetDialectPropertiesMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * set capabilities
     * </pre>
     */
    public ProtocolServiceProtos.EmptyMessage setCapabilities(ProtocolServiceProtos.SetCapabilitiesRequest request) {
      // Same blocking pattern for the last call; a deadline set with withDeadline bounds how long
      // each of these methods waits.
      return blockingUnaryCall(
          getChannel(), getSetCapabilitiesMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future-style client stub: each method returns a Guava ListenableFuture at once, which later
   * completes with the response or fails with the call's status.
   */
  public static final class ProtocolServiceFutureStub extends io.grpc.stub.AbstractStub<ProtocolServiceFutureStub> {
    private ProtocolServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    /**
     * Used by build when an option changes, keeping the same channel with the new options.
     */
    private ProtocolServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Lets the inherited with methods return a future stub of this same type.
     */
    @Override
    protected ProtocolServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ProtocolServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Creates protocol instance
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.ConstructProtocolResponse> constructProtocol(
        ProtocolServiceProtos.ConstructProtocolRequest request) {
      // futureUnaryCall starts a new ClientCall and sends the request; cancelling the returned
      // future also cancels the call.
      return futureUnaryCall(
          getChannel().newCall(getConstructProtocolMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Close protocol instance
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.EmptyMessage> closeProtocol(
        ProtocolServiceProtos.CloseProtocolRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getCloseProtocolMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Run query
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.EmptyMessage> runQuery(
        ProtocolServiceProtos.QueryRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getRunQueryMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Fetch results
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.TuplesMessage> fetchResults(
        ProtocolServiceProtos.ProtocolRequest request) {
      // The future completes with the TuplesMessage, or fails with a StatusRuntimeException as its
      // cause.
      return futureUnaryCall(
          getChannel().newCall(getFetchResultsMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Close query
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.EmptyMessage> closeQuery(
        ProtocolServiceProtos.ProtocolRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getCloseQueryMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Read table metadata
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.elverel.data.generated.ProtobufMetadata.MetadataMessage> readTableMetadata(
        ProtocolServiceProtos.ReadTableMetadataRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getReadTableMetadataMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Read query metadata
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.elverel.data.generated.ProtobufMetadata.MetadataMessage> readQueryMetadata(
        ProtocolServiceProtos.ReadQueryMetadataRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getReadQueryMetadataMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Read keys
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.TuplesMessage> readKeys(
        ProtocolServiceProtos.ReadKeysRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getReadKeysMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Enumerate names
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.TuplesMessage> enumerateNames(
        ProtocolServiceProtos.EnumerateNamesRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getEnumerateNamesMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Check connection
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.ConnectionCheckResponse> isConnected(
        ProtocolServiceProtos.ConnectionCheckRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getIsConnectedMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * List protocols
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.ListProtocolsResponse> listProtocols(
        ProtocolServiceProtos.EmptyMessage request) {
      // Sends an EmptyMessage request; the future holds the ListProtocolsResponse.
      return futureUnaryCall(
          getChannel().newCall(getListProtocolsMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Start insert data
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.EmptyMessage> startInsertData(
        ProtocolServiceProtos.StartInsertDataRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getStartInsertDataMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * insert data
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.InsertDataResponse> insertData(
        ProtocolServiceProtos.InsertDataRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getInsertDataMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * end insert data
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.EmptyMessage> endInsertData(
        ProtocolServiceProtos.EndInsertDataRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getEndInsertDataMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * get dialect properties
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.GetDialectPropertiesResponse> getDialectProperties(
        ProtocolServiceProtos.ProtocolRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getGetDialectPropertiesMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * set capabilities
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ProtocolServiceProtos.EmptyMessage> setCapabilities(
        ProtocolServiceProtos.SetCapabilitiesRequest request) {
      // Same pattern for the last call; listeners attached to these futures run on the executor
      // they are registered with.
      return futureUnaryCall(
          getChannel().newCall(getSetCapabilitiesMethod(), getCallOptions()), request);
    }
  }

  /**
   * Ids 0 to 15, one per call, used only to pick a switch case in MethodHandlers.invoke. Each id
   * must be unique and must have a matching case, otherwise the default branch throws
   * AssertionError.
   */
  private static final int METHODID_CONSTRUCT_PROTOCOL = 0;
  private static final int METHODID_CLOSE_PROTOCOL = 1;
  private static final int METHODID_RUN_QUERY = 2;
  private static final int METHODID_FETCH_RESULTS = 3;
  private static final int METHODID_CLOSE_QUERY = 4;
  private static final int METHODID_READ_TABLE_METADATA = 5;
  private static final int METHODID_READ_QUERY_METADATA = 6;
  private static final int METHODID_READ_KEYS = 7;
  private static final int METHODID_ENUMERATE_NAMES = 8;
  private static final int METHODID_IS_CONNECTED = 9;
  private static final int METHODID_LIST_PROTOCOLS = 10;
  private static final int METHODID_START_INSERT_DATA = 11;
  private static final int METHODID_INSERT_DATA = 12;
  private static final int METHODID_END_INSERT_DATA = 13;
  private static final int METHODID_GET_DIALECT_PROPERTIES = 14;
  private static final int METHODID_SET_CAPABILITIES = 15;

  /**
   * One instance per registered call, holding the service implementation and the call's id; for
   * each request the server invokes it, and it forwards to the matching ImplBase method. It
   * implements all four handler interfaces so one class could serve a call of any shape, though
   * bindService registers every call here as unary.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The implementation instance that bindService passes as this; all handlers of one binding
     * share it.
     */
    private final ProtocolServiceImplBase serviceImpl;
    /**
     * One of the METHODID constants, fixed when bindService creates the handler.
     */
    private final int methodId;

    MethodHandlers(ProtocolServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Unary entry point: casts the generic request and observer to the concrete types of the call
     * chosen by methodId. The cast of the observer is unchecked, which is why the warning is
     * suppressed. The casts hold because bindService pairs each id with the descriptor whose
     * marshaller produces exactly that request type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Example: a ReadKeys request arrives with methodId 7, so the READ_KEYS case casts it to
      // ReadKeysRequest and calls readKeys.
      switch (methodId) {
        // Id 0: the request was parsed by the ConstructProtocol descriptor, so the cast to
        // ConstructProtocolRequest matches.
        case METHODID_CONSTRUCT_PROTOCOL:
          serviceImpl.constructProtocol((ProtocolServiceProtos.ConstructProtocolRequest) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.ConstructProtocolResponse>) responseObserver);
          break;
        case METHODID_CLOSE_PROTOCOL:
          serviceImpl.closeProtocol((ProtocolServiceProtos.CloseProtocolRequest) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage>) responseObserver);
          break;
        case METHODID_RUN_QUERY:
          serviceImpl.runQuery((ProtocolServiceProtos.QueryRequest) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage>) responseObserver);
          break;
        // Id 3: FetchResults, CloseQuery and GetDialectProperties all cast to ProtocolRequest;
        // only the id decides which of them runs.
        case METHODID_FETCH_RESULTS:
          serviceImpl.fetchResults((ProtocolServiceProtos.ProtocolRequest) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.TuplesMessage>) responseObserver);
          break;
        case METHODID_CLOSE_QUERY:
          serviceImpl.closeQuery((ProtocolServiceProtos.ProtocolRequest) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage>) responseObserver);
          break;
        case METHODID_READ_TABLE_METADATA:
          serviceImpl.readTableMetadata((ProtocolServiceProtos.ReadTableMetadataRequest) request,
              (io.grpc.stub.StreamObserver<com.elverel.data.generated.ProtobufMetadata.MetadataMessage>) responseObserver);
          break;
        case METHODID_READ_QUERY_METADATA:
          serviceImpl.readQueryMetadata((ProtocolServiceProtos.ReadQueryMetadataRequest) request,
              (io.grpc.stub.StreamObserver<com.elverel.data.generated.ProtobufMetadata.MetadataMessage>) responseObserver);
          break;
        case METHODID_READ_KEYS:
          serviceImpl.readKeys((ProtocolServiceProtos.ReadKeysRequest) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.TuplesMessage>) responseObserver);
          break;
        case METHODID_ENUMERATE_NAMES:
          serviceImpl.enumerateNames((ProtocolServiceProtos.EnumerateNamesRequest) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.TuplesMessage>) responseObserver);
          break;
        case METHODID_IS_CONNECTED:
          serviceImpl.isConnected((ProtocolServiceProtos.ConnectionCheckRequest) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.ConnectionCheckResponse>) responseObserver);
          break;
        // Id 10: the request is an EmptyMessage, the only case where a request is cast to that
        // type.
        case METHODID_LIST_PROTOCOLS:
          serviceImpl.listProtocols((ProtocolServiceProtos.EmptyMessage) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.ListProtocolsResponse>) responseObserver);
          break;
        case METHODID_START_INSERT_DATA:
          serviceImpl.startInsertData((ProtocolServiceProtos.StartInsertDataRequest) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage>) responseObserver);
          break;
        case METHODID_INSERT_DATA:
          serviceImpl.insertData((ProtocolServiceProtos.InsertDataRequest) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.InsertDataResponse>) responseObserver);
          break;
        case METHODID_END_INSERT_DATA:
          serviceImpl.endInsertData((ProtocolServiceProtos.EndInsertDataRequest) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage>) responseObserver);
          break;
        case METHODID_GET_DIALECT_PROPERTIES:
          serviceImpl.getDialectProperties((ProtocolServiceProtos.ProtocolRequest) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.GetDialectPropertiesResponse>) responseObserver);
          break;
        case METHODID_SET_CAPABILITIES:
          serviceImpl.setCapabilities((ProtocolServiceProtos.SetCapabilitiesRequest) request,
              (io.grpc.stub.StreamObserver<ProtocolServiceProtos.EmptyMessage>) responseObserver);
          break;
        // Reached only when a handler was created with an id outside 0 to 15.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Entry point for client-streaming and bidirectional calls, required by those interfaces. No
     * call of this service has either shape, so no id has a case here and every call throws
     * AssertionError.
     */
    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies protobuf descriptors for tools that use reflection; the file descriptor comes from
   * ProtocolServiceProtos, and the service is looked up in it by name.
   */
  private static abstract class ProtocolServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ProtocolServiceBaseDescriptorSupplier() {}

    @Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // Returns the descriptor of the compiled proto file that defines the messages and the
      // service.
      return ProtocolServiceProtos.getDescriptor();
    }

    @Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks up the simple name, not the full SERVICE_NAME; protobuf returns null when the file
      // has no service of that name.
      return getFileDescriptor().findServiceByName("ProtocolService");
    }
  }

  /**
   * Supplier attached to the whole ServiceDescriptor; it adds nothing to the base class and exists
   * only to give the file and service level their own type.
   */
  private static final class ProtocolServiceFileDescriptorSupplier
      extends ProtocolServiceBaseDescriptorSupplier {
    ProtocolServiceFileDescriptorSupplier() {}
  }

  /**
   * Per-method supplier attached to each MethodDescriptor; it finds the protobuf method descriptor
   * by name when asked.
   */
  private static final class ProtocolServiceMethodDescriptorSupplier
      extends ProtocolServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Simple method name as written in the proto service, such as RunQuery.
     */
    private final String methodName;

    ProtocolServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Looked up on each call rather than cached; returns null if the name is not in the service.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, built by the getter below and used by bindService.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Gathers all sixteen method descriptors under SERVICE_NAME and builds the result once, with the
   * same double-checked locking as the method getters.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // A local copy, so the fast path reads the volatile field only once.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // Same class monitor as the method getters. Java monitors are reentrant, so the descriptor
      // getters called inside can lock it again from this thread without deadlock.
      synchronized (ProtocolServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Each addMethod call may build its descriptor on first use. gRPC's ServiceDescriptor
          // checks that every method's service part equals SERVICE_NAME and that no name repeats,
          // so a wrong literal in a getter, or a method added twice, throws
          // IllegalArgumentException here.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ProtocolServiceFileDescriptorSupplier())
              .addMethod(getConstructProtocolMethod())
              .addMethod(getCloseProtocolMethod())
              .addMethod(getRunQueryMethod())
              .addMethod(getFetchResultsMethod())
              .addMethod(getCloseQueryMethod())
              .addMethod(getReadTableMetadataMethod())
              .addMethod(getReadQueryMetadataMethod())
              .addMethod(getReadKeysMethod())
              .addMethod(getEnumerateNamesMethod())
              .addMethod(getIsConnectedMethod())
              .addMethod(getListProtocolsMethod())
              .addMethod(getStartInsertDataMethod())
              .addMethod(getInsertDataMethod())
              .addMethod(getEndInsertDataMethod())
              .addMethod(getGetDialectPropertiesMethod())
              .addMethod(getSetCapabilitiesMethod())
              .build();
        }
      }
    }
    // Returns the cached or newly built descriptor, which is non-null on both paths.
    return result;
  }
}
