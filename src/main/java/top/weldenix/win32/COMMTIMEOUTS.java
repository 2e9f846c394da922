/*
 * Maps the Win32 COMMTIMEOUTS structure for JNA; the five int fields hold the native DWORD
 * timeouts in milliseconds.
 */
package top.weldenix.win32;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class COMMTIMEOUTS extends Structure {
   public int ReadIntervalTimeout;
   /**
    * A read's total timeout is this times the bytes requested plus ReadTotalTimeoutConstant.
    */
   public int ReadTotalTimeoutMultiplier;
   public int ReadTotalTimeoutConstant;
   public int WriteTotalTimeoutMultiplier;
   public int WriteTotalTimeoutConstant;

   /**
    * JNA lays fields out in this order; it must match native COMMTIMEOUTS.
    */
   @Override
   protected List getFieldOrder() {
      String fieldOrder[] = {"ReadIntervalTimeout", "ReadTotalTimeoutMultiplier", "ReadTotalTimeoutConstant",
            "WriteTotalTimeoutMultiplier", "WriteTotalTimeoutConstant"};
      return Arrays.asList(fieldOrder);
   }
}
