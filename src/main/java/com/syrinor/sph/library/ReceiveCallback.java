/*
 * Receives each complete serial line as a string, with its CR or LF ending removed.
 */
package com.syrinor.sph.library;

/**
 * SPH串口数据接收回调
 */
public interface ReceiveCallback {

    void onDataReceived(String ascii);
}
