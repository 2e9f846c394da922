/*
 * JNA view of the serial status block that ClearCommError fills; getFieldOrder fixes the native
 * layout, so the fields must stay in this order.
 */
package top.weldenix.win32;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class COMSTAT extends Structure {
   public int dwFlags;
   public int cbInQue;
   public int cbOutQue;

   @Override
   protected List getFieldOrder() {
      String fieldOrder[] = {"dwFlags", "cbInQue", "cbOutQue"};
      return Arrays.asList(fieldOrder);
   }
}
