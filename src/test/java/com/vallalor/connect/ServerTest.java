/*
 * Tests start the real GrpcProtocolServer, through TestServer or directly, and check it with gRPC
 * health calls, a child JVM, a root-logger appender and reflective reads of private fields.
 * Settings reach the server as system properties set before start, and each test clears them in a
 * finally block because they are process-wide and shared with later tests. CapturedLog collects
 * only the events logged between its construction, which attaches it, and close, which detaches
 * it.
 */
package com.vallalor.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.connect.generated.ProtocolServiceGrpc;
import com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest;
import com.vallalor.connect.grpc.GrpcProtocolServer;

import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.MetadataUtils;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.newrelic.NewRelicMeterRegistry;
import io.netty.channel.epoll.EpollDomainSocketChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.unix.DomainSocketAddress;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starting the server, its health service, the parent watch, the metrics and the request context
 * in the log.
 */
class ServerTest {

    /** Keeps the log events of the root logger while attached. */
    static class CapturedLog extends AbstractAppender implements AutoCloseable {
        /**
         * A copy-on-write list, because events can be appended from server threads while the test
         * thread streams over the list.
         */
        final List<LogEvent> events = new CopyOnWriteArrayList<>();

        CapturedLog() {
            // The arguments are a null filter, a null layout and ignoreExceptions set to true;
            // close later removes the appender by the name "captured".
            super("captured", null, null, true, Property.EMPTY_ARRAY);
            // The appender is started before it is attached so that it is ready when the first
            // event arrives.
            start();
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            context.getConfiguration().getRootLogger().addAppender(this, null, null);
            // Without updateLoggers, loggers that already exist keep the old configuration and
            // never call this appender.
            context.updateLoggers();
        }

        @Override
        public void append(LogEvent event) {
            // The event is copied with toImmutable so that its message and context data stay
            // readable after append returns.
            events.add(event.toImmutable());
        }

        @Override
        public void close() {
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            context.getConfiguration().getRootLogger().removeAppender(getName());
            context.updateLoggers();
        }
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so an inherited field is not found
     * and NoSuchFieldException is thrown.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void startsOnTcpWritesThePortFileAndIsHealthy() throws Exception {
        try (TestServer server = new TestServer()) {
            // The default request has an empty service name, which asks for the status of the
            // server as a whole.
            HealthCheckResponse health = HealthGrpc.newBlockingStub(server.channel)
                    .check(HealthCheckRequest.getDefaultInstance());
            assertEquals(HealthCheckResponse.ServingStatus.SERVING, health.getStatus());
        }
    }

