package unnamed;

import app.App;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The full screen canvas everything runs through. Its own thread runs the frame loop: the screen
 * switch, update() unless paused, then paint. It turns key codes into the bits of keys and serves
 * the record store, images and sound to the rest of the program.
 */
public final class Game extends Canvas implements Runnable
{
	public static Game instance;
	
	public MIDlet midlet;
	//Assigning it switches screens at the next frame
	public Screen screen;
	private Screen current;
	public boolean paused;
	public long frameDelay = 50L;
	private volatile boolean running;
	
	// Slots 0 to 4 are keypad 2, 8, 4, 6 and 5; 8 to 12 up, down, left, right and fire; 13 and 14
	// the left and right softkey.
	public int[] keyCodes = new int[]{KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM5, 0, 0, 0, -1, -2, -3, -4, -5, -6, -7};
	//A bit per key, 1 << slot, set from the press until an update has seen the release
	public short keys;
	private int released;
	//The bit of the press being handled; a screen sets it to 0 to spend that press
	public int keyRepeat;
	
	public static void create(MIDlet midlet)
	{
		instance = new Game();
		instance.midlet = midlet;
		instance.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(instance);
		instance.setRunning(true);
	}
	
	public void setRunning(boolean running)
	{
		boolean start = running && !this.running;
		this.running = running;
		if (start)
			new Thread(this).start();
	}
	
	public void quit(boolean unconditional)
	{
		try
		{
			((App)midlet).destroyApp(unconditional);
		}
		catch (MIDletStateChangeException e)
		{
			return;
		}
		midlet.notifyDestroyed();
	}
	
	public void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			synchronized (this)
			{
				Screen next = screen;
				if (next != current && next != null)
				{
					if (current != null)
					{
						current.leave();
						current.unload();
						current = null;
					}
					if (next.enter())
					{
						next.load();
						current = next;
					}
				}
				if (current != null && !paused)
					current.update();
				keys &= ~released;
				released = 0;
			}
			repaint();
			serviceRepaints();
			
			long wait = frameDelay - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep((wait > 0) ? wait : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
	
	protected synchronized void paint(Graphics g)
	{
		if (current != null)
			current.paint(g);
	}
	
	private int keyBit(int keyCode)
	{
		for (int slot = 0; slot < keyCodes.length; slot++)
			if (keyCodes[slot] == keyCode)
				return 1 << slot;
		return 0;
	}
	
	protected synchronized void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		keys |= bit;
		released &= ~bit;
		keyRepeat = bit;
		if (current != null)
			current.keyPressed(keyCode);
		if (keyRepeat == 0)
			keys &= ~bit;
	}
	
	protected synchronized void keyReleased(int keyCode)
	{
		released |= keyBit(keyCode);
	}
	
	protected synchronized void hideNotify()
	{
		if (current != null)
			current.pause(false);
	}
	
	protected synchronized void showNotify()
	{
		if (current != null)
			current.pause(true);
	}
	
	/** Returns the player for a resource, or null when it cannot be made. */
	public Object createPlayer(String resource, String type)
	{
		try
		{
			Player player = Manager.createPlayer(getClass().getResourceAsStream(resource), type);
			player.realize();
			return player;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public void startPlayer(Object player, int loopCount, long mediaTime)
	{
		try
		{
			((Player)player).setLoopCount(loopCount);
			((Player)player).setMediaTime(mediaTime);
			((Player)player).start();
		}
		catch (Exception e)
		{
		}
	}
	
	public void closePlayer(Object player)
	{
		((Player)player).close();
	}
	
	public static void setVolume(Object player, int level)
	{
		VolumeControl control = (VolumeControl)((Player)player).getControl("VolumeControl");
		if (control != null)
			control.setLevel(level);
	}
	
	/** Returns all records of the store, or null when there is none. */
	public static byte[][] readStore(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[][] records = new byte[store.getNumRecords()][];
			for (int ix = 0; ix < records.length; ix++)
				records[ix] = store.getRecord(ix + 1);
			store.closeRecordStore();
			return records;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/** Replaces the store's records with these. */
	public static void writeStore(String name, byte[][] records)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			for (int ix = 0; ix < records.length; ix++)
				store.addRecord(records[ix], 0, records[ix].length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
	
	public static int readInt(byte[] bytes, int offset)
	{
		return (bytes[offset] << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
	}
	
	public static void writeInt(int value, byte[] bytes, int offset)
	{
		bytes[offset] = (byte)(value >> 24);
		bytes[offset + 1] = (byte)(value >> 16);
		bytes[offset + 2] = (byte)(value >> 8);
		bytes[offset + 3] = (byte)value;
	}
	
	public static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException
	{
		while (length > 0)
		{
			int count = in.read(buffer, offset, length);
			if (count < 0)
				throw new EOFException();
			offset += count;
			length -= count;
		}
	}
	
	/** Returns the PNG resource name + ".png", or null when it is missing. */
	public static Image loadImage(String name)
	{
		try
		{
			return Image.createImage(name + ".png");
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
