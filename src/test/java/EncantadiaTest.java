/*
 * Tests for the Encantadia MIDlet, each starting a fresh Phone that launches it in the headless
 * host and then drives the canvas with key taps and painted frames. Each test checks canvas fields
 * such as game state, menu cursor, HP, MP, score and enemies, and the int in record 1 of the
 * "hiscore" store. The helpers build on each other: playing enters game state 2 with the host's
 * frames stopped, so each frame count comes only from the test. fire, hit and die place shots or
 * enemies directly and then paint frames until the outcome shows.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** One test a job: the MIDlet runs in MicroEmulator's Headless host, a frame is one paint. */
public class EncantadiaTest {
	@Test
	public void startShowsTheMenuWithTheStoredHighScore() throws Exception {
		Phone phone = new Phone();
		assertEquals(0, phone.canvas.getGameState());
		assertEquals(0, phone.canvas.getCur());
		assertEquals(0, phone.canvas.hiscore);
		// storedHighScore opens the store without creating it, so this passes only if startup
		// already wrote record 1 holding 0.
		assertEquals(0, storedHighScore());
		phone.frames(1);
		int[] bar = new int[2];
		// Samples the pixel 34 px left of centre and the one 8 px below it; alpha is masked off,
		// so only the first must be pure red.
		int x = phone.canvas.getWidth() / 2 - 34, y = phone.canvas.getHeight() / 2;
		phone.screen.getRGB(bar, 0, 1, x, y, 1, 1);
		phone.screen.getRGB(bar, 1, 1, x, y + 8, 1, 1);
		assertEquals(0xff0000, bar[0] & 0xffffff);
		assertNotEquals(0xff0000, bar[1] & 0xffffff);
	}

	@Test
	public void menuCursorWrapsAndContinueIsIgnored() throws Exception {
		Phone phone = new Phone();
		// UP from row 0 wraps to row 4 and DOWN from 4 wraps to 0, so the menu has rows 0 to 4.
		phone.tap(Canvas.UP);
		assertEquals(4, phone.canvas.getCur());
		phone.tap(Canvas.DOWN);
		assertEquals(0, phone.canvas.getCur());
		phone.ok(1);
		phone.frames(1);
		assertEquals(1, phone.canvas.getCur());
		assertEquals(0, phone.canvas.getGameState());
		assertSame(phone.canvas, phone.display().getCurrent());
	}

	@Test
	public void newGameSelectsTheSangreAndLoadsLevelOne() throws Exception {
		Phone phone = new Phone();
		EncantadiaCanvas c = phone.canvas;
		// Stopping host frames first means only the test's taps paint, so the single LEFT tap is
		// one frame of input.
		phone.stopHostFrames();
		phone.ok(0);
		assertEquals(1, c.getGameState());
		phone.tap(Canvas.LEFT);
		assertEquals(2, c.select);
		phone.tap(Canvas.GAME_A);
		assertEquals(2, c.getGameState());
		byte[] map = new byte[c.MAP_SIZE];
		InputStream in = getClass().getResourceAsStream("/map0.bin");
		assertEquals(map.length, in.read(map));
		// The resource is read row-major: with width W, byte W+1 must equal cell (1, 1).
		for (int i = 0; i < map.length; i++) assertEquals(map[i], c.map.getCell(i % c.MAP_WIDTH, i / c.MAP_WIDTH));
		assertEquals(100, c.HP);
		assertEquals(120, c.MP);
		assertEquals(6, c.numenemies);
		// Every slot up to MAX_ENEMIES gets 10 HP, not just the six live enemies.
		for (int i = 0; i < c.MAX_ENEMIES; i++) assertEquals(10, c.eHP[i]);
		assertTrue(c.player.getX() >= 0 && c.player.getX() <= c.getWidth() - 32);
		assertTrue(c.player.getY() >= 0 && c.player.getY() <= c.getHeight() - 32);
	}

