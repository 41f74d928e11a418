/*
 * Implements a 9×9 color-lines game on an MIDP Canvas. The player selects a ball and moves it
 * along a path of empty cells. Any straight run of five or more same-colored balls through the
 * moved ball is removed for points; otherwise three new balls drop onto random empty cells. Board,
 * cursor, score and the next-color queue are static fields shared by every method, and NFree must
 * always equal the number of empty (-1) cells. Key, pointer and command events drive SelectAllowed
 * and SelectBall, which chain BuildMovesArray, MoveBall, CheckBalls and ThrowBalls. Drawing goes
 * through an off-screen image, the game in progress is saved to and loaded from one record store,
 * and a second store supplies the high-score threshold.
 */
package lines;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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
import javax.microedition.rms.RecordStoreNotFoundException;

final class canvas extends Canvas implements CommandListener {
	/**
	 * Indexes 0 to 6 are matched by identity in commandAction, so their order must stay in step
	 * with init.
	 */
	Command command[] = new Command[7];
	private static final int appSavedGameID = 0;
	private static final int appSavedGameVersion = 0;

	private static final int HighScoreNameLen = 21;

	private static final int MenuSize = 22;
	private static final int LabelSize = 32;

	private static final int NColors = 7;
	private static final int Rows = 9;
	private static final int Columns = 9;
	private static final int RemoveMin = 5;

	private static final int NThrow = 3;
	private static final int MaxScoreDigits = 5;
	private static final int MaxScoreDisplayed = 100000; // 10^MaxScoreDigits

	private static final int CellXSize = 50;
	private static final int CellYSize = 50;

	private static final int NCells = Rows * Columns;

	/**
	 * 9 × 50 + 1 = 451 pixels, so the closing grid line fits; pointer bounds and game-over
	 * centering use this width.
	 */
	private static final int Width = Columns * CellXSize + 1;
	private static final int Height = Rows * CellYSize + 1;

	/**
	 * Pixel origin of cell 0: a cell's left edge is 18 + column × 50 and its top edge is 60 + row
	 * × 50.
	 */
	private static final int LeftOffset = 18;
	private static final int TopOffset = 60;

	private static final int HighScoreY = 24;
	private static final int HighScoreX = 100;
	private static final int HighScoreWidth = 156;
	private static final int HighScoreSpace = 4;

	private Image ballImages[] = new Image[NColors];
	private Image bg;

	/**
	 * Bit flags; StatusShowNext (bit 1) is set in init and toggled by command[2] to show or hide
	 * the next-ball preview.
	 */
	private static int Status = 0;
	/**
	 * Score a finished game must strictly exceed to enter the table; it is -1 while the table has
	 * free slots.
	 */
	private static int MinHighScore = 0;

	private static int Selected = -1; // selected position (-1 if none)

	/**
	 * Line directions as index offsets: Columns is vertical, 1 horizontal, Columns+1 and
	 * Columns-1 the two diagonals. CheckDirection walks each one both ways.
	 */
	private static int[] direction = new int[] { Columns, 1, Columns + 1,
			Columns - 1 };

	/**
	 * Row-major cells, index = row × 9 + column; -1 means empty, otherwise a color index 0 to 6
	 * into ballImages.
	 */
	private static int[] Board = new int[NCells];
	/**
	 * Count of empty cells, kept in step by RemoveBall (+1), ThrowBalls (-1) and LoadData.
	 */
	private static int NFree = 0;

	private static int StatusShowNext = 1;

	private static int Score = 0;
	/**
	 * Queue of upcoming colors; slot 0 is the next one handed out by GetColor.
	 */
	private static int NextColor[] = new int[NThrow];
	private static int HScores[] = new int[app.NHighScores];

	private static Random rand = new Random();
	/**
	 * 41 is row 4, column 5 (zero-based).
	 */
	private static int CurPos = 41;
	/**
	 * False while a select key is being handled, so DrawCursor paints the ball 2 px lower instead
	 * of 2 px higher.
	 */
	private static boolean up = true;
	private Image imgOff;
	private Graphics graOff;
	private static boolean painting = false;
	/**
	 * 127 exceeds any path length on an 81-cell board, so a Moves entry still at this value marks
	 * an unreachable cell.
	 */
	final static int MovesMax = 64 * 2 - 1;


