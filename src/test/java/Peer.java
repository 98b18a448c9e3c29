import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera's end of Diag's socket, played by a test on 127.0.0.1:711. It records each request
 * (code, then the nine settings of a 1234) and answers with the bytes the test has set for that
 * code, or 911 when none is set. LED (0x5xxx) and output (0x6xxx) requests get no answer.
 */
public class Peer extends Thread
{
  static final int MAGIC1 = 1437204735;
  static final int MAGIC2 = 1126280141;

  final ServerSocket server = new ServerSocket();
  final List<int[]> requests = new CopyOnWriteArrayList<int[]>();
  final Map<Integer, byte[]> answers = new ConcurrentHashMap<Integer, byte[]>();

  Peer() throws IOException
  {
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 711));
    setDaemon(true);
    start();
  }

  public void run()
  {
    try
    {
      while (true)
      {
        final Socket s = server.accept();
        new Thread(() -> serve(s)).start();
      }
    }
    catch (IOException ex) {}    // the server was closed
  }

  void serve(Socket s)
  {
    try (s)
    {
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      OutputStream out = s.getOutputStream();
      while (true)
      {
        // A request that does not start with both magic words ends the connection.
        if (read32(in) != MAGIC1 || read32(in) != MAGIC2)
          return;
        int code = read32(in);
        int[] r = new int[code == 1234 ? 10 : 1];
        r[0] = code;
        for (int i = 1; i < r.length; i++)
          r[i] = read32(in);
        requests.add(r);
        if (code >> 12 == 5 || code >> 12 == 6)
          continue;
        out.write(words(MAGIC1, MAGIC2));
        out.write(answers.getOrDefault(code, words(911)));
        out.flush();
      }
    }
    catch (IOException ex) {}    // Diag closed its socket
  }

  // The port is free again only once the thread blocked in accept has left it.
  void close() throws Exception
  {
    server.close();
    join();
  }

  static int read32(DataInputStream in) throws IOException
  {
    return Integer.reverseBytes(in.readInt());
  }

  /** The words as Diag reads them, low byte first. */
  static byte[] words(int... w)
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int n : w)
    {
      b.write(n); b.write(n >> 8); b.write(n >> 16); b.write(n >> 24);
    }
    return b.toByteArray();
  }

  /** A reply code, the byte count and the bytes: 8910 for an image, 9910 for text. */
  static byte[] reply(int code, byte[] data)
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.writeBytes(words(code, data.length));
    b.writeBytes(data);
    return b.toByteArray();
  }

  static byte[] text(String s)
  {
    return reply(9910, s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
  }
}
