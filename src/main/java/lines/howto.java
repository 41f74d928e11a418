/*
 * Builds a static help form of six text paragraphs that explain how to play, with a single OK
 * command that returns the display to app.cv.
 */
package lines;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

final class howto extends Form implements CommandListener {
	howto() {
		super("遊び方");
		Command cmBack=new Command("OK",Command.SCREEN,0);
		this.addCommand(cmBack);
		// The form is its own listener, so OK is handled by commandAction below.
		this.setCommandListener(this);
		StringItem sitHow1=new StringItem("","LinesSAは同じ色のボールを縦横斜めに5個以上並べて消していくパズルゲームです。");
		this.append(sitHow1);
		StringItem sitHow2=new StringItem("","1. カーソールをボールの上に動かして選択します。");
		this.append(sitHow2);
		StringItem sitHow3=new StringItem("","2. 続いて他の同じ色のボールの横の空白にカーソールを移動して選択します。これで 1 のボールが 2 の場所に移動し、同じ色のボールが2つ並びます。縦横斜めのいずれかに5つ以上同じ色のボールが並ぶとボールが消え、得点になります。");
		this.append(sitHow3);
		StringItem sitHow4=new StringItem("","ただし、1で選択したボールが移動できるのは、縦横に連続して空白が続く範囲です。");
		this.append(sitHow4);
		StringItem sitHow5=new StringItem("","2 の時点で得点にならない（5つ揃っていない）場合は、新たに3つのボールが盤面に追加され、移動範囲が狭くなります。（ラッキーで色が揃うこともあります）");
		this.append(sitHow5);
		StringItem sitHow6=new StringItem("","盤面の空白がなくなったらゲームオーバーです。");
		this.append(sitHow6);
	}
	/**
	 * The command is not checked, since OK is the only one added.
	 */
	public void commandAction(Command c,Displayable s) {
		Display.getDisplay(app.midlet).setCurrent(app.cv);
	}
}
