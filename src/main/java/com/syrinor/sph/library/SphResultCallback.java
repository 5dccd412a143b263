package com.syrinor.sph.library;

/**
 * 返回值回调
 */
public interface SphResultCallback {

	/**
	 * 发送命令回调
	 */
	void onSendData(SphCmdEntity sendCom);

	/**
	 * 接收数据回调
	 */
	void onReceiveData(SphCmdEntity data);

	/**
	 * 线程完成工作回调
	 */
	void onComplete();

}
