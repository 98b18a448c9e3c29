/*
 * Displays camera images and sets camera and I/O options over one TCP connection to the host the
 * applet page came from. start connects, reads the camera info, builds the AWT panels from the
 * reported geometry and sizes the image buffers. action turns button and checkbox events into
 * requests. Each request and its reply are exchanged while holding reqSync, so threads never
 * interleave bytes on the socket. Every word on the wire is a 32-bit little-endian int, and each
 * message opens with the same two header words. readImage fills imgData and builds img, which
 * paint copies through the off-screen buffer.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

/* -------------------------------------------------------------------- */
public class Diag extends Applet
{
  /**
   * Sets up defaults, the logo, a first 640x480 buffer and the three lock objects, then starts the
   * worker threads. The locks are created before the threads start, so the threads never see them
   * as null.
   */
  public void init()
    {
      setBackground(Color.white);
    
      initDefaultSettings();
      
      img = null;

      URL logoUrl = getClass().getClassLoader().getResource("Logo.gif");
      System.out.println(logoUrl);
      imgLogo = Toolkit.getDefaultToolkit().getImage(logoUrl);
      
      String sSlides = getParameter("Slides");
      System.out.println("parameter Slides: " + sSlides);
      
      // This buffer is only a first one: start calls prepareImage again once initLayout has set x
      // and y from the camera geometry.
      buffer = createImage(640, 480);
      maxImgLen = 640*480;
      imgData = new byte[maxImgLen];
      
      runSync = new Object();
      reqSync = new Object();
      repaintCountSync = new Object();
      
      readerThread = new ReaderThread(this);
      readerThread.start();
      inputThread = new InputThread(this);
      inputThread.start();
      cpThread = new CPThread(this);
      cpThread.start();
    }

  /**
   * Order matters here. The socket must be open before readCameraInfo can query geom. initLayout
   * needs geom to choose its options and to set x and y. prepareImage then sizes buffer and
   * imgData to that x*y.
   */
  public void start()
    {
      resize(960, 750);
      
      openSocketConnection();
      
      readCameraInfo();
      
      initLayout();
      
      // Geometry 640 gets the small window, 960x750. Any other value, such as 752 or 1280, gets
      // 1600x1294 so the larger image fits beside the control panel.
      if (geom == 640)
        resize(960, 750);
      else
        resize(1600, 1294);
      
      prepareImage();
    }

  /**
   * Stops the live stream flag and closes the socket. sock stays null if the connection was never
   * opened, hence the check. A later start opens a new socket.
   */
  public void stop()
    {
      stopLiveStream();
      
      try
	{ 
	  if (sock != null)
	    sock.close();
	}
      catch (IOException ie)
	{}
    }

  public void destroy() {}

  /**
   * Only Set returns true. Every other event falls through to the label checks below and returns
   * false. Set reads every control into the setting fields and raises updateSettings.
   * Integer.parseInt throws NumberFormatException for non-numeric text in the exposure, delay or
   * timeout fields.
   */
  public boolean action(Event e, Object arg)
  {
    if ("Set".equals(arg))
    {
      this.e = Integer.parseInt(fieldExp.getText());
      
      if ((fieldSize.getSelectedItem()).equals("1280x1024"))    { x = 1280; y = 1024; }
      if ((fieldSize.getSelectedItem()).equals("800x600"))      { x = 800;  y = 600;  }
      if ((fieldSize.getSelectedItem()).equals("752x480"))      { x = 752;  y = 480;  }
      if ((fieldSize.getSelectedItem()).equals("640x480"))      { x = 640;  y = 480;  }
      if ((fieldSize.getSelectedItem()).equals("320x240"))      { x = 320;  y = 240;  }
      if ((fieldSize.getSelectedItem()).equals("256x256"))      { x = 256;  y = 256;  }

      // Reallocates buffer and imgData for the new x*y. readImage copies its own reference to
      // imgData for this reason.
      prepareImage();
      
      // Gain is taken from the item text, e.g. "3" gives 3, but frequency is taken from the index:
      // 20MHz is 0, 40MHz is 1, and so on.
      g = Integer.parseInt(fieldG.getSelectedItem());
      
      f = fieldF.getSelectedIndex();
      
      // Any item other than "software" gives trig 1.
      if ((fieldTrig.getSelectedItem()).equals("software"))     trig = 0;
      else                                                      trig = 1;
      
      td = Integer.parseInt(fieldTd.getText());
      
      if ((fieldIllum.getSelectedItem()).equals("off"))         illum = 0;
      if ((fieldIllum.getSelectedItem()).equals("normal"))      illum = 1;
      if ((fieldIllum.getSelectedItem()).equals("pulsed"))      illum = 2;

      to = Integer.parseInt(fieldTo.getText());
      
      updateSettings = true;

      return true;
    }
    else if ("Start".equals(arg))
    {
      startLiveStream();
      buttStartStop.setLabel("Stop");
    }
    else if ("Stop".equals(arg))
    {
      stopLiveStream();
      buttStartStop.setLabel("Start");
    }

    else if ("GetUniqueID".equals(arg))
    {
      requestUID();
    }
    else if ("GetTemp".equals(arg))
    {
      requestTemp();
    }
    else if ("GetMACAddress".equals(arg))
    {
      requestMAC();
    }

    else if ("Init CP".equals(arg))
    {
      requestCPup();
    }

    
    // Checkbox events are matched by searching the event's text for the checkbox labels. Each LED
    // label maps to one bit, e.g. "B green" sends mask 0x1<<3 = 8, and "all off" sends 0.
    String s = e.toString();
    if (s.indexOf("A red") != -1)                              requestLed(0x1);
    if (s.indexOf("A green") != -1)                            requestLed(0x1<<1);
    if (s.indexOf("B red") != -1)                              requestLed(0x1<<2);
    if (s.indexOf("B green") != -1)                            requestLed(0x1<<3);
    if (s.indexOf("C red") != -1)                              requestLed(0x1<<4);
    if (s.indexOf("C yellow") != -1)                           requestLed(0x1<<5);
    if (s.indexOf("D red") != -1)                              requestLed(0x1<<6);
    if (s.indexOf("D yellow") != -1)                           requestLed(0x1<<7);
    if (s.indexOf("all off") != -1)                            requestLed(0x0);

    // A click on any output checkbox sends the full state of all three outputs, read in
    // requestOut. The overload button sends the same state with the reset bit added.
    if (s.indexOf("A0") != -1)                                 { requestOut(false); }
    if (s.indexOf("A1") != -1)                                 { requestOut(false); }
    if (s.indexOf("A2") != -1)                                 { requestOut(false); }
    if ("Overload reset".equals(arg))                            { requestOut(true); }
    
    return false;
  }

