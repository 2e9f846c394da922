package top.weldenix.win32;

import java.io.IOException;

/**
 * Not a test: sends a line from the first port named and prints what the second receives.
 */
public class Example {
   public static void main(String[] args) throws IOException {
      try (SerialPort sender = new SerialPort(args[0]); SerialPort receiver = new SerialPort(args[1])) {
         for (SerialPort port : new SerialPort[] {sender, receiver}) {
            // 9600 baud, no parity (0), 8 data bits, one stop bit (0)
            port.setState(9600, (byte) 0, (byte) 8, (byte) 0);
            port.setTimeouts(1000, 1000);
         }
         byte[] line = "Hello over the serial line\n".getBytes();
         sender.write(line);
         byte[] received = new byte[line.length];
         System.out.print("Received: " + new String(received, 0, receiver.read(received)));
      }
   }
}
