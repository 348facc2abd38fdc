import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * MIDlet entry point handling state transitions and RMS persistence helpers.
 */
public class GameMIDlet extends MIDlet
{
    /** Main gameplay screen shared across state transitions. */
    public static ConnexCanvas screen;

    /** Display controller used for scene management. */
    public static Display display;

    public String languages="en,de,fr,it,es,pt";
    /**
     * Stays as the built-in list unless the "lang" resource yields a first line.
     */
    public String languageList=languages;
    public String languageCode="en";
    public String charset="iso-8859-1";
    public static Hashtable imageCache;
    
    /**
     * Load the language settings and display a fresh {@link ConnexCanvas} instance.
     *
     * @throws MIDletStateChangeException propagated from the MIDP lifecycle
     */
    public void startApp() throws MIDletStateChangeException
    {
        // Fetched once; startApp can run again after pauseApp, and the display is reused.
        if (GameMIDlet.display == null)
        {
            GameMIDlet.display = Display.getDisplay(this);
        }

        // The canvas is built only on the first start, so a resume after pauseApp keeps the
        // existing game screen.
        if (GameMIDlet.screen == null)
        {
            // Any failure while loading the language, including a missing resource, is ignored
            // here so the canvas is still created.
            try 
            {
            this.loadLanguage();
            	
            }
            catch (Exception e) {}
            GameMIDlet.screen = new ConnexCanvas(this);
            
        }

        GameMIDlet.display.setCurrent(screen);
    }
    
    /**
     * Read the language list and the charset from the "lang" resource.
     */
    public void loadLanguage()
    {
    	// Returns null when the resource is absent; readLine then throws NullPointerException,
    	// which is not an IOException and reaches the catch in startApp.
    	InputStream input=this.getClass().getResourceAsStream("lang");
    	// readLine does no bounds check, so each line of the resource must fit in 32 characters.
    	char[] characters=new char[32];
    	try 
    	{
    		String line=GameMIDlet.readLine(input, characters);
    		languageList=line==null ? languages : line;
    		// The first two characters become the code, e.g. "en,de,fr" gives "en"; a line shorter
    		// than two characters throws here.
    		languageCode=languageList.substring(0,2).toLowerCase();
    		charset=GameMIDlet.readLine(input, characters);
    		input.close();
    	}
    	catch (IOException e) {}
    	
    }
    /**
     * Stop the device effects and pause the game screen.
     */
    public void pauseApp()
    {
        if (GameMIDlet.screen != null)
        {
            // Effect id 8 makes playEffect call vibrate(0), stopping any vibration before the game
            // pauses.
            BaseCanvas.playEffect(8, null, -1, -1);
            GameMIDlet.screen.pauseGame();
        }
    }

    /**
     * Save the options and request shutdown.
     *
     * @param unconditional ignored
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        if (GameMIDlet.screen != null)
        {
            // Options are saved only if startApp got as far as creating the canvas.
            ConnexCanvas.saveOptions();
            // exitGame ends the loop, stops any vibration and notifies the host.
            GameMIDlet.screen.exitGame();
        }
        else
        {
            // Called whatever the value of unconditional, so the MIDlet always exits.
            notifyDestroyed();
        }
    }

    /**
     * Load the byte array for a specific RMS record.
     *
     * @param storeName name of the record store to open
     * @param recordId record identifier to retrieve
     * @return the record payload or {@code null} when missing
     */
    public static byte[] readRecord(String storeName, int recordId) throws Exception
    {
        byte[] payload = null;
        RecordStore store = null;

        try
        {
            // Opened without create, so a missing store yields a null payload instead of a new
            // empty store.
            store = RecordStore.openRecordStore(storeName, false);
        }
        catch (RecordStoreNotFoundException e)
        {
            System.out.println(e.getMessage());
        }

        if (store != null)
        {
            try
            {
                try
                {
                    payload = store.getRecord(recordId);
                }
                finally
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
                System.out.println(e.getMessage());
            }
        }

        // Null when the store is missing or the record cannot be read.
        return payload;
    }