	canvas() {
		init();
	}


	/**
	 * ThrowBalls and MoveBall call delay, which calls serviceRepaints from inside paint; the
	 * painting flag makes those nested calls return at once instead of recursing.
	 */
	protected void paint(Graphics g) {
		// 描画中の再入を防ぐ
		if (painting) {
			return;
		}

		painting = true;

		// The buffer is rebuilt when the canvas height changes, for example after
		// setFullScreenMode takes effect.
		if (imgOff == null || imgOff.getHeight() != getHeight()) {
			imgOff = Image.createImage(getWidth(), getHeight());
			graOff = imgOff.getGraphics();
		}

		graOff.setColor(255, 255, 255);
		graOff.fillRect(0, 0, getWidth(), getHeight());

		// Board first, then cursor and selection, because DrawBall skips those two cells so they
		// can be drawn on top.
		DrawBoard();
		if (NFree > 0) {
			DrawCursor();
			DrawSelection();
		}

		// ちらつき防止制御(ダブルバッファリング対応)
		g.drawImage(imgOff, 0, 0, Graphics.LEFT | Graphics.TOP);

		painting = false;
	}


	protected void keyPressed(int keyCode) {
		boolean bRepaint = true;

		// [セレクトキー]キーが離された場合
		if (keyCode == 0) {
			super.keyPressed(keyCode);
			return;
		}

		// 数字キーはキーコードのまま、それ以外はゲームAPIに準ずるキーコードへ変換
		switch (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? keyCode : getGameAction(keyCode)) {

		// 上移動
		case UP:
		case KEY_NUM2:
			// Wraps vertically: UP from cell 3 (top row) gives 3 + 9 × 8 = 75, the same column in
			// the bottom row.
			if (CurPos > Columns - 1) {
				CurPos -= Columns;
			} else {
				CurPos += Columns * (Rows - 1);
			}
			break;

		// 左移動
		case LEFT:
		case KEY_NUM4:
			// Wraps within the row: LEFT from cell 18 (column 0) gives 18 + 8 = 26, column 8 of
			// the same row.
			if (CurPos % Columns > 0) {
				CurPos--;
			} else {
				CurPos += (Columns - 1);
			}
			break;

		// 右移動
		case RIGHT:
		case KEY_NUM6:
			if (CurPos % Columns < Columns - 1) {
				CurPos++;
			} else {
				CurPos -= (Columns - 1);
			}
			break;

		// 下移動
		case DOWN:
		case KEY_NUM8:
			// Cells 72 to 80 form the bottom row; DOWN from 75 gives 75 − 72 = 3.
			if (CurPos < NCells - Columns) {
				CurPos += Columns;
			} else {
				CurPos -= Columns * (Rows - 1);
			}
			break;

		// 選択／決定
		case FIRE:
		case KEY_NUM5:
			if (SelectAllowed(CurPos)) {
				// Set before SelectBall so any repaint during the move animation shows the cursor
				// ball pressed down.
				up = false;
				bRepaint = SelectBall(CurPos);
			}
			break;

		default:
			break;
		}

		// When SelectBall returns false no repaint is requested here and up stays false until a
		// later key repaints.
		if (bRepaint) {
			// 画面再描画
			repaint();
			up = true;
		}

		// ゲーム本体に制御を返す
		super.keyPressed(keyCode);
	}


	protected void keyRepeated(int keyCode) {
		// キーリピート時もkeyPressedと同様
		keyPressed(keyCode);
	}


