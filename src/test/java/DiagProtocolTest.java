/*
 * Checks Diag's wire handling with no socket: reading() joins byte arrays built with Peer's
 * helpers into one BufferedInputStream and hands it to a Diag sized 4x4. Tests cover the readImage
 * return codes, receiveResponse skipping bad headers and returning null on error replies,
 * readCameraInfo with nothing to send on, and the low-byte-first word order both ways. They also
 * cover Set through the AWT action(Event, Object) path stopping at a bad trigger delay.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.Event;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;

/** The error paths the jobs rest on, with Diag reading the bytes a test gives it. */
public class DiagProtocolTest
{
  static final int M1 = Peer.MAGIC1;
  static final int M2 = Peer.MAGIC2;

  static Diag reading(byte[]... parts)
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (byte[] p : parts)
      b.writeBytes(p);
    Diag d = new Diag();
    d.inStream = new BufferedInputStream(new ByteArrayInputStream(b.toByteArray()));
    // prepareImage runs after x and y are set, so a 4x4 image of 16 bytes is in place before any
    // read.
    d.x = 4;
    d.y = 4;
    d.prepareImage();
    return d;
  }

  @Test
  public void readImageRejectsErrorsOversizeAndShortStreams()
  {
    assertEquals(-1, reading(Peer.words(M1, M2, 911)).readImage());
    // The reply announces 10 bytes but only 3 follow, and the test expects -2 for the early end of
    // stream.
    assertEquals(-2, reading(Peer.words(M1, M2, 8910, 10), new byte[3]).readImage());
    // A rejected size's payload is skipped, so the next reply is read whole.
    Diag d = reading(Peer.words(M1, M2, 8910, 17), new byte[17],
                     Peer.words(M1, M2), Peer.text("ok"));
    // 17 is one more than the 4x4 = 16 set in reading(), and the test expects -1 for it.
    assertEquals(-1, d.readImage());
    assertEquals("ok", d.receiveResponse());
  }

  @Test
  public void readImageFinishesTheReplyWhenSetShrinksTheBufferMeanwhile()
  {
    final Diag d = reading(Peer.words(M1, M2), Peer.reply(8910, new byte[10]));
    // The wrapper reads from the original stream, so super.read below still sees the queued reply
    // bytes.
    d.inStream = new BufferedInputStream(d.inStream)
    {
      // Set is pressed (to 2x2) while the payload arrives, a byte at a time.
      public int read(byte[] b, int off, int len) throws IOException
      {
        // The x == 4 guard makes the shrink happen only once, on the first read.
        if (d.x == 4)
        {
          d.x = 2; d.y = 2; d.prepareImage();
        }
        // Only one byte is returned per call, so the 10-byte payload arrives over ten reads, all
        // after the switch to 2x2.
        return super.read(b, off, 1);
      }
    };
    assertEquals(0, d.readImage());
  }

  @Test
  public void receiveResponseResynchronisesAndRejectsErrors()
  {
    // A stray word, a wrong second magic word and a wrong reply code are passed over.
    Diag d = reading(Peer.words(7, M1, 5, M1, M2, 1, M1, M2), Peer.text("ok"));
    assertEquals("ok", d.receiveResponse());
    assertNull(reading(Peer.words(M1, M2, 911)).receiveResponse());
    // A text reply whose count is -1 gives null.
    assertNull(reading(Peer.words(M1, M2, 9910, -1)).receiveResponse());
  }

  @Test
  public void cameraInfoKeepsDefaultsWhenTheRequestCannotBeSent()
  {
    Diag d = new Diag();
    // Only the lock exists and no streams are set, yet color and geom end as 0 and 640, not 3 and
    // 1280.
    d.reqSync = new Object();
    d.color = 3;
    d.geom = 1280;
    d.readCameraInfo();
    assertEquals(0, d.color);
    assertEquals(640, d.geom);
  }

  @Test
  public void wordsKeepTheirSignInBothDirections() throws Exception
  {
    Diag d = new Diag();
    // Low byte first: -2 is 0xFFFFFFFE, so FE leads.
    assertArrayEquals(new byte[] { (byte)0xFE, (byte)0xFF, (byte)0xFF, (byte)0xFF }, d.int2byte(-2));
    // Round trip through a stream: the sign survives reassembly.
    assertEquals(-123456789, reading(d.int2byte(-123456789)).read32bit());
  }

  @Test
  public void setStopsAtANonNumericTriggerDelayKeepingTheFieldsBeforeIt()
  {
    Diag d = new Diag();
    d.initDefaultSettings();
    // The settings and the fields must exist before the fields are filled in.
    d.initLayout();
    d.fieldExp.setText("777");
    d.fieldSize.select("320x240");
    d.fieldG.select("9");
    d.fieldF.select(3);
    d.fieldTrig.select("hardware");
    d.fieldTd.setText("abc");
    d.fieldIllum.select("off");
    try
    {
      d.action(new Event(d.buttSet, Event.ACTION_EVENT, "Set"), "Set");
      fail();
    }
    catch (NumberFormatException expected) {}
    // Fields before the delay are applied: 777, 320x240, gain 9, f index 3, trig 1 for hardware.
    // td keeps 150 and illum keeps 2, not "off", since parsing "abc" throws first.
    assertArrayEquals(new int[] { 777, 320, 240, 9, 3, 1, 150, 2 },
                      new int[] { d.e, d.x, d.y, d.g, d.f, d.trig, d.td, d.illum });
  }
}
