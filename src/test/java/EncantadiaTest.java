import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EncantadiaTest {
	@Test
	public void startShowsTheMenuWithTheStoredHighScore() throws Exception {
		Phone phone = new Phone();
		assertEquals(0, phone.canvas.getGameState());
		assertEquals(0, phone.canvas.getCur());
		RecordStore store = RecordStore.openRecordStore("hiscore", false);
		assertEquals(1, store.getNumRecords());
		assertEquals(0, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
		assertEquals(0, phone.canvas.hiscore);
		store.closeRecordStore();
		phone.frames(1);
		int[] bar = new int[2];
		int x = phone.canvas.getWidth() / 2 - 34, y = phone.canvas.getHeight() / 2;
		phone.screen.getRGB(bar, 0, 1, x, y, 1, 1);
		phone.screen.getRGB(bar, 1, 1, x, y + 8, 1, 1);
		assertEquals(0xff0000, bar[0] & 0xffffff);
		assertNotEquals(0xff0000, bar[1] & 0xffffff);
	}
}
