/*
 * Asks for a player name after a game, merges the score into the HiScores record store and then
 * opens the high-score canvas with the rank reached. Stored records are read in comparator order
 * and deleted, then written back with the new entry placed among them, so the store is rebuilt on
 * each OK.
 */
package lines;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class newscore extends Form implements CommandListener {
	private Image	imgOff;
	private Graphics graOff;
	private TextField tfName;
	private int		Score;
	
	newscore(int sc) {		//コンストラクタ
		super("名前入力");
		Command cmEnd=new Command("OK",Command.SCREEN,0);
		this.addCommand(cmEnd);
		this.setCommandListener(this);
		
		Score=sc;
		StringItem sitScore=new StringItem("スコア",Integer.toString(Score));
		this.append(sitScore);
		tfName=new TextField("ユーザ名入力","owner",30,TextField.ANY);
		this.append(tfName);
	}
	public void commandAction(Command c,Displayable s) {
		// rank is 1-based, or -1 when the score did not enter the table; sccanvas highlights that
		// row.
		int rank=UpdateHiScores();
		
		Display.getDisplay(app.midlet).setCurrent(new sccanvas(rank));
	}
	private int UpdateHiScores() {
		RecordStore rs=null;
		RecordEnumeration re=null;
		HiScoreComparator rc=null;
		byte[] w=null;
		int rank=-1;
		try {
			rs=RecordStore.openRecordStore("HiScores",true);
			int nScore=rs.getNumRecords();
			int[] Sc=new int[nScore+1];
				// The extra slot holds -1 as a sentinel below any stored score, so a score lower
				// than every entry is still inserted at the end.
				Sc[nScore]=-1;
			String[] Name=new String[nScore];
			int n=0;
			if(nScore>0) {
				rc=new HiScoreComparator();
				re=rs.enumerateRecords(null,rc,false);
				while(re.hasNextElement()) {
					int id=re.nextRecordId();
					w=rs.getRecord(id);
					String sData=new String(w);
					int pos=sData.indexOf(",");
					Sc[n]=Integer.parseInt(sData.substring(0,pos));
					Name[n]=sData.substring(pos+1);
					rs.deleteRecord(id);
					n++;
				}
			}
			
			for(int index=0;index<app.NHighScores;index++) {
				// Example: stored 500 and 300, new 400. Index 0 rewrites 500. Index 1 inserts 400
				// as rank 2 and rewrites 300. Index 2 breaks. Score becomes -1, so it is never
				// inserted twice.
				if(Sc[index]<Score) {
				//新記録だったら
					rank=index+1;
					w=(Integer.toString(Score)+","+tfName.getString()).getBytes();
					rs.addRecord(w,0,w.length);
					Score=-1;
				}
				// The check comes before the old entry is rewritten, so when the table is full the
				// lowest old score is dropped.
				if(index>nScore-1 || rs.getNumRecords()==app.NHighScores) break;
				//元のデータがもうないか、表が埋まったら以降のデータは追加しない
				w=(Integer.toString(Sc[index])+","+Name[index]).getBytes();
				rs.addRecord(w,0,w.length);
			}
			rs.closeRecordStore();
		} catch(Exception e) {
			try {
				if(rs!=null) rs.closeRecordStore();
			} catch(Exception e2){}
		}
		return rank;
	}
}