	private void init() {
		command[0] = new Command("中断", Command.ITEM, 1);
		command[1] = new Command("新規", Command.ITEM, 1);
		command[2] = new Command("次のボールを表示/非表示", Command.ITEM, 1);
		command[3] = new Command("ハイスコア", Command.ITEM, 1);
		command[4] = new Command("全国ランキング参照(中断後)", Command.ITEM, 1);
		command[5] = new Command("遊び方", Command.ITEM, 1);
		command[6] = new Command("バージョン情報", Command.ITEM, 1);
		addCommand(command[0]);
		addCommand(command[1]);
		addCommand(command[2]);
		addCommand(command[3]);
		addCommand(command[4]);
		addCommand(command[5]);
		addCommand(command[6]);
		// メッセージの処理を自身で行う
		setCommandListener(this);

		try {
			// 背景画像の読み込み
			bg = Image.createImage("/res/bg.png");

			// ボール画像の読み込み
			for (int n = 0; n < NColors; n++) {
				ballImages[n] = Image.createImage("/res/b"
						+ Integer.toString(n + 1) + ".png");
			}
		} catch (Exception e) {
		}

		// InitBoard must run first: it sets NFree to 81, and LoadData only decrements NFree for
		// each occupied cell it reads.
		InitBoard();
		LoadData(); // いま遊んでいたデータがあれば読み込む
		InitHighScores();
		Status |= StatusShowNext;

		// フルスクリーンにする
		setFullScreenMode(true);
	}


	private void SetBoard(int n, int c) {
		Board[n] = c;
	}


	/**
	 * Loads up to NHighScores records in HiScoreComparator order, parses the digits before the
	 * first comma of each as a score, and takes the last slot as MinHighScore.
	 */
	private void InitHighScores() {
		for (int n = 0; n < app.NHighScores; n++) {
			HScores[n] = -1;
		}

		RecordStore rs = null;
		RecordEnumeration re = null;
		HiScoreComparator rc = null;
		byte[] w = null;

		try {
			// レコードストア（ハイ・スコア）をオープン、無ければ作る
			rs = RecordStore.openRecordStore("HiScores", true);

			int n = 0;

			// 既にスコアデータがあれば
			if (rs.getNumRecords() > 0) {
				// コンパレータ（スコア順にソートさせるため）を準備
				rc = new HiScoreComparator();

				// レコードの列挙（スコア順）
				re = rs.enumerateRecords(null, rc, true);

				String sData;
				int pos, Sc;
				while (re.hasNextElement()) {
					// レコードのデータをbyte列(byte[])で取得
					w = re.nextRecord();

					// byte列をStringにする
					sData = new String(w);

					// (カンマ)より前を取得しスコアとする
					// (Score + "," + id）になっているはず
					pos = sData.indexOf(",");

					// scoreは文字列なので、int型に戻す
					Sc = Integer.parseInt(sData.substring(0, pos));

					// 一応保存
					HScores[n] = Sc;
					n++;

					// Stops once every slot is filled; any further records are ignored.
					if (n > app.NHighScores - 1) {
						break;
					}
				}
			}

			// レコードストアを閉じる
			rs.closeRecordStore();

		} catch (Exception e) {
			try {
				// レコードストアを閉じる
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e2) {
			}
		}

		// If fewer records exist, this slot is still -1, so any score of 0 or more qualifies.
		MinHighScore = HScores[app.NHighScores - 1];
	}


	/**
	 * The comparison is strict: with a minimum of 120, a score of 120 does not qualify.
	 */
	static boolean GotHighScore(int score) {
		return score > MinHighScore;
	}


	private void InitColors() {
		// ボールの色をランダムに選択
		for (int i = 0; i < NThrow; i++) {
			// The unsigned shift clears the sign bit, so the remainder is always in 0 to 6.
			NextColor[i] = (rand.nextInt() >>> 1) % NColors;
		}
	}


	/**
	 * Shifts the queue left and refills the last slot; [2,5,1] returns 2 and becomes [5,1,new].
	 */
	static int GetColor() {
		int c = NextColor[0];
		for (int i = 0; i < NThrow - 1; i++) {
			NextColor[i] = NextColor[i + 1];
		}
		NextColor[NThrow - 1] = (rand.nextInt() >>> 1) % NColors;
		return c;
	}


	private void DrawScore() {
		String msg = "Score:";
		// Reduces the stored Score itself, not only the shown text: 123456 becomes 23456.
		Score = Score % MaxScoreDisplayed;
		msg += Score;

		graOff.setColor(0, 0, 0);
		graOff.drawString(msg , 16, 520,
				Graphics.LEFT|Graphics.TOP);

		return;
	}


