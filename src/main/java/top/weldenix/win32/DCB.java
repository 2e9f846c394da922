/*
 * Maps the Win32 DCB structure, which carries a serial port's baud rate, framing and flow-control
 * settings, for JNA to copy to and from native memory.
 */
package top.weldenix.win32;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class DCB extends Structure {
   /**
    * Win32 expects the structure's size in bytes here before the DCB is passed in.
    */
   public int DCBlength;
   public int BaudRate;
   public int dwFlags;
   public short wReserved;
   public short XonLim;
   public short XoffLim;
   public byte ByteSize;
   public byte Parity;
   public byte StopBits;
   public byte XonChar;
   public byte XoffChar;
   public byte ErrorChar;
   public byte EofChar;
   public byte EvtChar;
   public short wReserved1;

   /**
    * JNA lays fields out in this order; it must match native DCB.
    */
   @Override
   protected List getFieldOrder() {
      String fieldOrder[] = {"DCBlength", "BaudRate", "dwFlags", "wReserved", "XonLim", "XoffLim", "ByteSize", "Parity",
            "StopBits", "XonChar", "XoffChar", "ErrorChar", "EofChar", "EvtChar", "wReserved1"};
      return Arrays.asList(fieldOrder);
   }
}
