/*
 * Calls the score and calendar functions directly, without the emulator: name score, sign
 * boundaries, table symmetry, date score, answer score and date validity.
 */
package unnamed;

import app.App;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the people's scores and the birthday rest on. */
public class RulesTest
{
	@Test
	public void nameScore()
	{
		assertEquals(27, Font.nameCompat("LEO", "ana"));
		assertEquals(0, Font.nameCompat("ANA", "ANA"));
		assertEquals(99, Font.nameCompat("LOVEYOU", "LOVEYOU"));
		// Long names without enough letters fall below zero and stay at 0.
		assertEquals(0, Font.nameCompat("LAAAAAAAAA", "AAAAAAAAAA"));
	}

	@Test
	public void signIndexAtTheSignBoundaries()
	{
		// Each pair of checks straddles a sign boundary; index 0 starts on 22 March, and index 9
		// runs from 22 December into January.
		assertEquals(9, Font.zodiacIndex(21, 1));
		assertEquals(10, Font.zodiacIndex(22, 1));
		assertEquals(10, Font.zodiacIndex(19, 2));
		assertEquals(11, Font.zodiacIndex(20, 2));
		assertEquals(11, Font.zodiacIndex(21, 3));
		assertEquals(0, Font.zodiacIndex(22, 3));
		assertEquals(8, Font.zodiacIndex(21, 12));
		assertEquals(9, Font.zodiacIndex(22, 12));
	}

	@Test
	public void zodiacScoreTakesTheRowOfTheLowerLevel()
	{
		Font aries = new Font("A", 1, 4, 1990, 100);
		Font cancer = new Font("C", 1, 7, 1985, 200);
		// The two levels pick the same table row whichever record asks, so both directions give
		// 40.
		assertEquals(40, aries.getTableMatch(cancer));
		assertEquals(40, cancer.getTableMatch(aries));
		for (int sign = 0; sign < 12; sign++)
			assertEquals(Font.compatValue(sign, 11), Font.compatValue(11, sign));
	}

	@Test
	public void dateScore()
	{
		Font a = new Font("A", 1, 1, 1980, 100);
		// Two records with the same birthday score 50.
		assertEquals(50, a.getDateMatch(new Font("B", 1, 1, 1980, 100)));
		// Seven days apart: the 28 day wave is at its top, the others near it.
		Font b = new Font("B", 8, 1, 1980, 100);
		int score = b.getDateMatch(a);
		assertTrue(score > 80 && score <= 100);
		// C has A's birthday, so the same seven days apart give the same score.
		assertEquals(score, new Font("C", 1, 1, 1980, 100).getDateMatch(b));
	}

	@Test
	public void testScore()
	{
		Font a = new Font(0);
		Font b = new Font(0);
		for (int ix = 0; ix < 7; ix++)
			b.data[ix] = 1;
		// 6 of the 13 answers match: 6 × 100 / 13 is 46.15, which truncates to 46.
		assertEquals(46, a.getAnswerMatch(b));
		assertEquals("46%", a.getAnswerMatchText(b));
		assertEquals(100, new Font(0).getAnswerMatch(new Font(0)));
	}

	@Test
	public void dateValidity()
	{
		assertTrue(App.isValidDate(30, 4, 1990));
		assertFalse(App.isValidDate(31, 4, 1990));
		assertTrue(App.isValidDate(29, 2, 1980));
		assertFalse(App.isValidDate(29, 2, 1981));
		// 1900 is divisible by 100 but not by 400, so it has no 29 February; 2000 is divisible by
		// 400, so it does.
		assertFalse(App.isValidDate(29, 2, 1900));
		assertTrue(App.isValidDate(29, 2, 2000));
		assertFalse(App.isValidDate(1, 13, 1990));
		assertFalse(App.isValidDate(0, 1, 1990));
		assertEquals(28, App.daysInMonth(2, 1900));
		assertEquals(31, App.daysInMonth(12, 1990));
	}
}
