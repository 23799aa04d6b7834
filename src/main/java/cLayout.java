import java.awt.Image;
import java.awt.Rectangle;

/**
 * One tile of the view: where it is drawn, which camera it shows, whether a menu operation holds
 * it, and the last frame it was given.
 */
public class cLayout
{
	public Rectangle rect;
	public int       nCamIndex;
	public boolean   bOPMenuDirtybit;
	public Image     img;
}