	private void DrawCursor() {
		int pos = CurPos;
		// Cell 41 gives x = 18 + 5 × 50 = 268 and y = 60 + 4 × 50 = 260; the 49 × 49 outline sits
		// inside the cell.
		int x = LeftOffset + pos % Columns * CellXSize;
		int y = TopOffset + pos / Columns * CellYSize;
		int w = CellXSize - 1;
		int h = CellYSize - 1;
		graOff.setColor(0, 0, 0);
		graOff.drawRect(x, y, w, h);

		// ボールの表示
		if (Board[pos] > -1 && Selected != pos) {
			// The selected cell is skipped here because DrawSelection draws it with its own
			// highlight.
			x = LeftOffset + pos % Columns * CellXSize + 2;

			// ちょっと飛び出してる感じ
			if (up) {
				y = TopOffset + pos / Columns * CellYSize - 2;
			} else {
				y = TopOffset + pos / Columns * CellYSize + 2;
			}

			graOff.drawImage(ballImages[Board[pos]], x, y,
					Graphics.LEFT|Graphics.TOP);
		}
	}


	private void DrawSelection() {
		int pos = Selected;
		if (pos < 0) {
			return;
		}

		// Red outline 1 px inside the cell with a pale fill, then the ball at the normal +2
		// offset.
		int x = LeftOffset + pos % Columns * CellXSize + 1;
		int y = TopOffset + pos / Columns * CellYSize + 1;
		graOff.setColor(255, 0, 0);
		graOff.drawRect(x, y, CellXSize - 3, CellYSize - 3);
		graOff.setColor(230, 230, 200);
		graOff.fillRect(x + 1, y + 1, CellXSize - 4, CellYSize - 4);

		// ボールの表示
		if (Board[pos] > -1) {
			x = LeftOffset + pos % Columns * CellXSize + 2;
			y = TopOffset + pos / Columns * CellYSize + 2;
			graOff.drawImage(ballImages[Board[pos]], x, y,
					Graphics.LEFT|Graphics.TOP);
		}
	}


	private void DrawBall(int pos) {
		// カーソルが重なっている場所やSelectedの場所は、後から再描画される
		// ので表示しない(ゲームオーバー時は表示)
		if (pos == CurPos && NFree > 0) {
			return;
		}
		if (pos == Selected && NFree > 0) {
			return;
		}

		int x = LeftOffset + pos % Columns * CellXSize + 2;
		int y = TopOffset + pos / Columns * CellYSize + 2;
		graOff.drawImage(ballImages[Board[pos]], x, y, Graphics.LEFT|Graphics.TOP);
	}


	private void DrawTopBall(int c, int x, int y) {
		graOff.drawImage(ballImages[c], x, y, Graphics.LEFT|Graphics.TOP);
	}


	private void DrawFrame() {
		graOff.drawImage(bg, 0, 0, Graphics.LEFT|Graphics.TOP);
	}


	private void DrawTopBalls() {
		for (int i = 0; i < NThrow; i++) {
			// Preview balls sit at x = 170, 220 and 270, y = 8.
			DrawTopBall(NextColor[i], 170 + i * CellXSize, 8);
		}
	}


	private void ReDrawStatus() {
		int x = LabelSize;
		int y = 0;
		int w = Width + 1;
		int h = 21;

		DrawScore();

		if ((Status & StatusShowNext) > 0) {
			DrawTopBalls();
		}

		// Game over: a rounded box 10 px wider than the text on each side, 21 px high at y = 220.
		if (NFree <= 0) {
			Font f = Font.getDefaultFont();
			w = 10 + f.stringWidth("ゲームオーバー") + 10;
			y = 220;
			// Centered on the 451-pixel board width, not the screen width.
			x = (Width - w) / 2;
			graOff.setColor(255, 255, 255);
			graOff.fillRoundRect(x, y, w, h, 10, 10);

			graOff.setColor(0, 0, 0);
			graOff.drawRoundRect(x, y, w, h, 10, 10);
			
			graOff.drawString("ゲームオーバー", x + 10, y + 4, Graphics.LEFT|Graphics.TOP);
		}

	}


	/**
	 * Path distances from the last cell passed to BuildMovesArray: -1 for an occupied cell,
	 * MovesMax for an unreached empty cell.
	 */
	static int[] Moves = new int[NCells];


