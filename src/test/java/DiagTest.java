import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One test a job: Diag hosted as its container does (window, stub, init, start), against a peer
 * on 127.0.0.1:711, and driven through the AWT events its buttons and checkboxes send.
 */
public class DiagTest
{
  Peer peer;
  List<Frame> frames = new ArrayList<Frame>();
  /**
   * Each hosted applet and window is kept so that tearDown can undo it, including the several that
   * one test may create.
   */
  List<Diag> diags = new ArrayList<Diag>();

  @Before
  public void setUp() throws Exception
  {
    peer = new Peer();
    // Reply code 9920 and three words; the last is the geometry, as the loop at 251 shows by
    // expecting d.geom to match it.
    peer.answers.put(0x8AE, Peer.words(9920, 8, 0, 640));
    // Input polls repeat for as long as Diag runs; with no answer set, each would get 911.
    peer.answers.put(0x7000, Peer.text("0"));
  }

  @After
  public void tearDown() throws Exception
  {
    for (Diag d : diags)
      d.stop();
    for (Frame f : frames)
      f.dispose();
    peer.close();
  }

  Diag host() throws Exception
  {
    final URL base = new URL("http://127.0.0.1/");
    Diag d = new Diag();
    d.setStub(new AppletStub()
    {
      public boolean isActive()                  { return true; }
      public URL getDocumentBase()               { return base; }
      public URL getCodeBase()                   { return base; }
      public String getParameter(String name)    { return null; }
      public AppletContext getAppletContext()    { return null; }
      public void appletResize(int w, int h)     {}
    });
    Frame f = new Frame();
    // Same order as AppletHost: hidden, added to a shown frame, init, start, then made visible.
    d.setVisible(false);
    f.add(d);
    f.setSize(960, 750);
    f.setVisible(true);
    frames.add(f);
    diags.add(d);
    d.init();
    d.start();
    d.setVisible(true);
    return d;
  }

  static void press(Button b)
  {
    // dispatchEvent runs the listeners on the calling thread, so the asserts just after a press
    // already see its effect.
    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
  }

