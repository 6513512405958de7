/*
 * Declares VersionUtil, a class with no fields or methods of its own.
 */
package com.lanbera.update.version;

public class VersionUtil {
}
