/*
 * Pairs a parent id with a nullable root flag, both private to the class.
 */
package com.dalnovan.cloud.gravity.core;

public class ParentReference {
	private String id;
    private Boolean isRoot;
}
