/*
 * Answering no to the sound question sets the volume to 0, plays no music and stores 0 in the
 * record's first int.
 */
package unnamed;

import app.App;

import org.junit.Test;

import static org.junit.Assert.*;

public class SoundOffTest
{
	@Test
	public void noTurnsTheSoundOffAndSavesIt()
	{
		Phone.start();
		Phone.press(Phone.SOFT2);
		Phone.waitForState(3);
		assertEquals(0, App.volume);
		assertNull(App.currentMidi);
		assertEquals(0, Game.readInt(Phone.stored(), 0));
	}
}