	@Test
	public void playerJumpsAndWalksToTheWall() throws Exception {
		Phone phone = playing();
		EncantadiaCanvas c = phone.canvas;
		// Heights are measured against the map's offset so that scrolling cannot change them.
		int floor = c.player.getY() - c.map.getY();
		phone.tap(Canvas.UP);
		phone.frames(5);
		assertTrue(c.player.getY() - c.map.getY() < floor);
		phone.frames(30);
		assertEquals(floor, c.player.getY() - c.map.getY());
		int start = c.player.getX() - c.map.getX();
		phone.press(Canvas.RIGHT);
		phone.frames(40);
		phone.release(Canvas.RIGHT);
		assertTrue(c.map.getX() < 0);
		// 40 held frames moved the player 160 map px, 4 px a frame, while the map scrolled left.
		assertEquals(start + 160, c.player.getX() - c.map.getX());
		// Back left: the map scrolls back, then column 0's wall stops the player 4 px from it
		phone.press(Canvas.LEFT);
		phone.frames(50);
		phone.release(Canvas.LEFT);
		assertEquals(0, c.map.getX());
		assertEquals(12, c.player.getX());
	}

	@Test
	public void magicCostsMpAndKillsAnEnemy() throws Exception {
		Phone phone = playing();
		EncantadiaCanvas c = phone.canvas;
		// The first shot uses gem 3 and leaves MP at 120; after GAME_B the shot uses the selected
		// gem and MP drops from 120 to 110.
		int shot = fire(phone);
		assertEquals(3, c.fireGem[shot]);
		assertEquals(120, c.MP);
		phone.frames(6); // until the earth shot is spent
		phone.tap(Canvas.GAME_B);
		shot = fire(phone);
		assertEquals(c.select, c.fireGem[shot]);
		assertEquals(110, c.MP);
		phone.frames(11); // until the gem shot is spent
		// With MP at 5, below the 10 the last shot cost, fire finds no active slot and returns -1.
		c.MP = 5;
		assertEquals(-1, fire(phone));
		phone.tap(Canvas.GAME_B);
		faceThePlayer(c, 0);
		fire(phone);
		// Paints at most 10 frames, stopping as soon as the shot changes enemy 0's HP.
		for (int frame = 0; frame < 10 && c.eHP[0] == 10; frame++) phone.frames(1);
		assertTrue(c.eHP[0] <= 0);
		assertEquals(30, c.score);
		assertEquals(5, c.numenemies);
	}

	@Test
	public void anArrowTakesTenToNineteenHp() throws Exception {
		Phone phone = playing();
		EncantadiaCanvas c = phone.canvas;
		faceThePlayer(c, 0);
		// Paints until HP first drops, at most 40 frames; one arrow of 10 to 19 leaves 81 to 90.
		for (int i = 0; i < 40 && c.HP == 100; i++) phone.frames(1);
		assertTrue(c.HP >= 81 && c.HP <= 90);
	}

	@Test
	public void clearingTheLevelLoadsItAgainAndKeepsTheScore() throws Exception {
		Phone phone = playing();
		EncantadiaCanvas c = phone.canvas;
		// All six start on one spot, and one shot hits every enemy it overlaps
		hit(phone, 0);
		// 180 is six kills at 30 each, the score kept through the reload.
		assertEquals(180, c.score);
		assertEquals(6, c.numenemies);
		for (int i = 0; i < c.MAX_ENEMIES; i++) assertEquals(10, c.eHP[i]);
		assertEquals(2, c.getGameState());
	}

	@Test
	public void deathReturnsToTheMenuAndKeepsTheHigherScore() throws Exception {
		Phone phone = playing();
		EncantadiaCanvas c = phone.canvas;
		// Scoring first makes the stored value nonzero, so the second death at score 0 shows that
		// a lower score does not overwrite it.
		hit(phone, 0);
		int score = c.score;
		assertTrue(score > 0);
		die(phone);
		assertEquals(0, c.getGameState());
		assertEquals(score, c.hiscore);
		assertEquals(score, storedHighScore());
		phone.ok(0);
		phone.tap(Canvas.GAME_A);
		assertEquals(0, c.score);
		die(phone);
		assertEquals(score, storedHighScore());
		// A new canvas reads hiscore back from the store.
		assertEquals(score, new EncantadiaCanvas().hiscore);
	}

