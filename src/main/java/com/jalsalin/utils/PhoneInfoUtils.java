/*
 * Empty class with no fields or methods, adding no behavior.
 */
package com.jalsalin.utils;

public class PhoneInfoUtils {
}