  /**
   * Overriding update to call paint directly skips AWT's default background clear, so the image
   * does not flicker between frames.
   */
  public void update(Graphics g)
    {
      paint(g);
    }

  /**
   * Clears only the strips the current image does not cover inside a 1280x1024 area at (300,130).
   * For example, with 640x480 it clears a 640x1024 strip at x=940 and a 640x544 strip at y=610.
   * Then it copies img into buffer and scales buffer to x by y on screen.
   */
  public void paint(Graphics g)
  {
    if (img != null)
    {
      if (x < 1280)
      {
        // clear all around image
      	g.clearRect(300+x, 130, 1280 - x, 1024);
        g.clearRect(300, 130+y, x, 1024 - y);
      }
      
      Graphics bufGr = buffer.getGraphics();
      
      // readImage holds the same array's lock while it overwrites the bytes, so drawing waits for
      // a complete frame.
      synchronized(imgData)
      {
	bufGr.drawImage(img, 0,0, this);
      }
      
      g.drawImage(buffer, 300,130, x,y, this);
    }
    else
    {
      g.clearRect(300, 130, 640, 480);
    }
    
    /* paint logo */
    if (imgLogo != null)
    {
      g.drawImage(imgLogo, 800,87, 134,25, this);
    }

    // repaintCount is decremented under its own lock and never goes below zero.
    synchronized(repaintCountSync)
    {
      if (repaintCount > 0)
      {
	        repaintCount--;
      }
    }
    
    // System.gc runs on every 21st paint, once cnt passes 20.
    cnt++;
    if (cnt > 20)
    {
      // do some garbage collection
      System.gc();
      cnt = 0;
    }
  }  // paint()

  /**
   * The array holds one byte per pixel of x*y. For 640x480 that is 307200 bytes, so readImage
   * accepts image sizes from 1 to 307199.
   */
  protected void prepareImage()
    {
      buffer = createImage(x, y);
      
      maxImgLen = x*y;
      imgData = new byte[maxImgLen];
    }

  
  /**
   * These defaults match the choices initLayout selects: gain "3" at index 2, software trigger at
   * 0, pulsed illumination at 2 and 40MHz at index 1.
   */
  protected void initDefaultSettings()
  {
    x = 640;
    y = 480;
    
    e = 2000;
    g = 3;
    trig = 0;
    td = 150;
    illum = 2;
    to = 5;
    sd = 15;
    sT = 5;
    f = 1;
  }

