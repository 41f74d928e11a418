/*
 * Lets the player submit a score to an online ranking over HTTP GET, with name, private key and
 * comment fields that persist between visits in the RegParams record store. The register command
 * starts a thread that builds a URL-encoded query, reads the reply, maps its leading digit to a
 * status message and saves the fields. Closing returns to the high-score canvas.
 */
package lines;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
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

final class regrecord extends Form implements CommandListener {
	private Image	imgOff;
	private Graphics graOff;
	private TextField tfName;
	private TextField tfKey;
	private TextField tfComment;
	StringItem siRes;
	private int		Score;
	
	regrecord(int sc) {		//コンストラクタ
		super("ランキング登録");
		Command cmReg	=new Command("登録",Command.SCREEN,0);
		this.addCommand(cmReg);
		Command cmCancel=new Command("閉じる",Command.SCREEN,0);
		this.addCommand(cmCancel);
		
		this.setCommandListener(this);
		
		Score=sc;
		StringItem sitScore=new StringItem("スコア",Integer.toString(Score));
		this.append(sitScore);
		tfName=new TextField("登録ユーザ名","",30,TextField.ANY);
		this.append(tfName);
		tfKey=new TextField("ユーザ識別文字列(非公開)","",30,TextField.ANY);
		this.append(tfKey);
		tfComment=new TextField("コメント","",30,TextField.ANY);
		this.append(tfComment);
		siRes=new StringItem("ステータス","");
		this.append(siRes);
		
		LoadParams();
	}
	public void commandAction(Command c,Displayable s) {
		if(c.getLabel().equals("登録")) {
			//登録実行
			if(tfName.getString().length()>0 && tfKey.getString().length()>0) {
				// The HTTP exchange blocks, so it runs on its own thread instead of inside the
				// command callback, and its result goes to the status item.
				final Thread t=new Thread() {
					public void run() {
						siRes.setText(sendMessage());
					}
				};
				t.start();
			} else {
				siRes.setText("登録ユーザ名とユーザ識別文字列は必須項目です");
			}
		} else {
			//閉じる
			Display.getDisplay(app.midlet).setCurrent(new sccanvas(-1));
		}
	}
	
	//http通信に関する関数-------------------------------------------------------------------
	public static String encode(String in) {
		// Percent-encodes a string for the query. Letters, digits and . - * _ pass through and a
		// space becomes +. Any other character is converted to Shift_JIS bytes, each written as
		// %XY in uppercase hex.
		StringBuffer outBuf=new StringBuffer();
		for(int i=0;i<in.length();i++){
			char temp=in.charAt(i);
			if(('a'<=temp && temp<='z') || ('A'<=temp && temp<='Z') ||
				('0'<=temp && temp<='9') ||
				temp=='.' || temp=='-' || temp=='*' || temp=='_'){
				outBuf.append(temp);
			} else if(temp==' '){
				outBuf.append('+');
			} else {
				try {
					byte[] bytes=new String(new char[]{temp}).getBytes("SJIS");
					for(int j=0;j<bytes.length;j++){
						// The mask keeps the correct nibble even for negative bytes; for example,
						// byte 0x82 gives high 8 and low 2, written as %82.
						int high=(bytes[j]>>>4) & 0x0f;
						int low=(bytes[j]) & 0x0f;
						outBuf.append('%');
						outBuf.append(Integer.toString(high,16).toUpperCase());
						outBuf.append(Integer.toString(low,16).toUpperCase());
					}
				} catch(Exception e){
				}
			}
		}
		return outBuf.toString();
	}
	String sendMessage() {
		String res="";
		HttpConnection con=null;
		DataInputStream in=null;
		try {
			// Parameters s, p, l and c carry the score, name, key and comment.
			String message="s="+Integer.toString(Score)+
			"&p="+encode(tfName.getString())+"&l="+encode(tfKey.getString())+
			"&c="+encode(tfComment.getString());
			String url="http://ranking.example/php/reglinesw.php?"+message;
			siRes.setText("登録中...");
			con=(HttpConnection)Connector.open(url,Connector.READ);
			con.setRequestMethod(HttpConnection.GET);
			in=con.openDataInputStream();
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			int input;
			// Reads the body byte by byte until end of stream, then decodes it as Shift_JIS.
			while((input=in.read())!=-1){
				baos.write(input);
			}
			res=new String(baos.toByteArray(),"SJIS");
			in.close();
			con.close();
			//登録チェック
			if(res.startsWith("0")) {
				res="新規登録完了";
			} else if(res.startsWith("1")) {
				res="スコア更新完了";
			} else if(res.startsWith("2")) {
				res=res.substring(1);
			} else if(res.startsWith("9")) {
				res="エラー発生";
			} else {
				res="予期せぬエラー"+res;
			}
		} catch(Exception e) {
			try {
				if(in!=null) in.close();
				if(con!=null) con.close();
			} catch(Exception e2){}
			res="通信エラー";
		}
		// Runs after both success and failure, so the entered fields are kept even when sending
		// failed.
		SaveParams();
		return res;
	}
	//---------------------------------------------------------------------------------------
	//登録ユーザ名などのパラメタを読み込む
	private void LoadParams() {
		RecordStore rs=null;
		RecordEnumeration re=null;
		byte[] w=null;
		try{
			// Opened without create, so when nothing has been saved yet the open throws and the
			// fields keep their empty defaults.
			rs=RecordStore.openRecordStore("RegParams",false);
			int num=rs.getNumRecords();
			if(num==0) { rs.closeRecordStore(); return; }
			re=rs.enumerateRecords(null,null,true);
			if(!re.hasNextElement()) return;
			w=re.nextRecord();
			ByteArrayInputStream bais=new ByteArrayInputStream(w);
			DataInputStream in=new DataInputStream(bais);
			try {
				tfName.setString(in.readUTF());
				tfKey.setString(in.readUTF());
				tfComment.setString(in.readUTF());
			} catch(Exception e){};
			in.close();
			bais.close();
			rs.closeRecordStore();
		} catch(Exception e) {
			try {
				if(rs!=null) rs.closeRecordStore();
			} catch(Exception e2){}
		}
	}
	private void SaveParams() {
		RecordStore rs=null;
		boolean bSuccess=true;

		try{
			try {
				// Deleting the whole store first means it holds at most one record, which
				// LoadParams reads as the first element.
				RecordStore.deleteRecordStore("RegParams");
			} catch(Exception e){};
			rs=RecordStore.openRecordStore("RegParams",true);

			byte[] sdata=null;
			try {
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				DataOutputStream out=new DataOutputStream(baos);
				out.writeUTF(tfName.getString());
				out.writeUTF(tfKey.getString());
				out.writeUTF(tfComment.getString());
				sdata=baos.toByteArray();
				baos.close();
				out.close();
			} catch(Exception e){}
			rs.addRecord(sdata,0,sdata.length);
			rs.closeRecordStore();
		} catch(Exception e) {
			bSuccess=false;
			try {
				if(rs!=null) rs.closeRecordStore();
			} catch(Exception e2){}
		}
	}
}
