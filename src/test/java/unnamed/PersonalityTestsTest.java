/*
 * Answers each of the seven personality tests with keypad digits and checks that the result shown
 * matches the text resource named by the majority answer. It also covers ties, and digits that are
 * not answers.
 */
package unnamed;

import app.App;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class PersonalityTestsTest
{
	static MenuScreen menu;

	@BeforeClass
	public static void startProgram()
	{
		Phone.startToMenu();
		menu = App.mainScreen;
		// Item 2 opens the tests submenu, where items 24 to 30 are tests 1 to 7.
		Phone.select(menu, 2);
	}

	/** Runs test n from the tests submenu with these answers and returns the result shown. */
	static String[] answer(int n, String digits)
	{
		Phone.select(menu, 23 + n);
		Phone.waitForScreen(App.testScreen);
		for (int ix = 0; ix < digits.length(); ix++)
		{
			assertEquals(2, App.testScreen.scrollOffset);
			assertEquals(3, App.testScreen.visibleCount);
			// A char is passed as its code, so '2' is 50, which equals Canvas.KEY_NUM2.
			Phone.press(digits.charAt(ix));
		}
		Phone.waitForScreen(menu);
		// The result lines are copied out in state 7, before fire closes that state and brings the
		// menu back.
		Phone.waitForState(7);
		String[] shown = new String[App.itemCount];
		System.arraycopy(App.itemLabels, 0, shown, 0, shown.length);
		Phone.press(Phone.FIRE);
		assertEquals(5, MenuScreen.menuState);
		assertEquals(menu.itemIds[24], menu.firstItem);
		return shown;
	}

	static String[] result(String name)
	{
		// The text is wrapped exactly as the screen wraps it, so the line arrays can be compared
		// directly.
		return App.loadLines(name, App.smallFont, App.viewWidth - 5);
	}

	@Test
	public void eachTestAnsweredShowsTheResultOfTheMajority()
	{
		for (int n = 1; n <= 7; n++)
			assertArrayEquals(result("/test" + n + "b"), answer(n, "2212"));
	}

	@Test
	public void majorityRule()
	{
		assertArrayEquals(result("/test1a"), answer(1, "1111"));
		// 3331 has three answers of 3, so the result is c.
		assertArrayEquals(result("/test1c"), answer(1, "3331"));
		// Ties go to the later letter.
		assertArrayEquals(result("/test1b"), answer(1, "1122"));
		assertArrayEquals(result("/test1c"), answer(1, "1133"));
		assertArrayEquals(result("/test1c"), answer(1, "2233"));
	}

	@Test
	public void digitsOutsideTheAnswersDoNothing()
	{
		Phone.select(menu, 24);
		Phone.waitForScreen(App.testScreen);
		// Only 1 to 3 count as answers, so 0 and 4 leave the answer count at 0.
		Phone.press('0');
		Phone.press('4');
		assertEquals(0, MenuScreen.answerCount);
		Phone.press('3');
		assertEquals(1, MenuScreen.answerCount);
		
		// The back softkey leaves the test with no result.
		Phone.press(Phone.SOFT2);
		Phone.waitForScreen(menu);
		assertFalse(App.testScreen.finished);
		assertEquals(5, MenuScreen.menuState);
		assertEquals(menu.itemIds[24], menu.firstItem);
	}
}
