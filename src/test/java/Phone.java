import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet as MicroEmulator's Headless host runs it. Headless never paints: a frame is one paint. */
class Phone {
	final Encantadia midlet;
	final EncantadiaCanvas canvas;
	final Image screen;

	Phone() throws InterruptedException {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Encantadia"});
		midlet = (Encantadia) MIDletBridge.getCurrentMIDlet();
		canvas = (EncantadiaCanvas) await(EncantadiaCanvas.class);
		screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.rng.setSeed(1);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Waits until the host shows a Displayable of this type, and returns what it shows. */
	Displayable await(Class<?> type) throws InterruptedException {
		for (int i = 0; i < 300 && !type.isInstance(display().getCurrent()); i++) Thread.sleep(10);
		return display().getCurrent();
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) canvas.paint(screen.getGraphics());
	}

	void press(int gameAction) {
		canvas.keyPressed(canvas.getKeyCode(gameAction));
	}

	void release(int gameAction) {
		canvas.keyReleased(canvas.getKeyCode(gameAction));
	}

	/** A key held for one frame. */
	void tap(int gameAction) {
		press(gameAction);
		frames(1);
		release(gameAction);
	}

	/** OK on the menu row that the cursor reaches with DOWN taps. */
	void ok(int downs) {
		for (int i = 0; i < downs; i++) tap(javax.microedition.lcdui.Canvas.DOWN);
		SoftKeyLauncher.pressLeftSoftKey();
	}
}
