/*
 * Runs a side-scrolling MIDP action game on one Canvas: a thread started in showNotify calls
 * repaint about every 60 ms, and paint advances one frame of whichever screen gameState selects
 * (menu, character select or play). Key callbacks only set held-key flags that paint reads each
 * frame, so holding a key repeats its action every frame. During play, paint updates the player,
 * enemies, shots, explosions and status bar in that order; they share the tile map and coordinate
 * arrays, and scrolling moves the map and every world object together. The high score is kept as
 * one integer record in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class EncantadiaCanvas extends Canvas implements Runnable {
	
	final int MAX_MAGIC = 3;
	final int MAX_ENEMIES = 6;
	final int MAX_EXPLOSIONS = 32;
	final int MAX_SNOW = 20;
	/**
	 * Tiles indexed below this value are open space; collision checks treat tiles above it as
	 * solid walls and floors.
	 */
	final int CTILE_ID = 3;
	final int MAP_WIDTH = 32;
	final int MAP_HEIGHT = 14;
	/**
	 * Number of bytes read from each map file, one byte per cell in row order: 32*14 = 448.
	 */
	final int MAP_SIZE = MAP_WIDTH*MAP_HEIGHT;
	/**
	 * Highest map index; doStatusBar wraps mapnum back to 0 once it passes this, so with 0 the
	 * same map is replayed after each clear.
	 */
	final int MAX_LEVEL = 0;
	Random rng = new Random();
	Player pBGM;
	VolumeControl volume;
	Sprite player;
	Sprite enemy[] = new Sprite[MAX_ENEMIES];
	/**
	 * Indexes 0 to 3 are the shot images chosen by fireGem, index 4 is the enemy shot image.
	 */
	Image magic[] = new Image[MAX_MAGIC+2];
	Image splash;
	Image explosion;
	Image bg;
	Image font;
	Image imgSelect[] = new Image[3];
	int select=0;
	/**
	 * Held-key flags: 1 from keyPressed until keyReleased, polled once per frame by paint and the
	 * do methods.
	 */
	int sUp=0;
	int sDown=0;
	int sLeft=0;
	int sRight=0;
	int sFire=0;
	int sGameA=0;
	int sGameB=0;
	/**
	 * 0 shows the main menu, 1 the character select screen, 2 the game; paint branches on it.
	 */
	int gameState=0;
	/**
	 * Enemies still alive in the current map; reaching 0 makes doStatusBar load the next map.
	 */
	int numenemies;
	int mapnum;
	int score;
	int hiscore;
	int cur;
	int HP;
	int maxHP;
	int MP;
	int maxMP;
	int lvl;
	int exp;
	int nxt;
	int playerDir = 0;
	/**
	 * pJump counts the remaining rise frames of a jump; pFiring counts frames until a queued shot
	 * is launched.
	 */
	int pJump=0;
	int pFiring=0;
	/**
	 * 0 fires the shot with fireGem 3 at no MP cost, 1 fires the selected character's gem for 10
	 * MP.
	 */
	int curMagic=0;
	int eHP[] = new int[MAX_ENEMIES];
	int emaxHP[] = new int[MAX_ENEMIES];
	int eMP[] = new int[MAX_ENEMIES];
	int emaxMP[] = new int[MAX_ENEMIES];
	int enemyDir[] = new int[MAX_ENEMIES];
	int eJump[] = new int[MAX_ENEMIES];
	int eFiring[] = new int[MAX_ENEMIES];
	/**
	 * Player shot slots: fireActive is the remaining life in frames, 0 meaning the slot is free.
	 */
	int fireX[] = new int[MAX_MAGIC];
	int fireY[] = new int[MAX_MAGIC];
	int fireActive[] = new int[MAX_MAGIC];
	int fireDir[] = new int[MAX_MAGIC];
	int fireGem[] = new int[MAX_MAGIC];
	/**
	 * Enemy shot slots, three per enemy, in screen coordinates like the sprites.
	 */
	int efireX[] = new int[MAX_ENEMIES*3];
	int efireY[] = new int[MAX_ENEMIES*3];
	int efireActive[] = new int[MAX_ENEMIES*3];
	int efireDir[] = new int[MAX_ENEMIES*3];
	/**
	 * expl holds the remaining frames of each explosion, 0 marking a free slot.
	 */
	int explX[] = new int[MAX_EXPLOSIONS];
	int explY[] = new int[MAX_EXPLOSIONS];
	int expl[] = new int[MAX_EXPLOSIONS];
	int snowX[] = new int[MAX_SNOW];
	int snowY[] = new int[MAX_SNOW];
	int snowSize[] = new int[MAX_SNOW];
	byte mapTiles[] = new byte[MAP_WIDTH*MAP_HEIGHT];
	TiledLayer map;
	// The repaint thread that runs while the canvas is shown
	volatile Thread loop;
	public void LoadScore() {
		// records holds an integer, the code that follows loads it
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		try {
			// Record 1 holds a 4-byte big-endian int; an empty store is seeded with 0 so
			// getRecord(1) exists later. Any IOException or RecordStoreException is caught and
			// ignored, leaving hiscore as it was.
			RecordStore scores = RecordStore.openRecordStore("hiscore",true);
			try {
				if (scores.getNumRecords() == 0) {
					dataOut.writeInt(0);
					byte[] bytes = bytesOut.toByteArray();
					dataOut.close();
					scores.addRecord(bytes,0,bytes.length);
				} else {
					byte[] record = scores.getRecord(1);
					ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
					DataInputStream dataIn = new DataInputStream(bytesIn);
					hiscore = dataIn.readInt();
					dataIn.close();
				}
			} catch (IOException e) {
			}
			scores.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
	public void SaveScore() {
		// records holds an integer, the code that follows saves it
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		try {
			RecordStore scores = RecordStore.openRecordStore("hiscore",true);
			try {
				if (scores.getNumRecords() == 0) {
					dataOut.writeInt(0);
					byte[] bytes = bytesOut.toByteArray();
					dataOut.close();
					scores.addRecord(bytes,0,bytes.length);
				} else if (score>hiscore) {
					hiscore = score;
					dataOut.writeInt(score);
					byte[] bytes = bytesOut.toByteArray();
					dataOut.close();
					scores.setRecord(1,bytes,0,bytes.length);
				}
			} catch (IOException e) {
			}
			scores.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
	public EncantadiaCanvas() {
		// Initialize Canvas
		setFullScreenMode(true);
		try {
			// Initialize Background Music
			pBGM = Manager.createPlayer(getClass().getResourceAsStream("/numb1.mid"),"audio/midi");
			// Starting then stopping leaves the player PREFETCHED, which is the state paint
			// watches for to begin or repeat the music during play.
			pBGM.start();
			pBGM.stop();
		} catch (MediaException e) {
		} catch (IOException e) {
		}
		// volume stays null if the player could not be created; keyPressed checks for that before
		// muting.
		if (pBGM!=null) volume = (VolumeControl)pBGM.getControl("VolumeControl");
		try {
			// Initialize Map, Player, and Enemy Character
			map = new TiledLayer(MAP_WIDTH,MAP_HEIGHT,Image.createImage("/tileset0.png"),16,16);
			player = new Sprite(Image.createImage("/player0.png"),32,32);
			// Each enemy gets its own Sprite so frame and transform are kept per enemy.
			for (int i=0;i<MAX_ENEMIES;i++) {
				enemy[i] = new Sprite(Image.createImage("/gurna.png"),32,32);
			}
			// Initialize Images
			splash = Image.createImage("/encantadia.png");
			font = Image.createImage("/font.png");
			magic[0] = Image.createImage("/fire.png");
			magic[1] = Image.createImage("/water.png");
			magic[2] = Image.createImage("/wind.png");
			magic[3] = Image.createImage("/earth.png");
			magic[4] = Image.createImage("/arrow.png");
			explosion = Image.createImage("/explosion.png");
			imgSelect[0] = Image.createImage("/select0.png");
			imgSelect[1] = Image.createImage("/select1.png");
			imgSelect[2] = Image.createImage("/select2.png");
		} catch (IOException e) {
			// An IOException skips the images after the failing one, leaving those fields null.
			System.out.println("file not found!");
		}
		// Game State: 0 = Main Menu
		gameState = 0;
		// MainMenu(): Cursor is Initialized
		cur = 0;
		// Create Snow Effect
		initSnow();
		// Load High Score
		LoadScore();
	}
	public void paint(Graphics g) {
		if (gameState==0) {
			mainMenu(g);
		} else if (gameState==1) {
			g.setColor(0,0,0); // Select Character
			g.fillRect(0,0,getWidth(),getHeight());
			drawFont("SELECT SANG'RE",0,0,g);
			// select wraps within 0 to 2 and, since the flag stays 1 while held, moves once per
			// frame of holding.
			if (sLeft==1) {
				select--;
				if (select<0) select=2;
			} else if (sRight==1) {
				select++;
				if (select>2) select=0;
			}
			switch (select) {
				case 0:
					drawFont("DANAYA",0,getHeight()-12,g);
					break;
				case 1:
					drawFont("ALENA",0,getHeight()-12,g);
					break;
				case 2:
					drawFont("AMIHAN",0,getHeight()-12,g);
					break;
			}
			g.drawImage(imgSelect[select],getWidth()/2-23,getHeight()/2-23,Graphics.TOP|Graphics.LEFT);
			drawFont("1 - OK",getWidth()/2,getHeight()-12,g);
			// Confirming switches to play and builds the level with this same Graphics, so the
			// loading screen is drawn into this frame.
			if (sGameA==1) {
				gameState=2;
				initGame(g);
			}
		} else if (gameState==2) {
			// If Background Music ends, repeat song.
			int state = (pBGM==null) ? Player.CLOSED : pBGM.getState();
			// After a stop or the end of the song the player is PREFETCHED, so this starts it
			// again.
			if (state==Player.PREFETCHED) {
				try {
					pBGM.start();
				} catch (MediaException e) {
				}
			}
			// Paint Map
			if (mapnum/2==0) g.setColor(0,0,0); // Temporary Background Color
			else g.setColor(0,128,255);
			g.fillRect(0,0,getWidth(),getHeight());
			g.drawImage(bg,0,getHeight()-bg.getHeight(),Graphics.TOP|Graphics.LEFT);
			if (mapnum/2==0) doSnow(g);
			map.paint(g);
			// Perform game procedures
			doPlayer(g);
			doEnemy(g);
			doMagic(g);
			doExplosions(g);
			// Paint Status Bar
			doStatusBar(g);
		}
	}
	public void run() {
		// The loop ends once hideNotify clears loop or showNotify replaces it, so an older thread
		// stops at its next check.
		while (loop == Thread.currentThread()) {
			repaint();
			try {
				// 60 ms per frame gives at most about 16 frames a second; every game speed below
				// is counted in these frames.
				Thread.sleep(60);
			} catch (InterruptedException e) {
			}
		}
	}
	public void showNotify() {
		// Start the repaint loop
		loop = new Thread(this);
		loop.start();
	}
	public void hideNotify() {
		// Stop the repaint loop
		loop = null;
	}
	public void keyPressed(int keyCode) {
		// KEY_NUM0 is a key code with no game action, so it is matched as it is
		switch (keyCode==Canvas.KEY_NUM0 ? keyCode : getGameAction(keyCode)) {
			case Canvas.UP:
				sUp=1;
				break;
			case Canvas.DOWN:
				sDown=1;
				break;
			case Canvas.LEFT:
				sLeft=1;
				break;
			case Canvas.RIGHT:
				sRight=1;
				break;
			case Canvas.FIRE:
				sFire=1;
				break;
			case Canvas.GAME_A:
				sGameA=1;
				break;
			case Canvas.GAME_B:
				sGameB=1;
				break;
			// The mute toggle acts on press only; keyReleased has no case for it.
			case Canvas.KEY_NUM0:
				if (volume==null) break;
				if (!volume.isMuted()) volume.setMute(true);
				else volume.setMute(false);
				break;
		}
	}
	public void keyReleased (int keyCode) {
		switch (getGameAction(keyCode)) {
			case Canvas.UP:
				sUp=0;
				break;
			case Canvas.DOWN:
				sDown=0;
				break;
			case Canvas.LEFT:
				sLeft=0;
				break;
			case Canvas.RIGHT:
				sRight=0;
				break;
			case Canvas.FIRE:
				sFire=0;
				break;
			case Canvas.GAME_A:
				sGameA=0;
				break;
			case Canvas.GAME_B:
				sGameB=0;
				break;
		}
	}
	// Custom Methods
	public int random(int i) {
		// Java % keeps the sign of nextInt(), so negative draws are retried; the result is 0 to
		// i-1, e.g. random(100) gives 0..99. An i of 0 throws ArithmeticException.
		int r=rng.nextInt()%i;
		while (r < 0) r=rng.nextInt()%i;
		return r;
	}
	public void drawFont(String s, int x, int y, Graphics g) {
		// drawFont() accepts an input string and draws each character from its matching glyph
		for (int i=0;i<s.length();i++) {
			// The font image is a strip of 8x8 glyphs starting at ASCII 32, so 'A' (65) is taken
			// from x = (65-32)*8 = 264; characters are placed 8 px apart.
			g.drawRegion(font,(s.charAt(i)-32)*8,0,8,8,Sprite.TRANS_NONE,(i*8)+x,y,Graphics.TOP|Graphics.LEFT);
		}
	}
	public void doPlayer(Graphics g) {
		if (HP<=0) return; // If your hit points are less than or equal to zero, then you're a dead player! (RIP)
		// A new shot is queued only when none is pending; doMagic counts pFiring down and launches
		// at zero.
		if (sFire==1 && pFiring==0) pFiring = 9; // Fire the magic of your previously selected sang're
		if (pFiring>0) player.setFrame(4); // From Anim to Fire... 
		else if (sLeft==1) {
			// Turning flips the sprite and moves it by its width to cancel the shift setTransform
			// makes about the reference pixel, keeping its box in place.
			if (playerDir!=1) {
				playerDir = 1;
				player.setTransform(Sprite.TRANS_MIRROR);
				player.move(player.getWidth(),0);
			}
			// Pixel offsets from the map origin divided by 16 give tile coordinates; the two cells
			// checked are at the sprite's top row and the row below, covering its 32 px height.
			if (map.getCell((player.getX()-map.getX())/16,(player.getY()-map.getY())/16)<CTILE_ID &&
				map.getCell((player.getX()-map.getX())/16,((player.getY()-map.getY())/16)+1)<CTILE_ID) {
				// Left of screen center with the map not at its left edge, the map scrolls right
				// instead of the player moving, and every world object shifts by the same 4 px to
				// stay aligned with it.
				if (player.getX()<(getWidth()/2) && map.getX()<0) {
					map.move(4,0);
					for (int i=0;i<MAX_ENEMIES;i++) {
						enemy[i].move(4,0);
						for (int j=0;j<3;j++) {
							efireX[(i*3)+j] += 4;
						}
					}
					for (int i=0;i<MAX_MAGIC;i++) fireX[i] += 4;
					for (int i=0;i<MAX_EXPLOSIONS;i++) explX[i] += 4;
				}
				else player.move(-4,0);
			}
			if (pJump==0) {
				// Walking cycles frames 0 and 1.
				player.nextFrame();
				if (player.getFrame() > 1) player.setFrame(0);
			}
		} else if (sRight==1) {
			if (playerDir!=0) {
				playerDir = 0;
				player.setTransform(Sprite.TRANS_NONE);
				player.move(-player.getWidth(),0);
			}
			// +2 columns is the tile just past the 32 px wide sprite's right side.
			if (map.getCell((player.getX()-map.getX())/16+2,(player.getY()-map.getY())/16)<CTILE_ID &&
				map.getCell((player.getX()-map.getX())/16+2,((player.getY()-map.getY())/16)+1)<CTILE_ID) {
				if (player.getX()>(getWidth()/2)-32 && map.getX()>(getWidth()-map.getWidth())) {
					map.move(-4,0);
					for (int i=0;i<MAX_ENEMIES;i++) {
						enemy[i].move(-4,0);
						for (int j=0;j<3;j++) {
							efireX[(i*3)+j] -= 4;
						}
					}
					for (int i=0;i<MAX_MAGIC;i++) fireX[i] -= 4;
					for (int i=0;i<MAX_EXPLOSIONS;i++) explX[i] -= 4;
				}
				else player.move(4,0);
			}
			if (pJump==0) {
				player.nextFrame();
				if (player.getFrame() > 1) player.setFrame(0);
			}
		} else player.setFrame(5);
		// A jump needs solid ground two rows below the sprite top, under the left column, or under
		// the right column when not already jumping; it lasts 10 frames of 4 px, up to 40 px.
		if (sUp==1 && (map.getCell((player.getX()-map.getX())/16,((player.getY()-map.getY())/16)+2)>CTILE_ID ||
			(map.getCell(((player.getX()-map.getX())/16)+1,((player.getY()-map.getY())/16)+2)>CTILE_ID && pJump==0))) {
			pJump = 10;
		}
		// Holding GAME_B toggles curMagic on every frame it stays down.
		if (sGameB==1) {
			if (curMagic==0) curMagic = 1;
			else curMagic = 0;
		}
		if (pJump>0) {
			pJump--;
			// In the upper half of the screen the map scrolls down instead so the player stays
			// visible; otherwise the rise stops at a solid tile overhead.
			if (player.getY()<(getHeight()/2) && map.getY()<0) {
				map.move(0,4);
				for (int i=0;i<MAX_ENEMIES;i++) {
					enemy[i].move(0,4);
					for (int j=0;j<3;j++) {
						efireY[(i*3)+j] += 4;
					}
				}
				for (int i=0;i<MAX_MAGIC;i++) fireY[i] += 4;
				for (int i=0;i<MAX_EXPLOSIONS;i++) explY[i] += 4;
			} else if (map.getCell((player.getX()-map.getX())/16,(player.getY()-map.getY())/16)<CTILE_ID &&
					   map.getCell(((player.getX()-map.getX())/16)+1,(player.getY()-map.getY())/16)<CTILE_ID ) player.move(0,-4);
					   else pJump=0;
			player.setFrame(2);
		} else if (map.getCell((player.getX()-map.getX())/16,((player.getY()-map.getY())/16)+2)<CTILE_ID &&
				   map.getCell(((player.getX()-map.getX())/16)+1,((player.getY()-map.getY())/16)+2)<CTILE_ID) {
				   // Falling: with both cells under the feet open, the map scrolls up while the
				   // player is below center and the map not at its bottom, else the player drops 4
				   // px.
				   if (player.getY()>(getHeight()/2) && map.getY()>(getHeight()-map.getHeight())) {
						map.move(0,-4);
						for (int i=0;i<MAX_ENEMIES;i++) {
							enemy[i].move(0,-4);
							for (int j=0;j<3;j++) {
								efireY[(i*3)+j] -= 4;
							}
						}
						for (int i=0;i<MAX_MAGIC;i++) fireY[i] -= 4;
						for (int i=0;i<MAX_EXPLOSIONS;i++) explY[i] -= 4;
				 }
			else player.move(0,4);
			player.setFrame(3);
		}
		// MP regains 1 per frame up to maxMP, so a 10 MP shot is refilled after 10 frames.
		if (MP<maxMP) MP++;
		player.paint(g);
	}
	public void doEnemy(Graphics g) {
		for (int i=0;i<MAX_ENEMIES;i++) {
			if (eHP[i]>0) {
				// Each living enemy has a 1 in 100 chance per frame to face left (0), face right
				// (30) or jump if standing on solid ground (90).
				switch (random(100)) {
					case 0:
						if (enemyDir[i]!=1) {
							enemyDir[i] = 1;
							enemy[i].setTransform(Sprite.TRANS_MIRROR);
							enemy[i].move(enemy[i].getWidth(),0);
						}
						break;
					case 30:
						if (enemyDir[i]!=0) {
							enemyDir[i] = 0;
							enemy[i].setTransform(Sprite.TRANS_NONE);
							enemy[i].move(-enemy[i].getWidth(),0);
						}
						break;
					case 90:
						if (map.getCell((enemy[i].getX()-map.getX())/16,((enemy[i].getY()-map.getY())/16)+2)>CTILE_ID ||
							(map.getCell(((enemy[i].getX()-map.getX())/16)+1,((enemy[i].getY()-map.getY())/16)+2)>CTILE_ID &&
							eJump[i]==0)) eJump[i] = 10;
						break;
				}
				// An enemy within Manhattan distance 64 that faces the player starts a 90 frame
				// countdown; doMagic launches its shot when it reaches 0.
				if (getRange(player.getX(),player.getY(),enemy[i].getX(),enemy[i].getY())<64 &&
					eFiring[i]==0 && ((player.getX()<enemy[i].getX() && enemyDir[i]==1) ||
						(player.getX()>enemy[i].getX() && enemyDir[i]==0))) eFiring[i] = 90;
				if (eFiring[i]>0) enemy[i].setFrame(5);
				else if (random(100)>50) {
					if (enemyDir[i]==1) {
						if (map.getCell((enemy[i].getX()-map.getX())/16,(enemy[i].getY()-map.getY())/16)<CTILE_ID &&
							map.getCell((enemy[i].getX()-map.getX())/16,((enemy[i].getY()-map.getY())/16)+1)<CTILE_ID) enemy[i].move(-2,0);
						if (eJump[i]==0) {
							enemy[i].nextFrame();
							if (enemy[i].getFrame() > 1) enemy[i].setFrame(0);
						}
					}
					if (enemyDir[i]==0) {
						if (map.getCell((enemy[i].getX()-map.getX())/16+2,(enemy[i].getY()-map.getY())/16)<CTILE_ID &&
							map.getCell((enemy[i].getX()-map.getX())/16+2,((enemy[i].getY()-map.getY())/16)+1)<CTILE_ID) enemy[i].move(2,0);
						if (eJump[i]==0) {
							enemy[i].nextFrame();
							if (enemy[i].getFrame() > 1) enemy[i].setFrame(0);
						}
					}
					} else enemy[i].setFrame(4);
				// Enemy jumps and falls follow the player's rules but never scroll the map.
				if (eJump[i]>0) {
					eJump[i]--;
					if (map.getCell((enemy[i].getX()-map.getX())/16,(enemy[i].getY()-map.getY())/16)<CTILE_ID &&
						map.getCell(((enemy[i].getX()-map.getX())/16)+1,(enemy[i].getY()-map.getY())/16)<CTILE_ID) enemy[i].move(0,-4);
						else eJump[i]=0;
					enemy[i].setFrame(2);
				} else if (map.getCell((enemy[i].getX()-map.getX())/16,((enemy[i].getY()-map.getY())/16)+2)<CTILE_ID &&
						   map.getCell(((enemy[i].getX()-map.getX())/16)+1,((enemy[i].getY()-map.getY())/16)+2)<CTILE_ID) {
						enemy[i].move(0,4);
						enemy[i].setFrame(3);
				}
				enemy[i].paint(g);
				if (eHP[i]>7) g.setColor(0,192,0);
				else if (eHP[i]>5) g.setColor(192,192,0);
				else g.setColor(192,0,0);
				// Bar width is 32*eHP/emaxHP: full 10 HP gives 32 px, 6 HP gives 19 px.
				g.fillRect(enemy[i].getX(),enemy[i].getY()-4,32*eHP[i]/emaxHP[i],2);
				g.setColor(255,255,255);
				g.drawRect(enemy[i].getX(),enemy[i].getY()-4,32,2);
			}
		}
	}
	public void doMagic(Graphics g) {
		for (int i=0;i<MAX_MAGIC;i++) {
			// Shots fly 8 px per frame; on a solid tile gem 0 explodes while other gems bounce
			// back.
			if (fireActive[i]>0) {
				fireActive[i]--;
				if (fireDir[i]==0) {
					fireX[i] += 8;
					if (map.getCell((fireX[i]-map.getX())/16+1,(fireY[i]-map.getY())/16)>CTILE_ID) {
						if (fireGem[i]==0) {
							fireActive[i]=0;
							initExplosions(fireX[i],fireY[i]);
						} else fireDir[i]=1;
					}
					g.drawRegion(magic[fireGem[i]],0,0,8,8,Sprite.TRANS_NONE,fireX[i],fireY[i],Graphics.TOP|Graphics.LEFT);
				} else {
					fireX[i] -= 8;
					if (map.getCell((fireX[i]-map.getX())/16,(fireY[i]-map.getY())/16)>CTILE_ID) {
						if (fireGem[i]==0) {
							fireActive[i]=0;
							initExplosions(fireX[i],fireY[i]);
						} else fireDir[i]=0;
					}
					g.drawRegion(magic[fireGem[i]],0,0,8,8,Sprite.TRANS_MIRROR,fireX[i],fireY[i],Graphics.TOP|Graphics.LEFT);
				}
				// Gem 1 sinks and gem 2 climbs 8 px per frame while the next cell is open.
				switch (fireGem[i]) {
					case 1:
						if (map.getCell((fireX[i]-map.getX())/16,((fireY[i]-map.getY())/16)+1)<CTILE_ID ) fireY[i] += 8;
						break;
					case 2:
						if (map.getCell((fireX[i]-map.getX())/16,((fireY[i]-map.getY())/16)-1)<CTILE_ID ) fireY[i] -= 8;
						break;
				}
				for (int j=0;j<MAX_ENEMIES;j++) {
					if (enemy[j].collidesWith(magic[fireGem[i]],fireX[i],fireY[i],true) && eHP[j]>0) {
						fireActive[i]=0;
						initExplosions(enemy[j].getX(),enemy[j].getY());
						// Damage is fireGem*10 plus 0..9, so gem 3 (30..39) kills a 10 HP enemy at
						// once while gem 0 may need several hits.
						eHP[j] -= fireGem[i]*10 + random(10);
						if (eHP[j]<=0) {
							score += 30;
							numenemies--;
						}
					}
				}
			} else if (pFiring>0) {
				// pFiring is counted down once per free slot each frame, and the free slot where
				// it reaches 0 gets the shot.
				pFiring--;
				if (pFiring==0) {
					fireX[i] = player.getX()+12;
					fireY[i] = player.getY()+4;
					fireDir[i] = playerDir;
					if (curMagic==0) {
						fireGem[i] = 3;
						fireActive[i] = 5;
					}
					else {
						// With under 10 MP fireActive stays 0, so nothing is fired.
						fireGem[i] = select;
						if (MP>=10) {
							fireActive[i] = 10;
							MP-=10;
						}
					}
				}
			}
		}
		// Enemy shots use image 4, live 15 frames and always explode on walls.
		for (int i=0;i<MAX_ENEMIES*3;i++) {
			if (efireActive[i]>0) {
				efireActive[i]--;
				if (efireDir[i]==0) {
					efireX[i] += 8;
					if (map.getCell((efireX[i]-map.getX())/16+1,(efireY[i]-map.getY())/16)>CTILE_ID) {
						efireActive[i]=0;
						initExplosions(efireX[i],efireY[i]);
					}
					g.drawRegion(magic[4],0,0,8,8,Sprite.TRANS_NONE,efireX[i],efireY[i],Graphics.TOP|Graphics.LEFT);
				} else {
					efireX[i] -= 8;
					if (map.getCell((efireX[i]-map.getX())/16,(efireY[i]-map.getY())/16)>CTILE_ID) {
						efireActive[i]=0;
						initExplosions(efireX[i],efireY[i]);
					}
					g.drawRegion(magic[4],0,0,8,8,Sprite.TRANS_MIRROR,efireX[i],efireY[i],Graphics.TOP|Graphics.LEFT);
				}
				if (player.collidesWith(magic[4],efireX[i],efireY[i],true)) {
					efireActive[i]=0;
					initExplosions(player.getX(),player.getY());
					// Each hit costs 10 to 19 HP; at 0 or less the game returns to the menu, the
					// music stops and a higher score is saved.
					HP -= 10 + random(10);
					if (HP<=0) {
						gameState = 0;
						try {
							if (pBGM!=null) pBGM.stop();
						} catch (MediaException e) {
						}
						SaveScore();
					}
				}
			} else {
				// Any enemy whose countdown hits 0 may fill this free slot, not only the three
				// slots matching its index.
				for (int j=0;j<MAX_ENEMIES;j++) {
					if (eFiring[j]>0) {
						eFiring[j]--;
						if (eFiring[j]==0) {
							efireX[i] = enemy[j].getX()+12;
							efireY[i] = enemy[j].getY()+4;
							efireDir[i] = enemyDir[j];
							efireActive[i] = 15;
						}
					}
				}
			}
		}
	}
	public void doStatusBar(Graphics g) {
		g.setColor(0,0,0);
		g.fillRect(0,0,getWidth(),20);
		drawFont("HP",0,0,g);
		drawFont("MP",0,8,g);
		// The score is right aligned: each glyph is 8 px, so a 3 digit score starts 24 px from the
		// right edge.
		drawFont(Integer.toString(score),getWidth()-8*Integer.toString(score).length(),0,g);
		drawFont("DEMO VERSION",(getWidth()/2)-48,(getHeight()/2)-4,g);
		if (HP>75) g.setColor(0,192,0);
		else if (HP>50) g.setColor(192,192,0);
		else g.setColor(192,0,0);
		// The 40 px bars scale by value: HP 60 of 100 gives 24 px; the color changes above 75 and
		// above 50 HP.
		g.fillRect(16,0,40*HP/maxHP,8);
		g.setColor(0,192,192);
		g.fillRect(16,8,40*MP/maxMP,8);
		g.setColor(255,255,255);
		g.drawRect(16,0,40,8);
		g.drawRect(16,8,40,8);
		g.drawImage(magic[3],60,0,Graphics.TOP|Graphics.LEFT);
		g.drawImage(magic[select],60,8,Graphics.TOP|Graphics.LEFT);
		// The outline marks the chosen shot: row 0 for the free gem, row 8 for the selected
		// character's gem.
		g.drawRect(60,curMagic*8,8,8);
		// Clearing all enemies advances mapnum, wrapping past MAX_LEVEL to 0, and rebuilds the
		// level inside this paint.
		if (numenemies == 0) {
			mapnum++;
			if (mapnum>MAX_LEVEL) mapnum=0;
			initGame(g);
		}
	}
	public void initSnow() {
		for (int i=0;i<MAX_SNOW;i++) {
			snowX[i]=random(getWidth());
			snowY[i]=random(getHeight());
			// Sizes are 1 or 2 px; doSnow makes the larger flakes fall faster.
			snowSize[i]=random(2)+1;
		}
	}
	public void doSnow(Graphics g) {
		for (int i=0;i<MAX_SNOW;i++) {
			g.setColor(255,255,255);
			g.fillRect(snowX[i],snowY[i],snowSize[i],snowSize[i]);
			snowX[i]--;
			if (snowSize[i]==1) snowY[i]+=2;
			else snowY[i]+=4;
			// Flakes wrap to the opposite edge and are not shifted when the map scrolls.
			if (snowX[i]<0) snowX[i]=getWidth();
			if (snowY[i]>getHeight()) snowY[i]=0;
		}
	}
	public void initExplosions(int x, int y) {
		for (int i=0;i<MAX_EXPLOSIONS;i++) {
			// The first free slot takes the explosion for 7 frames; if all 32 are busy the
			// explosion is not shown.
			if (expl[i]==0) {
			   expl[i] = 7;
			   explX[i] = x;
			   explY[i] = y;
			   break;
			}
		}
	}
	public void doExplosions(Graphics g) {
		for (int i=0;i<MAX_EXPLOSIONS;i++) {
			if (expl[i]>0) {
				// The frame is picked from a strip of 30 px cells by remaining life, 7 down to 1,
				// and the burst drifts up 8 px a frame.
				g.drawRegion(explosion,expl[i]*30,0,30,30,Sprite.TRANS_NONE,explX[i],explY[i],Graphics.TOP|Graphics.LEFT);
				expl[i]--;
				explY[i]-=8;
			}
		}
	}
	public void initEnemy(int i) {
		enemy[i].setTransform(Sprite.TRANS_MIRROR);
		// All enemies spawn at the same spot, 48 px from the map's right end and one tile below
		// its top, facing left; gravity in doEnemy drops them to the ground.
		enemy[i].setPosition(map.getWidth()-48+map.getX(),map.getY()+16);
		eHP[i] = 10;
		emaxHP[i] = 10;
		eMP[i] = 12;
		emaxMP[i] = 12;
		enemyDir[i] = 1;
		eJump[i] = 0;
		eFiring[i] = 0;
	}
	public void initGame(Graphics g) {
		try {
			// Stopping here leaves the music PREFETCHED, so paint starts it again once play
			// begins.
			if (pBGM!=null) pBGM.stop();
		} catch (MediaException e) {
		}
		try {
			// MAP_SIZE is 32*14 = 448 bytes, stored row by row.
			InputStream in = getClass().getResourceAsStream("/map"+mapnum+".bin");
			in.read(mapTiles,0,MAP_SIZE);
			in.close();
			// Maps share tilesets and backgrounds in pairs via mapnum/2, while the player image
			// follows the selected character.
			map.setStaticTileSet(Image.createImage("/tileset"+(mapnum/2)+".png"),16,16);
			bg = Image.createImage("/bg"+(mapnum/2)+".png");
			player.setImage(Image.createImage("/player"+select+".png"),32,32);
		} catch (IOException e) {
			System.out.println("file not found!");
		}
		// The player starts at the bottom left of the map, or at the top left for the second pair
		// of maps.
		player.setPosition(map.getX()+16,map.getY()+map.getHeight()-48);
		if (mapnum/2==1) player.setPosition(map.getX()+16,map.getY()+16);
		HP = 100;
		maxHP =100;
		MP = 120;
		maxMP = 120;
		lvl = 1;
		exp = 0;
		nxt = 1000;
		// Counters and every slot array are reset so nothing from the last level carries over.
		numenemies = MAX_ENEMIES;
		for (int i=0;i<MAX_ENEMIES;i++) {
			initEnemy(i);
		}
		for (int i=0;i<MAX_MAGIC;i++) fireActive[i] = 0;
		for (int i=0;i<MAX_EXPLOSIONS;i++) expl[i] = 0;
		for (int i=0;i<MAX_ENEMIES*3;i++) efireActive[i] = 0;
		g.setColor(0,0,0);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(255,255,255);
		g.drawRect((getWidth()/2)-10,(getHeight()/2)-2,20,4);
		g.setColor(0,128,0);
		drawFont("LOADING LEVEL "+(mapnum+1),0,0,g);
		// Cells are filled row by row, i%32 as column and i/32 as row, while the bar grows to
		// 19*i/448 px.
		for (int i=0;i<MAP_SIZE;i++) {
			map.setCell(i%MAP_WIDTH,i/MAP_WIDTH,mapTiles[i]);
			g.fillRect((getWidth()/2)-9,(getHeight()/2)-1,19*i/MAP_SIZE,3);
		}
		// These loops scroll map, player and enemies together in 4 px steps until the player is on
		// screen or the map reaches its edge.
		while (player.getY() < 0 && map.getY() < 0) {
			player.move(0,4);
			map.move(0,4);
			for (int i=0;i<MAX_ENEMIES;i++) enemy[i].move(0,4);
		}
		while (player.getY() > getHeight()-32 && map.getY() > getHeight()-map.getHeight()) {
			player.move(0,-4);
			map.move(0,-4);
			for (int i=0;i<MAX_ENEMIES;i++) enemy[i].move(0,-4);
		}
		while (player.getX() < 0 && map.getX() < 0) {
			player.move(4,0);
			map.move(4,0);
			for (int i=0;i<MAX_ENEMIES;i++) enemy[i].move(4,0);
		}
		while (player.getX() > getWidth()-32 && map.getX() > getWidth()-map.getWidth()) {
			player.move(-4,0);
			map.move(-4,0);
			for (int i=0;i<MAX_ENEMIES;i++) enemy[i].move(-4,0);
		}
	}
	public void mainMenu(Graphics g) {
		String[] item={ "NEW GAME",
				        "CONTINUE",
				        "SETTINGS",
				        "ABOUT",
				        "EXIT" };
		g.fillRect(0,0,getWidth(),getHeight());
		g.drawImage(splash,(getWidth()/2)-(splash.getWidth()/2),0,Graphics.TOP|Graphics.LEFT);
		g.setColor(255,0,0);
		// The highlight bar sits behind the item at row cur, 8 px per item.
		g.fillRect((getWidth()/2)-34,(getHeight()/2)+cur*8,70,8);
		drawFont("HISCORE "+hiscore,0,0,g);
		for (int i=0;i<item.length;i++) drawFont(item[i],(getWidth()/2)-32,(getHeight()/2)+i*8,g);
		// The cursor wraps over the five items 0..4 and moves every frame the key is held.
		if (sUp==1) {
			cur--;
			if (cur<0) cur=4;
		}
		if (sDown==1) {
			cur++;
			if (cur>4) cur=0;
		}
	}
	public int getCur() {
		return cur;
	}
	/**
	 * Starts at character select with the first map and a zero score; HP and enemies are set later
	 * by initGame.
	 */
	public void newGame() {
		gameState=1;
		mapnum=0;
		score=0;
	}
	public int getGameState() {
		return gameState;
	}
	/**
	 * Manhattan distance: (10,5) and (4,9) give 6+4 = 10.
	 */
	public int getRange(int x1,int y1,int x2,int y2) {
		return (((x1>x2)?(x1-x2):(x2-x1))+((y1>y2)?(y1-y2):(y2-y1)));
	}
}
