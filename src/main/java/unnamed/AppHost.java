/*
 * Runs the MIDlet lifecycle around one canvas that subclasses supply through createCanvas. The
 * first startApp gets the display, then creates, shows and starts the canvas; each start after
 * that asks it to resume, and pauseApp asks it to pause. A throw from start records an error and
 * exits. destroyApp quits and syncs the canvas, alerts any recorded error, drops the canvas and
 * notifies the platform.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppHost extends MIDlet {
  public Display display;
  public BaseCanvas canvas;
  public int errorCode;
  public String errorMessage;

  public AppHost()
  {
    errorCode = 0;
    errorMessage = "";
    System.out.println("vBaseMIDlet::ctor()");
  }

  public BaseCanvas createCanvas()
  {
      return null;
  }

  public void startApp()
  {
    System.out.println("vBaseMIDlet::startApp");
    // Set-up runs only once, since display stays set after the first start.
    if(display == null)
    {
      display = Display.getDisplay(this);
      canvas = createCanvas();
      display.setCurrent(canvas);
      try
      {
        canvas.start();
      }
      catch(OutOfMemoryError error)
      {
        System.out.println((new StringBuffer()).append("Error during onStart()\n").append(error.getMessage()).toString());
        error.printStackTrace();
        // Out of memory gives code 2 and any other throwable gives 1; destroyApp turns a nonzero
        // code into an error alert.
        errorCode = 2;
        errorMessage = error.toString();
        exitApp();
      }
      catch(Throwable e)
      {
        System.out.println((new StringBuffer()).append("Error during onStart()\n").append(e.getMessage()).toString());
        e.printStackTrace();
        errorCode = 1;
        errorMessage = e.toString();
        exitApp();
      }
    }
    if(canvas != null)
      canvas.requestResume();
  }

  public void pauseApp()
  {
    if(canvas != null)
      canvas.requestPause();
  }

  public void destroyApp(boolean okToQuit) 
  { 
    System.out.println("vBaseMIDlet::destroyApp");
    if(canvas != null)
    {
      canvas.quit();
      try
      {
        canvas.sync();
        if(errorCode != 0)
          canvas.showAlert(AlertType.ERROR, (new StringBuffer()).append("Error ").append(errorCode).toString(), errorMessage, 5000);
      }
      catch(IOException e)
      {
        System.out.println((new StringBuffer()).append("m_canvas.onStop -- ERROR :: ").append(e.toString()).toString());
      }
      finally
      {
        // Cleared even when sync throws, so pauseApp and the resume at the end of startApp then
        // skip the canvas, including right after a failed start.
        canvas = null;
      }
    }
    System.out.println("destroyApp::notifyDestroyed()");
    notifyDestroyed();
  }

  public final void exitApp()
  {
    destroyApp(false);
    if(canvas != null)
      canvas.quit();
  }

}