  /**
   * color 0 and geom 640 stay as the result if the request cannot be sent or the reply read fails.
   * The whole exchange holds reqSync so no other request's reply is read here.
   */
  protected void readCameraInfo()
  {
    color = 0;
    geom = 640;
    
    synchronized(reqSync)
    {
      System.out.println("CMD_REQ_INFO");
      
      if (sendRequest(0x8AE) == 0)
      {
        int code;
        try
        {
          // Words are skipped until the first header word appears. The second header word and
          // reply code 9920 must then follow, or the search starts over.
          do
          {
            int nofail = 0;
            do                                    // read 'magic' first
            {
              nofail++;
              code = read32bit();
            }
            while (code != 1437204735);
      
            if (nofail>1)
              System.out.println("warning: missed magic number for " + nofail + "times");

    	    code = read32bit();
            if (code != 1126280141)
            {
              System.out.println("warning: wrong magic number");
              continue;
            }
          
            int replyCode = read32bit();
            if (replyCode != 9920)
            {
              System.out.println("warning: wrong reply code, 9920 expected");
              continue;
            }
            else
              break;
          }
          while (true);
          
          // After the length word come two words, color then geometry.
          read32bit();                          // length, not used
          
          color = read32bit();
          geom = read32bit();
          System.out.println("received camera info: color=" + color + " geom=" + geom);
        }
        catch (Exception ie)
          { System.out.println("error reading image from server"); }
      }
    }
  }

