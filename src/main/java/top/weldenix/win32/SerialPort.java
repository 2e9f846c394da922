/*
 * Wraps one Win32 serial port handle. open obtains it from CreateFileA, the setup methods
 * configure buffers, timeouts and line settings, and the read and write methods move bytes
 * synchronously. A false result from a native call becomes an IOException carrying GetLastError's
 * code. Only open and close assign the handle; the other methods pass it on without checking
 * isOpened, so open must succeed first.
 */
package top.weldenix.win32;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.Closeable;
import java.io.IOException;

public class SerialPort implements WinNT, Closeable {

   /**
    * Null until open() and after close(); after a failed open it holds INVALID_HANDLE_VALUE,
    * which isOpened() rejects.
    */
   private Pointer handle;

   public SerialPort() {
   }

   /**
    * Opens immediately, so a constructed instance is either open or the constructor has thrown.
    */
   public SerialPort(String port) throws IOException {
      this.open(port);
   }

   public void open(String port) throws IOException {
      // Share mode 0 asks for exclusive access, and OPEN_EXISTING fails rather than creating.
      // Flags 0 opens non-overlapped, which is why every later ReadFile and WriteFile passes a
      // null OVERLAPPED and blocks until it completes or times out.
      handle = Kernel32.INSTANCE.CreateFileA(port, GENERIC_READ | GENERIC_WRITE, 0, Pointer.NULL, OPEN_EXISTING, 0, Pointer.NULL);
      if (!isOpened()) {
         throw new IOException("Open " + port + " failed: " + Kernel32.INSTANCE.GetLastError());
      }
   }

   @Override
   public void close() {
      // The isOpened guard makes repeated close calls do nothing and leaves the
      // INVALID_HANDLE_VALUE from a failed open unclosed.
      if (this.isOpened()) {
         Kernel32.INSTANCE.CloseHandle(handle);
         handle = null;
      }
   }

   /**
    * The null test runs first so that nativeValue is never given a null handle.
    */
   public boolean isOpened() {
      // -1 is the native INVALID_HANDLE_VALUE
      return (this.handle != Pointer.NULL && -1L != Pointer.nativeValue(this.handle));
   }

   // =========== Serial Port Initialisation ============
   
   public void setBufferSize(int inputBufferSize, int outputBufferSize) throws IOException {
      // Both sizes are byte counts passed to the driver as recommendations.
      if (!Kernel32.INSTANCE.SetupComm(this.handle, inputBufferSize, outputBufferSize)) {
         throw new IOException("SetupComm failed: " + Kernel32.INSTANCE.GetLastError());
      }
   }

   public void setTimeouts(int readTimeout, int writeTimeout) throws IOException {
      // Only the two total constant fields are set; the other fields stay as the fresh structure
      // holds them rather than being copied from the current settings.
      COMMTIMEOUTS timeouts = new COMMTIMEOUTS();
      timeouts.ReadTotalTimeoutConstant = readTimeout;
      timeouts.WriteTotalTimeoutConstant = writeTimeout;
      if (!Kernel32.INSTANCE.SetCommTimeouts(this.handle, timeouts)) {
         throw new IOException("SetCommTimeouts failed: " + Kernel32.INSTANCE.GetLastError());
      }
   }

   public DCB getState() throws IOException {
      // GetCommState fills this empty structure in place, so the returned DCB carries every
      // current setting.
      DCB dcb = new DCB();
      if (!Kernel32.INSTANCE.GetCommState(this.handle, dcb)) {
         throw new IOException("GetCommState failed: " + Kernel32.INSTANCE.GetLastError());
      }
      return dcb;
   }

   /**
    * The values go into the DCB unchecked; SetCommState returns false for combinations the driver
    * rejects, and that becomes an IOException.
    */
   public void setState(int baudRate, byte parity, byte dataBits, byte stopBits) throws IOException {
      // Windows rejects a zeroed DCB.
      DCB dcb = getState();
      // DCBlength must match the native structure size.
      dcb.DCBlength = dcb.size();
      dcb.BaudRate = baudRate;
      dcb.Parity = parity;
      dcb.ByteSize = dataBits;
      dcb.StopBits = stopBits;

      if (!Kernel32.INSTANCE.SetCommState(this.handle, dcb)) {
         throw new IOException("SetCommState failed: " + Kernel32.INSTANCE.GetLastError());
      }
   }

