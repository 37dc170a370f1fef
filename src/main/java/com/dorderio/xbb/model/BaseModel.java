/*
 * Declares one abstract method through which each subclass supplies its letters string.
 */
package com.dorderio.xbb.model;

/**
 * Model类的基类 用于用于字母的索引的model
 * 
 */
abstract public class BaseModel {
	public abstract String getLetters();
}
