package com.valrefen.network.freeway.models;

/**
 * A service element of a Freeway request; its run attribute says whether the gateway runs it.
 */
public interface IServiceRequest {
    boolean shouldRun();
}
