import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksThenNoReturnsAndYesDestroysTheMidlet() {
		Phone phone = new Phone().start();
		GameCanvas game = phone.game;
		phone.chooseLabel(8);
		phone.waitForMenu(5);
		phone.chooseLabel(1);
		phone.waitForMenu(0);
		phone.chooseLabel(8);
		phone.waitForMenu(5);
		phone.chooseLabel(0);
		phone.waitFor("the MIDlet destroyed", () -> !game.running
			&& org.microemu.MIDletBridge.getCurrentMIDlet() != game.main);
	}
}
