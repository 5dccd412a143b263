/*
 * Carries one command's bytes and their hex text, with per-command timeout, resend, flag and
 * expected reply count settings.
 */
package com.syrinor.sph.library;

/**
 * 命令实体类
 */
public class SphCmdEntity {

	//元数据
	public byte[] commands ;

	//元数据字符串表示
	public String commandsHex;

	public SphCmdEntity (){}

	public SphCmdEntity(byte[] commands) {
		this.commands = commands;
		this.commandsHex = DataConversion.encodeHexString(commands);
	}

	//发送之后，等待回复的超时时间
	public long timeOut = 0;
	//是否需要重发

	public boolean reWriteCom = false;
	//重发次数

	public int reWriteTimes = 0;
	//命令标识

	public int flag;
	//接收数量

	public int receiveCount = 1;

}
