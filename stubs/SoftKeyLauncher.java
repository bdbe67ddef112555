// Stand-in for one part of a phone, not part of the MIDlet: starts MicroEmulator's window
// (org.microemu.app.Main, with this launcher's arguments) and gives the left soft key (F1) to the
// first command of a full-screen Displayable, as phones do. MicroEmulator does not.
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Vector;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public class SoftKeyLauncher {
	public static void main(String[] args) {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
			if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_F1) pressLeftSoftKey();
			return false;
		});
		org.microemu.app.Main.main(args);
	}

	static void pressLeftSoftKey() {
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
		if (display == null || display.getCurrent() == null || !display.isFullScreenMode()) return;
		Vector commands = display.getCurrentUI().getCommandsUI();
		if (!commands.isEmpty()) display.commandAction(((CommandUI) commands.get(0)).getCommand(), display.getCurrent());
	}
}
