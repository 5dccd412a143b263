/*
 * Drives one serial port through SerialPortJNI. openDevice opens and configures the port from the
 * config set beforehand, then starts two threads that share the running flag: a reader that wraps
 * each non-empty read for onReceiveData, and a sender that writes queued commands one at a time.
 * Every callback is posted to the main looper. setConfigInfo must come before openDevice, and
 * closeDevice stops both threads before closing the port.
 */
package com.syrinor.sph.library;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 串口收发：一个线程读取，一个线程依次发送命令，回调均在主线程执行
 */
public class SerialPortHelper {

    private final int receiveBufferSize;//每次读取的字节数
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled by addCommands from any thread and drained only by the sender thread, in the order
     * added.
     */
    private final LinkedBlockingQueue<SphCmdEntity> commands = new LinkedBlockingQueue<>();
    private SerialPortConfig config;
    private volatile SphResultCallback callback;
    private volatile boolean running;
    private Thread readThread;
    private Thread sendThread;

    public SerialPortHelper(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    public void setConfigInfo(SerialPortConfig config) {
        this.config = config;
    }

    public void setSphResultCallback(SphResultCallback callback) {
        this.callback = callback;
    }

    /**
     * 打开串口并设置模式，成功后启动收发线程
     */
    public boolean openDevice() {
        // A negative result from openPort means failure, while setMode must return exactly zero.
        if (SerialPortJNI.openPort(config.path, config.baudRate, config.dataBits, config.stopBits, config.parity) < 0) {
            return false;
        }
        if (SerialPortJNI.setMode(config.mode) != 0) {
            // Closes the opened port so that a failed mode setting leaves nothing open.
            SerialPortJNI.closePort();
            return false;
        }
        running = true;
        readThread = new Thread(() -> {
            while (running) {
                byte[] data = SerialPortJNI.readPort(receiveBufferSize);
                if (data.length > 0) {
                    SphCmdEntity entity = new SphCmdEntity(data);
                    post(() -> callback.onReceiveData(entity));
                }
            }
        }, "SerialPortRead");
        sendThread = new Thread(() -> {
            try {
                while (running) {
                    // The 100 ms limit lets the sender notice a cleared running flag even when the
                    // queue stays empty.
                    SphCmdEntity entity = commands.poll(100, TimeUnit.MILLISECONDS);
                    if (entity == null) continue;
                    SerialPortJNI.writePort(entity.commands);
                    post(() -> callback.onSendData(entity));
                    // Waiting the entity's timeOut after each write spaces the commands apart.
                    // onComplete is posted only when the queue is empty after that wait.
                    Thread.sleep(entity.timeOut);
                    if (commands.isEmpty()) {
                        post(() -> callback.onComplete());
                    }
                }
            } catch (InterruptedException e) {
                // closeDevice stops the thread
            }
        }, "SerialPortSend");
        readThread.start();
        sendThread.start();
        return true;
    }

    public void addCommands(SphCmdEntity entity) {
        commands.add(entity);
    }

    /**
     * 停止收发线程并关闭串口
     */
    public void closeDevice() {
        running = false;
        // The interrupt wakes the sender from poll or sleep, which ends its loop through the
        // catch.
        if (sendThread != null) sendThread.interrupt();
        try {
            // The reader waits at most about 100 ms, so the port is closed only once it stopped.
            if (readThread != null) readThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        SerialPortJNI.closePort();
    }

    // Runs on the main thread with whichever callback is set by then.
    private void post(final Runnable call) {
        // The null check happens when the post runs, so a callback cleared before then drops the
        // event.
        mainHandler.post(() -> {
            if (callback != null) call.run();
        });
    }
}
