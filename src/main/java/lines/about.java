/*
 * Shows a version screen. Each paint draws a title, the MIDlet-Version property read through
 * app.midlet and fixed credit lines into an offscreen image, then copies that image to the screen
 * in one step. Choosing OK switches the display back to the shared main canvas app.cv.
 */
package lines;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * バージョン情報画面
 */
final class about extends Canvas implements CommandListener
{
    /** オフスクリーンイメージ */
    private Image imgOff;
    /** オフスクリーンイメージに対するグラフィックス */
    private Graphics graOff;

    about()
    {
        Command c;
        
        c = new Command("OK", Command.SCREEN, 0);
        addCommand(c);
        
        setCommandListener(this);
    }

    /**
     * 再描画。ダブルバッファリング（の手作り）でちらつきを抑制
     */
    protected void paint(Graphics g)
    {
        //オフスクリーンイメージ作成
        if(imgOff == null || imgOff.getHeight() != getHeight())
        {
            // The buffer is rebuilt only when it is missing or the canvas height has changed, so
            // later repaints reuse one image.
            imgOff = Image.createImage(getWidth(), getHeight());
            graOff = imgOff.getGraphics();
        }

        Font f = Font.getFont(
            Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN,
            Font.SIZE_LARGE
        );
        graOff.setFont(f);
        String str = "LinesSA";
        // Centers the large title by halving the width left over after the text.
        int x = (imgOff.getWidth() - f.stringWidth(str)) / 2;
        // Places a block of about 100 pixels near the vertical center; on a 200-pixel-high canvas
        // the title top is at y = 50.
        int y = (imgOff.getHeight() - 100) / 2;
        graOff.setColor(0x000000);
        graOff.drawString(
            str,
            x,
            y,
            Graphics.LEFT | Graphics.TOP
        );
        // Each line moves y down by the current font height plus a fixed gap, so the spacing
        // follows the device's fonts.
        y += f.getHeight() + 20;

        f = Font.getDefaultFont();
        graOff.setFont(f);
        x = imgOff.getWidth() / 2;
        graOff.drawString(
            "バージョン " + app.midlet.getAppProperty("MIDlet-Version"),
            x,
            y,
            Graphics.HCENTER | Graphics.TOP
        );
        y += f.getHeight() + 10;

        graOff.drawString(
            "Copyright(c)2005-2006",
            x,
            y,
            Graphics.HCENTER | Graphics.TOP
        );
        y += f.getHeight() + 4;

        graOff.drawString(
            "devname",
            x,
            y,
            Graphics.HCENTER | Graphics.TOP
        );
        y += f.getHeight() + 4;

        graOff.drawString(
            "devname@mail.example",
            x,
            y,
            Graphics.HCENTER | Graphics.TOP
        );
        y += f.getHeight() + 10;

        graOff.drawString(
            "フリーウェア",
            x,
            y,
            Graphics.HCENTER | Graphics.TOP
        );
        g.drawImage(imgOff, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * コマンド選択時の動作
     */
    public void commandAction(Command c, Displayable displayable) {
        // Every command leads back to the main canvas, since OK is the only command added.
        Display.getDisplay(app.midlet).setCurrent(app.cv);
    }
}
