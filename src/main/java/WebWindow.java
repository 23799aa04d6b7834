/*
 * Shows a grid of camera tiles in an applet, drawn into one offscreen image and copied to the
 * screen. init reads the page parameters, builds the tiles with setLayout and sizes the per-camera
 * state. start then reads the host's camera count and its enable and permit masks over HTTP from
 * the codebase host, and starts the polling thread and the per-tile ImageReload threads. The
 * polling thread asks each tile's ImageReload for a frame every 20 ms, while ShowCameraJPG,
 * ShowCameraConnectLost and MarkConnectionLost take in frames and failures and update the buffer
 * and counters. A popup menu remaps which camera each tile shows, and paint redraws placeholders
 * and borders, with myUpdateLayout holding off frame drawing and polling while the layout is
 * rebuilt or painted.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;

 public
   class WebWindow
    extends Applet
    implements Runnable,ActionListener
 {

   /**
    * Rebuilt on each popup trigger; its items route back to actionPerformed through the listener
    * added to each item.
    */
   private PopupMenu myPopupMenu;
   /**
    * Tile index under the last popup click, from WhichRect; focusLayout uses it as the tile to
    * swap into the main position.
    */
   private int myMouseFocusLoc;
   /**
    * Number of Shift steps since the last Reset; Reset sets it back to 0.
    */
   public int offset;  
   private long timeNow;
   private long timeLast;
   private long timeCalc;
   /**
    * True only when the last host status query in start parsed all five fields; the poll loop in
    * run does nothing until it is set.
    */
   private boolean myGetHostStatusReady;
     
   private boolean  myIsRunning;  
   private Thread   myThread;
   
   /**
    * Offscreen image the size of the applet; every tile, placeholder and frame is drawn here
    * through myGraphics and then copied to the screen in one drawImage.
    */
   Image         myWindowImage;
   Graphics      myGraphics;
   /**
    * Screen graphics taken by the poll thread in run; the single-tile path of ShowCameraJPG copies
    * the buffer through it directly instead of waiting for a repaint.
    */
   private Graphics    myRunGraph;      

   private Rectangle[]  myRectImage;
   private Image[]      myCameraJPG;
   /**
    * Per-camera count of reported failures, indexed by camera number; MarkConnectionLost raises it
    * and ResetConnectionLost clears it.
    */
   private int[]        myLostConnectionCounter;

   private String  myServerIP;
   private int     myServerPort;
   private int     myQuality;
   private int     myFrameRate;
   private int     myTimeOut;

   private int     myImageWidth;
   private int     myImageHeight;

   private String  myHostName;
   private String  myHostVersion;
   /**
    * Number of tiles on screen, from the CameraCount parameter, not the number of cameras on the
    * host.
    */
   private int     myCameraCount;
   /**
    * Number of cameras on the host: 16 until the status query in start replaces it. Tiles whose
    * camera index reaches this value are drawn as missing.
    */
   public int      myCameraTotal;

   /**
    * Whether each camera has delivered a frame since it was last reported lost; paint shows a
    * connecting placeholder while it is false. Null until init, which paint checks for.
    */
   private boolean[] myCameraConnectStatus;

   /**
    * Per-camera flags, 1 meaning on, decoded from the host's masks; init fills them with 1 so
    * every camera counts as on until the host reply says otherwise.
    */
   private int[]    myCameraEnable;
   private int[]    myCameraPermit;
      
   /**
    * One ImageReload per tile, with the same index as clsLayout; both are created together in
    * setLayout.
    */
   private ImageReload[] myClsReload;
   /**
    * Per-tile state: screen rectangle, the camera currently shown, the last frame received and a
    * dirty bit that makes the poll loop and ShowCameraJPG skip the tile.
    */
   private cLayout[]     clsLayout;

   /**
    * True while the layout is being rebuilt or paint is running; run stops polling and
    * ShowCameraJPG stops drawing in the grid layouts while it is set. Cleared at the end of paint
    * and of start.
    */
   private boolean  myUpdateLayout;

   private final String CommandHead  = "$";
   private final String CommandEnd   = "\r\n";
   private final String CmdHostStatus = "HSALL";
   private final String CmdHostName   = "H";
   private final String CmdCameraName = "N";

   private final String ReplyHead    = "@";
   private final String ReplySEP     = "\t";

   private final int INTERVAL        = 0;      

   /**
    * Becomes 1 once any camera's failure count passes 1000; only the constructor sets it to 0.
    * Read through Result.
    */
   public  int ConnectionLost;            
   /**
    * Shown as it stands in the status line with each frame rate update.
    */
   public String Audiono;
   
   
 /**
  * Stops the poll thread, then each tile's reload thread, and marks the applet idle so a later
  * setLayout finds nothing left to stop.
  */
 public void stop()
 {
       if (myThread != null) {
       myThread.stop();
       myThread = null;   
       }
       
       // The bound is the tile count, which matches the length of myClsReload built in setLayout.
       for ( int i = 0; i < myCameraCount; i++) myClsReload[i].myStopThread();           
       myIsRunning = false;       
 }
   
  /**
   * Defaults used until init reads the page parameters: one 320 by 240 tile and 16 cameras
   * assumed.
   */
  public WebWindow()
  {
    myGetHostStatusReady = false;

    myCameraTotal   = 16;
    myCameraCount  = 1;
    
    myIsRunning     = false;
    
    myGraphics      = null;
    myWindowImage   = null;

    myCameraJPG     = null;
    myRunGraph      = null;     
         
    myImageWidth    = 320;
    myImageHeight   = 240;
    myQuality       = 100;

    myThread        = null;
    myClsReload     = null;

    clsLayout      = null;
    ConnectionLost  = 0;

    myMouseFocusLoc = 0;
  }




  /**
   * Redraws every tile without a live frame as a coloured placeholder with a message, outlines
   * every existing camera's tile, and copies the whole buffer to g. Tiles showing a connected,
   * enabled and permitted camera are not filled here, so their latest frame survives a repaint.
   * myUpdateLayout is held true for the duration so frames arriving meanwhile are not drawn into
   * the grid mid-paint.
   */
  public void paint(Graphics g)
  {
    // IcedTea paints from setBackground in init, before the tiles and the buffer exist.
    if ( myCameraConnectStatus == null ) return;
    myUpdateLayout = true;
    for ( int i = 0; i < myCameraCount; i++)
        {
          // Tiles showing a camera beyond the number the host reports get a placeholder instead of
          // an image. This also keeps the later lookups into the per-camera arrays in range.
          if ( clsLayout[i].nCamIndex > myCameraTotal - 1 )
             {
               myGraphics.setColor(Color.black);
               myGraphics.fillRect ( clsLayout[i].rect.x, 
                                     clsLayout[i].rect.y,
                                     clsLayout[i].rect.width,
                                     clsLayout[i].rect.height
                                   );
               myGraphics.setColor(Color.yellow);
               myGraphics.drawString("Camera is not exist", 
                                     clsLayout[i].rect.x+20, clsLayout[i].rect.y+20
                                    );
             }
          else
          {
           // The checks go in order, so a camera that is both disabled and not permitted reads as
           // not enabled, and the connection state is only shown for cameras that pass both.
           if ( myCameraEnable[clsLayout[i].nCamIndex] != 1)
              {
                myGraphics.setColor(Color.black);
                myGraphics.fillRect ( clsLayout[i].rect.x, 
                                      clsLayout[i].rect.y,
                                      clsLayout[i].rect.width,
                                      clsLayout[i].rect.height
                                    );
                myGraphics.setColor(Color.yellow);
                myGraphics.drawString("Camera is not enable", 
                                      clsLayout[i].rect.x+20, clsLayout[i].rect.y+20
                                      );
              }
           else
           if ( myCameraPermit[clsLayout[i].nCamIndex] != 1)
              {
                myGraphics.setColor(Color.blue);
                myGraphics.fillRect ( clsLayout[i].rect.x, 
                                      clsLayout[i].rect.y,
                                      clsLayout[i].rect.width,
                                      clsLayout[i].rect.height
                                    );
                myGraphics.setColor(Color.white);
                myGraphics.drawString("Not allowed", 
                                      clsLayout[i].rect.x+20, clsLayout[i].rect.y+20
                                      );
              }
           else
           if ( myCameraConnectStatus[clsLayout[i].nCamIndex] == false)
              {
                myGraphics.setColor(Color.white);
                myGraphics.fillRect ( clsLayout[i].rect.x, 
                                      clsLayout[i].rect.y,
                                      clsLayout[i].rect.width,
                                      clsLayout[i].rect.height
                                    );
                myGraphics.setColor(Color.black);
                myGraphics.drawString("Camera" + (clsLayout[i].nCamIndex+1) + " Connectting...  ", 
                                      clsLayout[i].rect.x+20, clsLayout[i].rect.y+20
                                      );
              }
            
           // The outline lies exactly on the tile rectangle; frames are drawn one pixel inside it
           // so they leave it visible.
           myGraphics.setColor(Color.black);
           myGraphics.drawRect ( clsLayout[i].rect.x, 
                                 clsLayout[i].rect.y,
                                 clsLayout[i].rect.width,
                                 clsLayout[i].rect.height
                                 );
           }
        }

      // Copies the finished buffer in one call, so the screen never shows a half-drawn grid.
      g.drawImage(myWindowImage, 0, 0, this);
      // Clearing the dirty bits lets the poll loop and ShowCameraJPG resume on every tile.
      for ( int i = 0; i < myCameraCount; i++) clsLayout[i].bOPMenuDirtybit = false;
      myUpdateLayout = false;      
  }

  /**
   * On a popup trigger, finds the tile under the pointer and rebuilds the menu as Shift, Reset and
   * Audio, with Focus first except on tile 0 and, in the 10-tile layout, on tile 1. These events
   * arrive only because init enables the mouse event mask. Every event is then passed on to the
   * superclass.
   */
  public void processMouseEvent(MouseEvent e) 
  { 
    if (e.isPopupTrigger()) 
       { 
           // Kept for actionPerformed, which hands it to focusLayout if Focus is chosen.
           myMouseFocusLoc = WhichRect(myCameraCount, e.getX(), e.getY());         
           if ( myMouseFocusLoc != 0 && !(myCameraCount == 10 && myMouseFocusLoc == 1)) 
           {
               myPopupMenu.removeAll();
               MenuItem myMenuItem = new MenuItem("Focus");
               myMenuItem.addActionListener(this);
               myPopupMenu.add(myMenuItem);
               myMenuItem = new MenuItem("Shift");
               myMenuItem.addActionListener(this);
               myPopupMenu.add(myMenuItem);
               myMenuItem = new MenuItem("Reset");
               myMenuItem.addActionListener(this);
               myPopupMenu.add(myMenuItem);
               myMenuItem = new MenuItem("Audio");
               myMenuItem.addActionListener(this);
               myPopupMenu.add(myMenuItem);
               
               
           }
           else
           {
               myPopupMenu.removeAll();
           	   MenuItem myMenuItem = new MenuItem("Shift");
               myMenuItem.addActionListener(this);
               myPopupMenu.add(myMenuItem);
               myMenuItem = new MenuItem("Reset");
               myMenuItem.addActionListener(this);
               myPopupMenu.add(myMenuItem);
               myMenuItem = new MenuItem("Audio");
               myMenuItem.addActionListener(this);
               myPopupMenu.add(myMenuItem);
           }
           // Shown at the click position, relative to the component that received the event.
           myPopupMenu.show(e.getComponent(), e.getX(), e.getY()); 
       } 

    super.processMouseEvent(e); 
  } 


    /**
     * Takes a received frame for a tile: marks the camera connected, reports the frame rate in the
     * status bar, stores the image on the tile, draws it into the buffer and repaints that tile.
     * nLayoutIndex selects the tile and nCameraIndex names the camera the frame came from. Any
     * exception inside, such as an index beyond the arrays, is caught and shown in the status bar
     * rather than thrown to the caller.
     */
    public void ShowCameraJPG(int nLayoutIndex, Image CameraJPG, float fpsTime, int nCameraIndex)
   {  
    try
    {          
      myCameraConnectStatus[nCameraIndex] = true;
      String strCamera = "Camera"+(clsLayout[nLayoutIndex].nCamIndex+1);
      
     
      
      // A zero rate leaves the status line untouched; otherwise it shows the rate together with
      // Audiono and mediaFile.
      if ( fpsTime != 0)
      {
              
      getAppletContext().showStatus(strCamera + ": fps:" +fpsTime+"          Audio No:"+Audiono+"   File:"+mediaFile);
      
     
      }  
     
       
      // Stored before the check below, so the tile keeps this image even when it now shows another
      // camera.
      clsLayout[nLayoutIndex].img = CameraJPG;
    
      // The tile may have been remapped by Shift, Focus or Reset since the frame was requested.
      // Example: tile 2 asked for camera index 2, then Shift set its nCamIndex to 3; 3 differs
      // from 2, so the old frame is not drawn.
      if ( clsLayout[nLayoutIndex].nCamIndex != nCameraIndex) return;
         
    
     // With a single tile the frame is drawn and copied to the screen at once through myRunGraph,
     // without the dirty-bit and myUpdateLayout checks used for the grids.
     if (myCameraCount == 1 )
     {
          // Drawn one pixel inside the tile and one pixel smaller, leaving the outline from paint
          // visible; a 320 by 240 tile at 0,0 gets the frame at 1,1 sized 319 by 239.
          myGraphics.drawImage(CameraJPG, clsLayout[nLayoutIndex].rect.x+1, clsLayout[nLayoutIndex].rect.y+1, clsLayout[nLayoutIndex].rect.width-1, clsLayout[nLayoutIndex].rect.height-1, this); 
          myGraphics.setColor(Color.red);
          myGraphics.drawString(strCamera, clsLayout[nLayoutIndex].rect.x+20, clsLayout[nLayoutIndex].rect.y+20);
          myRunGraph.drawImage(myWindowImage, 0, 0, this);               
          return;
      }
     // Skips drawing while the tile is dirty or the layout is being rebuilt or painted; the frame
     // is still stored on the tile above.
     if (!clsLayout[nLayoutIndex].bOPMenuDirtybit && !myUpdateLayout)
        {
        if (CameraJPG != null )
           {
        	  
               myGraphics.drawImage(CameraJPG, clsLayout[nLayoutIndex].rect.x+1, clsLayout[nLayoutIndex].rect.y+1, clsLayout[nLayoutIndex].rect.width-1, clsLayout[nLayoutIndex].rect.height-1, this); 
                myGraphics.setColor(Color.red);
                myGraphics.drawString(strCamera, clsLayout[nLayoutIndex].rect.x+20, clsLayout[nLayoutIndex].rect.y+20);
                
           }
        else 
           {
                // A null image becomes a lost-image placeholder instead of being passed to
                // drawImage.
                myGraphics.setColor(Color.blue);
                myGraphics.fillRect ( clsLayout[nLayoutIndex].rect.x, 
                                      clsLayout[nLayoutIndex].rect.y,
                                      clsLayout[nLayoutIndex].rect.width,
                                      clsLayout[nLayoutIndex].rect.height
                                    );
               myGraphics.setColor(Color.white);
               myGraphics.drawString("Camera" + (clsLayout[nLayoutIndex].nCamIndex+1) + "Image Lost", 
                                     clsLayout[nLayoutIndex].rect.x+20, clsLayout[nLayoutIndex].rect.y+20
                                    );            
               
            }      
          
        // Repaints only the tile's area; update calls paint, which copies the buffer through a
        // Graphics clipped to that rectangle.
        repaint(clsLayout[nLayoutIndex].rect.x, clsLayout[nLayoutIndex].rect.y,
                clsLayout[nLayoutIndex].rect.width, clsLayout[nLayoutIndex].rect.height);      
       }  
         
    }
    catch ( Exception err)
    {
              getAppletContext().showStatus("Err:"+ err.toString() + " i:" + nLayoutIndex);
    }
  }


  public void destroy()
  {     
   }

   /**
    * Returns ConnectionLost: 1 once any camera's failure count has passed 1000, otherwise 0.
    */
   public int Result()
   {
     return ConnectionLost;
   }

   /**
    * Marks the camera as not connected and repaints its tile, so paint draws the connecting
    * placeholder there until ShowCameraJPG sets the flag again.
    */
   public void ShowCameraConnectLost(int nLayoutIndex, int nCameraIndex)
  {
      myCameraConnectStatus[nCameraIndex] = false;
      repaint(clsLayout[nLayoutIndex].rect.x, clsLayout[nLayoutIndex].rect.y,
              clsLayout[nLayoutIndex].rect.width, clsLayout[nLayoutIndex].rect.height);
  }

  /**
   * Moves each of the first nLayout tiles on to the next camera, wrapping at myCameraTotal.
   * Example with 16 cameras and 4 tiles showing 13, 14, 15 and 0: one shift makes them show 14,
   * 15, 0 and 1. Values outside 1 to 16, or a call before setLayout, change nothing.
   */
  public void shiftLayout(int nLayout)
  {            
    if(  1 <= nLayout && nLayout <= 16  )
    {
      if ( clsLayout != null )
      {
       for ( int i = 0; i < nLayout; i++)
       {
          clsLayout[i].nCamIndex = (clsLayout[i].nCamIndex+1) % myCameraTotal;
       }
      
       repaint();
      }

     }
   }

  /**
   * Dispatches on the item label, which must match the strings built in processMouseEvent: Shift
   * advances all tiles by one camera and counts the step in offset, Focus swaps the clicked tile
   * into the main position, Audio only sets bAudioEnable, and Reset puts tile i back on camera i
   * and zeroes offset. Each choice ends in a full repaint so the placeholders follow the new
   * mapping.
   */
  public void actionPerformed(ActionEvent e) 
  {     
    int i;
    String arg = e.getActionCommand(); 
    if ( arg.equals("Shift") )
    {       
       shiftLayout(myCameraCount);
       offset = offset + 1;
    }
    else if ( arg.equals("Focus") )
    {
        focusLayout(myCameraCount, myMouseFocusLoc);
    }
    else if ( arg.equals("Audio"))
    {
      bAudioEnable = true;
    }
    else if ( arg.equals("Reset") )
    {
       for ( i = 0; i < myCameraCount; i++) clsLayout[i].nCamIndex = i;
       offset = 0;
    }  
    repaint();
  }


  /**
   * Swaps the camera of tile nLoc with that of the main tile it belongs to. In layouts 6, 8 and 13
   * the main tile is 0 and any other tile index is accepted; layout 10 has two main tiles, with
   * small tiles 2, 3, 6 and 7 below tile 0 and 4, 5, 8 and 9 below tile 1. Other layouts, and
   * indices outside these sets, change nothing.
   */
  public void focusLayout(int nLayout, int nLoc)
  {
     int nTmpCamIndex;
     if(  1 <= nLayout && nLayout <= 16  )
     {
        if ( clsLayout != null )
        {
         switch ( nLayout)
         {
             case 6:
                    if ( 1 <= nLoc && nLoc <= 5 )
                    {
                      nTmpCamIndex = clsLayout[0].nCamIndex;
                      clsLayout[0].nCamIndex = clsLayout[nLoc].nCamIndex;
                      clsLayout[nLoc].nCamIndex= nTmpCamIndex;
                    }
                    repaint();       
                    break;
             case 8: if ( 1 <= nLoc && nLoc <= 7 )
                    {
                      nTmpCamIndex = clsLayout[0].nCamIndex;
                      clsLayout[0].nCamIndex = clsLayout[nLoc].nCamIndex;
                      clsLayout[nLoc].nCamIndex= nTmpCamIndex;
                    }
                    repaint();
                    break;
             // Holds off frame drawing during the swap; the repaint below leads to paint, which
             // clears the flag when it runs.
             case 10: myUpdateLayout = true;
                     // Example: tile 3 sits at x 240, below the left main tile, so it swaps with
                     // tile 0; tile 8 at x 480 is below tile 1 and swaps with that one.
                     if ( (nLoc == 2) || (nLoc == 3) || (nLoc == 6) || (nLoc == 7) )
                     {
                        nTmpCamIndex = clsLayout[0].nCamIndex;
                        clsLayout[0].nCamIndex = clsLayout[nLoc].nCamIndex;
                        clsLayout[nLoc].nCamIndex= nTmpCamIndex;
                     }
                     else if ( (nLoc == 4) || (nLoc == 5) || (nLoc == 8) || (nLoc == 9) )
                     {
                        nTmpCamIndex = clsLayout[1].nCamIndex;
                        clsLayout[1].nCamIndex = clsLayout[nLoc].nCamIndex;
                        clsLayout[nLoc].nCamIndex= nTmpCamIndex;
                     }
                     repaint();
                     break;
             case 13: myUpdateLayout = true;
                    if ( 1 <= nLoc && nLoc <= 12)
                    {
                      nTmpCamIndex = clsLayout[0].nCamIndex;
                      clsLayout[0].nCamIndex = clsLayout[nLoc].nCamIndex;
                      clsLayout[nLoc].nCamIndex= nTmpCamIndex;
                    }
                    repaint();
                    break;             
            default:
                   break;
           }            
          }

      }
  }

  /**
   * Skips the background clear that Component.update does before painting, so tiles do not flash
   * blank between frames.
   */
  public void update(Graphics g)
  {
    paint(g);
  }


  /**
   * Zeroes one camera's failure count; ConnectionLost stays as it is.
   */
  public void ResetConnectionLost(int index)
  {  
      myLostConnectionCounter[index] = 0;
  }


  /**
   * Takes the host and port of the applet's codebase, queries the host status, starts the poll
   * thread if none exists, and starts the reload thread for each tile position whose camera index
   * is enabled and permitted. Clears myUpdateLayout at the end so polling, held off since
   * setLayout, can begin.
   */
  public void start()
  {
     URL myURL = getCodeBase();

     myServerIP = myURL.getHost();
     myServerPort = myURL.getPort();
      
     getAppletContext().showStatus("Connect to " + myServerIP);
                             
    
     
     // A failed query leaves this false, so the poll loop idles, while the reload threads below
     // are still started for the positions the arrays allow.
     myGetHostStatusReady = bGetHostStatus();

     // A second start while the thread exists reuses it rather than starting another.
     if(myThread == null) {  myThread = new Thread(this);  myThread.start();  }

     for ( int i = 0; i< myCameraCount; i++)
     {
          // The bound test comes first so positions past the host's camera count never index the
          // mask arrays.
          if ( (i < myCameraTotal) &&
               (myCameraEnable[i] == 1) && (myCameraPermit[i] == 1) )
          {
            myClsReload[i].myStartThread();
          }
     }

    myUpdateLayout = false;
  }

  /**
   * Fetches lHostinfo.qry from the codebase host and parses its first line as five
   * semicolon-separated fields: host name, host version, camera count, enable mask and permit
   * mask. Returns true only when all five fields are present and parse and the count is above
   * zero; a read error, an empty reply, a missing field or a parse error returns false. A failure
   * after the count is read leaves the new count in place with any mask not yet decoded at 0.
   */
  private boolean bGetHostStatus()
  {
    String strRecvMsg;
    BufferedReader input = null;
    try
    {
        //  Build connection url to the server.
        URL url = new URL("http://" + myServerIP+":"+myServerPort+"/lHostinfo.qry");

         
        //  Open connection to server.
        input = new BufferedReader(new InputStreamReader(url.openStream()));
   
        //  Process response from server.               
        if ( (strRecvMsg = input.readLine()) != null )              
        {                
              StringTokenizer st = new StringTokenizer(strRecvMsg,";");
              try
              {  
                // Zeroed first, so a reply that fails before a valid count leaves no cameras, and
                // paint then shows every tile as not existing.
                myCameraTotal = 0;
                if (st.hasMoreTokens()) myHostName = st.nextToken().trim();
                if (st.hasMoreTokens()) myHostVersion = st.nextToken().trim();
                
                 
                
                if (st.hasMoreTokens())
                {
                    myCameraTotal = Integer.parseInt(st.nextToken().trim());
                    if ( myCameraTotal <= 0 ) return false;
                    // Fresh arrays start at 0, so a camera whose bit is never decoded counts as
                    // disabled and not permitted.
                    myCameraEnable = new int[myCameraTotal];
                    myCameraPermit = new int[myCameraTotal];
                }
                
                // Hex masks, one bit per camera starting at the lowest bit.
                if (st.hasMoreTokens())
                {
                    // Example with a count of 4: enable mask F gives 1, 1, 1, 1, and permit mask
                    // 5, binary 101 read from the lowest bit up, gives 1, 0, 1, 0.
                    long dCameraEnable = Long.parseLong(st.nextToken().trim(),16);
                    for ( int i = 0; i < myCameraTotal; i++)
                    {
                        // Each step takes the lowest remaining bit as camera i's flag, then halves
                        // the mask to bring the next bit down.
                        myCameraEnable[i] = (int)dCameraEnable % 2;
                        dCameraEnable = dCameraEnable / 2;
                        
                    }
                }
               
               
                if (st.hasMoreTokens())
                {
                    long dPermit = Long.parseLong(st.nextToken().trim(),16);
                    for (int i = 0; i < myCameraTotal; i++)
                    {
                        myCameraPermit[i] = (int)dPermit % 2;
                        dPermit = dPermit / 2;
                    }
                }
                else return false;

              }
              catch ( Exception err )
              {
                   err.printStackTrace();
                   return false;
              }
           }
           else return false;     
          
    }
    catch( IOException err)
    {
       getAppletContext().showStatus("Wait for Server Status in error :" + 
                                    err.toString()
                                    );      
       return false;
    }            
    finally 
    { 
     try 
     { 
       // Runs on every exit, the early returns included, so the stream is closed whether or not
       // parsing succeeded.
       if (input != null) input.close(); 
     } 
     catch (IOException err) 
      {  
         err.printStackTrace();
      }    
    }  
    return true;
  }  

  /**
   * Counts one more failure for a camera; when the count exceeds 1000, that is on the 1001st call
   * since its last reset, ConnectionLost becomes 1 and stays so.
   */
  public void MarkConnectionLost(int nCameraIndex)
  {                    
      myLostConnectionCounter[nCameraIndex]++;
      
      
      if (myLostConnectionCounter[nCameraIndex] > 1000 )
      {
            ConnectionLost = 1;         		                       
      }
  }

  /**
   * Poll loop: every 20 ms, once the host status is known and no layout change or paint is under
   * way, asks the reload object of each eligible tile for the frame of the camera that tile shows.
   * Eligibility tests position i against myCameraTotal and the mask arrays, the same test start
   * uses, and skips dirty tiles.
   */
  public void run()
  {
      // Taken here on the poll thread; ShowCameraJPG uses it for the single-tile path.
      myRunGraph = getGraphics();
      myIsRunning = true;
      while (true)
      {
        try
        {
             if(myGetHostStatusReady && !myUpdateLayout)
               {
                     for ( int i = 0; i< myCameraCount; i++)
                     {
                               
                        if ( (i < myCameraTotal) &&
                           (myCameraEnable[i] == 1) && (myCameraPermit[i] == 1) 
                           && 
                           (!clsLayout[i].bOPMenuDirtybit)
                          )
                           { 
                                myClsReload[i].GetImageYesNo(i,clsLayout[i].nCamIndex,true) ;
                           }
                      }
                
                 }
                // The sleep also runs while polling is held off, so the loop never spins without
                // pause.
                Thread.sleep(20);
              }
              catch ( InterruptedException err)
              {           	  
                 // An interrupt during the sleep stops the poll and reload threads.
                 stop();
                 getAppletContext().showStatus("Cam: all Stop");
              }           
       }       
   }


  /**
   * Reads the page parameters, builds the tiles and offscreen buffer, sizes the per-camera arrays
   * and installs the popup menu. Colours are six hex digits RRGGBB, defaulting to a white
   * background and black foreground; Quality is optional, while CameraCount, ImageWidth,
   * ImageHeight, FrameRate and TimeOut have no default here and must parse as integers.
   */
  public void  init()
  {
    int nR, nG, nB;
    
         
    String strBColor = getParameter("BColor");
    if ( strBColor == null) strBColor = "FFFFFF";
           	    	
           	    	
    // Each pair of hex digits becomes one channel: FF8000 gives red 255, green 128 and blue 0.
    nR = Integer.decode("0x" + strBColor.substring(0,2));
    nG = Integer.decode("0x" + strBColor.substring(2,4));
    nB = Integer.decode("0x" + strBColor.substring(4,6));
    setBackground(new Color(nR,nG,nB) );
      
    
    strBColor = getParameter("FColor");
    if ( strBColor == null) strBColor = "000000";
    nR = Integer.decode("0x" + strBColor.substring(0, 2));
    nG = Integer.decode("0x" + strBColor.substring(2, 4));
    nB = Integer.decode("0x" + strBColor.substring(4, 6));
    setForeground(new Color(nR,nG,nB) );   

    
    String strQuality = getParameter("Quality");
    if ( strQuality != null ) myQuality = Integer.parseInt(strQuality);

    myCameraCount   = Integer.parseInt(getParameter("CameraCount"));
    myImageWidth   = Integer.parseInt(getParameter("ImageWidth"));
    myImageHeight  = Integer.parseInt(getParameter("ImageHeight"));
    
   
    myFrameRate    = Integer.parseInt(getParameter("FrameRate"));
    myTimeOut      = Integer.parseInt(getParameter("TimeOut"));	
    
   
    
    // Runs before myCameraConnectStatus is created below, and paint takes that array being
    // non-null as the sign that the tiles and buffer exist.
    setLayout(myCameraCount, myImageWidth, myImageHeight);       

    // Sized to the whole applet, not to the layout; tile areas beyond the applet's size are not
    // visible.
    myWindowImage  = createImage(getSize().width, getSize().height);
    myGraphics     = myWindowImage.getGraphics();

    // Sized to the 16-camera default; start may replace the enable and permit arrays with ones
    // sized to the host's count.
    myCameraEnable     = new int[myCameraTotal];
    myCameraPermit     = new int[myCameraTotal];
    myLostConnectionCounter = new int[myCameraTotal];

    myCameraConnectStatus = new boolean[myCameraTotal];

    // All cameras start enabled, permitted and not connected, so paint shows connecting
    // placeholders until the first frames arrive.
    for ( int i = 0; i < myCameraTotal; i++ )
    {
        myCameraEnable[i] = 1;
        myCameraPermit[i] = 1;
        myCameraConnectStatus[i] = false;
    }

    myPopupMenu = new PopupMenu("OP");
    add(myPopupMenu);
    // No MouseListener is registered, so without this mask processMouseEvent would not receive
    // mouse events.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK); 

  }

  /**
   * Puts tile i back on camera i for the first nLayout tiles, repaints and runs start again, which
   * re-queries the host and restarts the threads. Values outside 1 to 16, or a call before
   * setLayout, change nothing.
   */
  public void resetLayout(int nLayout)
  {    
    if(  1 <= nLayout && nLayout <= 16  )
    {
       if ( clsLayout != null )
       {

         for ( int i = 0; i < nLayout; i++)  clsLayout[i].nCamIndex = i;

         repaint();

         start();            
       }
    }
  }


  /**
   * Rebuilds the tiles for nLayout positions, stopping running threads first. Each tile starts as
   * a 320 by 240 rectangle at 0,0 showing camera i, with its own ImageReload given the codebase
   * followed by Cam. The switch then places the tiles for the counts 1, 4, 6, 8, 9, 10, 13 and 16;
   * any other count leaves all tiles stacked at 0,0. Only layouts 1 and 4 use x and y.
   */
  public void setLayout(int nLayout, int x, int y)
  {
    if ( myIsRunning )
       stop();

    // Left true on return; polling and grid drawing stay off until start or paint clears it.
    myUpdateLayout = true;

	int i,j;

    clsLayout       = new cLayout[nLayout];
    myRectImage     = new Rectangle[nLayout];

    myClsReload     = new ImageReload[nLayout];
    myCameraJPG     = new Image[nLayout];

    for ( i = 0; i< nLayout; i++)
     {
        clsLayout[i] = new cLayout();
        // Default size; the layouts below overwrite it where their tiles differ.
        clsLayout[i].rect = new Rectangle(0, 0, 320, 240);
        clsLayout[i].nCamIndex = i;
        clsLayout[i].bOPMenuDirtybit = false;

        myClsReload[i] = new ImageReload();

        myClsReload[i].myInit( this, i,getCodeBase()+"Cam" );
        
     }

    switch(nLayout)
    {
        // Single tile sized by x and y, which init passes as ImageWidth and ImageHeight.
        case 1: clsLayout[0].rect.x = 0;
                clsLayout[0].rect.y = 0;
                clsLayout[0].rect.width = x;
                clsLayout[0].rect.height = y;
               break;
        // Two by two; x and y act as the spacing between cells, while each tile keeps the default
        // 320 by 240 size.
        case 4: clsLayout[0].rect.x = 0;
                clsLayout[0].rect.y = 0;
                clsLayout[1].rect.x = 0 + x;
                clsLayout[1].rect.y = 0;
                clsLayout[2].rect.x = 0;
                clsLayout[2].rect.y = 0 + y;
                clsLayout[3].rect.x = 0 + x;
                clsLayout[3].rect.y = 0 + y;
               break;
        // One 480 by 360 tile top-left, two 240 by 180 tiles down its right side and three along
        // the bottom, filling 720 by 540.
        case 6: clsLayout[0].rect.x = 0;
                clsLayout[0].rect.y = 0;
                clsLayout[0].rect.width = 2*240;
                clsLayout[0].rect.height = 2*180;
                clsLayout[1].rect.x = 0+2*240;
                clsLayout[1].rect.y = 0;
                clsLayout[1].rect.width = 240;
                clsLayout[1].rect.height = 180;
                clsLayout[2].rect.x = 0+2*240;
                clsLayout[2].rect.y = 0+180;
                clsLayout[2].rect.width = 240;
                clsLayout[2].rect.height = 180;
                clsLayout[3].rect.x = 0;
                clsLayout[3].rect.y = 0+2*180;
                clsLayout[3].rect.width = 240;
                clsLayout[3].rect.height = 180;
                clsLayout[4].rect.x = 0+240;
                clsLayout[4].rect.y = 0+2*180;
                clsLayout[4].rect.width = 240;
                clsLayout[4].rect.height = 180;
                clsLayout[5].rect.x = 0+2*240;
                clsLayout[5].rect.y = 0+2*180;
                clsLayout[5].rect.width = 240;
                clsLayout[5].rect.height = 180;
               break;
        // One 640 by 480 tile, three 213 by 160 tiles down the right at x 640 and four along the
        // bottom at y 480, so the grid spans 853 by 640.
        case 8: clsLayout[0].rect.x = 0;
                clsLayout[0].rect.y = 0;
                clsLayout[0].rect.width = 2*320;
                clsLayout[0].rect.height = 2*240;
                clsLayout[1].rect.x = 0+2*320;
                clsLayout[1].rect.y = 0;
                clsLayout[1].rect.width = 213;
                clsLayout[1].rect.height = 160;
                clsLayout[2].rect.x = 0+2*320;
                clsLayout[2].rect.y = 0+160;
                clsLayout[2].rect.width = 213;
                clsLayout[2].rect.height = 160;
                clsLayout[3].rect.x = 0+2*320;
                clsLayout[3].rect.y = 0+160*2;
                clsLayout[3].rect.width = 213;
                clsLayout[3].rect.height = 160;
                clsLayout[4].rect.x = 0;
                clsLayout[4].rect.y = 0+2*240;
                clsLayout[4].rect.width = 213;
                clsLayout[4].rect.height = 160;
                clsLayout[5].rect.x = 0+213;
                clsLayout[5].rect.y = 0+2*240;
                clsLayout[5].rect.width = 213;
                clsLayout[5].rect.height = 160;
                clsLayout[6].rect.x = 0+213*2;
                clsLayout[6].rect.y = 0+2*240;
                clsLayout[6].rect.width = 213;
                clsLayout[6].rect.height = 160;
                clsLayout[7].rect.x = 0+2*320;
                clsLayout[7].rect.y = 0+2*240;
                clsLayout[7].rect.width = 213;
                clsLayout[7].rect.height = 160;
               break;
        // Three by three grid of default 320 by 240 tiles, 960 by 720 in all.
        case 9:
                clsLayout[0].rect.x = 0;
                clsLayout[0].rect.y = 0;
                clsLayout[1].rect.x = 0+320;
                clsLayout[1].rect.y = 0;
                clsLayout[2].rect.x = 0+2*320;
                clsLayout[2].rect.y = 0;
                clsLayout[3].rect.x = 0;
                clsLayout[3].rect.y = 0+240;
                clsLayout[4].rect.x = 0+320;
                clsLayout[4].rect.y = 0+240;
                clsLayout[5].rect.x = 0+2*320;
                clsLayout[5].rect.y = 0+240;
                clsLayout[6].rect.x = 0;
                clsLayout[6].rect.y = 0+2*240;
                clsLayout[7].rect.x = 0+320;
                clsLayout[7].rect.y = 0+2*240;
                clsLayout[8].rect.x = 0+2*320;
                clsLayout[8].rect.y = 0+2*240;              
               break;
       // Two 480 by 360 tiles side by side on top, then two rows of four 240 by 180 tiles; tiles 0
       // and 1 are the two main tiles that focusLayout and the popup menu treat specially.
       case 10:
       
                  for (j = 2; j<nLayout; j++)
                  {
                  clsLayout[j].rect.width = 240;
                  clsLayout[j].rect.height = 180;
                  }
                  clsLayout[0].rect.x = 0;
                  clsLayout[0].rect.y = 0;
                  clsLayout[0].rect.width = 2*240;
                  clsLayout[0].rect.height = 2*180;
                  clsLayout[1].rect.x = 0+2*240;
                  clsLayout[1].rect.y = 0;
                  clsLayout[1].rect.width = 2*240;
                  clsLayout[1].rect.height = 2*180;
                  clsLayout[2].rect.x = 0;
                  clsLayout[2].rect.y = 0+2*180;
                  clsLayout[3].rect.x = 0+240;
                  clsLayout[3].rect.y = 0+2*180;
                  clsLayout[4].rect.x = 0+2*240;
                  clsLayout[4].rect.y = 0+2*180;
                  clsLayout[5].rect.x = 0+3*240;
                  clsLayout[5].rect.y = 0+2*180;
                  clsLayout[6].rect.x = 0;
                  clsLayout[6].rect.y = 0+3*180;
                  clsLayout[7].rect.x = 0+240;
                  clsLayout[7].rect.y = 0+3*180;
                  clsLayout[8].rect.x = 0+2*240;
                  clsLayout[8].rect.y = 0+3*180;
                  clsLayout[9].rect.x = 0+3*240;
                  clsLayout[9].rect.y = 0+3*180;
                  break;
       // One 480 by 360 tile top-left, four 240 by 180 tiles in a two by two block to its right,
       // then two rows of four below, filling 960 by 720.
       case 13:
               for (j = 1; j<nLayout; j++)
               {
                  clsLayout[j].rect.width = 240;
                  clsLayout[j].rect.height = 180;
               }
               clsLayout[0].rect.x = 0;
               clsLayout[0].rect.y = 0;
               clsLayout[0].rect.width = 2*240;
               clsLayout[0].rect.height = 2*180;
               clsLayout[1].rect.x = 0+2*240;
               clsLayout[1].rect.y = 0;
               clsLayout[2].rect.x = 0+3*240;
               clsLayout[2].rect.y = 0;
               clsLayout[3].rect.x = 0+2*240;
               clsLayout[3].rect.y = 0+180;
               clsLayout[4].rect.x = 0+3*240;
               clsLayout[4].rect.y = 0+180;
               clsLayout[5].rect.x = 0;
               clsLayout[5].rect.y = 0+2*180;
               clsLayout[6].rect.x = 0+240;
               clsLayout[6].rect.y = 0+2*180;
               clsLayout[7].rect.x = 0+2*240;
               clsLayout[7].rect.y = 0+2*180;
               clsLayout[8].rect.x = 0+3*240;
               clsLayout[8].rect.y = 0+2*180;
               clsLayout[9].rect.x = 0;
               clsLayout[9].rect.y = 0+3*180;
               clsLayout[10].rect.x = 0+240;
               clsLayout[10].rect.y = 0+3*180;
               clsLayout[11].rect.x = 0+2*240;
               clsLayout[11].rect.y = 0+3*180;
               clsLayout[12].rect.x = 0+3*240;
               clsLayout[12].rect.y = 0+3*180;
               break;
        // Four by four grid of 240 by 180 tiles, filling 960 by 720; with no main tile, Focus
        // changes nothing here.
        case 16:
                for (j = 0; j<nLayout; j++)
                {
                 clsLayout[j].rect.width = 240;
                 clsLayout[j].rect.height = 180;
                }
                clsLayout[0].rect.x = 0;
                clsLayout[0].rect.y = 0;
                clsLayout[1].rect.x = 0+240;
                clsLayout[1].rect.y = 0;
                clsLayout[2].rect.x = 0+2*240;
                clsLayout[2].rect.y = 0;
                clsLayout[3].rect.x = 0+3*240;
                clsLayout[3].rect.y = 0;
                clsLayout[4].rect.x = 0;
                clsLayout[4].rect.y = 0+180;
                clsLayout[5].rect.x = 0+240;
                clsLayout[5].rect.y = 0+180;
                clsLayout[6].rect.x = 0+2*240;
                clsLayout[6].rect.y = 0+180;
                clsLayout[7].rect.x = 0+3*240;
                clsLayout[7].rect.y = 0+180;
                clsLayout[8].rect.x = 0;
                clsLayout[8].rect.y = 0+2*180;
                clsLayout[9].rect.x = 0+240;
                clsLayout[9].rect.y = 0+2*180;
                clsLayout[10].rect.x = 0+2*240;
                clsLayout[10].rect.y = 0+2*180;
                clsLayout[11].rect.x = 0+3*240;
                clsLayout[11].rect.y = 0+2*180;
                clsLayout[12].rect.x = 0;
                clsLayout[12].rect.y = 0+3*180;
                clsLayout[13].rect.x = 0+240;
                clsLayout[13].rect.y = 0+3*180;
                clsLayout[14].rect.x = 0+2*240;
                clsLayout[14].rect.y = 0+3*180;
                clsLayout[15].rect.x = 0+3*240;
                clsLayout[15].rect.y = 0+3*180;
                break;

       default:
              break;

    }

  }

 /**
  * Returns the lowest-numbered of the first nLayout tiles whose rectangle holds the point, with
  * left and top edges inside and right and bottom edges outside, or -1 when none does. Example in
  * the 16-tile layout: point 500,200 lies in x 480 to 720 and y 180 to 360, which is tile 6. Where
  * tiles overlap, as in the stacked layouts, the lowest index wins.
  */
 public int WhichRect (int nLayout, int x, int y)
 {
    if ( nLayout < 1 && nLayout > 16 ) return -1;

    for (int i = 0; i < nLayout; i++)
    {
       if ( clsLayout[i].rect.x <= x && y >= clsLayout[i].rect.y &&
            x < clsLayout[i].rect.x+clsLayout[i].rect.width &&
            y < clsLayout[i].rect.y+clsLayout[i].rect.height
          ) return i;
    }

    return -1;
 }
 
 
     Component visualComponent = null;
     Component controlComponent = null;
    
     Component progressBar = null;
     boolean firstTime = true;
     long CachingSize = 0;
     Panel panel = null;
     int controlPanelHeight = 0;
     int videoWidth = 0;
     int videoHeight = 0;
     /**
      * Appended to the frame rate status line in ShowCameraJPG.
      */
     String mediaFile = null;
      URL urlaudio=null;
      /**
       * Set to true by the Audio menu item; nothing in this class sets it back.
       */
      public boolean bAudioEnable = false;
 }
