import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet as MicroEmulator's Headless host runs it. The host paints on its event thread when the
 * canvas's repaint loop asks; the test's keys and frames (a frame is one paint on an Image of the
 * canvas's size) run on that thread too, so the two never overlap.
 */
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

	/** Hides the canvas from the host, which stops its repaint loop: from here on the test's frames are the only ones. */
	void stopHostFrames() throws InterruptedException {
		canvas.hideNotify();
		repaintLoops(0);
	}

	void serially(Runnable job) throws Exception {
		FutureTask<Void> task = new FutureTask<Void>(job, null);
		Display.getDisplay(midlet).callSerially(task);
		task.get();
	}

	void frames(final int n) throws Exception {
		serially(() -> {
			for (int i = 0; i < n; i++) canvas.paint(screen.getGraphics());
		});
	}

	void press(int gameAction) throws Exception {
		serially(() -> canvas.keyPressed(canvas.getKeyCode(gameAction)));
	}

	void release(int gameAction) throws Exception {
		serially(() -> canvas.keyReleased(canvas.getKeyCode(gameAction)));
	}

	/** A key held for one frame. */
	void tap(int gameAction) throws Exception {
		serially(() -> {
			canvas.keyPressed(canvas.getKeyCode(gameAction));
			canvas.paint(screen.getGraphics());
			canvas.keyReleased(canvas.getKeyCode(gameAction));
		});
	}

	/** OK, the left soft key, on the menu row that the cursor reaches with DOWN taps. */
	void ok(int downs) throws Exception {
		for (int i = 0; i < downs; i++) tap(Canvas.DOWN);
		SoftKeyLauncher.pressLeftSoftKey();
	}

	/** Counts the threads in EncantadiaCanvas.run, waiting up to a second for them to reach the count. */
	static int repaintLoops(int expected) throws InterruptedException {
		int n = -1;
		for (int wait = 0; wait < 100 && n != expected; wait++) {
			if (n >= 0) Thread.sleep(10);
			n = 0;
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
				for (StackTraceElement e : stack)
					if (e.getClassName().equals("EncantadiaCanvas") && e.getMethodName().equals("run")) n++;
		}
		return n;
	}
}
