/*
 * Declares the kernel32 functions the serial port code calls, bound by JNA with the stdcall
 * convention. The boolean functions return false on failure, and GetLastError then gives the Win32
 * error code.
 */
package top.weldenix.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

public interface Kernel32 extends StdCallLibrary {

   /**
    * Loaded once, when the interface is first used; each method binds by its exact name to the DLL
    * export, so renaming one breaks the binding.
    */
   Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class);

   // --- Error codes

   int GetLastError();

   // --- File management functions

   Pointer CreateFileA(String fileName, int desiredAccess, int shareMode, Pointer securityAttributes, int creationDisposition, int flagsAndAttributes, Pointer templateFile);

   boolean CloseHandle(Pointer handle);

   // --- Serial Communication Functions

   boolean SetupComm(Pointer handle, int inQueue, int outQueue);

   boolean GetCommTimeouts(Pointer handle, COMMTIMEOUTS timeouts);

   boolean SetCommTimeouts(Pointer handle, COMMTIMEOUTS timeouts);

   boolean GetCommState(Pointer handle, DCB dcb);

   boolean SetCommState(Pointer handle, DCB dcb);

   boolean PurgeComm(Pointer handle, int flags);

   /**
    * Fills errors with the error flags and stat with the queue counts, and clears the device's
    * error condition.
    */
   boolean ClearCommError(Pointer handle, IntByReference errors, COMSTAT stat);

   // =========== Operations ============

   boolean WriteFile(Pointer handle, byte[] buffer, int length, IntByReference bytesWritten, Pointer overlapped);

   boolean ReadFile(Pointer handle, byte[] buffer, int length, IntByReference bytesRead, Pointer overlapped);
}
