/*
 * Holds one symptom as a code and a name, both set through setters.
 */
package com.dorderio.xbb.model;

/**
 * 症状
 */
public class Symptom {
	private String code;
	private String name;

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}
}
