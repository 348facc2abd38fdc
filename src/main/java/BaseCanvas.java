import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Shared canvas base responsible for full-screen rendering,
 * vibration settings, light pulses, and the bitmap fonts along with their data tables.
 */
public abstract class BaseCanvas extends FullCanvas
{
    /** Vertical offset for glyph rendering. */
    public static int yOffset=-11;

    /** Back-key code that ConnexCanvas.keyPressed accepts beside -7 (the Nokia clear key). */
    public static final int LEFT_MENU=-8;

    /** Shared text buffer managed by concrete subclasses. */
    public static String text;

    public static final char[] largeFontChars= new char[]{
        '\u0000', ' ', '(', ')', ',', '-', '.', '0', '1', '2', 
        '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 
        'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 
        'X', 'Y', 'Z', '/', '@', '!', '\ufffd'
    };

    public static final short[] largeFontOffsets = new short[]{
        0, 0, 2, 7, 12, 15, 20, 23, 29, 35, 
        41, 47, 53, 59, 65, 71, 77, 83, 89, 95, 
        101, 107, 113, 119, 125, 131, 136, 142, 148, 154, 
        162, 169, 175, 181, 187, 193, 199, 206, 212, 218, 
        226, 232, 238, 244, 251, 258, 261, 264
    };

    public static final char[] mediumFontChars = new char[]{
        '\u0000', '\n', ' ', '!', '.', '0', '1', '2', '3', '4',
        '5', '6', '7', '8', '9', '?', 'A', '\t', 'B', 'C',
        'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', '\t', 'Q', 'R', 'S', 'T', 'U', 'V',
        'W', 'X', 'Y', 'Z', '{', '\ufffd', '|'
    };

    public static final short[] mediumFontOffsets = new short[]{
        0, 0, 12, 14, 18, 22, 33, 41, 51, 61,
        71, 81, 92, 102, 112, 122, 132, 143, 155, 166,
        177, 188, 198, 208, 219, 229, 237, 248, 258, 266,
        278, 288, 298, 309, 310, 321, 331, 341, 353, 363,
        373, 385, 397, 409, 420, 433, 437
    };

    public static final int[][] segmentWidths = new int[][]{
        new int[]{7, 7, 8, 11, 13, 9}, 
        new int[]{6, 6, 6, 10, 11, 9}, 
        new int[]{5, 5, 7, 8, 9, 7}, 
        new int[]{5, 5, 7, 9, 9, 8}, new int[]{5, 5, 6, 6, 9, 4}
    };

    public static Object[] largeFont = new Object[]{
        "lfont", GameMIDlet.loadImage("lfont"), BaseCanvas.largeFontChars, BaseCanvas.largeFontOffsets, new Integer(11)
    };

    public static Object[] mediumFont = new Object[]{"mfont", GameMIDlet.loadImage("mfont"), BaseCanvas.mediumFontChars, BaseCanvas.mediumFontOffsets, new Integer(16)};

    public static final String[] levelSheetNames = new String[]{"0", "1", "2", "3", "4"};

    public static final String[] levelBackgroundNames = new String[]{"0", "1", "2", "3", "4"};

    public static final String[] levelLineSheetNames = new String[]{"0", "1", "2", "3", "4"};

    public static final int[][] boardLayout = new int[][]{
        new int[]{25, 13, 56}, new int[]{23, 8, 47}, new int[]{19, 12, 47}, new int[]{18, 7, 41}, new int[]{15, 6, 43}
    };

    public static final int[][] segmentOffsets = new int[][]{
        new int[]{0, 7, 14, 22, 33, 46}, new int[]{0, 6, 12, 18, 28, 39}, new int[]{0, 5, 10, 17, 25, 34}, 
        new int[]{0, 5, 10, 17, 26, 35}, new int[]{0, 5, 10, 16, 22, 31}
    };

    public static final int[][][] segmentPositions = new int[][][]{
        new int[][]{
            new int[]{-7, 2, -1, 2, 24, 2}, 
            new int[]{18, 2, 19, 2, -6, 2}, 
            new int[]{9, 10, 9, 11, 9, -14}, 
            new int[]{9, -15, 8, -11, 8, 14}
        }, 
        new int[][]{
            new int[]{-5, 2, -1, 2, 22, 2}, 
            new int[]{17, 2, 17, 2, -5, 2}, 
            new int[]{7, 9, 8, 10, 8, -13}, 
            new int[]{7, -14, 7, -9, 7, 14}
        }, 
        new int[][]{
            new int[]{-5, 1, -1, 1, 18, 1}, 
            new int[]{14, 1, 14, 1, -5, 1}, 
            new int[]{6, 8, 6, 8, 6, -9}, 
            new int[]{6, -11, 6, -7, 6, 12}
        }, 
        new int[][]{
            new int[]{-5, 0, -1, 0, 17, 0}, 
            new int[]{13, 0, 13, 0, -4, 0}, 
            new int[]{5, 6, 5, 7, 5, -11}, 
            new int[]{5, -12, 5, -8, 5, 10}
        }, 
        new int[][]{
            new int[]{-5, 1, -1, 1, 14, 1}, 
            new int[]{10, 1, 10, 1, -5, 1}, 
            new int[]{5, 7, 4, 7, 4, -8}, 
            new int[]{5, -8, 5, -7, 5, 8}
        }
    };

    public static final int[] lineThicknesses = new int[]{13, 12, 11, 11, 9};

    
    /** Shared flag values. */
    public static byte[] flags=new byte[]{1,1,1,-1,1};

    /** Toggle defaults. */
    public static byte[] toggles=new byte[]{0,1};
    public static byte[] toggleStates=new byte[]{0,1};

    public static int counter=0;
    public static String lastEffect=null;

    /**
     * Create a full-screen canvas.
     */
    public BaseCanvas()
    {
        super();
        this.setFullScreenMode(true);
    }
    
    /**
     * Delegate painting to {@link #render(Graphics)}; subclasses override this.
     *
     * @param g graphics context supplied by MIDP
     */
    public void paint(Graphics g)
    {
        this.render(g);
    }

    /**
     * Subclasses render their scene here.
     *
     * @param g graphics sink for rendering
     */
    public abstract void render(Graphics g);

    /**
     * Trigger a vibrate/light pulse using the supplied parameters.
     *
     * @param effect effect id; {@code 8} stops the vibration
     * @param trigger textual hint identifying the effect (mainly for logs)
     * @param light light number passed to {@link DeviceControl}
     * @param brightness light level, also used as the vibration duration
     */
    public static void playEffect(int effect, String trigger, int light, int brightness)  
    {
    	try
    	{
    		try {
    			GameMIDlet.display.vibrate(brightness);
    		}
    		catch (Exception e2) {}

        System.out.println("Calling FX "+effect+" "+trigger);
        BaseCanvas.lastEffect=trigger;
        DeviceControl.setLights(light, brightness);

        switch(effect)
        {
        	case 8:
        	{
        		GameMIDlet.display.vibrate(0);
        		break;
        	}
        	case 16:
        	{
        		if (BaseCanvas.lastEffect!=null)
        		{
        		}
        	}
        }
 
    	}
    	catch (Exception e) {}
	        
    }
}