   public void purge() throws IOException {
      // Discards both the receive and the transmit buffer contents.
      purge(PURGE_RXCLEAR | PURGE_TXCLEAR);
   }

   public void purge(int flags) throws IOException {
      if (!Kernel32.INSTANCE.PurgeComm(this.handle, flags)) {
         throw new IOException("PurgeComm failed: " + Kernel32.INSTANCE.GetLastError());
      }
   }

   public void clearError() throws IOException {
      IntByReference errors = new IntByReference();
      // The error flags and queue counts are thrown away; the call is made only to clear the
      // port's error condition.
      COMSTAT stat = new COMSTAT();
      if (!Kernel32.INSTANCE.ClearCommError(this.handle, errors, stat)) {
         throw new IOException("ClearCommError failed: " + Kernel32.INSTANCE.GetLastError());
      }
   }

   // =========== Serial Port Operations ============
   public int read(byte[] buffer) throws IOException {
      IntByReference bytesRead = new IntByReference();
      // Returns whatever arrived before the timeout, which may be fewer than buffer.length bytes
      // or zero; a short read raises no error.
      if (!Kernel32.INSTANCE.ReadFile(this.handle, buffer, buffer.length, bytesRead, Pointer.NULL)) {
         throw new IOException("ReadFile failed: " + Kernel32.INSTANCE.GetLastError());
      }
      return bytesRead.getValue();
   }

   public byte readByte() throws IOException {
      final int LENGTH = 1;
      byte tmp[] = new byte[LENGTH];
      int bytesRead = this.read(tmp);
      // A zero-byte result, as when the read timeout expires, becomes an exception rather than a
      // returned value.
      if (bytesRead != LENGTH) {
         throw new IOException("Read byte timeout");
      }
      return tmp[0];
   }

   public int read(byte buffer[], int offset, int length) throws IOException {
      // ReadFile fills from index 0, so the data lands in a scratch array and only the received
      // bytes are copied to offset. For example, with length 8 and 3 bytes received, tmp[0..2]
      // goes to buffer[offset..offset+2]. If buffer has no room for offset plus that count,
      // arraycopy throws.
      byte tmp[] = new byte[length];
      IntByReference bytesRead = new IntByReference();
      if (!Kernel32.INSTANCE.ReadFile(this.handle, tmp, length, bytesRead, Pointer.NULL)) {
         throw new IOException("ReadFile failed: " + Kernel32.INSTANCE.GetLastError());
      }
      System.arraycopy(tmp, 0, buffer, offset, bytesRead.getValue());
      return bytesRead.getValue();
   }

   public int write(byte[] buffer) throws IOException {
      IntByReference bytesWritten = new IntByReference();
      // Returns the count actually written, which can be below buffer.length if the write timeout
      // expires.
      if (!Kernel32.INSTANCE.WriteFile(this.handle, buffer, buffer.length, bytesWritten, Pointer.NULL)) {
         throw new IOException("WriteFile failed: " + Kernel32.INSTANCE.GetLastError());
      }
      return bytesWritten.getValue();
   }

   public void writeByte(byte data) throws IOException {
      final int LENGTH = 1;
      byte tmp[] = new byte[LENGTH];
      tmp[0] = data;
      int bytesWritten = this.write(tmp);
      // A count other than one, as when the write times out, raises an exception.
      if (bytesWritten != LENGTH) {
         throw new IOException("Write byte timeout");
      }
   }

   public int write(byte buffer[], int offset, int length) throws IOException {
      byte tmp[] = new byte[length];
      // The slice is copied out first because the native call reads the array from index 0; an
      // offset or length outside buffer makes arraycopy throw before anything is written.
      System.arraycopy(buffer, offset, tmp, 0, length);
      IntByReference bytesWritten = new IntByReference();
      if (!Kernel32.INSTANCE.WriteFile(this.handle, tmp, length, bytesWritten, Pointer.NULL)) {
         throw new IOException("WriteFile failed: " + Kernel32.INSTANCE.GetLastError());
      }
      return bytesWritten.getValue();
   }
}
