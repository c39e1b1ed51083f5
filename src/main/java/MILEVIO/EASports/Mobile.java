/*
 * Supplies the host's canvas as a VectorBuffer built on the host display, and hands each lifecycle
 * call straight on to AppHost.
 */
package MILEVIO.EASports;

import unnamed.AppHost;
import unnamed.BaseCanvas;
import unnamed.VectorBuffer;

public class Mobile extends AppHost {

  public final BaseCanvas createCanvas()
  {
    return new VectorBuffer(this, super.display);
  }

  public final void startApp()
  {
      super.startApp();
  }

  public final void destroyApp(boolean okToQuit)
  {
      super.destroyApp(okToQuit);
  }

  	public final void pauseApp()
	{
	    super.pauseApp();
	}

  public final void launchUrl(String url)
  {
    try
		{
      platformRequest(url);
      // The app is torn down only if platformRequest returns without throwing.
      destroyApp(true);
		} 
		catch (Exception e)
		{
      e.printStackTrace();
		}
  }

}