	@Test
	public void aboutShowsTheAlertAndReturnsToTheMenu() throws Exception {
		Phone phone = new Phone();
		phone.ok(3);
		Alert about = (Alert) phone.await(Alert.class);
		assertEquals("About Encantadia 0.8", about.getTitle());
		assertTrue(about.getString().startsWith("Copyright (c) 2005"));
		assertEquals(Alert.FOREVER, about.getTimeout());
		phone.display().commandAction(Alert.DISMISS_COMMAND, about);
		assertSame(phone.canvas, phone.await(EncantadiaCanvas.class));
		assertEquals(0, phone.canvas.getGameState());
		// Returning from the alert leaves exactly one repaint loop running, not a second one.
		assertEquals(1, Phone.repaintLoops(1));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone phone = new Phone();
		phone.ok(4);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		// After exit no thread is left in EncantadiaCanvas.run.
		assertEquals(0, Phone.repaintLoops(0));
	}

	@Test
	public void musicPlaysInTheGameAndStopsOnDeath() throws Exception {
		Phone phone = playing();
		phone.frames(1);
		assertEquals(Player.STARTED, phone.canvas.pBGM.getState());
		die(phone);
		// Player.stop returns a started player to PREFETCHED, so death stops the music without
		// releasing it.
		assertEquals(Player.PREFETCHED, phone.canvas.pBGM.getState());
	}

	@Test
	public void keyZeroTogglesMute() throws Exception {
		Phone phone = new Phone();
		final boolean[] muted = {false};
		// A recording stub replaces the volume control; two presses of key 0 show it toggles
		// rather than only sets mute.
		phone.canvas.volume = new VolumeControl() {
			public void setMute(boolean mute) { muted[0] = mute; }
			public boolean isMuted() { return muted[0]; }
			public int setLevel(int level) { return level; }
			public int getLevel() { return 100; }
		};
		phone.canvas.keyPressed(Canvas.KEY_NUM0);
		assertTrue(muted[0]);
		phone.canvas.keyPressed(Canvas.KEY_NUM0);
		assertFalse(muted[0]);
	}

	static Phone playing() throws Exception {
		Phone phone = new Phone();
		phone.stopHostFrames();
		phone.ok(0);
		phone.tap(Canvas.GAME_A);
		return phone;
	}

	/** Taps FIRE and returns the slot of the shot thrown, or -1 when none is. */
	static int fire(Phone phone) throws Exception {
		// tap already paints one frame; up to five more are painted while looking for the first
		// active shot slot.
		phone.tap(Canvas.FIRE);
		for (int frame = 0; frame < 5; frame++) {
			for (int i = 0; i < phone.canvas.MAX_MAGIC; i++) if (phone.canvas.fireActive[i] > 0) return i;
			phone.frames(1);
		}
		return -1;
	}

	/** Places enemy i 40 px in front of the player, facing it as it starts. */
	static void faceThePlayer(EncantadiaCanvas c, int i) {
		c.enemy[i].setPosition(c.player.getX() + 40, c.player.getY());
	}

	/** Places an earth shot on enemy i for one frame. */
	static void hit(Phone phone, int i) throws Exception {
		EncantadiaCanvas c = phone.canvas;
		// Writes slot 0 directly, bypassing key handling and MP, aimed 8 px below enemy i's top.
		c.fireGem[0] = 3;
		c.fireActive[0] = 5;
		c.fireDir[0] = 0;
		c.fireX[0] = c.enemy[i].getX();
		c.fireY[0] = c.enemy[i].getY() + 8;
		phone.frames(1);
	}

	/** Lets enemy 1 shoot the player until the game ends. */
	static void die(Phone phone) throws Exception {
		faceThePlayer(phone.canvas, 1);
		// Stops once the game leaves state 2 or after 300 frames, whichever comes first.
		for (int frame = 0; frame < 300 && phone.canvas.getGameState() == 2; frame++) phone.frames(1);
		assertTrue(phone.canvas.HP <= 0);
	}

	static int storedHighScore() throws Exception {
		RecordStore store = RecordStore.openRecordStore("hiscore", false);
		try {
			// Record 1 is decoded as a big-endian int by DataInputStream.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
		} finally {
			// Closing in finally releases the store even when getRecord throws.
			store.closeRecordStore();
		}
	}
}
