/*
 * Stand-in for JNA's StdCallLibrary, ahead of the JNA jar on the test classpath: JNA refuses
 * stdcall off Windows, so here Kernel32's calls go out in the C convention.
 */
package com.sun.jna.win32;

import com.sun.jna.Library;

public interface StdCallLibrary extends Library {
}
