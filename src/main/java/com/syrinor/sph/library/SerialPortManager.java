/*
 * Keeps one process-wide serial session shared by its callers. openSerialPort builds a config from
 * the caller's port, baud rate and parity, with 8 data bits and 1 stop bit, then opens it through
 * a new SerialPortHelper. It installs a callback that splits incoming bytes into CR/LF-terminated
 * lines and passes each line to every registered ReceiveCallback. Outgoing text or bytes are
 * wrapped as SphCmdEntity and queued on the same helper, so sends are dropped until a helper
 * exists. The open flag, port name, helper and partial-line buffer are shared across calls.
 */
package com.syrinor.sph.library;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 串口管理类
 */
public class SerialPortManager {

    private static final String TAG = SerialPortManager.class.getSimpleName();
    private String connectedSerialPort;//当前连接的串口

    /**
     * Created on the first getInstance call and reused afterwards, so all screens share one port
     * state.
     */
    private static SerialPortManager instance;
    private SerialPortHelper serialPortHelper;
    private boolean isOpen;//串口标识
    /**
     * Copy-on-write, so a listener that registers or unregisters while a line is being delivered
     * does not disturb the loop in onReceiveData.
     */
    private List<ReceiveCallback> listeners = new CopyOnWriteArrayList<>();
    private SerialPortFinder mSerialPortFinder;
    /**
     * Collects the bytes of the current line across receive callbacks until a CR or LF byte ends
     * it.
     */
    private List<Byte> recv = new ArrayList<>();

    /**
     * 获取当前串口管理实例
     */
    protected static SerialPortManager getInstance() {
        if (instance == null) {
            instance = new SerialPortManager();
        }
        return instance;
    }

    private SerialPortManager() {

    }

    /**
     * 获取串行端口
     */
    protected String[] getSerialPorts() {
        if (mSerialPortFinder == null) {
            mSerialPortFinder = new SerialPortFinder();
        }
        return mSerialPortFinder.getAllDevicesPath();
    }

    /**
     * 打开串口
     */
    protected boolean openSerialPort(String serialPort, int baudRate, char checkBits) {
        // A helper from an earlier open is closed first, so its port and threads do not stay.
        if (serialPortHelper != null) {
            serialPortHelper.closeDevice();
        }
        // Drops any half-finished line from the previous port so that it is not joined to the new
        // port's first bytes.
        recv.clear();
        SerialPortConfig serialPortConfig = new SerialPortConfig();
        serialPortConfig.mode = 0;
        serialPortConfig.path = serialPort;
        serialPortConfig.baudRate = baudRate;
        serialPortConfig.dataBits = 8;
        serialPortConfig.parity = checkBits;
        serialPortConfig.stopBits = 1;
        serialPortHelper = new SerialPortHelper(16);
        serialPortHelper.setConfigInfo(serialPortConfig);

        // The port name is kept only on success, so getConnectedSerialPort stays unchanged after a
        // failed open.
        isOpen = serialPortHelper.openDevice();
        if (isOpen) {
            connectedSerialPort=serialPort;
        }

        //注册接受监听
        serialPortHelper.setSphResultCallback(new SphResultCallback() {

            @Override
            public void onSendData(SphCmdEntity sendCom) {
                Log.d(TAG, "发送命令：" + sendCom.commandsHex);

            }

            @Override
            public void onReceiveData(SphCmdEntity data) {
                // 收到处理方法

                for (Byte b : data.commands) {
                    // Example: bytes '1','2','.','5',CR,LF give '1','2','.','5', then CR at size 5
                    // ends the line and "12.5" is delivered. The LF then arrives at size 1 and is
                    // discarded, so a CRLF pair yields one line.
                    recv.add(b);
                    if (recv.size() == 1) {
                        //丢弃开头的0x0D、0x0A
                        if (recv.get(0) == (byte) 0x0D || recv.get(0) == (byte) 0x0A) {
                            recv.clear();
                            continue;
                        }
                    } else if (recv.size() >= 2) {
                        //以0x0D或0x0A作为结束符
                        if (recv.get(recv.size() - 1) == (byte) 0x0D || recv.get(recv.size() - 1) == (byte) 0x0A) {
                            // The terminator itself is removed, and the remaining bytes are
                            // decoded with the platform default charset.
                            recv.remove(recv.size() - 1);
                            byte[] result = new byte[recv.size()];
                            for (int i = 0; i < recv.size(); i++) {
                                result[i] = recv.get(i);
                            }
                            for (ReceiveCallback listener : listeners) {
                                if (listener != null) {
                                    listener.onDataReceived(new String(result));
                                }
                            }
                            // The buffer is reset only after every listener has run, ready for the
                            // next line.
                            recv.clear();
                        }

                    }
                }
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "完成");

            }
        });

        return isOpen;
    }

    /**
     * 关闭串口
     */
    protected void closeSerialPort() {
        // The flag and port name are cleared even when no helper was ever created.
        isOpen = false;
        connectedSerialPort = null;
        if (serialPortHelper != null) {
            serialPortHelper.closeDevice();
        }
    }

    /**
     * 串口数据发送
     */
    protected synchronized void sendData(String ascii) {

        if (serialPortHelper != null) {
            // Converted with the platform default charset, matching the decoding used on receive.
            byte[] commands = ascii.getBytes();
            SphCmdEntity comEntry = new SphCmdEntity();
            comEntry.commands = commands;

            comEntry.flag = 0;
            comEntry.timeOut = 1;
            // The hex text is what the onSendData callback logs.
            comEntry.commandsHex = DataConversion.encodeHexString(commands);
            serialPortHelper.addCommands(comEntry);
        }
    }

    /**
     * 串口数据发送
     */
    protected synchronized void sendData(byte[] commands) {

        if (serialPortHelper != null) {
            SphCmdEntity comEntry = new SphCmdEntity();
            comEntry.commands = commands;

            comEntry.flag = 0;
            comEntry.timeOut = 1;
            comEntry.commandsHex = DataConversion.encodeHexString(commands);
            serialPortHelper.addCommands(comEntry);
        }
    }

    /**
     * @desc:获取串口开启状态
     */
    protected boolean isOpen() {
        return isOpen;
    }

    /**
     * 获取当前已连接的com口
     */
    protected String getConnectedSerialPort() {
        return connectedSerialPort;
    }


    protected void registerDataCallback(ReceiveCallback callback) {
        if (callback == null) return;
        // Duplicates and nulls are skipped, so one listener receives each line once.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    protected void unregisterDataCallback(ReceiveCallback callback) {
        listeners.remove(callback);
    }

}
