/*
 * Callbacks for configuration get and set replies, each passed the address of the sender.
 */
package com.zennenia.tc.adminui.eth;

import com.zennenia.tc.eth.EthGetConfReply;
import com.zennenia.tc.eth.EthSetConfReply;

import java.net.InetAddress;

public interface EthMsgListener {
    public void onEthGetConfReply(InetAddress senderAddr, EthGetConfReply packet);

    public void onEthSetConfReply(InetAddress senderAddr, EthSetConfReply packet);
}
