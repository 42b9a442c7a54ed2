/*
 * Builds the screen layout of an image-based PIN pad. Callers fill the public key descriptors and
 * may call setMovingRange, then create fills three parallel arrays in slot order 1–9, 0, enter,
 * clear, cancel and function keys 1–3: the rectangle, the reported byte and the image of each
 * slot. When the scrambling setting is "true", the ten digit bytes and images are permuted among
 * the fixed digit rectangles. When the moving setting is "true", every rectangle is shifted by one
 * random offset inside an allowed range. The rectangles, layout bounds and last good window
 * measurements are static, so all instances share them.
 */
package CTOS;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.security.SecureRandom;
import java.util.Random;

public class CtKMS2CustomPINPadbyImage {

	private static final String TAG = "CtKMS2CustomPINPadbyImage";
	/**
	 * Byte reported by each slot; create rebuilds it, and shuffle may reorder its first ten
	 * entries.
	 */
	protected byte[] pinPadBody;
	/**
	 * Image for each slot, kept paired with pinPadBody because shuffle swaps both arrays at the
	 * same indices.
	 */
	protected File[] pinPadFilePath;

	/**
	 * One row per slot as {left, top, right, bottom}; create replaces it and then may translate it
	 * in place.
	 */
	protected static int [][] pinPadLocation = new int [16][4];

	public VKBD VKBD_0 = new VKBD();
	public VKBD VKBD_1 = new VKBD();
	public VKBD VKBD_2 = new VKBD();
	public VKBD VKBD_3 = new VKBD();
	public VKBD VKBD_4 = new VKBD();
	public VKBD VKBD_5 = new VKBD();
	public VKBD VKBD_6 = new VKBD();
	public VKBD VKBD_7 = new VKBD();
	public VKBD VKBD_8 = new VKBD();
	public VKBD VKBD_9 = new VKBD();
	public VKBD VKBD_ENTER = new VKBD();
	public VKBD VKBD_CLEAR = new VKBD();
	public VKBD VKBD_CANCEL = new VKBD();

	public VKBD_EX VKBD_EX_FUNCTIONKEY1 = new VKBD_EX();
	public VKBD_EX VKBD_EX_FUNCTIONKEY2 = new VKBD_EX();
	public VKBD_EX VKBD_EX_FUNCTIONKEY3 = new VKBD_EX();

	/**
	 * Consulted only when moving is enabled; movingflag tells a caller-set range, which must pass
	 * movingRange_paramscheck, from the default full-screen range.
	 */
	private MovingRange movingRange = new MovingRange();
	private boolean movingflag = false;
	/**
	 * Zero means not yet measured; create then sums the status bar and action bar heights.
	 */
	public int frameTopHeight = 0;
	/**
	 * -1 means unknown; create then reads the real display size.
	 */
	public int resolutionHeight = -1;
	public int resolutionWidth = -1;

	/**
	 * Bounding box of the counted keys, set by getPINPadPara; ioffsetX and ioffsetY are its
	 * top-left corner.
	 */
	private static int layoutWidth;
	private static int layoutHeight;
	private static int ioffsetX;
	private static int ioffsetY;

	/**
	 * Last good measurements, reused by later create calls when a window query throws.
	 */
	private static int pre_frameTopHeight = -1;
	protected static int pre_resolutionHeight = -1;
	protected static int pre_resolutionWidth = -1;

	/**
	 * Values are stored unchecked, because checking needs the resolution and the layout size,
	 * which only create knows.
	 */
	public void setMovingRange(int topX,int topY,int bottomX,int bottomY,int offsetX,int offsetY){
		movingRange.topX = topX;
		movingRange.topY = topY;
		movingRange.bottomX = bottomX;
		movingRange.bottomY = bottomY;
		movingRange.offsetX = offsetX;
		movingRange.offsetY = offsetY;
		movingflag = true;
	}

