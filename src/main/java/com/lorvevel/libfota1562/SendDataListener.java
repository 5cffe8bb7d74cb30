/*
 * Callback that receives outgoing payload bytes to be sent.
 */
package com.lorvevel.libfota1562;

public interface SendDataListener {
    void sendData(byte []payload);
}
