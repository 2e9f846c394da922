package top.weldenix.win32;

/**
 * The Win32 constants that SerialPort passes to kernel32, at their native values.
 */
public interface WinNT {
   int GENERIC_READ = 0x80000000;
   int GENERIC_WRITE = 0x40000000;
   int OPEN_EXISTING = 3;
   int PURGE_RXCLEAR = 0x0008;
   int PURGE_TXCLEAR = 0x0004;
}
