package com.cyvizo.xble.protocol;

import java.util.List;

/**
 * Turns outgoing bytes into the packets written over BLE and incoming packets back into messages,
 * which go to the result listener set by the client or server that uses the protocol.
 */
public abstract class TransferProtocol {
    private MessageReceiveListener resultListener;

    public MessageReceiveListener getResultListener() {
        return resultListener;
    }

    public void setResultListener(MessageReceiveListener resultListener) {
        this.resultListener = resultListener;
    }

    public abstract void decodeResult(byte[] byteArray, String deviceAddress, String serviceUuid,
                                      String characteristicUuid);

    public abstract List<byte[]> packageData(byte[] data);
}
