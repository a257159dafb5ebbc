package unnamed;

import app.App;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the MIDlet in MicroEmulator headless and works its keys as a user would. */
public class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	public interface Condition
	{
		boolean holds();
	}

	public static void start()
	{
		Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "app.App"});
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return App.mainScreen != null && MenuScreen.menuState == 2;
			}
		});
	}

	/** The one record of the program's store. */
	public static byte[] stored()
	{
		return Game.readStore("TESTAMOR")[0];
	}

	/** Starts the program and answers the sound question, skips the intro and passes "press a key". */
	public static void startToMenu()
	{
		start();
		press(SOFT1);
		waitForState(3);
		press(FIRE);
		waitForState(4);
		press(FIRE);
		waitForState(5);
	}

	public static void waitForState(final int state)
	{
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return MenuScreen.menuState == state;
			}
		});
	}

	public static void waitForScreen(final Screen screen)
	{
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return Game.instance.screen == screen;
			}
		});
		frames(3);
	}

	/** Waits for a profile screen to be shown and returns it. */
	public static MenuScreen waitForProfile()
	{
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return Game.instance.screen instanceof MenuScreen && ((MenuScreen)Game.instance.screen).mode == -1;
			}
		});
		frames(3);
		return (MenuScreen)Game.instance.screen;
	}

	public static void pressTimes(int keyCode, int count)
	{
		for (int ix = 0; ix < count; ix++)
			press(keyCode);
	}

	public static void waitFor(Condition condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds())
		{
			assertTrue("timed out in state " + MenuScreen.menuState + ", keys " + Game.instance.keys, System.currentTimeMillis() < end);
			frames(1);
		}
	}

	/** A short press: down and up, then a few frames for the screen to take it. */
	public static void press(int keyCode)
	{
		Game.instance.keyPressed(keyCode);
		Game.instance.keyReleased(keyCode);
		frames(4);
	}

	/** The key is held down for the given number of frames. */
	public static void hold(int keyCode, int frameCount)
	{
		Game.instance.keyPressed(keyCode);
		frames(frameCount);
		Game.instance.keyReleased(keyCode);
		frames(4);
	}

	public static void type(String digits)
	{
		for (int i = 0; i < digits.length(); i++)
			press(digits.charAt(i));
	}

	public static void frames(int count)
	{
		try
		{
			Thread.sleep(count * Game.instance.frameDelay);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Another displayable covers the canvas, then the canvas is shown again. */
	public static void interrupt()
	{
		Display display = Display.getDisplay(Game.instance.midlet);
		display.setCurrent(new Form("call"));
		frames(4);
		display.setCurrent(Game.instance);
		frames(4);
	}

	/** Moves the menu cursor to the line of item and selects it. */
	public static void select(MenuScreen menu, int item)
	{
		int line = menu.itemIds[item] - menu.firstItem;
		assertTrue(line >= 0 && line < menu.visibleCount);
		while (menu.selected < line)
			press(DOWN);
		while (menu.selected > line)
			press(UP);
		press(FIRE);
	}
}
