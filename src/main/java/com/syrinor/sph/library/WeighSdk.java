/*
 * Wraps a shared serial port manager for a weighing device by opening and closing the port,
 * sending fixed text and byte commands, and relaying each received reading to registered listeners
 * after cleaning it. Opening the port subscribes this object to the manager and closing
 * unsubscribes it, so listeners receive data only between those calls.
 */
package com.syrinor.sph.library;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeighSdk implements ReceiveCallback {

    private static WeighSdk mInstance = null;
    /**
     * A copy-on-write list lets listeners be added or removed while onDataReceived is iterating
     * over them.
     */
    private List<ReceiveCallback> listeners = new CopyOnWriteArrayList<>();

    public static WeighSdk getInstance() {
        if (mInstance == null) {
            mInstance = new WeighSdk();
        }
        return mInstance;
    }

    public String[] getSerialPorts() {
        return SerialPortManager.getInstance().getSerialPorts();
    }

    public void registerDataCallback(ReceiveCallback callback) {
        if (callback == null) return;
        // The contains check keeps each listener registered once, so none is notified twice per
        // reading.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    public void unregisterDataCallback(ReceiveCallback callback) {
        listeners.remove(callback);
    }

    public boolean openSerialPort(String serialPort, int baudRate) {
        // This object subscribes before the port is opened, so data arriving from the moment of
        // opening reaches it.
        SerialPortManager.getInstance().registerDataCallback(this);
        return SerialPortManager.getInstance().openSerialPort(serialPort, baudRate, 'N');
    }

    public void closeSerialPort() {
        SerialPortManager.getInstance().unregisterDataCallback(this);
        SerialPortManager.getInstance().closeSerialPort();
    }

    public boolean isOpen() {
        return SerialPortManager.getInstance().isOpen();
    }

    public String getConnectedSerialPort() {
        return SerialPortManager.getInstance().getConnectedSerialPort();
    }

    public void clear() {
        SerialPortManager.getInstance().sendData("AT+ZERO\r\n");
    }

    public void zeroingNum() {
        byte[] cmd = new byte[]{
                0x01, 0x22, 0x00, 0x00, 0x00, 0x00, 0x23
        };
        SerialPortManager.getInstance().sendData(cmd);
    }

    public void tareNum() {
        byte[] cmd = new byte[]{
                0x01, 0x23, 0x00, 0x00, 0x00, 0x00, 0x22
        };
        SerialPortManager.getInstance().sendData(cmd);
    }

    public void zeroingLed() {
        SerialPortManager.getInstance().sendData("Z");
    }

    public void tareLed() {
        SerialPortManager.getInstance().sendData("T");
    }

    @Override
    public void onDataReceived(String ascii) {
        // Strips line breaks, spaces and ok/OK replies, so "W 12.5 ok\r\n" becomes "W12.5".
        ascii = ascii.replace("\r", "");
        ascii = ascii.replace("\n", "");
        ascii = ascii.replace(" ", "");
        ascii = ascii.replace("ok", "");
        ascii = ascii.replace("OK", "");

        // Text that is not numeric but starts with W is passed through ToolUtils.getWeight, and
        // any other text is forwarded as cleaned.
        if (!ToolUtils.isNumber(ascii)) {
            if (ascii.startsWith("W")){
                ascii = ToolUtils.getWeight(ascii);
            }
        }
        for (ReceiveCallback listener : listeners) {
            if (listener != null) listener.onDataReceived(ascii);
        }
    }
}
