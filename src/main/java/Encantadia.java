/*
 * Builds the game canvas once, gives it a single OK command routed back here, and shows it on
 * start. OK in the canvas menu state starts a game, opens the about box or quits, depending on the
 * canvas cursor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Encantadia extends MIDlet implements CommandListener {
	Display display;
    private EncantadiaCanvas canvas;

    private Command okCommand = new Command("OK", Command.SCREEN, 1);

	public Encantadia() {
		display = Display.getDisplay(this);
		canvas = new EncantadiaCanvas();
        canvas.addCommand(okCommand);
		canvas.setCommandListener(this);
	}

	public void startApp() {
		display.setCurrent(canvas);
	}
	
	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		canvas.hideNotify();
	}
	
    public void commandAction(Command c, Displayable d) {
        // game state 0 is the menu; cursor 0 = start, 3 = about, 4 = quit
        if (c == okCommand && canvas.getGameState() == 0) {
			if (canvas.getCur() == 0) canvas.newGame();
			else if (canvas.getCur() == 3) About.showAbout(display);
			else if (canvas.getCur() == 4) {
				// This cleans up first because notifyDestroyed does not make the platform call
				// destroyApp.
				destroyApp(false);
				notifyDestroyed();
			}
		}
	}
}
