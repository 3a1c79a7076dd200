package com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.model;

import com.zennenia.tc.Integration.VideoChannel;

import java.util.Vector;

/**
 * Result of the asynchronous request to the HikCentral server.
 * @param responseStatus the status of the request
 * @param channels the channels parsed from the reply
 */
public record HikCentralsResponse(HikCentralResponseStatus responseStatus, Vector<VideoChannel> channels) {

}