    /**
     * Counts live threads whose names carry the default prefix of EpollEventLoopGroup threads; the
     * client group below uses the prefix "client", so its threads are never counted.
     */
    private static long eventLoopThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("epollEventLoopGroup")).count();
    }

    @Test
    void startsOnUnixDomainSocketAndRefusesAnExistingSocketFile(@TempDir Path dir) throws Exception {
        Path socket = dir.resolve("server.sock");
        Path portFile = dir.resolve("port");
        // These properties select a domain socket at this path, and the assertion below shows that
        // the port file then receives the socket path instead of a port number.
        System.setProperty("tableau.unix.domain.enabled", "true");
        System.setProperty("tableau.unix.domain.path", socket.toString());
        System.setProperty("tableau.port.file", portFile.toString());
        GrpcProtocolServer server = new GrpcProtocolServer();
        // The client needs its own epoll group and channel type to connect over a domain socket.
        EpollEventLoopGroup group = new EpollEventLoopGroup(1, new DefaultThreadFactory("client"));
        try {
            server.start();
            assertEquals(socket.toString(), Files.readString(portFile).trim());
            ManagedChannel channel = NettyChannelBuilder.forAddress(new DomainSocketAddress(socket.toString()))
                    .eventLoopGroup(group).channelType(EpollDomainSocketChannel.class).usePlaintext().build();
            assertEquals(HealthCheckResponse.ServingStatus.SERVING,
                    HealthGrpc.newBlockingStub(channel).check(HealthCheckRequest.getDefaultInstance()).getStatus());
            channel.shutdownNow();

            // A second server with the same properties finds the socket file left by the running
            // server and must refuse to start.
            IOException e = assertThrows(IOException.class, () -> new GrpcProtocolServer().start());
            assertTrue(e.getMessage().contains("A socket file already exists"));

            // Neither a server that stopped nor one that failed to bind keeps its event loops.
            server.shutdown();
            // The parent directory "missing" does not exist, so this bind fails.
            System.setProperty("tableau.unix.domain.path", dir.resolve("missing/server.sock").toString());
            assertThrows(IOException.class, () -> new GrpcProtocolServer().start());
            // Threads can end some time after shutdown returns, so this polls up to 100 times 100
            // ms, about 10 seconds, before the count must be 0.
            for (int i = 0; i < 100 && eventLoopThreads() > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, eventLoopThreads());
        } finally {
            System.clearProperty("tableau.unix.domain.enabled");
            System.clearProperty("tableau.unix.domain.path");
            // This runs even when an assertion fails early, so the server is stopped on every
            // path.
            server.shutdown();
            group.shutdownGracefully();
        }
    }

    @Test
    void propertiesFileIsMergedIntoSystemProperties(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("service.properties");
        // The value contains a non-ASCII character; writeString encodes it as UTF-8, so the
        // assertion shows that the loader decodes it as UTF-8 as well.
        Files.writeString(file, "protocolserver.test.key=caf\u00e9\n");
        System.setProperty("tableau.properties.filename", file.toString());
        try {
            ProtocolServerMain.loadServiceProperties();
            assertEquals("caf\u00e9", System.getProperty("protocolserver.test.key"));
        } finally {
            System.clearProperty("tableau.properties.filename");
        }
    }

    @Test
    void exitsOnceTheParentIsGoneAndRefusesANonNumericParent() throws Exception {
        // A sleeping process stands in as a parent with a known pid that the test can end on
        // demand.
        Process parent = new ProcessBuilder("sleep", "60").start();
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The child JVM runs the real main with this classpath and watches the pid passed in
        // tableau.ppid.
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dtableau.ppid=" + parent.pid(), ProtocolServerMain.class.getName()).redirectErrorStream(true).start();
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String line;
            // A null line means the output ended before the start line, and the next assertion
            // fails.
            while ((line = output.readLine()) != null && !line.startsWith("Protocol Server started")) {
                // skip the log lines before the start
            }
            assertTrue(line != null && server.isAlive(), "the server started");
            parent.destroy();
            // Once the parent is gone, the server must notice and exit within 30 seconds.
            assertTrue(server.waitFor(30, TimeUnit.SECONDS), "the server exited");
        } finally {
            parent.destroyForcibly();
            server.destroyForcibly();
        }

        System.setProperty("tableau.ppid", "not-a-pid");
        try {
            // Here main runs in this JVM, and a non-numeric ppid fails with NumberFormatException.
            assertThrows(NumberFormatException.class, () -> ProtocolServerMain.main(new String[0]));
        } finally {
            System.clearProperty("tableau.ppid");
        }
    }

    @Test
    void rpcTimersAndJvmMetersAreLoggedWithPodAndServiceTags() throws Exception {
        System.setProperty("tableau.pod", "test-pod");
        // Both properties are set before TestServer starts the server, which reads them at start.
        System.setProperty("tableau.newrelic.enabled", "true");
        try (TestServer server = new TestServer(); CapturedLog log = new CapturedLog()) {
            server.stub.listProtocols(EmptyMessage.getDefaultInstance());
            Object service = field(server.server, "m_protocolService");
            assertTrue(field(service, "m_newrelicMeterRegistry") instanceof NewRelicMeterRegistry);
            MeterRegistry registry = (MeterRegistry) field(service, "m_meterRegistry");
            // The timer is made and recorded just after the answer is sent.
            for (int i = 0; i < 100 && registry.find("listProtocols").timer() == null; i++) {
                Thread.sleep(50);
            }
            // A further 100 ms gives the recording that follows the timer's creation time to
            // finish before close.
            Thread.sleep(100);
            // Closing the registry publishes what it holds, as each step does.
            registry.close();
            String logged = log.events.stream().map(event -> event.getMessage().getFormattedMessage())
                    .collect(Collectors.joining("\n"));
            assertTrue(logged.contains("listProtocols{pod=test-pod,service=JavaProtocolService}"), logged);
            assertTrue(logged.contains("jvm.memory.used{area="), logged);
            // Buffer and maximum-memory meters must be filtered out, while used-memory meters
            // stay.
            assertTrue(!logged.contains("jvm.buffer") && !logged.contains("jvm.memory.max"), logged);
            // listProtocols opens nothing, so the open-protocol gauge reads 0.
            assertTrue(logged.contains("protocols.open{pod=test-pod,service=JavaProtocolService} value=0"), logged);
        } finally {
            System.clearProperty("tableau.pod");
            System.clearProperty("tableau.newrelic.enabled");
        }
    }

    @Test
    void requestHeadersAndProtocolIdAreInTheLogContext() throws Exception {
        Metadata headers = new Metadata();
        // Each header carries its own key plus "-1", for example user gives "user-1".
        for (String key : List.of("user", "site", "session", "request")) {
            headers.put(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER), key + "-1");
        }
        ProtocolRequest request = ProtocolRequest.newBuilder().setProtocolId(42).build();
        try (TestServer server = new TestServer(); CapturedLog log = new CapturedLog()) {
            ProtocolServiceGrpc.ProtocolServiceBlockingStub withHeaders =
                    server.stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
            // Protocol 42 was never opened, and both calls are expected to fail, yet each still
            // logs "RPC closeQuery. ".
            assertThrows(StatusRuntimeException.class, () -> withHeaders.closeQuery(request));
            // A call without headers shows that the first call's keys do not carry over into the
            // next request's context.
            assertThrows(StatusRuntimeException.class, () -> server.stub.closeQuery(request));
            List<Map<String, String>> contexts = log.events.stream()
                    .filter(event -> event.getMessage().getFormattedMessage().equals("RPC closeQuery. "))
                    .map(event -> event.getContextData().toMap()).collect(Collectors.toList());
            // The expected maps show session logged under "sess" and request under "req", while
            // user and site keep their names.
            assertEquals(List.of(Map.of("user", "user-1", "site", "site-1", "sess", "session-1", "req", "request-1",
                    "protocol", "42"), Map.of("protocol", "42")), contexts);
        }
    }
}