    /**
     * Persist a byte array to RMS on a background thread. The shared
     * {@link ConnexCanvas#writePending} flag is set while the write is in progress
     * and cleared once it has ended; a failed write is reported on the console.
     *
     * @param storeName record store name to write
     * @param payload serialized payload
     * @param recordId record identifier to overwrite/insert
     */
    public static void writeRecordAsync(final String storeName, final byte[] payload, final int recordId)
            throws Exception
    {
        // Set before the thread starts so callers see the write as pending at once.
        ConnexCanvas.writePending = true;

        Runnable writeTask = new Runnable()
        {
            public void run()
            {
                try
                {
                    RecordStore store = RecordStore.openRecordStore(storeName, true);

                    try
                    {
                        // addRecord ignores recordId; in a new store the first record gets id 1,
                        // so only recordId 1 reads back from a fresh store.
                        if (store.getNumRecords() > 0)
                        {
                            store.setRecord(recordId, payload, 0, payload.length);
                        }
                        else
                        {
                            store.addRecord(payload, 0, payload.length);
                        }
                    }
                    finally
                    {
                        store.closeRecordStore();
                    }
                }
                catch (Exception e)
                {
                    System.out.println(e.getMessage());
                }
                finally
                {
                    // Cleared once the write has ended, whether or not it was stored.
                    ConnexCanvas.writePending = false;
                }
            }
        };

        // The RMS write runs off the calling thread, so this returns before the data is stored.
        new Thread(writeTask).start();
    }

    /**
     * Load a named PNG resource, looking it up in the image cache first.
     *
     * @param resourceName resource identifier without extension
     * @return image instance or {@code null} when loading fails
     */
    public static Image loadImage(String resourceName)
    {
        if (GameMIDlet.imageCache == null)
        {
            GameMIDlet.imageCache = new Hashtable();
        }

        try
        {
            Image cached = (Image) GameMIDlet.imageCache.get(resourceName);

            if (cached == null)
            {
                // Absolute resource path, e.g. "lfont" becomes "/lfont.png".
                String fileName = "/" + resourceName + ".png";
                cached = Image.createImage(fileName);
                System.out.println("Name is " + fileName + " Image is " + cached);
            }

            return cached;
        }
        catch (Exception e)
        {
            // Any load failure, such as a missing resource, gives null.
            return null;
        }
    }

    /**
     * Read one line into the buffer, skipping carriage returns and turning
     * the escape sequence "\n" into a newline.
     *
     * @return the line, or {@code null} when it is empty
     */
    public static String readLine(InputStream input, char[] characters) throws IOException
    {
    	boolean reading=true;
    	int idx=0;
    	boolean escaped=false;
    	while (reading)
    	{
    		int character=input.read();
    		// 10 is a line feed; -1 at end of stream also ends the line, so the last line needs no
    		// terminator.
    		if ((character==10)|| (character==-1))
    		{
    			reading=false;
    		}
    		else
    		{
    			// A backslash (92) is stored at once and replaced only if the next character is
    			// 'n'.
    			if (character==92)
    			{
    				escaped=true;
    				characters[idx++]=(char)character;
    			} 
    			else if (character==13) {}
    			else
    			{
    				// "\n" becomes one newline by overwriting the stored backslash; any other
    				// escaped character keeps its backslash, e.g. "\t" stays two characters.
    				if (escaped)
    				{
    					escaped=false;
    					if (character==110)
    					{
    						idx--;
    						character=10;
    						System.out.println("Processing "+" "+(char)92+" n");
    					}
    				}
    				characters[idx++]=(char)character;
    			}
    		}
    	}
        // An empty line or an immediate end of stream returns null, not "".
        return  idx==0 ? null : new String(characters,0,idx);
    }
}