  /**
   * The panel is built from geom. The size list gains 800x600 and 1280x1024 only for geom 1280,
   * and 752x480 only for geom 752. The gain list runs to 18 for geom 640 and to 24 for geom 752,
   * and stops at 15 otherwise.
   */
  protected void initLayout() 
    {
      ctrlPanel = new Panel();
      // The 24x2 grid is filled row by row, so the blank labels act as spacers that hold each
      // control at its row.
      ctrlPanel.setLayout(new GridLayout(24, 2));

      ctrlPanel.add(new Label("")); ctrlPanel.add(new Label(""));
      ctrlPanel.add(new Label("")); ctrlPanel.add(new Label(""));

      ctrlPanel.add(new Label("")); ctrlPanel.add(new Label(""));
      ctrlPanel.add(new Label("")); ctrlPanel.add(new Label(""));
      ctrlPanel.add(new Label("")); ctrlPanel.add(new Label(""));
      
      ctrlPanel.add(new Label("Exposure (us): "));
      fieldExp = new TextField("" + e, 8);
      ctrlPanel.add(fieldExp);

      ctrlPanel.add(new Label("Image Size: "));
      fieldSize = new Choice();
      fieldSize.addItem("256x256");
      fieldSize.addItem("320x240");
      fieldSize.addItem("640x480");
      if (geom == 1280)
      {
        fieldSize.addItem("800x600");
        fieldSize.addItem("1280x1024");
      }
      else if (geom == 752)
      {
        fieldSize.addItem("752x480");
      }
      ctrlPanel.add(fieldSize);

      ctrlPanel.add(new Label("Gain: "));
      fieldG = new Choice();
      fieldG.addItem("1");
      fieldG.addItem("2");
      fieldG.addItem("3");
      fieldG.addItem("4");
      fieldG.addItem("5");
      fieldG.addItem("6");
      fieldG.addItem("7");
      fieldG.addItem("8");
      fieldG.addItem("9");
      fieldG.addItem("10");
      fieldG.addItem("11");
      fieldG.addItem("12");
      fieldG.addItem("13");
      fieldG.addItem("14");
      fieldG.addItem("15");
      if (geom == 640)
      {
        fieldG.addItem("16");
        fieldG.addItem("17");
        fieldG.addItem("18");
      }
      if (geom == 752)
      {
        fieldG.addItem("19");
        fieldG.addItem("20");
        fieldG.addItem("21");
        fieldG.addItem("22");
        fieldG.addItem("23");
        fieldG.addItem("24");
      }
      ctrlPanel.add(fieldG);


      ctrlPanel.add(new Label("Trigger source: "));
      fieldTrig = new Choice();
      fieldTrig.addItem("software");
      fieldTrig.addItem("hardware");
      ctrlPanel.add(fieldTrig);

      ctrlPanel.add(new Label("Trigger delay (us): "));
      fieldTd = new TextField("" + td, 5);
      ctrlPanel.add(fieldTd);

      ctrlPanel.add(new Label("Illumination: "));
      fieldIllum = new Choice();
      fieldIllum.addItem("off");
      fieldIllum.addItem("normal");
      fieldIllum.addItem("pulsed");
      ctrlPanel.add(fieldIllum);

      ctrlPanel.add(new Label("Frequency"));
      fieldF = new Choice();
      fieldF.addItem("20MHz");
      fieldF.addItem("40MHz");
      fieldF.addItem("50MHz");
      fieldF.addItem("60MHz");
      ctrlPanel.add(fieldF);

      ctrlPanel.add(new Label("Image Timeout: "));
      fieldTo = new TextField("" + to, 5);
      ctrlPanel.add(fieldTo);

      ctrlPanel.add(new Label(""));
      ctrlPanel.add(new Label(""));
      
      buttSet = new Button("Set");
      ctrlPanel.add(new Label(""));
      ctrlPanel.add(buttSet);

      buttStartStop = new Button("Start");
      ctrlPanel.add(new Label("")); ctrlPanel.add(buttStartStop);
      ctrlPanel.add(new Label("")); ctrlPanel.add(new Label(""));
      ctrlPanel.add(new Label("")); ctrlPanel.add(new Label(""));

      lblID = new Label("", Label.RIGHT);
      lblTemp = new Label("", Label.RIGHT);
      lblMAC = new Label("", Label.RIGHT);

      buttGetID = new Button("GetUniqueID");
      ctrlPanel.add(buttGetID); ctrlPanel.add(lblID);
      
      buttGetMAC = new Button("GetMACAddress");
      ctrlPanel.add(buttGetMAC); ctrlPanel.add(lblMAC);
      
      buttGetTemp = new Button("GetTemp");
      ctrlPanel.add(buttGetTemp); ctrlPanel.add(lblTemp);

      buttStartCP = new Button("Init CP");
      ctrlPanel.add(buttStartCP); ctrlPanel.add(new Label(""));
      ctrlPanel.add(new Label("")); ctrlPanel.add(new Label(""));
      ctrlPanel.add(new Label("")); ctrlPanel.add(new Label(""));

      // start() lays out again after a stop, so the panels of the last start are removed first.
      removeAll();
      setLayout(new BorderLayout());
      add("West", ctrlPanel);

      /* I/O section */
      cbgLed = new CheckboxGroup();
      cbLedAred = new Checkbox("A red", cbgLed, false);
      cbLedAgreen = new Checkbox("A green", cbgLed, false);
      cbLedBred = new Checkbox("B red", cbgLed, false);
      cbLedBgreen = new Checkbox("B green", cbgLed, false);
      cbLedCred = new Checkbox("C red", cbgLed, false);
      cbLedCyellow = new Checkbox("C yellow", cbgLed, false);
      cbLedDred = new Checkbox("D red", cbgLed, false);
      cbLedDyellow = new Checkbox("D yellow", cbgLed, false);
      cbLedOff = new Checkbox("all off", cbgLed, true);

      cbA0 = new Checkbox("A0");
      cbA1 = new Checkbox("A1");
      cbA2 = new Checkbox("A2");

      cbCP0 = new Checkbox("In 0"); cbCP0.setEnabled(false);
      cbCP1 = new Checkbox("In 1"); cbCP1.setEnabled(false);
      cbCP2 = new Checkbox("In 2"); cbCP2.setEnabled(false);
      cbCPok = new Checkbox("module ok"); cbCPok.setEnabled(false);
      cbE0 = new Checkbox("E0"); cbE0.setEnabled(false);
      cbE1 = new Checkbox("E1"); cbE1.setEnabled(false);
      cbOvl = new Checkbox("Overload"); cbOvl.setEnabled(false);

      buttOvlReset = new Button("Overload reset");
      
      ioPanel = new Panel();
      // Six rows of eight cells, filled left to right: the LED pairs, an output, a CP input and an
      // input share each row.
      ioPanel.setLayout(new GridLayout(6, 8));

      ioPanel.add(new Label("LEDs")); 
      ioPanel.add(new Label("")); ioPanel.add(new Label(""));
      ioPanel.add(new Label("Outputs")); 
      ioPanel.add(new Label("")); ioPanel.add(new Label("CAN-CP-In")); 
      ioPanel.add(new Label("")); ioPanel.add(new Label("Inputs")); 

      ioPanel.add(cbLedAred); ioPanel.add(cbLedAgreen); ioPanel.add(new Label(""));
      ioPanel.add(cbA0); ioPanel.add(new Label(""));
      ioPanel.add(cbCP0); ioPanel.add(new Label("")); ioPanel.add(cbE0);

      ioPanel.add(cbLedBred); ioPanel.add(cbLedBgreen); ioPanel.add(new Label(""));
      ioPanel.add(cbA1); ioPanel.add(new Label(""));
      ioPanel.add(cbCP1); ioPanel.add(new Label("")); ioPanel.add(cbE1);

      ioPanel.add(cbLedCred); ioPanel.add(cbLedCyellow); ioPanel.add(new Label(""));
      ioPanel.add(cbA2); ioPanel.add(new Label(""));
      ioPanel.add(cbCP2); ioPanel.add(new Label("")); ioPanel.add(cbOvl);

      ioPanel.add(cbLedDred); ioPanel.add(cbLedDyellow); ioPanel.add(new Label(""));
      ioPanel.add(buttOvlReset); ioPanel.add(new Label(""));
      ioPanel.add(cbCPok); ioPanel.add(new Label("")); ioPanel.add(new Label(""));

      ioPanel.add(cbLedOff); ioPanel.add(new Label(""));
      ioPanel.add(new Label("")); ioPanel.add(new Label(""));
      ioPanel.add(new Label("")); ioPanel.add(new Label(""));
      ioPanel.add(new Label("")); ioPanel.add(new Label(""));

      add("South", ioPanel);

      /**** match fields with values ... ****/
      if (geom == 1280)
      {
        // Index 4 is 1280x1024 in the geom 1280 list (256, 320, 640, 800, 1280). In the geom 752
        // list, index 3 below is 752x480.
        fieldSize.select(4);
        
        // frequency option disabled for this geometry
        fieldF.setEnabled(false);

        // x and y are set to the sensor size so the prepareImage call in start allocates the full
        // frame.
        x=1280;
        y=1024;
      }
      else if (geom == 752)
      {
        fieldSize.select(3);
        
        x=752;
        y=480;
      }
      else
      {
        fieldSize.select(2);
        fieldF.select(1);
        x=640;
        y=480;
      }

      // default gain
      fieldG.select(2);
      
      fieldTrig.select(0);
      fieldIllum.select(2);
    }

