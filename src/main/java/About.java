/*
 * Shows a modal about box: a static method puts fixed text in an alert with no timeout and makes
 * it current, so it stays until the user dismisses it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class About {
	private static final String copyright = 
	"Copyright (c) 2005 Sample Author, All rights reserved.\n" +
	"\n" +
	"Visit www.author.example\n" +
	"\n" +
	"Contact info:\n" +
	" - E-mail: author@mail.example\n" +
	" - Mobile: +000000000000\n" + 
	" - Address:\n" + 
	"   Lot 1 Sample Subd.\n" +
	"   Main Blvd.\n" +
	"   Sample City 0000";

	private Displayable previous;
	
	/**
	 * Private, so the class is used only through its static method.
	 */
	private About() {
	}
	
	public static void showAbout(Display display) {
		Alert alert = new Alert("About Encantadia 0.8");
        alert.setTimeout(Alert.FOREVER);
        alert.setString(copyright);
		// Setting an alert current returns to the previous screen once it is dismissed.
		display.setCurrent(alert);
	}
}
