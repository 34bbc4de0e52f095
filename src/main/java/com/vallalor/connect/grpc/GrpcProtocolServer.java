/*
 * Runs a gRPC server that hosts the protocol service, wrapped by ProtocolServerInterceptor, plus a
 * health service. On Linux with tableau.unix.domain.enabled set, it listens on a Unix domain
 * socket backed by epoll event loop groups. Otherwise it listens on a TCP port. After starting, it
 * writes the endpoint (the bound port number or the socket path) to the file named by
 * tableau.port.file. start assigns m_server and, on the socket path only, the two event loop
 * groups. shutdown and awaitTermination read these fields and may run on another thread, such as a
 * shutdown hook; a failed start releases the groups.
 */
package com.vallalor.connect.grpc;

import com.vallalor.connect.service.ProtocolService;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.NettyServerBuilder;
import io.micrometer.core.instrument.Tags;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerDomainSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcProtocolServer {
    private static final String PROTOCOLSERVER_PORT = "protocolserver.port";
    private static final String TABLEAU_UNIX_DOMAIN_PATH = "tableau.unix.domain.path";
    private static final String PROTOCOLSERVER_LOCALHOST = "protocolserver.localhost";
    private static final String TABLEAU_PORT_FILE = "tableau.port.file";
    private final Logger m_logger = LoggerFactory.getLogger(GrpcProtocolServer.class);
    /**
     * Stays null until start builds a server, so shutdown and awaitTermination do nothing with it
     * before then.
     */
    private Server m_server;
    /**
     * m_boss and m_worker are only created on the domain-socket path; on TCP both remain null.
     */
    private EpollEventLoopGroup m_boss;
    private EpollEventLoopGroup m_worker;
    private final GrpcProtocolService m_protocolService;

    public GrpcProtocolServer() {
        // Boolean.valueOf means only "true" in any letter case turns on the second meter registry.
        boolean newrelicEnabled = Boolean.valueOf(System.getProperty("tableau.newrelic.enabled"));

        // Every meter is tagged with the pod name, which is "localhost" when tableau.pod is unset.
        String pod = Optional.ofNullable(System.getProperty("tableau.pod")).orElse("localhost");
        Tags tags = Tags.of("pod", pod);

        m_protocolService = new GrpcProtocolService(new ProtocolService(), newrelicEnabled, tags);
    }

    public void start() throws Exception {
        try {
            // The Unix domain socket path needs both a Linux os.name and the enable flag;
            // otherwise TCP is used.
            boolean isLinux = System.getProperty("os.name").startsWith("Linux");
            boolean unixDomainEnabled = Boolean.valueOf(System.getProperty("tableau.unix.domain.enabled"));
            if (isLinux && unixDomainEnabled) {
                startServerUnixDomain();
            } else {
                // port number of 0 indicates that the OS will pick a random available port to listen on.
                int portNumber = 0;
                String port = System.getProperty(PROTOCOLSERVER_PORT);
                if (port != null) {
                    // A non-numeric port throws NumberFormatException, which the catch below logs
                    // and rethrows.
                    portNumber = Integer.valueOf(port);
                }
                // The default "true" binds the loopback name "localhost"; "false" uses
                // InetSocketAddress(port), which binds the wildcard address on all interfaces.
                boolean useLocalhost = Boolean.valueOf(System.getProperty(PROTOCOLSERVER_LOCALHOST, "true"));
                SocketAddress address = useLocalhost ? new InetSocketAddress("localhost", portNumber) : new InetSocketAddress(portNumber);

                // Only the protocol service passes through the interceptor; the health service is
                // added unwrapped.
                ServerServiceDefinition intercepted = ServerInterceptors.intercept(m_protocolService, new ProtocolServerInterceptor());

                m_server = NettyServerBuilder.forAddress(address)
                        .addService(intercepted)
                        .addService(new HealthGrpcService())
                        .build();
                m_server.start();
                // getPort returns the port actually bound. With port 0, the port the OS chose (for
                // example 52341) is what gets logged and written to the file.
                String msg = String.format("Protocol Server started, listening on %d.", m_server.getPort());
                m_logger.info(msg);
                // The message goes to standard output as well as to the log.
                System.out.println(msg);
                writeEndpointToFile(Integer.toString(m_server.getPort()));
            }
        } catch (Exception e) {
            m_logger.error("Failed to start Grpc services.", e);
            // A failed start releases any epoll groups already created; on the TCP path they are
            // null and nothing happens. The exception is then rethrown to the caller.
            shutdownEventLoopGroups();
            throw e;
        }
    }

    private void startServerUnixDomain() throws IOException {
        String socketPath = System.getProperty(TABLEAU_UNIX_DOMAIN_PATH);
        if (socketPath == null) {
            // Random.nextInt can be negative. For example, -42 gives
            // "/tmp/jprotocol-server-domain-socket--42".
            socketPath = "/tmp/jprotocol-server-domain-socket-" + new Random().nextInt();
        }
        // An existing file at the path is refused rather than reused or deleted, so a socket file
        // left by an earlier run must be removed by hand.
        if (Files.exists(Paths.get(socketPath))) {
            String msg = String.format("A socket file already exists at : %s. Delete the file and try again.", socketPath);
            throw new IOException(msg);
        }
        // This check runs after the path check, so a stale socket file is reported first even
        // where epoll is missing.
        if (!Epoll.isAvailable()) {
            String msg = "Epoll not available, can't attach to unix domain socket.";
            m_logger.error(msg);
            throw new RuntimeException(msg);
        }

        // One boss thread accepts connections; the worker group uses Netty's default thread count.
        // The server does not shut down groups it is given; shutdown, or a failed start, does.
        m_boss = new EpollEventLoopGroup(1);
        m_worker = new EpollEventLoopGroup();

        ServerServiceDefinition intercepted = ServerInterceptors.intercept(m_protocolService, new ProtocolServerInterceptor());

        m_server = NettyServerBuilder.forAddress(new DomainSocketAddress(socketPath))
                .channelType(EpollServerDomainSocketChannel.class)
                .bossEventLoopGroup(m_boss)
                .workerEventLoopGroup(m_worker)
                .addService(intercepted)
                .addService(new HealthGrpcService())
                .build();
        m_server.start();
        String msg = String.format("CServer started, attached to %s", socketPath);
        m_logger.info(msg);
        System.out.println(msg);
        writeEndpointToFile(socketPath);
    }

    /**
     * When tableau.port.file is unset, this only logs a warning. Otherwise it replaces the file's
     * contents with one line holding the endpoint. A FileNotFoundException is logged and rethrown,
     * and start's catch handles it, so the server has already started when that failure reaches
     * the caller.
     */
    private void writeEndpointToFile(String endpoint) throws FileNotFoundException {
        String portFilePath = System.getProperty(TABLEAU_PORT_FILE);
        if (portFilePath == null) {
            m_logger.warn("{} system property not set.", TABLEAU_PORT_FILE);
            return;
        }

        try {
            File portFile = new File(portFilePath);
            PrintStream output = new PrintStream(portFile);
            output.println(endpoint);
            output.close();
        } catch (FileNotFoundException e) {
            m_logger.error("Failed to write port file.", e);
            throw e;
        }

        m_logger.info("Wrote endpoint to file {}", portFilePath);
    }

    /**
     * When a server was assigned, it blocks until in-flight calls finish. The Unix domain socket's
     * event loop groups are then shut down.
     */
    public void shutdown() {
        if (m_server != null) {
            m_server.shutdown();
            // Blocking here means the event loop groups below are shut down only after the server
            // has terminated.
            awaitTermination();
        }
        shutdownEventLoopGroups();
    }

    private void shutdownEventLoopGroups() {
        // On the TCP path m_boss is null, so this is a no-op. It can run both from start's catch
        // and from shutdown.
        if (m_boss != null) {
            m_boss.shutdownGracefully();
            m_worker.shutdownGracefully();
        }
    }

    /**
     * An interrupt ends the wait and sets the thread's interrupt flag again; no exception reaches
     * the caller.
     */
    public void awaitTermination() {
        try {
            if (m_server != null) {
                // If start never assigned a server, this returns immediately.
                m_server.awaitTermination();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