	/**
	 * Steps must run in this order: rectangles are built from the descriptors before the bounding
	 * box is measured and before the translation reads them. An invalid caller range makes this
	 * throw INVALID_PARA.
	 */
	protected void create(Activity context) throws CtKMS2Exception{

		// If the query throws and no earlier value exists, frameTopHeight stays 0.
		if(frameTopHeight == 0){
			try{
				frameTopHeight = getStatusBarHeight(context) + getActionBarHeight(context);
			}catch(Exception e){
				CtKMS2Log.e(TAG,e.toString());
				if(pre_frameTopHeight != -1){
					CtKMS2Log.e(TAG, "use pre-parameter");
					frameTopHeight = pre_frameTopHeight;
				}
			}
		}
		// Only a nonzero height is remembered as the fallback.
		if(frameTopHeight != 0)
			pre_frameTopHeight = frameTopHeight;
		setPINPadLocation();

		// Entry order matches the rows of setPINPadLocation. Enter, clear and cancel get fixed
		// bytes, and the function keys report their caller-set values.
		pinPadBody  = new byte[] {
				'1', '2', '3', '4', '5', '6', '7', '8', '9', '0',
				'A',
				'R',
				'C',
				VKBD_EX_FUNCTIONKEY1.value,
				VKBD_EX_FUNCTIONKEY2.value,
				VKBD_EX_FUNCTIONKEY3.value,
		};
		pinPadFilePath  = new File[] {
				VKBD_1.filepath,
				VKBD_2.filepath,
				VKBD_3.filepath,
				VKBD_4.filepath,
				VKBD_5.filepath,
				VKBD_6.filepath,
				VKBD_7.filepath,
				VKBD_8.filepath,
				VKBD_9.filepath,
				VKBD_0.filepath,
				VKBD_ENTER.filepath,
				VKBD_CLEAR.filepath,
				VKBD_CANCEL.filepath,
				VKBD_EX_FUNCTIONKEY1.filepath,
				VKBD_EX_FUNCTIONKEY2.filepath,
				VKBD_EX_FUNCTIONKEY3.filepath,
		};
		// Only the exact string "true" enables scrambling.
		if(CtKMS2System.getPINScrambling().equals("true"))
			shuffle();

		if(CtKMS2System.getPINPADMoving().equals("true")){
			getPINPadPara();
			// A resolution the caller set before create is kept as is.
			if((resolutionHeight == -1) || (resolutionWidth == -1)){
				try{
					final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					display.getRealMetrics(dm);
					resolutionHeight = dm.heightPixels;
					resolutionWidth = dm.widthPixels;
					pre_resolutionHeight = resolutionHeight;
					pre_resolutionWidth = resolutionWidth;
				}catch(Exception e){
					CtKMS2Log.e(TAG,e.toString());
					if(pre_resolutionHeight != -1){
						CtKMS2Log.e(TAG, "use pre-parameter");
						resolutionHeight = pre_resolutionHeight;
						resolutionWidth = pre_resolutionWidth;
					}else {
						CtKMS2Log.e(TAG, "use default value");
						// Used only when the display query fails and no earlier create succeeded.
						resolutionHeight = 1280;
						resolutionWidth = 720;
					}
				}
			}
			if(movingflag){
				movingRange_paramscheck();
			}
			else{
				movingRange.topX = 0;
				movingRange.topY = 0;
				movingRange.bottomX = resolutionWidth;
				// Default range: the full screen below the frame, moving in 1-pixel steps.
				movingRange.bottomY = resolutionHeight - frameTopHeight;//exclude top status bar
				movingRange.offsetX = 1;
				movingRange.offsetY = 1;
			}

			// Number of positions on an axis: free space divided by step, at least 1, and 1 when
			// the step is 0. Example: range 720 wide, layout 600, step 10 gives 12 positions and
			// shifts of 0 to 110.
			final int offsetXcount = movingRange.offsetX == 0 ? 1 : Math.max(1, (movingRange.bottomX - movingRange.topX - layoutWidth)/movingRange.offsetX);
			final int offsetYcount = movingRange.offsetY == 0 ? 1 : Math.max(1, (movingRange.bottomY - movingRange.topY - layoutHeight)/movingRange.offsetY);
			Random r = new SecureRandom();
			// One value drives both axes, so the x and y positions both come from the same number,
			// taken modulo each count.
			final int ranval = r.nextInt(0xffff);
			// Each edge first loses the layout corner, so the pad starts at 0,0, then gains the
			// step shift and the range origin. Example: left 100, ioffsetX 50, shift 30, topX 0
			// gives 80. All 16 rows move, skipped function keys included.
			for(int index = 0; index < 16 ; index++){
				pinPadLocation[index][0] = (pinPadLocation[index][0] - ioffsetX) + ranval % offsetXcount * movingRange.offsetX + movingRange.topX;
				pinPadLocation[index][1] = (pinPadLocation[index][1] - ioffsetY) + ranval % offsetYcount * movingRange.offsetY + movingRange.topY;
				pinPadLocation[index][2] = (pinPadLocation[index][2] - ioffsetX) + ranval % offsetXcount * movingRange.offsetX + movingRange.topX;
				pinPadLocation[index][3] = (pinPadLocation[index][3] - ioffsetY) + ranval % offsetYcount * movingRange.offsetY + movingRange.topY;
			}
		}
	}

