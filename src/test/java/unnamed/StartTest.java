/*
 * From a fresh start, goes through the opening states to the menu, opens each submenu, cycles the
 * sound levels, interrupts and resumes, then quits, in name order because each test picks up where
 * the last one stopped.
 */
package unnamed;

import app.App;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	static MenuScreen menu;

	@BeforeClass
	public static void startProgram()
	{
		Phone.start();
		menu = App.mainScreen;
	}

	@Test
	public void a_soundQuestionYesKeepsSoundThenIntroAndPressAKey()
	{
		// The volume is 50 before the sound question has been answered.
		assertEquals(50, App.volume);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(3);
		assertEquals(50, App.volume);
		assertEquals("/main.mid", App.currentMidi);
		// Right passes the intro, and fire then passes "press a key".
		Phone.press(Phone.RIGHT);
		Phone.waitForState(4);
		Phone.press(Phone.FIRE);
		Phone.waitForState(5);
		assertEquals(menu.itemIds[0], menu.firstItem);
		assertEquals(7, menu.visibleCount);
	}

	@Test
	public void b_eachSubmenuOpensAndReturns()
	{
		Phone.select(menu, 0);
		assertEquals(menu.itemIds[9], menu.firstItem);
		assertEquals(3, menu.visibleCount);
		// Item 11 leaves the submenu of items 9 to 11.
		Phone.select(menu, 11);
		assertEquals(menu.itemIds[0], menu.firstItem);
		
		Phone.select(menu, 1);
		assertEquals(menu.itemIds[13], menu.firstItem);
		assertEquals(10, menu.visibleCount);
		Phone.press(Phone.SOFT2);
		assertEquals(menu.itemIds[0], menu.firstItem);
		// The top menu's cursor comes back on the line that opened the submenu.
		assertEquals(1, menu.selected);
		
		Phone.select(menu, 2);
		assertEquals(menu.itemIds[24], menu.firstItem);
		Phone.select(menu, 31);
		assertEquals(menu.itemIds[0], menu.firstItem);
		assertEquals(2, menu.selected);
		
		// In the top menu the back softkey does nothing.
		Phone.press(Phone.SOFT2);
		assertEquals(menu.itemIds[0], menu.firstItem);
	}
	
	@Test
	public void c_soundCyclesItsLevelsAndTheMusicFollows()
	{
		// Each select of item 3 moves the volume 50 → 100 → 0 → 10 → 50, so the loop ends where it
		// started; at 0 no music plays.
		int[] levels = {100, 0, 10, 50};
		for (int ix = 0; ix < levels.length; ix++)
		{
			Phone.select(menu, 3);
			assertEquals(levels[ix], App.volume);
			assertEquals(levels[ix] == 0 ? null : "/main.mid", App.currentMidi);
			assertEquals(levels[ix], Game.readInt(Phone.stored(), 0));
		}
	}
	
	@Test
	public void d_interruptionShowsTheResumePromptAndFireResumes()
	{
		int selected = menu.selected;
		// Covering the canvas and showing it again makes Game call pause(false) and then
		// pause(true) on the menu.
		Phone.interrupt();
		assertTrue(App.interrupted);
		assertTrue(Game.instance.paused);
		assertNull(App.currentMidi);
		
		// Keys other than fire and 5 leave the prompt.
		Phone.press(Phone.DOWN);
		assertTrue(App.interrupted);
		Phone.press(Phone.FIRE);
		assertFalse(App.interrupted);
		assertFalse(Game.instance.paused);
		assertEquals("/main.mid", App.currentMidi);
		assertEquals(selected, menu.selected);
	}
	
	@Test
	public void e_quitEndsTheProgram()
	{
		Phone.select(menu, 7);
		// Item 7 quits: the music stops, and the frame count stays the same over five frames.
		assertNull(App.currentMidi);
		int frame = App.frameCount;
		Phone.frames(5);
		assertEquals(frame, App.frameCount);
	}
}