	/**
	 * Breadth-first search by repeated full scans: each pass finds cells at distance d and lowers
	 * their four neighbours to d + 1, stopping after a pass that finds none.
	 */
	private void BuildMovesArray(int pos) {
		int d;
		int found = 1;

		for (int i = 0; i < NCells; i++) {
			// Occupied cells hold -1, which is never greater than d + 1, so paths never pass
			// through them.
			Moves[i] = (Board[i] >= 0 ? -1 : MovesMax);
		}
		// The start cell is set to 0 even though it holds the selected ball.
		Moves[pos] = 0;

		d = 0;
		while (found == 1) {
			found = 0;
			for (int i = 0; i < NCells; i++) {
				if (Moves[i] == d) {
					found = 1;
					// Column checks stop a step from column 0 or 8 from wrapping into the
					// neighbouring row.
					if (i % Columns > 0 && Moves[i - 1] > d + 1) {
						Moves[i - 1] = d + 1;
					}
					if (i % Columns < Columns - 1 && Moves[i + 1] > d + 1) {
						Moves[i + 1] = d + 1;
					}
					if (i >= Columns && Moves[i - Columns] > d + 1) {
						Moves[i - Columns] = d + 1;
					}
					if (i < NCells - Columns && Moves[i + Columns] > d + 1) {
						Moves[i + Columns] = d + 1;
					}
				}
			}
			d++;
		}
	}


	/**
	 * A cell holding a ball can always be picked, which changes the selection; an empty cell needs
	 * a current selection and a path found by BuildMovesArray.
	 */
	private boolean SelectAllowed(int pos) {
		if (Selected == pos) {
			return false;
		}
		if (Board[pos] >= 0) {
			return true;
		}
		if (Selected < 0 || Moves[pos] >= MovesMax) {
			return false; // can't move to pos
		}
		return true;
	}


	/**
	 * Walks the ball one cell at a time along a shortest path, animating each step with a 5 ms
	 * delay.
	 */
	private void MoveBall(int pos) {
		int i = Selected;
		int d, c;
		// Moves still holds distances from the selected ball, so d starts one below the path
		// length D.
		d = Moves[pos] - 1;

		c = Board[Selected];
		// Distances are recomputed from the destination: a neighbour at distance d from pos is one
		// step closer along a shortest path.
		BuildMovesArray(pos);

		i = Selected;
		// Cleared before drawing so DrawBall does not skip the moving ball's cells.
		Selected = -1;
		while (i != pos) {
			SetBoard(i, -1);
			// Neighbours are tried up, down, left, right. Example: a ball two cells right of pos
			// gives D = 2; it steps left to the cell at distance 1, then to pos at distance 0, and
			// the loop ends.
			if (i >= Columns && Moves[i - Columns] == d) {
				i -= Columns;
			} else if (i < NCells - Columns && Moves[i + Columns] == d) {
				i += Columns;
			} else if (i % Columns > 0 && Moves[i - 1] == d) {
				i--;
			} else if (i % Columns < Columns - 1 && Moves[i + 1] == d) {
				i++;
			} else {
				ShowAlert("MoveBall: no moves");
			}

			// Writes the color into the new cell; the previous cell was set to -1 at the top of
			// the loop.
			SetBoard(i, c);

			DrawBall(i);
			delay(5);

			d--;
		}
	}


	private void ShowAlert(String message) {
		Alert alert = new Alert("Error", message, null, AlertType.WARNING);

		// アラートを閉じるまで次に進まない、待機状態になる
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(app.midlet).setCurrent(alert);
	}


	/**
	 * Every removal goes through here, so NFree stays in step with Board.
	 */
	private void RemoveBall(int pos) {
		if (Board[pos] < 0) {
			ShowAlert("RemoveBall: no ball");
		}
		SetBoard(pos, -1);
		NFree++;
	}


	/**
	 * True only if npos is on the board, adjacent to cpos (including diagonals) and holds the same
	 * color.
	 */
	private boolean CheckBall(int cpos, int npos, int color) {
		if (npos < 0 || npos >= NCells) {
			return false;
		}

		int deltaX = npos % Columns - cpos % Columns;
		int deltaY = npos / Columns - cpos / Columns;
		// Rejects steps that wrap across a row edge: cell 8 plus 1 gives cell 9, with dx = -8 and
		// dy = 1, so 65 > 2.
		if (deltaX * deltaX + deltaY * deltaY > 2) {
			return false;
		}

		if (Board[npos] != color) {
			return false;
		}

		return true;
	}


