package com.syrinor.sph.library;

public class SerialPortJNI {


    // Used to load the 'SerialPortLib' library on application startup.
    static {
        // Runs once, on first use of the class; if the library cannot load, that first use fails.
        System.loadLibrary("SerialPortLib");
    }

    /**
     * Parity is passed as a single char, such as 'N', 'O' or 'E'.
     */
    public static native int openPort(String path, int baudRate, int dataBits, int stopBits, char parity);


    public static native byte[] readPort(int receiveBufferSize);

    public static native void writePort(byte[] data);

    public static native void closePort();

    //设置串口模式
    public static native int setMode(int mode);
}
