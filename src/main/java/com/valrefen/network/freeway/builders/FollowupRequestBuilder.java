package com.valrefen.network.freeway.builders;

/**
 * A follow-up that sends the chip's final data for an approved chip authorisation (set with
 * requestId).
 */
public class FollowupRequestBuilder extends SubmitServiceBuilder<FollowupRequestBuilder> {
}