	/**
	 * Builds a fresh array from the descriptors, so a translation from an earlier create never
	 * adds up with a new one.
	 */
	private void setPINPadLocation(){
		int [][] temp = {
		    	{VKBD_1.x             , VKBD_1.y              , VKBD_1.x             + VKBD_1.width      , VKBD_1.y              + VKBD_1.height      },
		    	{VKBD_2.x             , VKBD_2.y              , VKBD_2.x             + VKBD_2.width      , VKBD_2.y              + VKBD_2.height      },
		    	{VKBD_3.x             , VKBD_3.y              , VKBD_3.x             + VKBD_3.width      , VKBD_3.y              + VKBD_3.height      },
		    	{VKBD_4.x             , VKBD_4.y              , VKBD_4.x             + VKBD_4.width      , VKBD_4.y              + VKBD_4.height      },
		    	{VKBD_5.x             , VKBD_5.y              , VKBD_5.x             + VKBD_5.width      , VKBD_5.y              + VKBD_5.height      },
		    	{VKBD_6.x             , VKBD_6.y              , VKBD_6.x             + VKBD_6.width      , VKBD_6.y              + VKBD_6.height      },
		    	{VKBD_7.x             , VKBD_7.y              , VKBD_7.x             + VKBD_7.width      , VKBD_7.y              + VKBD_7.height      },
		    	{VKBD_8.x             , VKBD_8.y              , VKBD_8.x             + VKBD_8.width      , VKBD_8.y              + VKBD_8.height      },
		    	{VKBD_9.x             , VKBD_9.y              , VKBD_9.x             + VKBD_9.width      , VKBD_9.y              + VKBD_9.height      },
				{VKBD_0.x             , VKBD_0.y              , VKBD_0.x             + VKBD_0.width      , VKBD_0.y              + VKBD_0.height      },
		    	{VKBD_ENTER.x         , VKBD_ENTER.y          , VKBD_ENTER.x         + VKBD_ENTER.width  , VKBD_ENTER.y          + VKBD_ENTER.height  },
		    	{VKBD_CLEAR.x         , VKBD_CLEAR.y          , VKBD_CLEAR.x         + VKBD_CLEAR.width  , VKBD_CLEAR.y          + VKBD_CLEAR.height  },
		    	{VKBD_CANCEL.x        , VKBD_CANCEL.y         , VKBD_CANCEL.x        + VKBD_CANCEL.width , VKBD_CANCEL.y         + VKBD_CANCEL.height },
		    	{VKBD_EX_FUNCTIONKEY1.x    , VKBD_EX_FUNCTIONKEY1.y    , VKBD_EX_FUNCTIONKEY1.x    + VKBD_EX_FUNCTIONKEY1.width    , VKBD_EX_FUNCTIONKEY1.y    + VKBD_EX_FUNCTIONKEY1.height    },
		    	{VKBD_EX_FUNCTIONKEY2.x    , VKBD_EX_FUNCTIONKEY2.y    , VKBD_EX_FUNCTIONKEY2.x    + VKBD_EX_FUNCTIONKEY2.width    , VKBD_EX_FUNCTIONKEY2.y    + VKBD_EX_FUNCTIONKEY2.height    },
		    	{VKBD_EX_FUNCTIONKEY3.x    , VKBD_EX_FUNCTIONKEY3.y    , VKBD_EX_FUNCTIONKEY3.x    + VKBD_EX_FUNCTIONKEY3.width    , VKBD_EX_FUNCTIONKEY3.y    + VKBD_EX_FUNCTIONKEY3.height    }
		};
		pinPadLocation = temp;
	}

	/**
	 * Throws INVALID_PARA when both steps are 0, or the range is inverted, lies past the screen
	 * width or the height below the frame, is narrower than the layout, leaves no free space on
	 * both axes, or has a step larger than the free space. Example: range 720 wide, layout 700,
	 * offsetX 30 fails because 30 > 20.
	 */
	private void movingRange_paramscheck() throws CtKMS2Exception{
		//one is not zero
		if((movingRange.offsetX == 0 && movingRange.offsetY == 0))
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		//check out of range
		if(movingRange.bottomX < movingRange.topX)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if(movingRange.bottomY < movingRange.topY)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if(movingRange.topX > resolutionWidth)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if(movingRange.topY > resolutionHeight - frameTopHeight)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if(movingRange.bottomX > resolutionWidth)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if(movingRange.bottomY > resolutionHeight - frameTopHeight)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);