  /**
   * Connects to port 711 on the document's host, or on a fixed fallback host when the page has no
   * host. Raising updateSettings marks the settings as pending, the same as Set does. Returns
   * false and leaves the old streams in place on any failure.
   */
  protected boolean openSocketConnection()
  {
    try 
    {
      String s = getDocumentBase().getHost();

      if (s.length() == 0)
        s = "192.168.2.100";
	  
      System.out.println("connecting to host " + s + "...");
	  
      sock = new Socket(s, 711);

      outStream = new BufferedOutputStream(sock.getOutputStream());
      inStream = new BufferedInputStream(sock.getInputStream());

      updateSettings = true;
	
      return true;
    }
    catch (UnknownHostException uhe)
    {
      System.out.println("unknown host"); 
      return false;
    }
    catch (Exception ioe) 
    { 
      System.out.println("IO error"); 
      return false;
    }
  }

  /**
   * Closes the socket and opens a new one. A failure in either step is only logged.
   */
  public void restartConnection()
    {
      // close & renew connection
      try
      {
	    sock.close();
	    openSocketConnection();
      }
      catch(Exception e)
      {
	    System.out.println("error restarting connection");
      }
    }

  /**
   * Sends the header, code 1234 and nine setting words in the order x, y, e, g, trig, td, illum,
   * to, f, then reads the reply with readImage. The whole exchange holds reqSync. Returns -2 when
   * the socket is not ready or the write fails; otherwise it returns readImage's result.
   */
  protected int getImage()
    {
      synchronized(reqSync)
      {
        if (sock != null && sock.isConnected() && 
          outStream != null && inStream != null)
        {
          try 
          {
            /* request image for settings from server */ 
            System.out.println("CMD_REQ_IMG");

            outStream.write(int2byte(1437204735));
            outStream.write(int2byte(1126280141));
            outStream.write(int2byte(1234));

            outStream.write(int2byte(x));
            outStream.write(int2byte(y));
            outStream.write(int2byte(e));
            outStream.write(int2byte(g));
            
            outStream.write(int2byte(trig));
            outStream.write(int2byte(td));
            outStream.write(int2byte(illum));
            outStream.write(int2byte(to));
            
            outStream.write(int2byte(f));
            
            // Without flush the buffered request could stay unsent while readImage blocks waiting
            // for the reply.
            outStream.flush();

            /* read image with header*/
            return readImage();
          }
          catch (IOException ie)
          { 
            System.out.println("error writing to image server");
          }
        }
      }// synchronized
      return -2;
    }  // getImage 
  
  
  /**
   * Writes the two header words and the request code and flushes. It takes no lock itself, so
   * every caller holds reqSync around both the send and the read of the reply. Returns 0 on
   * success and -2 otherwise.
   */
  protected int sendRequest(int request)
  {
    if (sock != null && sock.isConnected() && 
      outStream != null && inStream != null)
    {
      try 
      {
        outStream.write(int2byte(1437204735));
        outStream.write(int2byte(1126280141));
        outStream.write(int2byte(request));      
        outStream.flush();
        return 0;
      }
      catch (IOException ie)
      { 
        System.out.println("error writing to image server");
        return -2;
      }
    }
    return -2;
  }  // sendRequest

  /**
   * Clears the label first, so a failed request leaves it blank rather than showing an old value.
   * Returns 0 only when a text reply arrives.
   */
  protected int requestUID()
    {
      synchronized(reqSync)
      {
        lblID.setText("");
      
        System.out.println("CMD_REQ_UID");
        if (sendRequest(4000) == 0)
        {
          String s = receiveResponse();
          if (s != null)
          {
            lblID.setText(s);
            return 0;
          }
        }
        return -1;
      }
    }  // requestUID
  
  protected int requestTemp()
    {
      synchronized(reqSync)
      {
        lblTemp.setText("");
        
        System.out.println("CMD_REQ_TEMP");
        if (sendRequest(4001) == 0)
        {
          String s = receiveResponse();
          if (s != null)
          {
            lblTemp.setText(s);
            return 0;
          }
        }
        return -1;
      }
    }  // requestTemp
  
  protected int requestMAC()
    {
      synchronized(reqSync)
      {
        lblMAC.setText("");
      
        System.out.println("CMD_REQ_MAC");
        if (sendRequest(4002) == 0)
        {
          String s = receiveResponse();
          if (s != null)
          {
            lblMAC.setText(s);
            return 0;
          }
        }
        return -1;
      }
    }  // requestMAC
  
