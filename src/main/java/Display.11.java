import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display
{    
	private static Image sheetImage;
	private static byte[] byteTable;
	private static int fadeLevel2;
	public static int fadeState; //0: fading, 1: fully covered, 2: fade finished
	
	private static int textStepA;
	private static int bottomFrame;
	public static int textTimer;
	
	private static int[] iconFrames;
	private static int iconIndex;
	private static int messageCount;
	private static int messageDelay;
	private static Sprite messageSprite;
	private static Sprite lowerSprite;
	private static int messageX;
	private static int messageY;
	public static boolean finished;
	
	private static void drawFade(Graphics g, boolean isZnp)
	{
	    // Draws only when isZnp matches whether the mode is 16 or 7, and never in mode 13 or on
	    // screen 7; otherwise fadeState keeps its last value.
	    if( ( (!isZnp && ( (TrackManager.mode == 16) || (TrackManager.mode == 7) ) ) || (isZnp && 
	            ( (TrackManager.mode != 16) && (TrackManager.mode != 7) ) ) )
	    	&& (TrackManager.mode != 13) && GameCanvas.screen != 7) 
	    {
	        Graphics savedG = g;
	        // Level 0 draws nothing and marks the fade finished.
	        if ( fadeLevel2 == 0 ) 
	        {
	            fadeState = 2;
	            return;
	        }

	        //size of each black cell, scaled from the fade level (0..255) to 0..20
	        int fade_x = (fadeLevel2 << 8) / 255 * 20 >> 8;
	        // Scales level 0..255 to a cell size of 0..20, e.g. 128 gives 32768/255=128, then
	        // 128*20>>8 = 10.
	        int fade_y = (fadeLevel2 << 8) / 255 * 20 >> 8;
	        
	        savedG.setClip(0, 0, 240, 432);
	        savedG.setColor(0);

	        for (int fadeLevel = 0; fadeLevel < 432; fadeLevel += 20) 
	        {
	            for (int stepLength = 0; stepLength < 240; stepLength += 20) 
	            {
	                // Centres each square in its 20x20 cell; the shift applies to (20 - size), so
	                // size 10 gives offset 5.
	                savedG.fillRect(stepLength + (20 - fade_x >> 1), fadeLevel + (20 - fade_y >> 1), fade_x, fade_y);
	            }
	        }

	        // At level 255 the squares are 20 wide, so the screen is fully covered.
	        if ( fadeLevel2 == 255 ) 
	        {
	            fadeState = 1;
	            return;
	        }
	        fadeState = 0;
	    }
	}
	
	public static void init(int x, int y, int[] monster) 
	{    
        messageX = TrackManager.position[0] - 20 * 64;
        messageY = TrackManager.position[1];
        messageCount = monster.length;
		iconIndex = 0;
		messageDelay = textTimer;
		finished = false;
		textStepA = 0;
		bottomFrame = 0;
		iconFrames = monster;
    }

    private static void drawSprites(Graphics g, int x, int y, int frame) {

		// Anchors the frame bottom-centre on (x, y) using frame 0's size.
		messageSprite.paintFrame(g, x - (messageSprite.getFrameWidth(0) >> 1), y - messageSprite.getFrameHeight(0), frame, textStepA, 20, 0);
		lowerSprite.paintFrame(g, x - (messageSprite.getFrameWidth(0) >> 1), y - messageSprite.getFrameHeight(0), frame, bottomFrame, 20, 0);
	}
}
