/*
 * Draws the high-score table from the HiScores record store into an off-screen image on every
 * paint. It highlights the row given as rank and, when rank is 1, shows a one-time prompt to
 * register online. It also remembers the highest stored score, which the registration command
 * passes to regrecord; the clear command deletes the store and repaints.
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
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class sccanvas extends Canvas implements CommandListener {
	private Image	imgOff;
	private Graphics graOff;
	/**
	 * Highest score seen in the last paint, or -1 when the store is empty; it is reset at the
	 * start of each paint.
	 */
	private int	intTop=-1;
	private int rank;
	private boolean showMessage=false;
	sccanvas(int r) {		//コンストラクタ
		rank=r;
		if(rank==1) showMessage=true;
		Command cmOK=new Command("OK",Command.SCREEN,0);
		Command cmRegist=new Command("ランキング登録",Command.SCREEN,0);
		Command cmClear=new Command("クリア",Command.SCREEN,0);
		addCommand(cmOK);
		addCommand(cmRegist);
		addCommand(cmClear);
		this.setCommandListener(this);
	}
	protected void paint(Graphics g) {
		// The buffer is recreated when missing or when the canvas height has changed, so it covers
		// the full screen height.
		if(imgOff==null || imgOff.getHeight()!=getHeight()) {
			imgOff=Image.createImage(getWidth(),getHeight());
			graOff=imgOff.getGraphics();
		}
		graOff.setColor(255,255,255);
		graOff.fillRect(0,0,imgOff.getWidth(),imgOff.getHeight());

		Font f=Font.getDefaultFont();
			
		// The header bar is one font line plus 2 pixels tall; the column headings sit on the next
		// line with a rule under them.
		int y=f.getHeight()+2;

		graOff.setColor(100, 100, 100);
		graOff.fillRect(0,0,imgOff.getWidth(),y);
		graOff.setColor(255,255,255);
		graOff.drawString("ハイスコア",imgOff.getWidth()/2,1,Graphics.TOP|Graphics.HCENTER);
		
		y=y+f.getHeight()+1;

		graOff.setColor(0,0,0);
		// Rank numbers are right-aligned to the width of "00.", so two-digit ranks line up and
		// names start 4 pixels after them.
		int wNo=f.stringWidth("00.");
		int wScore=imgOff.getWidth()-f.stringWidth("0000000");
		graOff.setFont(f);
		graOff.drawString("名前",wNo+4,y-1,Graphics.BOTTOM|Graphics.LEFT);
		graOff.drawString("得点",imgOff.getWidth()-4,y-1,Graphics.BOTTOM|Graphics.RIGHT);
		graOff.drawLine(0,y-1,imgOff.getWidth(),y-1);
		RecordStore rs=null;
		RecordEnumeration re=null;
		HiScoreComparator rc=null;
		byte[] record=null;
		intTop=-1;
		try {
			rs=RecordStore.openRecordStore("HiScores",true);
			int n=0;
			if(rs.getNumRecords()>0) {
				rc=new HiScoreComparator();
				// Records arrive in the order HiScoreComparator defines, and row n is shown as
				// rank n+1.
				re=rs.enumerateRecords(null,rc,true);
				if(!re.hasNextElement()) {
					return;
				}
				record=re.nextRecord();
				while(record!=null) {
					String sData=new String(record);
					int pos=sData.indexOf(",");
					int Sc=Integer.parseInt(sData.substring(0,pos));
					if(intTop<Sc) intTop=Sc;
					String Name=sData.substring(pos+1);
					// The row matching the passed rank is drawn in blue; -1 matches no row.
					if(n+1==rank) {
						graOff.setColor(0,0,255);
					} else {
						graOff.setColor(0,0,0);
					}
					graOff.drawString(Integer.toString(n+1)+".",wNo,y,Graphics.TOP|Graphics.RIGHT);
					graOff.drawString(Name,wNo+4,y,Graphics.TOP|Graphics.LEFT);
					graOff.drawString(Integer.toString(Sc),imgOff.getWidth()-4,y,Graphics.TOP|Graphics.RIGHT);
					y=y+f.getHeight()+4;
					record=re.nextRecord();
					n++;
				}
			}
			rs.closeRecordStore();
		} catch(Exception e) {
			try{
				if(rs!=null) rs.closeRecordStore();
			} catch(Exception e2){}
		}
		// showMessage is cleared after drawing, so the prompt shows on the first paint only and
		// any key press, which repaints, removes it.
		if(showMessage) {
			Font fs=Font.getFont(f.getFace(),Font.STYLE_BOLD,Font.SIZE_SMALL);
			int sh=f.getHeight()+5;
			y=(imgOff.getHeight()-sh*2)/2;
			int x=imgOff.getWidth()/2;
			int sw=f.stringWidth("ランキング登録コマンドで")+20;
			graOff.setColor(200,200,200);
			graOff.fillRect((imgOff.getWidth()-sw)/2,y,sw,sh*4+20);
			graOff.setColor(100,100,100);
			graOff.drawRect((imgOff.getWidth()-sw)/2,y,sw,sh*4+20);
			graOff.setColor(0,0,0);
			graOff.setFont(f);
			graOff.drawString("ハイスコア更新!!",x,y+10,Graphics.TOP|Graphics.HCENTER);
			graOff.drawString("ランキング登録コマンドで",x,y+10+sh,Graphics.TOP|Graphics.HCENTER);
			graOff.drawString("全国ランキングに登録を!!",x,y+10+sh*2,Graphics.TOP|Graphics.HCENTER);
			graOff.setFont(fs);
			graOff.setColor(100,0,0);
			graOff.drawString("(パケット代がかかります)",x,y+10+sh*3,Graphics.TOP|Graphics.HCENTER);
			showMessage=false;
		}
			
		g.drawImage(imgOff,0,0,Graphics.TOP|Graphics.LEFT);
	}
	private void ClearHiScores() {
		RecordStore rs=null;
		try {
			rs=RecordStore.openRecordStore("HiScores",false);
			int num=rs.getNumRecords();
			rs.closeRecordStore();
			// The store must be closed before deleteRecordStore, which fails on an open store; a
			// missing store throws at open and is ignored.
			if(num>0) RecordStore.deleteRecordStore("HiScores");
		} catch(Exception eload) {
			try {
				if(rs!=null) rs.closeRecordStore();
			} catch(Exception eclose){}
		}
	}
	public void commandAction(Command c,Displayable s) {
		if(c.getLabel().equals("クリア")) {
			ClearHiScores();
			repaint();
		} else if(c.getLabel().equals("ランキング登録")) {
			// intTop comes from the last paint, so the submitted score is the top stored score,
			// not necessarily the one just played.
			Display.getDisplay(app.midlet).setCurrent(new regrecord(intTop));
		} else {
			Display.getDisplay(app.midlet).setCurrent(app.cv);
		}
	}
	protected void keyPressed(int keyCode) {
		repaint();
	}
}
