/*
 * Checks the help, about and concept texts: manual scrolling stops at both ends, the about text
 * scrolls by itself and then closes, and each concept loads its own resource.
 */
package unnamed;

import app.App;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class TextsTest
{
	static MenuScreen menu;

	@BeforeClass
	public static void startProgram()
	{
		Phone.startToMenu();
		menu = App.mainScreen;
	}

	static int textHeight()
	{
		// Each text line is one small-font line high.
		return App.itemCount * App.smallFont.height;
	}

	@Test
	public void helpScrollsStopsAtItsEndsAndCloses()
	{
		Phone.select(menu, 4);
		assertEquals(7, MenuScreen.menuState);
		assertTrue(textHeight() > App.areaHeight);
		
		// Up at the top does not move the text.
		Phone.hold(Phone.UP, 5);
		assertEquals(0, menu.textY);
		Phone.hold(Phone.DOWN, 5);
		assertTrue(menu.textY < 0);
		// Holding down for 150 frames reaches the bottom, where the last line sits at the bottom
		// of the area.
		Phone.hold(Phone.DOWN, 150);
		assertEquals(App.areaHeight - textHeight(), menu.textY);
		
		Phone.press(Phone.FIRE);
		assertEquals(5, MenuScreen.menuState);
	}

	@Test
	public void aboutScrollsByItselfAndEnds()
	{
		Phone.select(menu, 5);
		assertEquals(6, MenuScreen.menuState);
		int startY = menu.textY;
		assertTrue(startY >= App.viewHeight - 4);
		Phone.frames(5);
		assertTrue(menu.textY < startY);
		
		long frameDelay = Game.instance.frameDelay;
		// 5 ms frames let the about text finish within waitFor's ten seconds; the normal delay is
		// restored afterwards.
		Game.instance.frameDelay = 5;
		Phone.waitForState(5);
		Game.instance.frameDelay = frameDelay;
		assertTrue(menu.textY <= -textHeight());
		
		// A key closes it at once.
		Phone.select(menu, 5);
		Phone.press(Phone.SOFT1);
		assertEquals(5, MenuScreen.menuState);
	}

	@Test
	public void eachConceptOpensItsOwnText()
	{
		Phone.select(menu, 1);
		for (int n = 1; n <= 9; n++)
		{
			// Items 13 to 21 are concepts 1 to 9, and the back softkey returns each one to the
			// concepts submenu.
			Phone.select(menu, 12 + n);
			assertEquals(7, MenuScreen.menuState);
			String[] text = App.loadLines("/cons" + n, App.smallFont, App.viewWidth - 5);
			assertEquals(text.length, App.itemCount);
			assertEquals(text[0], App.itemLabels[0]);
			Phone.press(Phone.SOFT2);
			assertEquals(5, MenuScreen.menuState);
			assertEquals(menu.itemIds[13], menu.firstItem);
		}
		Phone.select(menu, 13);
		Phone.hold(Phone.DOWN, 150);
		assertTrue(textHeight() > App.areaHeight);
		assertEquals(App.areaHeight - textHeight(), menu.textY);
		// Fire closes the text, and the back softkey then leaves the concepts submenu.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT2);
	}
}
