/*
 * Tests SerialPort over two pseudo-terminals that socat joins, so bytes written to one path come
 * out of the other. The cable is set up once before all tests and destroyed after them. Each test
 * closes the ports it opens, since a path that is held open cannot be opened again.
 */
package top.weldenix.win32;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// socat joins ptys a and b into a virtual null-modem cable.
class SerialPortTest {
   static Process socat;
   static String a, b;

   @BeforeAll
   static void plugCable(@TempDir File dir) throws Exception {
      a = dir + "/a";
      b = dir + "/b";
      socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
      // Waits up to 100 × 50 ms = 5 s for socat to create link b; the tests go on even if it never
      // appears.
      for (int i = 0; i < 100 && !new File(b).exists(); i++) {
         Thread.sleep(50);
      }
   }

   @AfterAll
   static void unplugCable() {
      socat.destroy();
   }

   @Test
   void opensExclusivelyAndAgainAfterClose() throws IOException {
      assertEquals("Open " + a + "x failed: 2", assertThrows(IOException.class, () -> new SerialPort(a + "x")).getMessage());
      SerialPort port = new SerialPort(a);
      // A second open of a held path must fail; after close the same path opens again.
      assertThrows(IOException.class, () -> new SerialPort(a));
      port.close();
      assertFalse(port.isOpened());
      new SerialPort(a).close();
   }

   @Test
   void setsBufferSizeAndClearsErrorOnlyWhenOpen() throws IOException {
      try (SerialPort port = new SerialPort(a)) {
         port.setBufferSize(4096, 4096);
         port.clearError();
      }
      // This port is never opened, so both calls must throw.
      SerialPort never = new SerialPort();
      assertThrows(IOException.class, () -> never.setBufferSize(4096, 4096));
      assertThrows(IOException.class, never::clearError);
   }

   @Test
   void stateReadsBackAndRejectsNineDataBits() throws IOException {
      try (SerialPort port = new SerialPort(a)) {
         port.setState(19200, (byte) 0, (byte) 8, (byte) 2);
         assertEquals(19200, port.getState().BaudRate);
         assertEquals(2, port.getState().StopBits);
         assertThrows(IOException.class, () -> port.setState(9600, (byte) 0, (byte) 9, (byte) 0));
      }
   }

   @Test
   void readByteTimesOutOnSilentLine() throws IOException {
      try (SerialPort port = new SerialPort(a)) {
         port.setTimeouts(100, 100);
         assertEquals("Read byte timeout", assertThrows(IOException.class, port::readByte).getMessage());
      }
   }

   @Test
   void bytesCrossUnchangedInAllThreeForms() throws IOException {
      try (SerialPort portA = new SerialPort(a); SerialPort portB = new SerialPort(b)) {
         portB.setTimeouts(1000, 1000);
         portA.write(new byte[] {'\r', '\n', -1});
         portA.writeByte((byte) 3);
         // Offset 1 with length 2 sends only 4 and 5, never the 9s.
         portA.write(new byte[] {9, 4, 5, 9}, 1, 2);
         byte[] whole = new byte[3], slice = new byte[4];
         assertEquals(3, portB.read(whole));
         assertArrayEquals(new byte[] {'\r', '\n', -1}, whole);
         assertEquals(3, portB.readByte());
         assertEquals(2, portB.read(slice, 1, 2));
         // The slice read fills indices 1 and 2, leaving the zeros at 0 and 3.
         assertArrayEquals(new byte[] {0, 4, 5, 0}, slice);
      }
   }

   @Test
   void purgeDropsReceivedBytes() throws Exception {
      try (SerialPort portA = new SerialPort(a); SerialPort portB = new SerialPort(b)) {
         portB.setTimeouts(200, 200);
         portA.write(new byte[] {1, 2, 3});
         // Lets the three bytes reach portB before purging, so an empty buffer shows the purge
         // worked.
         Thread.sleep(300);
         portB.purge();
         // After the purge, readByte times out instead of returning 1.
         assertThrows(IOException.class, portB::readByte);
      }
   }
}
