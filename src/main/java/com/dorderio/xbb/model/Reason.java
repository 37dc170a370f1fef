/*
 * Carries a data type string, three numbered cancel reasons and three numbered finish reasons,
 * with getters and setters that only store and return the values.
 */
package com.dorderio.xbb.model;

import java.io.Serializable;

/**
 * 取消理由和结束理由实体
 * 
 */
public class Reason implements Serializable {
	/**
	 * Changing this value breaks deserialization of Reason instances serialized before the change.
	 */
	private static final long serialVersionUID = 3085418741475332935L;
	/**
	 * No constants restrict dataType; any string or null is accepted.
	 */
	private String dataType;
	
	/**
	 * Numbered slots rather than a list, so a fourth reason needs a new field plus its accessors.
	 */
	private String cancelReason1;
	private String cancelReason2;
	private String cancelReason3;
	
	private String finishReason1;
	private String finishReason2;
	private String finishReason3;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getCancelReason1() {
		return cancelReason1;
	}

	public void setCancelReason1(String cancelReason1) {
		this.cancelReason1 = cancelReason1;
	}

	public String getCancelReason2() {
		return cancelReason2;
	}

	public void setCancelReason2(String cancelReason2) {
		this.cancelReason2 = cancelReason2;
	}

	public String getCancelReason3() {
		return cancelReason3;
	}

	public void setCancelReason3(String cancelReason3) {
		this.cancelReason3 = cancelReason3;
	}

	public String getFinishReason1() {
		return finishReason1;
	}

	public void setFinishReason1(String finishReason1) {
		this.finishReason1 = finishReason1;
	}

	public String getFinishReason2() {
		return finishReason2;
	}

	public void setFinishReason2(String finishReason2) {
		this.finishReason2 = finishReason2;
	}

	public String getFinishReason3() {
		return finishReason3;
	}

	public void setFinishReason3(String finishReason3) {
		this.finishReason3 = finishReason3;
	}

}
