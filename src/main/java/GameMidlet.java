import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet implements Runnable {

	/** Monitor the game thread waits on between ticks */
	private static final byte[] lock = { 0, 0, 0, 0, 'I', 'E', 'N', 'D', -0x52, 0x42, 0x60, -0x7E };
	
	/** MIDlet instance */
	public static GameMidlet instance;
	
	/** Player name, restored from record 6 */
	public static String playerName				= null;
	
	private static boolean running = true;
	
	
	/** Constructor */
	public GameMidlet () {
		instance = this;
	}

	/** Start or resume the MIDlet. */
	public final void startApp () {
		Engine.launch(Display.getDisplay(instance));
	}
	
	
	/** Pause the MIDlet */
	public final void pauseApp () {
		Engine.pause();
	}
	
	
	/** Destroy the MIDlet */
	public final void destroyApp (boolean unconditional) throws MIDletStateChangeException {
		// A conditional destroy is always refused, so the MIDlet stays alive and nothing below
		// runs.
		if (!unconditional)
			throw new MIDletStateChangeException();
		
		Engine.destroy();
		SyncThread.stop(false);
		// This is cleared before wakeAll(), so the woken loop runs one last tick and then exits
		// instead of waiting again.
		running = false;
		
		wakeAll();
		
		// Record 3 is written last, after the sync thread has been asked to stop.
		saveRecord(3, SyncThread.digestBlock);
	}
	
	
	public final void run () {
		GameEngine.loadScript();

		// Load images
		GameEngine.pendingScreen = 10;
		MenuView.skinImages = loadImages("/g", 40);
		MenuView.iconImages = loadImages("/i", 85);
		
		// Load data
		loadState();
		
		GameEngine.pendingScreen = 90;
		
		Engine.loadSounds(127);
		GameEngine.pendingScreen = 127;
		
		// Each pass blocks until wakeAll() is called, so every Engine.playMusic() is driven by a notify
		// from outside this thread.
		while (running) {
			synchronized (lock) { try { lock.wait(); } catch (Exception e) { } }
			Engine.playMusic();
		}
	}
	
	
	/** Wake all game threads */
	static final void wakeAll () {
		synchronized (lock) { lock.notifyAll(); }
	}
	
	
	/** Read data records from the RecordStore to the variables in the main application */
	static final void loadState () {
		RecordStore		records	= null;
		
		try {
			records									= RecordStore.openRecordStore("R", true);

			byte[]	buffer							= null;
			// Check if flags have been saved before, if not then we probably have a new installation,
			// if yes, then load all the saved data from the Record Store
			try { buffer = records.getRecord(2); }	catch (Exception e) { }
			// Record 2 holds the flags. Its presence marks a store that was set up before; if it
			// is missing or empty, the store is initialised below.
			if (buffer != null && buffer.length >= 1) {
				// Only the low 8 bits of the flags are kept, because only one byte is stored.
				GameEngine.flags					= buffer[0];
				
				// Restore the link address, if present
				if ((buffer = records.getRecord(1)) != null)
					GameEngine.linkUrl 				= new String(buffer);
				
				if (GameEngine.linkUrl != null && GameEngine.linkUrl.length() > 0)
					GameEngine.flags 					|= 0x80000;

				// This runs only when record 3 exists. If it is missing, the exception skips the
				// remaining records and the store is just closed.
				SyncThread.update(records.getRecord(3));
				GameEngine.flags 					|= 0x1000;

				
				// Restore menu icon image, if present
				if ((buffer = records.getRecord(4)) != null && buffer.length > 1)
					MenuView.skinImages[5]			= Image.createImage(buffer, 2, buffer.length - 2);
				
				// Restore device id, if present
				if ((buffer = records.getRecord(5)).length > 4)
					SyncThread.deviceId 			= new String(buffer);
				
				
				// Restore player name, if present
				if ((buffer = records.getRecord(6)) != null && buffer.length > 1)
					playerName 							= new String(buffer);
			}
			else {
				// Fetch the link URL
				GameEngine.linkUrl 						= instance.getAppProperty("U");
				// A one-byte buffer is used as the placeholder when no link address is set.
				buffer 								= new byte[1];
				if (GameEngine.linkUrl != null) {
					// If a URL exists then set the link flag
					if ((GameEngine.linkUrl = GameEngine.linkUrl.trim()).length() > 0) {
						buffer 						= GameEngine.linkUrl.getBytes();
						GameEngine.flags 				|= 0x80000;
					}
					else
						GameEngine.linkUrl 			= null;
				}
				
				// Save link address (0 = empty)				
				records.addRecord(buffer, 0, GameEngine.linkUrl == null ? 0 : buffer.length);		
				
				// Save flags
				buffer[0]								= (byte) GameEngine.flags;
				records.addRecord(buffer, 0, 1);
				
				// Save empty placeholders for the remaining records
				buffer[0]								= 0;
				records.addRecord(buffer, 0, 1);
				records.addRecord(buffer, 0, 1);
				records.addRecord(buffer, 0, 1);
				records.addRecord(buffer, 0, 1);
			}
		}
		catch (Exception e) { }
		if (records != null) {
			try {
				records.closeRecordStore();
			}
			catch (Exception e) { }
		}
	}
	
	
	/** Store single data records onto the RecordStore */
	static final void saveRecord (int record, byte[] data) {
		RecordStore		records	= null;
		try {
			records	= RecordStore.openRecordStore("R", true);
		}
		catch (Exception e) { return; }
		
		try {
			int n									= data.length;
			// Only three quarters of the data is stored for record 4, for example 300 bytes out of
			// 400.
			if (record == 4) n = (n * 3) >> 2;
			records.setRecord(record, data, 0, n);
		}
		catch (Exception e) { }
		
		if (records != null) {
			try {
				records.closeRecordStore();
			}
			catch (Exception e) { }
		}
	}
	

	/** Show a string in a floating panel, replacing each '^' with the score as a value with two decimals */
	static void showMessage (int stringId, long score) {
		loadStrings(stringId);
		
		// The score is in hundredths and a negative value means no score. For example, 1205 shows
		// as "12.05", 1250 as "12.50", and 1200 as "12".
		if (score > -1) {
			String		append				= Long.toString(score / 100);
			
			if ((score = score % 100) > 0)
				append						= append + (score < 10 ? ".0" : ".") + score;

			
			int p								= -1;
			while ((p = MenuView.labels[1].indexOf('^')) > -1)
				MenuView.labels[1]				= MenuView.labels[1].substring(0, p) + append + MenuView.labels[1].substring(p + 1);
		}
		
		// labels[0] becomes the title line and labels[1] the wrapped body.
		MenuView.labels						= wrapText(MenuView.labels[1], MenuView.labels[0]);
		Engine.playEffect(3, false);
	}
	
	
	/**
	 * Reads string group id from "/t". The file starts with a table of shorts, one per group.
	 * After skipping id*2 bytes, the short read gives the number of bytes to skip from there to
	 * reach the group. The group is a count byte followed by UTF strings. Empty strings become
	 * null, and labels stays null on any read failure.
	 */
	static void loadStrings (int id) {
		MenuView.labels						= null;

		DataInputStream stream			= null;
		
		try {
			stream						= new DataInputStream(instance.getClass().getResourceAsStream("/t"));
			
			if (id > 0) {
				stream.skip(id << 1);
			}
			
			stream.skip(stream.readShort());
			
			if ((id = stream.read()) > -1) {
				MenuView.labels				= new String[id];
				for (id = 0; id < MenuView.labels.length; id++) {
					MenuView.labels[id]		= stream.readUTF();
					if (MenuView.labels[id].length() < 1)
						MenuView.labels[id]	= null;
				}
			}
		}
		catch (Exception e) { }
		try {
			stream.close();
		}
		catch (Exception e) { }
	}
	
	
	/** Wrap text to the screen width */
	static final String[] wrapText (String text, String title) {
		// Empty or null text gives null, not an empty array.
		if (text == null || text.length() < 1) return null;
		
		int		width		= MenuView.clipWidth - 12;
		int		s			= 0;
		Vector	vector		= new Vector();
		if (title != null)
			vector.addElement(title);
		
		int		p0			= 0;
		int		p			= 0;
		int		last		= text.length();
		boolean	open		= true;
		char	c;
		// Runs one step past the end and treats that position as '|', so the last line is flushed.
		for (; p <= last; p++) {
			switch (c = p >= last ? '|' : text.charAt(p)) {
				case ' ':
				case ',':
				case ';':
				case ':':
				case '!':
				case '?':
				case '/':
				// '|' also forces a line break inside the text. Two breaks in a row produce an
				// empty line.
				case '|':
					break;
				
				// A '.' followed by a digit does not end a word, so "12.05" is never split at the
				// point.
				case '.':
					if (!(p < last - 1 && Character.isDigit(text.charAt(p + 1))))
						break;
					// A decimal point inside a number belongs to the word
				
				default:
					if (!open) {
						p0				= p;
						s				= p;
						open			= true;
					}
					continue;
			}
			
			if (open) {
				if (MenuView.font.substringWidth(text, p0, p - p0) > width) {
					// If the last word alone is wider than the line, then split it 
					if (MenuView.font.stringWidth(text.substring(s, p)) > width) {
						// A word wider than the line is cut character by character wherever the
						// width is reached.
						for (int i = text.charAt(s) == ' ' ? s + 1 : s + 2; i <= p; i++) {
							if (MenuView.font.substringWidth(text, p0, i - p0) >= width) {
								vector.addElement(text.substring(p0, i - 1).trim());
								p0	= i - 1;
								i 	= i - 2;
								if ((p = i) >= last)
									c = '|';
								else c = text.charAt(p);
							}
						}
					}
					else {
						vector.addElement(text.substring(p0, text.charAt(s) == ' ' ? s : s + 1).trim());
						p0 	= s + 1;
					}
				}
				
				s	= p;
			}
			
			if (c == '|') {
				if (open && p > p0) vector.addElement(text.substring(p0, p).trim());
				else if (p < last)
					vector.addElement("");
				
				s	= p;
				p0	= p;
				open= false;
			}
		}
		
		String[] strings = new String[vector.size()];
		vector.copyInto(strings);
		return strings;
	}
	
	
	/** Load an array of images, advancing the loading progress from its current value up to the given end */
	static final Image[] loadImages (String f, int end) {
		// Progress moves linearly from the current value to end. For example, with start 10, end
		// 40 and 20 images, the tenth image sets it to 25.
		int start							= GameEngine.pendingScreen;
		int range							= end - start;
		
		DataInputStream	stream				= null;
		Image[]			images				= null;
		try {
			stream							= new DataInputStream(instance.getClass().getResourceAsStream(f));

			
			images 							= new Image[stream.readShort()];
			
			int 		size				= 0;
			int			r					= 0;
			int			count				= 0;
			short		w					= 0;
			short		h					= 0;
			int[]		pixels				= null;
			// Each entry is an index byte, a width and height, then runs of (count byte, ARGB
			// int). Each run fills count + 1 pixels.
			while ((r = stream.read()) >= 0) {
				size						= (w = stream.readShort()) * (h = stream.readShort());
				// Reuse the pixel buffer unless it is too small, or large and more than twice the
				// needed size
				if (pixels == null || pixels.length < size || pixels.length > 50000 && size < pixels.length >> 1)
					pixels					= new int[size];

				// Run-length encoded pixels: a repeat count followed by the ARGB value
				for (int p = 0; p < size;) {
					int run					= stream.read();
					int argb				= stream.readInt();
					for (; run >= 0; run--)
						pixels[p++] = argb;
				}
				
				images[r]					= Image.createRGBImage(pixels, w, h, true);
				
				GameEngine.pendingScreen	=  start + range * ++count / images.length;
				
				// Gives other threads, such as the progress display, a chance to run between
				// images.
				Thread.yield();
			}
		}
		catch (Exception e) { }
		finally {
			try { stream.close(); } catch (Exception e) { }
		}
		
		// Progress reaches end even if loading failed part way.
		GameEngine.pendingScreen			= end;
		
		return images;
	}
}
