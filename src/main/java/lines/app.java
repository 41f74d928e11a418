/*
 * Publishes the MIDlet, its Display and a new main canvas in static fields that other screens use,
 * then shows that canvas.
 */
package lines;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class app extends MIDlet
{
    /** 自分自身 */
    static MIDlet midlet;
    /** デバイスのディスプレイ */
    static Display display;
    /** メインになるCanvas */
    static canvas cv;
    /** ハイスコアの数 */
    static int NHighScores = 9;

    public void startApp()
    {
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // cv stays set; only the MIDlet and Display references are cleared.
        midlet = null;
        display = null;
    }

    public app()
    {
        midlet = this;
        display = Display.getDisplay(this);
        cv = new canvas();
        Display.getDisplay(this).setCurrent(cv);
    }
}