  /**
   * The code is 0x5000 plus the LED mask, e.g. "B green" gives 0x5008. No reply is read.
   */
  protected int requestLed(int mask)
    {
      synchronized(reqSync)
      {
        System.out.println("CMD_REQ_LED");
        return sendRequest(0x5000 + mask);
      }
    }  // requestLed
  
  /**
   * The mask gets bit 0x01, 0x02 or 0x04 for each checked output A0 to A2, plus 0x10 on reset. For
   * example, A0 and A2 checked with reset give 0x15, so code 0x6015 is sent.
   */
  protected int requestOut(boolean reset)
    {
      synchronized(reqSync)
      {
        System.out.println("CMD_REQ_OUT");
        
        int mask = 0;
        if (cbA0.getState())     mask = mask | 0x01;
        if (cbA1.getState())     mask = mask | 0x02;
        if (cbA2.getState())     mask = mask | 0x04;
        if (reset)              mask = mask | 0x10;
                         
        return sendRequest(0x6000 + mask);
      }
    }  // requestOut
  
  /**
   * The reply text is parsed with Integer.decode, so decimal, 0x-hex and leading-zero octal all
   * work. Bit 0x01 sets E0, bit 0x02 sets E1 and bit 0x40 sets Overload. The checkboxes are
   * skipped while initLayout has not yet created them. A non-numeric reply makes decode throw to
   * the caller.
   */
  protected int readInputs()
    {        
      synchronized(reqSync)
      {
	      System.out.println("CMD_REQ_IN");
        if (sendRequest(0x7000) == 0)
        {
          String s = receiveResponse();
          if (s != null)
          {
            int inputs = Integer.decode(s).intValue();
            
            if (cbE0 != null && cbE1 != null && cbOvl != null)
            {
              if ((inputs & 0x01) != 0)         cbE0.setState(true);
              else                              cbE0.setState(false);

              if ((inputs & 0x02) != 0)         cbE1.setState(true);
              else                              cbE1.setState(false);

              if ((inputs & 0x40) != 0)         cbOvl.setState(true);
              else                              cbOvl.setState(false);
            }
            return 0;
          }
        }
    	  return -1;
      }
    }  // readInputs
  
  /**
   * Set only by requestCPup and cleared by failures in requestCPup and readCPInputs. It is
   * volatile because other threads read it outside any lock.
   */
  public volatile boolean bCPisUp = false;
  protected int requestCPup()
    {        
      // Once the module is up, it returns 0 without contacting the server. The flag is checked
      // before taking reqSync.
      if (!bCPisUp)       // optimization !
      {
      
        synchronized(reqSync)
        {
          System.out.println("CMD_REQ_CP_UP");
          if (sendRequest(4003) == 0)
          {
            String s = receiveResponse();
            // Only the exact reply "ok" counts as success. Success checks "module ok" and disables
            // the Init CP button. Any other outcome clears both and returns -1.
            if (s != null && s.equals("ok"))
            {
              if (cbCPok != null)
                cbCPok.setState(true);

              bCPisUp = true;
              if (buttStartCP != null)
                buttStartCP.setEnabled(false);
      
              return 0;
            }
          }
          
          if (cbCPok != null)
            cbCPok.setState(false);
          
          if (buttStartCP != null)
            buttStartCP.setEnabled(true);
          
          bCPisUp = false;
          return -1;
        }
      }
      else
        return 0;
    }  // requestCPup
  
  /**
   * Bits 0x01, 0x02 and 0x04 of the decoded reply set In 0 to In 2. A reply of "error", or no
   * reply, marks the module down and re-enables Init CP so it can be started again.
   */
  protected int readCPInputs()
    {        
      synchronized(reqSync)
      {
	      System.out.println("CMD_REQ_CP_IN");
        if (sendRequest(4004) == 0)
        {
          String s = receiveResponse();
          if (s != null && (!s.equals("error")))
          {
            int inputs = Integer.decode(s).intValue();
            
            if (cbCP0 != null && cbCP1 != null && cbCP2 != null)
            {
              if ((inputs & 0x01) != 0)         cbCP0.setState(true);
              else                              cbCP0.setState(false);

              if ((inputs & 0x02) != 0)         cbCP1.setState(true);
              else                              cbCP1.setState(false);

              if ((inputs & 0x04) != 0)         cbCP2.setState(true);
              else                              cbCP2.setState(false);
            }
            return 0;
          }
        }
        
        bCPisUp = false;
        if (buttStartCP != null)
          buttStartCP.setEnabled(true);
        
        if (cbCPok != null)
          cbCPok.setState(false);

	      return -1;
      }
    }  // readCPInputs
  
  /**
   * Asks for the next image with code 4567 and sends no settings, so the camera keeps the last
   * values sent by getImage. Returns -1 if the send fails; otherwise it returns readImage's
   * result.
   */
  protected int getNextImage()
    {
      synchronized(reqSync)
      {
        System.out.println("CMD_REQ_NEXTIMG");
        if (sendRequest(4567) == 0)
          return readImage();
        else
          return -1;
      }
    }  // getNextImage 


