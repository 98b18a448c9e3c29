/*
 * Stand-in for the browser's applet container (not rebuilt here): it does the container's part
 * for Diag and no more. Run it from the build, with an X display, as
 *   java -cp target/classes stubs/AppletHost.java http://127.0.0.1/ Slides=1
 * The first argument is the page's document base (Diag connects back to its host on port 711),
 * the others are the page's applet parameters as name=value.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletHost implements AppletStub
{
  URL base;
  Map<String, String> params = new HashMap<String, String>();
  Frame frame = new Frame("Diag");

  public static void main(String[] args) throws Exception
  {
    final AppletHost host = new AppletHost();
    host.base = new URL(args[0]);
    for (int i = 1; i < args.length; i++)
    {
      String[] kv = args[i].split("=", 2);
      host.params.put(kv[0], kv.length > 1 ? kv[1] : "");
    }

    final Diag applet = new Diag();
    applet.setStub(host);
    applet.setVisible(false);
    host.frame.add(applet);
    host.frame.setSize(960, 750);
    host.frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent ev)
      {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    host.frame.setVisible(true);

    applet.init();
    applet.start();
    applet.setVisible(true);
    host.frame.validate();
  }

  public boolean isActive()                  { return true; }
  public URL getDocumentBase()               { return base; }
  public URL getCodeBase()                   { return base; }
  public String getParameter(String name)    { return params.get(name); }
  public AppletContext getAppletContext()    { return null; }

  public void appletResize(int width, int height)
  {
    Insets in = frame.getInsets();
    frame.setSize(width + in.left + in.right, height + in.top + in.bottom);
    frame.validate();
  }
}
