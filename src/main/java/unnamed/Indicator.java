package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A marker drawn on the court: the player it follows, its image, and whether it shows.
 */
public final class Indicator {
    public boolean visible;
    public Racer player;
    public Image image;
}