  /**
   * Syncs on the header like readCameraInfo but accepts reply code 9910 or 911. 911 returns null.
   * 9910 is followed by a length word and that many bytes, each turned into one char. A negative
   * length or an early end of stream also returns null.
   */
  protected String receiveResponse()
    {
      int replyCode;
      String s2 = new String();
      try 
      {
        do
        {
          int nofail = 0;
          int code;
          do                                    // read 'magic' first
          {
            nofail++;
            code = read32bit();
          }
          while (code != 1437204735);
      
          if (nofail>1)
            System.out.println("warning: missed magic number for " + nofail + "times");

    	    code = read32bit();
          if (code != 1126280141)
          {
            System.out.println("warning: wrong magic number");
            continue;
          }
          
          replyCode = read32bit();
          if (replyCode != 9910 &&
              replyCode != 911)
          {
            System.out.println("warning: wrong reply code");
            continue;
          }
          else
            break;
        }
        while (true);

        if (replyCode == 911)
        {
	        System.out.println("Error requesting image (possible timeout?)");
	  
          return null;
        }
	      else
        {
          int len = read32bit();
          if (len < 0)
            throw new Exception();
	  
          StringBuffer sb = new StringBuffer();
	  
          for (int i=0; i<len; i++)  
          {
            int c = inStream.read();
            if (c == -1)
              throw new Exception();
    	      sb.append((char)c);
          }
	  
          s2 = sb.toString();

    	    System.out.println("received string (len=" + len + ") " + s2);
    	  }
      }
      catch (Exception ie)
      { 
      	System.out.println("error reading image from server");

	      return null;
      }
      return s2;
    }
  
  
  
  /**
   * Return codes: 0 when img holds a new image, -1 for reply 911 or a rejected size, and -2 when
   * the stream fails or ends.
   */
  protected int readImage()  
  {
    int replyCode;
    
    try
    { 
      do
      {
        int nofail = 0;
        int code;
        do                                    // read 'magic' first
        {
          nofail++;
          code = read32bit();
        }
        while (code != 1437204735);
      
        if (nofail>1)
          System.out.println("warning: missed magic number for " + nofail + "times");

  	    code = read32bit();
        if (code != 1126280141)
        {
          System.out.println("warning: wrong magic number");
          continue;
        }
        
        replyCode = read32bit();
        // 8910 is the only code accepted for an image, besides the 911 error. Any other code
        // restarts the header search.
        if (replyCode != 8910 &&
            replyCode != 911)
        {
          System.out.println("warning: wrong reply code");
          continue;
        }
        else
          break;
      }
      while (true);
      
      if (replyCode == 911)
      {
	      System.out.println("Error requesting image (possible timeout?)");
	  
        return -1;
      }
	    else
      {
        int imgSize = read32bit();      // img size in bytes
    	  System.out.println("img size: " + imgSize);
      
        // Only sizes above zero and below the length of imgData (x*y from prepareImage) are read.
        // Set may swap imgData during the read, so this reply is read into the array taken here.
        // A rejected size returns -1 after its payload bytes are skipped.
        byte[] data = imgData;
        if (imgSize > 0 && imgSize < data.length)
        {
          // read imgSize amount of bytes 
          int offset = 0;
          int n;
          int len = imgSize;

          // paint locks imgData while drawing, the same array unless Set has just swapped it, so
          // the image is not drawn while its bytes are being overwritten.
          synchronized(data)
          {
            // One read may return fewer bytes than asked, so the loop continues until imgSize
            // bytes are in. An end of stream throws and returns -2.
            while (len > 0)
            {
              n = inStream.read(data, offset, len);
              if (n < 0)
                throw new Exception();
              offset += n;
              len -= n;
            }
    
            // createImage decodes the received bytes with AWT's image decoder; the array is passed
            // whole, with length imgSize.
            img = Toolkit.getDefaultToolkit().createImage(data, 0, imgSize); 
            return 0;
          }
        }
      
        // Skipping the payload of a rejected image keeps the stream aligned, so the next read
        // starts at a header.
        for (int i = 0; i < imgSize; i++)
          if (inStream.read() == -1)
            throw new Exception();

        System.out.println("unusual image size, no image read!");
        return -1;
      }
    }
    catch (Exception ie)
    { 
      System.out.println("error reading image from server");
      return -2;
    }
  }  // readImage


  protected int readUID()
    {
      return 0;
    }

  protected int readTemp()
    {
      return 0;
    }
  
  protected int readMAC()
    {
      return 0;
    }
  
