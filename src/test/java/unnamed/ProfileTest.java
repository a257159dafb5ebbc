/*
 * Works the player's own profile row by row, in name order: level, name by multi-tap, birthday
 * digits, then the compatibility test. Each test checks the record in memory, and some also check
 * the record in the store. The static profile and player carry over from one test to the next.
 */
package unnamed;

import app.App;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest
{
	static MenuScreen profile;
	static Font player;

	@BeforeClass
	public static void openProfile()
	{
		Phone.startToMenu();
		Phone.select(App.mainScreen, 0);
		// Item 9 of the submenu opens the player's profile.
		Phone.select(App.mainScreen, 9);
		profile = Phone.waitForProfile();
		player = App.getRecord(0);
	}

	/** Moves the row cursor to row and selects it. */
	static void row(int row)
	{
		// An offset of 1 means no row is open; three ups then reach row 0 from any of the four
		// rows.
		assertEquals(1, profile.scrollOffset);
		Phone.pressTimes(Phone.UP, 3);
		Phone.pressTimes(Phone.DOWN, row);
		assertEquals(row, profile.scrollMax);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void a_levelCyclesAndIsSavedOnSelect()
	{
		// The gender goes from 2 to 1 once the level becomes 250.
		assertEquals(2, player.getGender());
		row(0);
		assertEquals(2, profile.scrollOffset);
		Phone.press(Phone.RIGHT);
		assertEquals(1, profile.ballSpeed);
		Phone.pressTimes(Phone.LEFT, 2);
		// Two lefts from value 1 wrap past 0 to the last level.
		assertEquals(MenuScreen.levelValues.length - 1, profile.ballSpeed);
		Phone.press(Phone.FIRE);
		assertEquals(1, profile.scrollOffset);
		assertEquals(250, player.maxHeight);
		// The level is stored in the top 16 bits of this int, so 250 comes back after >> 16.
		assertEquals(250, Game.readInt(Phone.stored(), 16 + 11 + 4) >> 16);
		assertEquals(1, player.getGender());
	}

	@Test
	public void b_nameTakesMultiTapAndIsSavedOnLeaving()
	{
		row(1);
		assertEquals(0, App.activeField);
		// The right softkey deletes.
		Phone.pressTimes(Phone.SOFT2, 6);
		assertEquals("", App.getFieldText(0));
		// 5 three times is L, another key moves on; 6 four times is Ñ; 0 is a space.
		Phone.type("55533666");
		assertEquals("LEO", App.getFieldText(0));
		// Twenty frames of 50 ms make one second, so the 6666 that follows starts a new letter
		// instead of continuing the O.
		Phone.frames(20);
		Phone.type("6666");
		Phone.type("0");
		assertEquals("LEOÑ ", App.getFieldText(0));
		// A second's pause moves on too.
		Phone.press('2');
		Phone.frames(20);
		Phone.press('2');
		assertEquals("LEOÑ AA", App.getFieldText(0));
		// Three deletes remove A, A and the space.
		Phone.pressTimes(Phone.SOFT2, 3);
		assertEquals("LEOÑ", App.getFieldText(0));
		
		Phone.press(Phone.SOFT1);
		Phone.frames(4);
		assertEquals(-1, App.activeField);
		assertEquals(1, profile.scrollOffset);
		assertEquals(1, profile.scrollMax);
		assertEquals("LEOÑ", player.name);
		// Reloading shows that the name reached the store; the profile is then pointed at the
		// reloaded record so the later tests edit that record.
		App.records.removeAllElements();
		App.loadRecords();
		player = profile.slot = App.getRecord(0);
		assertEquals("LEOÑ", player.name);
	}

	@Test
	public void c_fullNameFieldOverwritesItsLastLetter()
	{
		// Fields cleared on the way out are built again, at the same capacity, on the way back in.
		Phone.press(Phone.SOFT2);
		App.clearFields();
		Phone.select(App.mainScreen, 9);
		profile = Phone.waitForProfile();
		row(1);
		Phone.type("2223336664447");
		assertEquals("LEOÑCFOIP", App.getFieldText(0));
		Phone.type("88");
		assertEquals("LEOÑCFOIPU", App.getFieldText(0));
		// At 10 letters the field is full, so 99 (X) overwrites U instead of being added.
		Phone.type("99");
		assertEquals("LEOÑCFOIPX", App.getFieldText(0));
		// In a full field delete takes the last letter and the next one takes its place.
		Phone.press(Phone.SOFT2);
		Phone.type("3");
		assertEquals("LEOÑCFOIPD", App.getFieldText(0));
		Phone.press(Phone.SOFT1);
		assertEquals("LEOÑCFOIPD", player.name);
	}

	@Test
	public void d_birthdayDigitsStayInRangeAndTheDayIsPulledBack()
	{
		// Sign 9 belongs to the starting birthday, 1 January.
		assertEquals(9, player.getSignIndex());
		row(2);
		assertEquals(0, profile.visibleCount);
		Phone.pressTimes(Phone.RIGHT, 3);
		Phone.pressTimes(Phone.UP, 3);
		assertEquals(4, profile.scrollSpeed);
		Phone.pressTimes(Phone.LEFT, 3);
		Phone.pressTimes(Phone.UP, 4);
		// Four ups on the day's first digit stop at 3, and day 31 in April is pulled back to 30.
		assertEquals(30, profile.firstItem);
		// Back discards.
		Phone.press(Phone.SOFT2);
		assertEquals(1, profile.scrollOffset);
		assertEquals(1, profile.firstItem);
		assertEquals(1, profile.scrollSpeed);
		
		Phone.press(Phone.FIRE);
		Phone.pressTimes(Phone.UP, 2);
		Phone.press(Phone.RIGHT);
		// 21 plus 8 gives day 29, and one up on the month's last digit gives February.
		Phone.pressTimes(Phone.UP, 8);
		Phone.pressTimes(Phone.RIGHT, 2);
		Phone.press(Phone.UP);
		assertEquals(29, profile.firstItem);
		assertEquals(2, profile.scrollSpeed);
		Phone.press(Phone.RIGHT);
		Phone.pressTimes(Phone.UP, 2);
		// The year's first digit stops at 2, so 1980 becomes 2980 and three downs bring it back to
		// 1980; 29 February still stands because 1980 is a leap year.
		assertEquals(2980, profile.year);
		Phone.pressTimes(Phone.DOWN, 3);
		assertEquals(1980, profile.year);
		assertEquals(29, profile.firstItem);
		Phone.pressTimes(Phone.RIGHT, 3);
		assertEquals(7, profile.visibleCount);
		Phone.press(Phone.UP);
		assertEquals(1981, profile.year);
		// 1981 is not a leap year, so the day is pulled back to 28.
		assertEquals(28, profile.firstItem);
		
		Phone.press(Phone.FIRE);
		assertEquals(1, profile.scrollOffset);
		assertEquals(28, player.day);
		assertEquals(2, player.month);
		assertEquals(1981, player.year);
		// 28 February falls after the 20 February boundary, which gives sign 11.
		assertEquals(11, player.getSignIndex());
		assertEquals(Font.yearsSince(28, 2, 1981), player.getAge());
	}

	@Test
	public void e_compatibilityTestIsStoredInTheRecord()
	{
		row(3);
		Phone.waitForScreen(App.testScreen);
		String answers = "1231231231231";
		Phone.type(answers);
		Phone.waitForScreen(profile);
		for (int ix = 0; ix < answers.length(); ix++)
			assertEquals(answers.charAt(ix) - '0', player.data[ix]);
		assertEquals(3, Phone.stored()[16 + 17 + 2]);
		
		Phone.press(Phone.SOFT2);
		Phone.waitForScreen(App.mainScreen);
	}
}
