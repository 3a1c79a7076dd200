/*
 * Registers reply listeners and sends raw management message bytes.
 */
package com.zennenia.tc.adminui.eth;

public interface EthMsgServer {
    public void addEthMsgListener(EthMsgListener l);

    public void removeEthMsgListener(EthMsgListener l);

    public void sendMngMessage(byte[] msg);
}