  /**
   * Reads four bytes, lowest first. For example, 0x01 0x02 0x00 0x00 gives 0x0201 = 513. Each byte
   * is 0 to 255, so adding the shifted values equals OR-ing them. A top byte above 127 gives a
   * negative int. An early end of stream throws.
   */
  protected int read32bit() throws Exception 
    {
      int i;
      
      // assemble little endian
      int res = 0;
      for (i=0; i< 4; i++)
      {
        int b = inStream.read();
        if (b == -1)
          throw new Exception();
        res = res + (b << (i*8));    // little endian
      }
      
      return res;
    }
  
  /**
   * For example, 1234 = 0x04D2 becomes {0xD2, 0x04, 0x00, 0x00}. The byte casts keep only the low
   * eight bits of each shift.
   */
  protected byte[] int2byte(int n)
    {
      byte[] b = new byte[4];

      // 32-bit as little endian byte order
      b[3] = (byte)(n >> 24);          // MSB
      b[2] = (byte)(n >> 16);
      b[1] = (byte)(n >> 8);
      b[0] = (byte)n;                  // LSB

      return b;
    }
  
  protected int byte2int(byte[] b)
    {
      // 32-bit as little endian byte order
      int n;
      
      // Java bytes are signed, so (byte)0xD2 is -46. Without the masks it would sign-extend and
      // add -46 in place of 210.
      n =  (b[3] << 24) & 0xff000000;       // &'ing is necessary for 
      n += (b[2] << 16) & 0x00ff0000;       // signed numbers
      n += (b[1] << 8) & 0x0000ff00;
      n += b[0] & 0x000000ff;                    

      return n;
    }


  /**
   * run is read and written only under runSync, here and in stopLiveStream and getRunState.
   */
  protected void startLiveStream()
    {
      synchronized(runSync)
      {
        run = true;  
      }
    }

  protected void stopLiveStream()
    {
      synchronized(runSync)
      {
        run = false;  
      }
    }

  public boolean getRunState()
    {
      synchronized(runSync)
      {
      	return run;
      }
    }

  /**
   * Raised by Set and by each new connection. It is left for the threads that read it to act on.
   */
  public boolean updateSettings = true;
  public boolean     run = false;
  
  public Object runSync;
  /**
   * Held across each request and its reply, so a reply is always read by the thread that sent its
   * request.
   */
  public Object reqSync;
  
  protected Panel imgPanel = null;

  protected Panel ctrlPanel = null;
  protected TextField fieldExp;
  protected TextField fieldSl;
  protected Choice fieldSize;
  protected Choice fieldG;
  protected Choice fieldF;
  protected Choice fieldTrig;
  protected Choice fieldIllum;
  protected TextField fieldTd;
  protected TextField fieldTo;
  protected Button buttSet;
  protected Button buttStartStop;
  protected Button buttStartCP = null;
  protected Button buttGetID;
  protected Button buttGetMAC;
  protected Button buttGetTemp;
  
  protected Panel ioPanel = null;
  protected Button buttOvlReset;
  protected CheckboxGroup cbgLed;
  protected Checkbox cbLedAred;
  protected Checkbox cbLedAgreen;
  protected Checkbox cbLedBred;
  protected Checkbox cbLedBgreen;
  protected Checkbox cbLedCred;
  protected Checkbox cbLedCyellow;
  protected Checkbox cbLedDred;
  protected Checkbox cbLedDyellow;
  protected Checkbox cbLedOff;
  protected Checkbox cbA0;
  protected Checkbox cbA1;
  protected Checkbox cbA2;
  
  protected Checkbox cbCP0 = null;
  protected Checkbox cbCP1 = null;
  protected Checkbox cbCP2 = null;
  protected Checkbox cbCPok = null;
  
  protected Checkbox cbE0 = null;
  protected Checkbox cbE1 = null;
  protected Checkbox cbOvl = null;
  
  protected Label lblID;
  protected Label lblTemp;
  protected Label lblMAC;
  
  protected Socket sock;
  protected BufferedOutputStream outStream;
  protected BufferedInputStream inStream;
  
  protected Image img;
  /**
   * One byte per pixel of x*y, replaced by prepareImage. Its own monitor guards each copy into img
   * and each draw.
   */
  protected byte[] imgData;
  
  protected Image buffer;
  
  protected ReaderThread readerThread;
  protected InputThread inputThread;
  protected CPThread cpThread;
  
  protected int x;      // image width
  protected int y;      // image height
  /**
   * e through f hold the exposure, gain, trigger, trigger delay, illumination, timeout and
   * frequency index, sent in getImage in the order declared.
   */
  protected int e;
  protected int g;
  protected int trig;
  protected int td;
  protected int illum;
  protected int to;
  protected int f;

  protected int color;
  /**
   * Sensor width reported by the camera. initLayout tests it against 640, 752 and 1280.
   */
  protected int geom;
  
  // Slides-Options
  public int             sd;
  public int             sT;
  
  public Object repaintCountSync;
  /**
   * Decremented by paint under repaintCountSync and never below zero.
   */
  public int            repaintCount = 0;
  
  private int maxImgLen;
  private Image imgLogo;
  /**
   * Counts paints between calls to System.gc.
   */
  private int cnt;
}
