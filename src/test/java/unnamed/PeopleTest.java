/*
 * Drives the people list on the emulated phone, in name order, with each test starting where the
 * one before left the list, the records and the store. The tests add a person, read that person's
 * four scores, edit the person through the profile, reload everything from the store and remove
 * the person behind a confirmation. The static list and player are shared across the tests.
 */
package unnamed;

import app.App;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * NAME_ASCENDING runs a_ to e_ in that order, which these tests need because each one relies on
 * the state the previous test left behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PeopleTest
{
	static MenuScreen list;
	static Font player;

	@BeforeClass
	public static void openList()
	{
		Phone.startToMenu();
		// The player: ANA, a Cancer born on 1 July 1985, level 200.
		player = App.getRecord(0);
		player.name = "ANA";
		player.month = 7;
		player.year = 1985;
		player.maxHeight = 200;
		// Item 0 opens the submenu of items 9 to 11, and item 10 in that submenu opens the list.
		Phone.select(App.mainScreen, 0);
		Phone.select(App.mainScreen, 10);
		list = App.listScreen;
		Phone.waitForScreen(list);
	}

	@Test
	public void a_firstRowAddsAPersonAndOpensTheProfile()
	{
		// The cursor starts on the first row, and selecting that row adds a person.
		assertEquals(list.ball2Y, list.cursorX);
		Phone.press(Phone.FIRE);
		// The count is 2: the player plus the person just added.
		assertEquals(2, App.recordCount());
		MenuScreen profile = Phone.waitForProfile();
		assertEquals(1, profile.scrollTarget);
		// The store's single record keeps the number of people in its int at bytes 4 to 7.
		assertEquals(2, Game.readInt(Phone.stored(), 4));
		
		Phone.press(Phone.SOFT2);
		Phone.waitForScreen(list);
		// Back in the list, the new person is row 1 and the cursor is on that row.
		assertEquals(1, list.ballY);
		assertEquals(1, list.cursorX);
		// The row was drawn with its test bar.
		assertEquals(100, App.getRecord(1).answerMatch);
	}

	@Test
	public void b_detailsShowTheFourScores()
	{
		// LEO, a Pisces born on 1 March 1990, level 100.
		Font person = App.getRecord(1);
		person.name = "LEO";
		person.month = 3;
		person.year = 1990;
		Phone.press(Phone.FIRE);
		assertEquals(1, list.scrollTarget);
		// The details show the record itself, not a copy, so the fields set above feed straight
		// into the scores.
		assertSame(person, list.slot);
		assertEquals(Font.yearsSince(1, 3, 1990), person.age);
		assertEquals("Piscis", person.getSignName());
		// This is the same 27 that RulesTest gets from nameCompat for LEO and ana.
		assertEquals("27%", person.nameMatchText);
		// A Pisces with level 100 supplies the row: Pisces against Cancer.
		assertEquals("80%", person.tableMatchText);
		// The date score is not pinned to one value; the test checks only its text and its 0 to
		// 100 range.
		assertEquals(person.dateMatch + "%", person.dateMatchText);
		assertTrue(person.dateMatch >= 0 && person.dateMatch <= 100);
		// Neither record has test answers yet, and two empty records match at 100, as RulesTest
		// shows.
		assertEquals("100%", person.answerMatchText);
	}

	@Test
	public void c_editsShowInTheDetailsAtOnce()
	{
		Font person = App.getRecord(1);
		Phone.press(Phone.SOFT1);
		assertEquals(1, App.menuListItem);
		Phone.press(Phone.FIRE);
		MenuScreen profile = Phone.waitForProfile();
		assertSame(person, profile.slot);
		
		// Row 2 is the birthday: three steps right and one step up move the month from 3 to 4.
		Phone.pressTimes(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		Phone.pressTimes(Phone.RIGHT, 3);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		
		// Row 0 is the level: six steps right take it from 100 to the 200 that d_ reads back.
		Phone.pressTimes(Phone.UP, 2);
		Phone.press(Phone.FIRE);
		Phone.pressTimes(Phone.RIGHT, 6);
		Phone.press(Phone.FIRE);
		
		Phone.press(Phone.DOWN);
		// Row 1 is the name: three deletes clear LEO, and then multi-tap 33 888 2 spells EVA.
		Phone.press(Phone.FIRE);
		Phone.pressTimes(Phone.SOFT2, 3);
		Phone.type("338882");
		Phone.press(Phone.SOFT1);
		
		// Row 3 is the compatibility test, answered 2 thirteen times.
		Phone.pressTimes(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(App.testScreen);
		Phone.type("2222222222222");
		Phone.waitForScreen(profile);
		
		Phone.press(Phone.SOFT2);
		Phone.waitForScreen(list);
		assertEquals(1, list.scrollTarget);
		assertEquals("EVA", person.name);
		assertEquals("Aries", person.getSignName());
		assertEquals("7%", person.nameMatchText);
		// Level 200 hands the row to the player: Cancer against Aries.
		assertEquals("20%", person.tableMatchText);
		// All of this person's answers are 2 and the player has none, which gives 0%.
		assertEquals("0%", person.answerMatchText);
	}

	@Test
	public void d_peopleAndVolumeAreKeptInTheStore()
	{
		// The volume is saved with the people, then both are dropped from memory and read back
		// from the store.
		App.volume = 10;
		App.saveData();
		App.records.removeAllElements();
		App.volume = 0;
		App.loadRecords();
		
		assertEquals(10, App.volume);
		assertEquals(2, App.recordCount());
		Font person = App.getRecord(1);
		assertEquals("EVA", person.name);
		assertEquals(1, person.day);
		assertEquals(4, person.month);
		assertEquals(1990, person.year);
		assertEquals(200, person.maxHeight);
		// The last of the thirteen answers typed in c_ comes back from the store.
		assertEquals(2, person.data[12]);
		assertEquals("ANA", App.getRecord(0).name);
		assertEquals(1985, App.getRecord(0).year);
		// The list is pointed at the reloaded record so that e_ removes the record App now holds.
		list.slot = person;
	}

	@Test
	public void e_removeAsksFirst()
	{
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// Choosing the menu item above edit asks before removing, and the back softkey cancels
		// without deleting anything.
		assertEquals(3, list.scrollTarget);
		Phone.press(Phone.SOFT2);
		assertEquals(1, list.scrollTarget);
		assertEquals(2, App.recordCount());
		
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// The left softkey confirms, which drops the person from memory and brings the stored
		// count down to 1.
		Phone.press(Phone.SOFT1);
		assertEquals(0, list.scrollTarget);
		assertEquals(1, App.recordCount());
		assertEquals(1, Game.readInt(Phone.stored(), 4));
		assertEquals(list.ball2Y, list.cursorX);
		
		Phone.press(Phone.SOFT2);
		Phone.waitForScreen(App.mainScreen);
	}
}
