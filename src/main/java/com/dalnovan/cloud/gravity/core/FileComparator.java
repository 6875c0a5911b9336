/*
 * Declares a public class with no fields or methods.
 */
package com.dalnovan.cloud.gravity.core;

public class FileComparator {
}