  static void check(Checkbox cb, boolean state)
  {
    // Checkbox.setState fires no ItemEvent by itself, so the event is sent explicitly.
    cb.setState(state);
    cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb.getLabel(),
                                   state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException
  {
    // 250 tries of 20 ms give 5 s; the assert after the loop fails the test on timeout.
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
      Thread.sleep(20);
    assertTrue(done.getAsBoolean());
  }

  /** The request codes the peer has seen, without the input polls. */
  List<Integer> codes()
  {
    List<Integer> c = new ArrayList<Integer>();
    for (int[] r : peer.requests)
      if (r[0] != 0x7000)
        c.add(r[0]);
    return c;
  }

  int[] last(int code) throws InterruptedException
  {
    // Returns the latest request with that code; for 1234 it holds the code and nine settings.
    waitFor(() -> codes().contains(code));
    int[] found = null;
    for (int[] r : peer.requests)
      if (r[0] == code)
        found = r;
    return found;
  }

  static byte[] png(int w, int h) throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // A real PNG of the given size, so Diag can decode what it receives.
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY), "png", b);
    return b.toByteArray();
  }

  @Test
  public void startReadsCameraInfoAndLaysOutForItsGeometry() throws Exception
  {
    // Each row is one geometry: 640 gives 3 sizes and gains up to 18, 752 gives 4 and 24, 1280
    // gives 5 and 15. Only at 1280 is fieldF disabled.
    int[] geoms = { 640, 752, 1280 };
    String[] selected = { "640x480", "752x480", "1280x1024" };
    int[] sizes = { 3, 4, 5 };
    String[] lastGain = { "18", "24", "15" };
    for (int i = 0; i < geoms.length; i++)
    {
      peer.answers.put(0x8AE, Peer.words(9920, 8, 0, geoms[i]));
      Diag d = host();
      assertEquals(geoms[i], d.geom);
      assertEquals(sizes[i], d.fieldSize.getItemCount());
      assertEquals(selected[i], d.fieldSize.getSelectedItem());
      assertEquals(selected[i], d.x + "x" + d.y);
      assertEquals(lastGain[i], d.fieldG.getItem(d.fieldG.getItemCount() - 1));
      assertEquals("3", d.fieldG.getSelectedItem());
      assertEquals(geoms[i] != 1280, d.fieldF.isEnabled());
    }
  }

  @Test
  public void liveStreamSendsSettingsThenNextImageUntilStop() throws Exception
  {
    // 1234 and 4567 get the same image reply.
    byte[] image = Peer.reply(8910, png(640, 480));
    peer.answers.put(1234, image);
    peer.answers.put(4567, image);
    Diag d = host();

    press(d.buttStartStop);
    // Defaults in the order x, y, e, g, trig, td, illum, to, f: 640x480, exposure 2000, gain 3,
    // trig 0, delay 150, illum 2, timeout 5, f 1.
    assertArrayEquals(new int[] { 1234, 640, 480, 2000, 3, 0, 150, 2, 5, 1 }, last(1234));
    // Follow-up image requests use 4567, which sends no settings.
    last(4567);
    assertEquals(1234, (int)codes().get(1));      // after the camera info request
    MediaTracker t = new MediaTracker(d);
    t.addImage(d.img, 0);
    // The tracker waits until d.img has been decoded, so the width check sees the real size.
    t.waitForAll(5000);
    assertFalse(t.isErrorAny());
    assertEquals(640, d.img.getWidth(null));

    press(d.buttStartStop);
    // 300 ms lets a request already in flight finish; the count must then stay the same for 500
    // ms.
    Thread.sleep(300);
    int n = codes().size();
    Thread.sleep(500);
    assertEquals(n, codes().size());
    assertEquals("Start", d.buttStartStop.getLabel());
  }

  @Test
  public void setSendsTheFieldsWithTheNextImageRequest() throws Exception
  {
    peer.answers.put(1234, Peer.reply(8910, png(320, 240)));
    Diag d = host();
    d.fieldExp.setText("5000");
    d.fieldSize.select("320x240");
    d.fieldG.select("7");
    d.fieldTrig.select("hardware");
    d.fieldTd.setText("99");
    d.fieldIllum.select("off");
    d.fieldF.select("60MHz");
    d.fieldTo.setText("9");
    press(d.buttSet);
    // Set resizes the buffer at once, before any image is requested.
    assertEquals(320, d.buffer.getWidth(null));
    assertEquals(240, d.buffer.getHeight(null));

    press(d.buttStartStop);
    // Field mapping: hardware gives trig 1, illum "off" gives 0, and "60MHz" gives f 3.
    assertArrayEquals(new int[] { 1234, 320, 240, 5000, 7, 1, 99, 0, 9, 3 }, last(1234));
  }

  @Test
  public void uniqueIdMacAndTemperatureShowTheCamerasAnswers() throws Exception
  {
    peer.answers.put(4000, Peer.text("ID-42"));
    peer.answers.put(4001, Peer.text("38"));
    peer.answers.put(4002, Peer.text("02:00:00:00:00:07"));
    Diag d = host();
    press(d.buttGetID);
    press(d.buttGetTemp);
    press(d.buttGetMAC);
    assertEquals("ID-42", d.lblID.getText());
    assertEquals("38", d.lblTemp.getText());
    assertEquals("02:00:00:00:00:07", d.lblMAC.getText());
  }

  @Test
  public void eachLedSendsItsBitAndAllOffSendsNone() throws Exception
  {
    Diag d = host();
    Checkbox[] leds = { d.cbLedAred, d.cbLedAgreen, d.cbLedBred, d.cbLedBgreen,
                        d.cbLedCred, d.cbLedCyellow, d.cbLedDred, d.cbLedDyellow };
    for (int i = 0; i < leds.length; i++)
    {
      check(leds[i], true);
      // LED i sends bit i: cbLedBgreen, i = 3, sends 0x5008. Peer answers none of these.
      last(0x5000 + (1 << i));
    }
    check(d.cbLedOff, true);
    // All off sends 0x5000 with no bit, as the newest non-poll request.
    waitFor(() -> codes().get(codes().size() - 1) == 0x5000);
  }

  @Test
  public void outputsSendTheCheckedMaskAndResetAddsItsBit() throws Exception
  {
    Diag d = host();
    check(d.cbA0, true);
    // Each click sends the whole mask: A0 = 1, then +A2 = 5, +A1 = 7, minus A0 = 6. Reset adds
    // 0x10, giving 0x16.
    last(0x6001);
    check(d.cbA2, true);
    last(0x6005);
    check(d.cbA1, true);
    last(0x6007);
    check(d.cbA0, false);
    last(0x6006);
    press(d.buttOvlReset);
    last(0x6016);
  }

  @Test
  public void inputsFollowTheAnswersBits() throws Exception
  {
    Diag d = host();
    // 0x41 has bits 0 and 6: E0 and Overload. The later "2" sets only E1, so hex and decimal
    // answers are both read.
    peer.answers.put(0x7000, Peer.text("0x41"));
    waitFor(() -> d.cbE0.getState() && d.cbOvl.getState());
    assertFalse(d.cbE1.getState());
    peer.answers.put(0x7000, Peer.text("2"));
    waitFor(() -> !d.cbOvl.getState());      // readInputs sets Overload last
    assertTrue(d.cbE1.getState());
    assertFalse(d.cbE0.getState());
  }

  @Test
  public void cpModuleIsPolledOnceUpAndDownAgainOnError() throws Exception
  {
    peer.answers.put(4003, Peer.text("ok"));
    // 5 has bits 0 and 2, so CP0 and CP2 are set and CP1 is not.
    peer.answers.put(4004, Peer.text("5"));
    Diag d = host();
    Thread.sleep(500);      // CPThread has been waiting for the module a while
    press(d.buttStartCP);
    // Bringing the module up happens within the press itself, so no wait is needed here.
    assertTrue(d.cbCPok.getState());
    assertFalse(d.buttStartCP.isEnabled());
    waitFor(() -> d.cbCP0.getState() && d.cbCP2.getState());
    assertFalse(d.cbCP1.getState());

    peer.answers.put(4004, Peer.text("error"));
    waitFor(() -> !d.cbCPok.getState());      // readCPInputs clears it last
    assertTrue(d.buttStartCP.isEnabled());
    assertFalse(d.bCPisUp);
  }

  @Test
  public void runStateFollowsStartAndStop() throws Exception
  {
    Diag d = host();
    press(d.buttStartStop);
    // The run state switches within each press.
    assertTrue(d.getRunState());
    press(d.buttStartStop);
    assertFalse(d.getRunState());
  }
}