	/**
	 * Counts the run through pos along ±delta; with remove set it also clears the other cells of
	 * that run, leaving pos for CheckBalls.
	 */
	private int CheckDirection(int pos, int delta, boolean remove) {
		int i;
		int c = Board[pos];
		int n = 1; // n is the number of connected balls
				   // including the ball in 'pos'

		i = pos;
		while (CheckBall(i, i - delta, c)) {
			if (remove) {
				RemoveBall(i - delta);
			}
			i -= delta;
			n++;
		}

		i = pos;
		while (CheckBall(i, i + delta, c)) {
			if (remove) {
				RemoveBall(i + delta);
			}
			i += delta;
			n++;
		}

		return n;
	}


	/**
	 * Returns the number of directions in which pos completes a run of at least 5, clearing those
	 * runs and optionally adding to the score.
	 */
	private int CheckBalls(int pos, boolean addscore) {
		int i;
		int n, lines = 0, total = 0;

		for (i = 0; i < direction.length; i++) {
			n = CheckDirection(pos, direction[i], false);
			if (n >= RemoveMin) {
				total += n;
				lines++;
				// pos itself is kept here so later directions still see its color and can count it
				// as part of a crossing line.
				CheckDirection(pos, direction[i], true);
			}
		}

		if (lines > 0) {
			// Clears pos once, after all directions are checked.
			RemoveBall(pos);
			if (addscore) {
				// total counts pos once per line. One line of 5 gives n = 0 and 10 points; a line
				// of 6 gives 12; two crossing lines of 5 give n = 2 + 10 − 1 − 5 = 6, so 10 + 72 =
				// 82.
				n = lines + total - 1 - RemoveMin;
				Score += 10 + 2 * n * n;
			}
		}

		return lines;
	}


	/**
	 * Drops up to n balls into random empty cells, stopping early when the board is full, and
	 * returns the remaining empty count.
	 */
	private int ThrowBalls(int n) {
		int j, k;

		while (n-- > 0 && NFree > 0) {
			// j picks the j-th empty cell in index order. With 3 empties and j = 1, the scan stops
			// at the second empty cell.
			j = (rand.nextInt() >>> 1) % NFree;
			for (k = 0; k < NCells; k++) {
				if (Board[k] < 0) {
					if (--j < 0) {
						break;
					}
				}
			}
			SetBoard(k, GetColor());
			DrawBall(k);
			delay(200);
			// A thrown ball can complete a line without scoring; RemoveBall adds back every
			// cleared cell, including this one.
			CheckBalls(k, false);
			// Done after CheckBalls so the placed ball is counted once. Example: 10 empty cells,
			// then a throw clears 5 balls, leaves 10 − 1 + 5 = 14.
			NFree--;
		}
		return NFree;
	}


	private void DrawBoard() {
		// 背景を描画
		DrawFrame();

		// An empty board (new game, or one cleared by a line) gets its opening 5 balls from here,
		// during paint.
		if (NFree == NCells) // all free
		{
			ThrowBalls(RemoveMin);
		} else {
			// ボールを描画
			for (int i = 0; i < NCells; i++) {
				if (Board[i] >= 0) {
					DrawBall(i);
				}
			}
		}

		// ステータスを描画
		ReDrawStatus();

		return;
	}


	/**
	 * Clears the board, score, selection and color queue; CurPos is left where it was.
	 */
	private void InitBoard() {
		Selected = -1;
		for (int i = 0; i < NCells; i++) {
			SetBoard(i, -1);
		}
		NFree = NCells;
		Score = 0;
		InitColors();

		return;
	}


