/*
 * Answers every health check with SERVING in one response and then completes, whatever service
 * name the request carries.
 */
package com.vallalor.connect.grpc;

import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.stub.StreamObserver;

/**
 * The standard grpc.health.v1 health service. A server that answers is serving.
 */
public class HealthGrpcService extends HealthGrpc.HealthImplBase {
    @Override
    public void check(HealthCheckRequest request, StreamObserver<HealthCheckResponse> responseObserver) {
        responseObserver.onNext(HealthCheckResponse.newBuilder()
                .setStatus(HealthCheckResponse.ServingStatus.SERVING)
                .build());
        responseObserver.onCompleted();
    }
}
