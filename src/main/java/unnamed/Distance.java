/*
 * Shows a popup window that closes on any of three actions, with a short guard after it opens.
 * onActivate sets a start time 150 past the current BaseCanvas.getElapsedTime. A matching
 * handleKey after that time sets backPressed, and only then does a matching handleEvent remove the
 * window from its owner and dispose it. setPopupText fills three labels and lays the popup out
 * again.
 */
package unnamed;

import java.io.IOException;

public final class Distance extends Container
{
  private int startTime;
  
  private boolean backPressed;
  
  public Distance(BaseCanvas baseCanvas)
  {
    super(baseCanvas, Container.SINGLE);
    classId = 1004;
  }
  
  public final boolean handleKey(int code, int action) throws IOException
  {
    if(BaseCanvas.getElapsedTime() > startTime)
      switch(action)
      {
      case 524288: 
      case 134217728: 
      case 268435456: 
        backPressed = true;
        break;
      }
    return true;
  }
  
  public final boolean handleEvent(int code, int action) throws IOException
  {
    switch(action)
    {
    case 524288: 
    case 134217728: 
    case 268435456: 
      if(backPressed)
      {
        owner.removeWindow(this);
        dispose();
      }
      break;
    }
    return true;
  }
  
  public final void setPopupText(String textA, String textB, String textC) throws IOException
  {
    Container popup;
    LoadScreen labelA = (LoadScreen) (popup = (Container) findChild(-246695179)).findChild(127410583);
    LoadScreen labelB = (LoadScreen) popup.findChild(-1634635731);
    LoadScreen labelC = (LoadScreen) popup.findChild(-376028997);
    // These asserts only print, so execution goes on past a missing child.
    if(popup == null)
      System.out.println("VASSERT failed ::pPopup != null");
    if(labelA == null)
      System.out.println("VASSERT failed ::pLabelA != null");
    if(labelB == null)
      System.out.println("VASSERT failed ::pLabelB != null");
    if(labelC == null)
      System.out.println("VASSERT failed ::pLabelC != null");
    labelA.setText(textA, true);
    labelB.setText(textB, true);
    labelC.setText(textC, true);
    popup.pack();
    // The packed popup grows by 20 in each dimension before the child below is centred in it.
    popup.setSize(popup.getWidth() + 20, popup.getHeight() + 20);
    // Centring halves the leftover space: in a popup 200 wide, a child 120 wide goes to x 40.
    Body confirmPopup;
    (confirmPopup = (Container) popup.findChild(-1159027257)).setLocation(popup.getWidth() - confirmPopup.getWidth() >> 1, popup.getHeight() - confirmPopup.getHeight() >> 1);
    repaint();
  }
  
  public final void onActivate() throws IOException
  {
    super.onActivate();
    startTime = BaseCanvas.getElapsedTime() + 150;
  }
}
