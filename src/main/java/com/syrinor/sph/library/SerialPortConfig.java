package com.syrinor.sph.library;

public class SerialPortConfig {

    public String path;//串口号
    public int baudRate = 9600;//波特率
    public int dataBits = 8;//数据位
    public int stopBits = 1;//停止位
    /**
     * Lower-case 'n' here; SettingActivity passes upper-case 'N', 'O' or 'E' instead.
     */
    public char parity = 'n';//校验位
    public int mode =0;//串口模式
}
