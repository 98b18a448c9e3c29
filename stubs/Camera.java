/*
 * Stand-in for the network camera (a device, not rebuilt here): it answers Diag's requests on
 * TCP port 711 of the loopback address, one connection after another, and computes every
 * answer from what Diag sent. Run it as
 *   java stubs/Camera.java [geom=640|752|1280] [id=TEXT] [mac=TEXT] [temp=TEXT]
 * Port 711 needs root.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.imageio.ImageIO;

public class Camera
{
  static final int MAGIC1 = 1437204735;
  static final int MAGIC2 = 1126280141;

  static int geom = 640;
  static String id = "0000-0001";
  static String mac = "02:00:00:00:00:01";
  static String temp = "41";

  // The device keeps LEDs, outputs and the overload bit across connections.
  static int leds = 0;
  static int outputs = 0;
  static boolean overload = false;

  // Settings of the last 1234 request: x, y, e, g, trig, td, illum, to, f.
  static int[] settings = { 640, 480, 2000, 3, 0, 150, 2, 5, 1 };
  static int frame = 0;

  public static void main(String[] args) throws Exception
  {
    for (String a : args)
    {
      String[] kv = a.split("=", 2);
      if (kv[0].equals("geom"))     geom = Integer.parseInt(kv[1]);
      if (kv[0].equals("id"))       id = kv[1];
      if (kv[0].equals("mac"))      mac = kv[1];
      if (kv[0].equals("temp"))     temp = kv[1];
    }

    ServerSocket server = new ServerSocket(711, 1, InetAddress.getLoopbackAddress());
    System.out.println("camera stand-in on " + server.getLocalSocketAddress() + ", geom " + geom);
    while (true)
    {
      try (Socket s = server.accept())
      {
        System.out.println("connection from " + s.getRemoteSocketAddress());
        serve(new DataInputStream(new BufferedInputStream(s.getInputStream())),
          new BufferedOutputStream(s.getOutputStream()));
      }
      catch (IOException ex)
      {
        System.out.println("connection closed: " + ex);
      }
    }
  }

  static void serve(DataInputStream in, OutputStream out) throws IOException
  {
    boolean cpUp = false;     // the CP module is brought up per connection
    while (true)
    {
      while (read32(in) != MAGIC1)
        ;
      if (read32(in) != MAGIC2)
        continue;
      int code = read32(in);

      if (code == 1234)
      {
        for (int i = 0; i < settings.length; i++)
          settings[i] = read32(in);
        image(out);
      }
      else if (code == 4567)                    image(out);
      else if (code == 0x8AE)                   reply(out, 9920, 8, 0, geom);
      else if (code == 4000)                    text(out, id);
      else if (code == 4001)                    text(out, temp);
      else if (code == 4002)                    text(out, mac);
      else if (code == 4003)                    { cpUp = true; text(out, "ok"); }
      else if (code == 4004)                    text(out, cpUp ? "" + (outputs & 0x07) : "error");
      else if (code == 0x7000)                  text(out, "" + ((outputs & 0x03) | (overload ? 0x40 : 0)));
      else if (code >= 0x5000 && code <= 0x50FF) setLeds(code - 0x5000);
      else if (code >= 0x6000 && code <= 0x601F) setOutputs(code - 0x6000);
      else
      {
        System.out.println("unknown request " + code);
        reply(out, 911);
      }
      out.flush();
    }
  }

  static void setLeds(int mask)
  {
    if (mask != leds)
      System.out.println("LEDs: 0x" + Integer.toHexString(mask));
    leds = mask;
  }

  static void setOutputs(int mask)
  {
    boolean wasOverload = overload;
    if ((mask & 0x10) != 0)
      overload = false;
    if ((mask & 0x04) != 0 && (outputs & 0x04) == 0)
      overload = true;
    if ((mask & 0x07) != outputs || overload != wasOverload)
      System.out.println("outputs: A0=" + (mask & 1) + " A1=" + ((mask >> 1) & 1) + " A2=" + ((mask >> 2) & 1)
        + " overload=" + overload);
    outputs = mask & 0x07;
  }

  // A grey test pattern of x by y whose brightness follows exposure times gain; its bands move
  // from frame to frame. With the hardware trigger no trigger comes: 911 after the timeout.
  static void image(OutputStream out) throws IOException
  {
    int x = settings[0], y = settings[1], e = settings[2], g = settings[3];
    if (settings[4] == 1)
    {
      try { Thread.sleep(1000L * settings[7]); } catch (InterruptedException ex) {}
      reply(out, 911);
      return;
    }
    if (x <= 0 || y <= 0 || x > 4096 || y > 4096)
    {
      reply(out, 911);
      return;
    }
    int level = (int)Math.min(255, (long)e * g * 255 / 12000);
    BufferedImage img = new BufferedImage(x, y, BufferedImage.TYPE_BYTE_GRAY);
    for (int j = 0; j < y; j++)
      for (int i = 0; i < x; i++)
      {
        int v = ((i + j + frame * 8) / 32) % 2 == 0 ? level : level / 3;
        img.getRaster().setSample(i, j, 0, v);
      }
    frame++;
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(img, "png", png);
    if (png.size() >= x * y)
    {
      reply(out, 911);
      return;
    }
    reply(out, 8910, png.size());
    out.write(png.toByteArray());
  }

  static void text(OutputStream out, String s) throws IOException
  {
    reply(out, 9910, s.length());
    out.write(s.getBytes("ISO-8859-1"));
  }

  static void reply(OutputStream out, int... words) throws IOException
  {
    write32(out, MAGIC1);
    write32(out, MAGIC2);
    for (int w : words)
      write32(out, w);
  }

  static int read32(DataInputStream in) throws IOException
  {
    return Integer.reverseBytes(in.readInt());
  }

  static void write32(OutputStream out, int n) throws IOException
  {
    out.write(n);
    out.write(n >> 8);
    out.write(n >> 16);
    out.write(n >> 24);
  }
}
