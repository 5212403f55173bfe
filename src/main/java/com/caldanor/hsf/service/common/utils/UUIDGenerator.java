/*
 * Produces random sequence identifiers from a fresh random UUID, dropping its four dashes.
 */
package com.caldanor.hsf.service.common.utils;

import java.util.UUID;

/**
 * 流水号生成器
 */
public class UUIDGenerator {

	/**
	 * 下一个唯一编号：32 位十六进制串（去掉横线的 UUID）
	 */
	public String getNextSeqId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
