/*
 * Drives the game through menus with Phone, chooses the first label and waits until the loop stops
 * and the MIDlet is no longer current.
 */
import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksThenNoReturnsAndYesDestroysTheMidlet() {
		Phone phone = new Phone().start();
		GameCanvas game = phone.game;
		phone.open(8, 5);
		phone.open(1, 0);
		phone.open(8, 5);
		phone.chooseLabel(0);
		phone.waitFor("the MIDlet destroyed", () -> !game.running
			&& org.microemu.MIDletBridge.getCurrentMIDlet() != game.main);
	}
}
