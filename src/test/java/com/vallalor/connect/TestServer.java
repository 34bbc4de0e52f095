package com.vallalor.connect;

import com.vallalor.connect.generated.ProtocolServiceGrpc;
import com.vallalor.connect.grpc.GrpcProtocolServer;
import com.elverel.data.generated.DataStream;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The real GrpcProtocolServer on a port the OS picks, read back from the port file, with a
 * blocking stub to it.
 */
public class TestServer implements AutoCloseable {
    public final GrpcProtocolServer server;
    public final ManagedChannel channel;
    public final ProtocolServiceGrpc.ProtocolServiceBlockingStub stub;

    public TestServer() throws Exception {
        Path portFile = Files.createTempFile("protocol-server", ".port");
        System.setProperty("tableau.port.file", portFile.toString());
        server = new GrpcProtocolServer();
        server.start();
        int port = Integer.parseInt(Files.readString(portFile).trim());
        channel = ManagedChannelBuilder.forAddress("localhost", port).usePlaintext().build();
        stub = ProtocolServiceGrpc.newBlockingStub(channel);
    }

    /**
     * A wire value of a Java value; null gives the empty value, SQL NULL.
     */
    public static DataStream.Value value(Object v) {
        DataStream.Value.Builder builder = DataStream.Value.newBuilder();
        if (v instanceof Number && !(v instanceof Double)) {
            builder.setI(((Number) v).longValue());
        } else if (v instanceof Double) {
            builder.setD((Double) v);
        } else if (v instanceof Boolean) {
            builder.setB((Boolean) v);
        } else if (v instanceof String) {
            builder.setStr((String) v);
        }
        return builder.build();
    }

    @Override
    public void close() {
        channel.shutdownNow();
        server.shutdown();
    }
}
