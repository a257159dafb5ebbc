package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The screens' base: Game switches between screens at the start of a frame, calling leave() and
 * unload() on the old one and enter() and load() on the new one, then update() and paint() each
 * frame. pause(false) tells of an interruption, pause(true) of the return from it.
 */
public abstract class Screen
{
	public abstract void pause(boolean shown);

	/** Returns false while the screen is not ready to be shown; the switch is tried again. */
	public abstract boolean enter();

	public void leave()
	{
	}

	public void load()
	{
	}

	public void unload()
	{
	}

	public abstract void keyPressed(int keyCode);

	public abstract void update();

	public abstract void paint(Graphics g);
}