	private boolean SelectBall(int pos) {
		if (Board[pos] >= 0) {
			// This case would mean the previous selection's cell lost its ball.
			if (Selected >= 0 && Board[Selected] < 0) {
				ShowAlert("SelectBall: no ball");
			}
			Selected = pos;
			BuildMovesArray(pos);
		} else // We already know it's OK to move (see SelectAllowed())
		{
			// SelectAllowed has already checked that pos is reachable, so Moves holds valid
			// distances from Selected.
			MoveBall(pos);
			Selected = -1;
			int hit;
			hit = CheckBalls(pos, true);
			if (hit == 0) {
				// A new throw happens only if the move formed no line.
				ThrowBalls(NThrow);
			}
			// Loops only while a removal has emptied the board entirely.
			while (NFree == NCells) {
				ThrowBalls(NThrow);
			}
			if (NFree <= 0) {
				InitHighScores(); // the table may have changed since the start
				// Winning a place opens the newscore screen and resets the game; the reset is
				// saved so no finished game gets restored.
				if (GotHighScore(Score)) {
					Display.getDisplay(app.midlet).setCurrent(new newscore(Score));

					InitBoard();
					SaveData(); // remove game in progress
				}
				return true;
			}
			// False when no line formed: the delay calls inside ThrowBalls have already repainted.
			return hit != 0;
		}
		return true;
	}


	private void EraseScoreBoard() {
		int x = 4;
		int y = 25;
		int w = HighScoreWidth;
		int h = 114;

		graOff.setColor(255, 255, 255);
		graOff.fillRect(x, y, w, h);

		return;
	}


	private void DrawScoreBoard() {
	}


	// 特定の秒数スリープさせつつ、画面を再描画するメソッド
	private void delay(int msec) {
		// 再描画(repaintの後、即画面に反映させるならserviceRepaints)
		repaint();
		// serviceRepaints forces the pending paint to finish before the sleep, so each animation
		// step is visible.
		serviceRepaints();

		try {
			Thread.sleep(msec);
		} catch (InterruptedException ignore) {
			// スリープ中の割り込みは無視
		}
	}


	// コマンドに対するアクションを定義
	public void commandAction(Command c, Displayable disp) {
		// After InitBoard the board is empty, so the repaint's DrawBoard throws the opening 5
		// balls.
		if (c == command[1]) { // 新規
			InitBoard();
			repaint();
			serviceRepaints();
		} else if (c == command[0]) { // 中断
			SaveData(); // save the game in progress
			// Saves first, so the next launch resumes this game through LoadData.
			app.midlet.notifyDestroyed(); // ゲーム終了
		} else if (c == command[2]) { // 次のボールを表示/非表示
			Status ^= StatusShowNext;
			repaint();
		} else if (c == command[3]) { // ハイスコア
			Display.getDisplay(app.midlet).setCurrent(new sccanvas(-1));
		} else if (c == command[4]) { // 全国ランキング参照(中断後)
			ShowRanking();
		} else if (c == command[5]) { // 遊び方
			Display.getDisplay(app.midlet).setCurrent(new howto());
		} else if (c == command[6]) { // バージョン情報
			Display.getDisplay(app.midlet)
					.setCurrent(new about());
		}
	}


	private void ShowRanking() {
		// Saves and exits only if platformRequest returns normally; otherwise the game continues
		// unchanged.
		try {
			app.midlet.platformRequest("http://ranking.example/php/sclines.php");

			// データ保存
			SaveData();
			app.midlet.notifyDestroyed();
		}catch (Exception e) {
			// 通信エラー時
		}
	}


	private void ShowMessage(String caption, String message) {
		Alert alert = new Alert(caption, message,
				null, AlertType.INFO);

		alert.setTimeout(Alert.FOREVER);

		Display.getDisplay(app.midlet)
				.setCurrent(alert);
	}


	/**
	 * Deletes and recreates the store so it holds one record: CurPos (1 byte), 3 next colors, 81
	 * cells with -1 stored as 0xff, and Score in 4 big-endian bytes. That is 89 bytes, so the last
	 * byte of the 90-byte array stays zero.
	 */
	private void SaveData() {
		RecordStore rs = null;

		try {
			try {
				RecordStore.deleteRecordStore("LinesSA");
			} catch (Exception e) {
			}

			rs = RecordStore.openRecordStore("LinesSA", true);

			// Every value fits in a byte: CurPos is at most 80 and colors are at most 6.
			byte[] w = new byte[90];
			int p = 0;
			byte b;
			int n;

			w[p++] = (byte) CurPos;
			for (n = 0; n < NThrow; n++) {
				b = (byte) NextColor[n];
				w[p++] = b;
			}

			for (n = 0; n < NCells; n++) {
				if (Board[n] == -1) {
					b = (byte) 0xff;
				} else {
					b = (byte) Board[n];
				}
				w[p++] = b;
			}

			// int値を4バイト配列に入れる
			w[p++] = (byte) ((Score >> 24) & 0xFF);
			// Score is written highest byte first; LoadData reads it in the same order.
			w[p++] = (byte) ((Score >> 16) & 0xFF);
			w[p++] = (byte) ((Score >> 8) & 0xFF);
			w[p] = (byte) (Score & 0xFF);

			rs.addRecord(w, 0, w.length);

			rs.closeRecordStore();
		} catch (Exception e) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e2) {
			}