		if(movingRange.bottomX - movingRange.topX < layoutWidth) //x-axis range be narrow than layout width
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if(movingRange.bottomY - movingRange.topY < layoutHeight) //y-axis range be narrow than layout height
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);

		if(movingRange.bottomX - movingRange.topX - layoutWidth == 0 && movingRange.bottomY - movingRange.topY - layoutHeight == 0) //cannot move
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if(movingRange.offsetX > movingRange.bottomX - movingRange.topX - layoutWidth)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
		if(movingRange.offsetY > movingRange.bottomY - movingRange.topY - layoutHeight)
			throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
	}

	/**
	 * Fisher–Yates over indices 0 to 9 only, so the enter, clear, cancel and function slots never
	 * move. The same randomIndex is applied to both arrays.
	 */
	private void shuffle() {
		Random random = new SecureRandom();
		int i, randomIndex;

		for (i = 9; i > 0; i--) {
			randomIndex = random.nextInt(i+1);
			// Java evaluates arguments left to right: the old pinPadBody[i] is read first, then
			// slot i takes pinPadBody[randomIndex], and the old value is stored at randomIndex.
			pinPadBody[randomIndex] = swap(pinPadBody[i], pinPadBody[i] = pinPadBody[randomIndex]);
			pinPadFilePath[randomIndex] = swap2(pinPadFilePath[i], pinPadFilePath[i] = pinPadFilePath[randomIndex]);
		}
	}

	/**
	 * Computes the bounding box of the key rectangles. Rows 0 to 12 are always counted. A
	 * function-key row is skipped when its value is -1 or 83.
	 */
	private void getPINPadPara(){
		int max_x = 0;
		int min_x = 0xffff;
		int max_y = 0;
		int min_y = 0xffff;
		for(int index = 0; index < 16 ; index++){
			if(((index==13) && (VKBD_EX_FUNCTIONKEY1.value==-1 || VKBD_EX_FUNCTIONKEY1.value==83)) ||
				((index==14) && (VKBD_EX_FUNCTIONKEY2.value==-1 || VKBD_EX_FUNCTIONKEY2.value==83)) ||
				((index==15) && (VKBD_EX_FUNCTIONKEY3.value==-1 || VKBD_EX_FUNCTIONKEY3.value==83)))
				continue;
			if(pinPadLocation[index][2] > max_x)
				max_x = pinPadLocation[index][2];
			if(pinPadLocation[index][0] < min_x)
				min_x = pinPadLocation[index][0];
			if(pinPadLocation[index][3] > max_y)
				max_y = pinPadLocation[index][3];
			if(pinPadLocation[index][1] < min_y)
				min_y = pinPadLocation[index][1];
		}
		// Example: keys spanning x 40 to 680 give layoutWidth 640 and ioffsetX 40.
		layoutWidth = max_x - min_x;
		layoutHeight = max_y - min_y;
		ioffsetX = min_x;
		ioffsetY = min_y;
	}

	// Swap helpers: return the first argument, the second one carries the assignment
	private byte swap(byte first, byte second){
		return first;
	}
	private File swap2(File first, File second){
		return first;
	}
	/**
	 * Filled by the caller before create; x and y are the top-left corner in pixels.
	 */
	public class VKBD{
		public int x;
		public int y;
		public int width;
		public int height;
		public File filepath;
	}

	/**
	 * Like VKBD, plus the byte this key reports, which also decides whether getPINPadPara counts
	 * it.
	 */
	public class VKBD_EX{
		public byte value;
		public int x;
		public int y;
		public int width;
		public int height;
		public File filepath;
	}

	/**
	 * Area the pad may occupy, with the top-left and bottom-right corners measured below the frame
	 * top, and the step per position on each axis.
	 */
	public class MovingRange{
		public int topX;
		public int topY;
		public int bottomX;
		public int bottomY;
		public int offsetX;
		public int offsetY;
	}

	/**
	 * The status bar height is taken as the top of the decor view's visible display frame.
	 */
	private int getStatusBarHeight(final Activity context) {
		final Rect frame = new Rect();
		context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		final int statusBarHeight = frame.top;
		CtKMS2Log.d(TAG, "statusBarHeight: " + statusBarHeight);
		return statusBarHeight;
	}

	/**
	 * The action bar height is taken as the top of the content view within the window.
	 */
	private int getActionBarHeight(final Activity context) {
		final int actionBarHeight = context.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		CtKMS2Log.d(TAG, "actionBarHeight: " + actionBarHeight);
		return actionBarHeight;
	}
}
