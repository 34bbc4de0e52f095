/*
 * Starts the protocol server process. A static initializer merges an optional properties file into
 * the system properties before the logger is created, so every later system-property read sees the
 * file's values. main optionally starts a heartbeat task for a parent process id and logs whether
 * authentication is required. It then starts the gRPC server, registers a shutdown hook that stops
 * the server, and blocks until the server terminates.
 */
package com.vallalor.connect;

import com.vallalor.connect.grpc.GrpcProtocolServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolServerMain {
    final static Logger LOGGER;
    final static String TABLEAU_PPID = "tableau.ppid";
    static Optional<HeartBeatTask> s_heartBeatTask = Optional.empty();

    static {
        // The properties file is merged before the logger is obtained, so the logger is created
        // with the merged system properties already in place.
        loadServiceProperties();
        LOGGER = LoggerFactory.getLogger(ProtocolServerMain.class);
    }

    public static void main(String[] args) throws Exception {
        LOGGER.info("Protocol Server starting.");

        String parentPID = System.getProperty(TABLEAU_PPID);
        if (parentPID != null) {
            // A non-numeric value makes Integer.valueOf throw NumberFormatException, which ends
            // main before the server is started.
            int parentPid = Integer.valueOf(parentPID);
            LOGGER.info("Starting HeartBeatTask to check for parent exit.");
            // s_heartBeatTask stays empty when tableau.ppid is unset.
            s_heartBeatTask = Optional.of(new HeartBeatTask(parentPid));
        }

        // Boolean.valueOf is true only for "true" in any letter case; an unset or other value
        // means unsecured. In this method the flag only chooses which message is logged.
        boolean secured = Boolean.valueOf(System.getProperty("tableau.auth.required"));
        if (secured) {
            LOGGER.info("Running secured. Authentication will be required.");
        } else {
            LOGGER.warn("Running unsecured. Authentication will not be required.");
        }

        GrpcProtocolServer server = new GrpcProtocolServer();
        server.start();
        // On JVM exit the hook calls server.shutdown, which lets the awaitTermination call below
        // return.
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        server.awaitTermination();
    }


    /**
     * Does nothing when tableau.properties.filename is unset. The file is read as UTF-8, and its
     * keys overwrite system properties with the same name. Any failure is rethrown as a
     * RuntimeException; thrown from the static initializer, it surfaces as
     * ExceptionInInitializerError.
     */
    static void loadServiceProperties() throws RuntimeException {
        String servicePropertiesFilename = System.getProperty("tableau.properties.filename");
        if (servicePropertiesFilename == null)
            return;
        try (InputStream input = new FileInputStream(servicePropertiesFilename)) {
            final Properties prop = new Properties();
            prop.load(new InputStreamReader(input, StandardCharsets.UTF_8.name()));
            final Properties currentProps = System.getProperties();
            currentProps.putAll(prop);
            System.setProperties(currentProps);
        } catch (Exception e) {
            String msg = String.format("Failed to load properties file %s.", servicePropertiesFilename);
            throw new RuntimeException(msg, e);
        }
    }

}