			ShowAlert("レコードストアの書き込みに失敗しました。");
		}
	}


	/**
	 * Restores the single record written by SaveData, in the same field order. A missing store
	 * leaves the fresh board from InitBoard.
	 */
	private void LoadData() {
		RecordStore rs = null;
		RecordEnumeration re = null;
		byte[] w = null;

		try {
			rs = RecordStore.openRecordStore("LinesSA", false);

			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return; // 保存データなしだったので終了
			}

			// レコードの列挙
			re = rs.enumerateRecords(null, null, true);

			if (!re.hasNextElement()) {
				return; // ありえないケース
			}

			w = re.nextRecord();

			int p = 0;
			int n;
			int i;

			// Bytes are signed, so the stored 0xff reads back as -1, an empty cell.
			CurPos = w[p++];
			for (n = 0; n < NThrow; n++) {
				NextColor[n] = w[p++];
			}
			for (n = 0; n < NCells; n++) {
				i = w[p++];
				SetBoard(n, i);
				if (i >= 0) {
					// Assumes NFree was 81 beforehand, as set by InitBoard.
					NFree--;
				}
			}

			// The & 0xFF masks stop sign extension of the lower bytes when rebuilding the
			// big-endian int.
			Score = ((w[p] & 0xFF) << 24) + ((w[p + 1] & 0xFF) << 16) + ((w[p + 2] & 0xFF) << 8) + (w[p + 3] & 0xFF);

			rs.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
			// 保存データなし（初回起動）
		} catch (Exception e) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e2) {
			}

			ShowAlert("レコードストアの読み込みに失敗しました。");
		}

		return;
	}


	//////////////////////////////////////////////////////////////////////////////////////
	// タッチスクリーンがあるマシン用
	//////////////////////////////////////////////////////////////////////////////////////
	
	
	protected void pointerReleased(int x, int y) {
		    // User released a (finger) pointer.
			if (x >= LeftOffset && x < LeftOffset + Width - 1) {
				// x must be below 18 + 451 − 1 = 468, so the column (467 − 18) / 50 is at most 8.
				if (y >= TopOffset && y < TopOffset + Height - 1) {
					int xp = (x - LeftOffset) / CellXSize;
					int yp = (y - TopOffset) / CellYSize;
					// pointerPressed has already moved the cursor here, so a single tap moves the
					// cursor and then selects, as the select key does.
					if(yp * Columns + xp == CurPos){
						keyPressed(KEY_NUM5);
					}
					
				} else {
	                //ボタン上の座標かもしれない
	                super.pointerReleased(x, y);
				}
	        } else {
                //ボタン上の座標かもしれない
                super.pointerReleased(x, y);
	        }
	}
	
	
	protected void pointerPressed(int x, int y) {
		    // User pressed a (finger) pointer.
			if (x >= LeftOffset && x < LeftOffset + Width - 1) {
				if (y >= TopOffset && y < TopOffset + Height - 1) {
					int xp = (x - LeftOffset) / CellXSize;
					int yp = (y - TopOffset) / CellYSize;
					// Moves the cursor to the touched cell and repaints at once, without
					// selecting.
					CurPos = yp * Columns + xp;
					repaint();
					serviceRepaints();
				} else {
	                //ボタン上の座標かもしれない
	                super.pointerPressed(x, y);
				}
	        } else {
                //ボタン上の座標かもしれない
                super.pointerPressed(x, y);
	        }
	}


	//////////////////////////////////////////////////////////////////////////////////////
}
