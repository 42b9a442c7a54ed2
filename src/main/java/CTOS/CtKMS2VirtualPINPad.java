/*
 * Builds an on-screen PIN pad over an Android activity and describes each of its 16 key slots as a
 * byte key code plus a screen rectangle. One constructor lays out images supplied by the caller
 * and copies their slot values and bounds straight from a CtKMS2CustomPINPadbyImage. The other
 * builds TextView keys for the "400TR", "Saturn" or "KI1" device names, shuffling them and placing
 * them at a random spot when the settings ask for it. It then blocks until a global-layout
 * callback has copied the measured on-screen bounds into the VKBD fields. getPINPadBody and
 * getPINPadLocation read those fields, and the latter turns the rectangles to match the display
 * rotation. The saved orientation and the last random pad position are static, so all instances
 * share them.
 */
package CTOS;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Random;

public class CtKMS2VirtualPINPad extends CtKMS2Object{
    private static final String TAG = "CtKMS2VirtualPINPad";
    /**
     * Key codes stored in VKBD.value. Each equals the ASCII code of its letter or digit. 67, 82
     * and 65 are the bytes 0x43, 0x52 and 0x41 that the text constructor writes for Cancel, Clear
     * and Enter. 48 to 57 are '0' to '9'. 83 (0x53) is the starting value of every slot, and the
     * image constructor treats it as an empty slot.
     */
    public static final byte VKBD_CANCEL = 67;
    public static final byte VKBD_CLEAR = 82;
    public static final byte VKBD_ENTER = 65;
    public static final byte VKBD_KEY0 = 48;
    public static final byte VKBD_KEY1 = 49;
    public static final byte VKBD_KEY2 = 50;
    public static final byte VKBD_KEY3 = 51;
    public static final byte VKBD_KEY4 = 52;
    public static final byte VKBD_KEY5 = 53;
    public static final byte VKBD_KEY6 = 54;
    public static final byte VKBD_KEY7 = 55;
    public static final byte VKBD_KEY8 = 56;
    public static final byte VKBD_KEY9 = 57;
    public static final byte VKBD_SPACE = 83;
    /**
     * Activity that hosts the pad; all view work is posted to its UI thread. removeAllView sets it
     * to null, so an instance has finished its part once that call returns.
     */
    private Activity ctActivity = null;
    /**
     * One view per slot, indexed like VKBD_0 to VKBD_15. Only the text constructor fills these,
     * and convertTV records each view's bounds into the slot with the same index.
     */
    private TextView[] textView = new TextView[16];
    /**
     * Fade-in for each view, created with a duration of i * 150 ms so the keys appear one after
     * another; view 10, for example, takes 1500 ms.
     */
    private Animation [] animation = new Animation[16];
    /**
     * Rows of the key table: the Saturn/KI1 grid uses all four, the 400TR grid only the first
     * three.
     */
    private TableRow [] tableRow = new TableRow[4];
    /**
     * Set to the caller's layout only once the keys have measured bounds. The text constructor
     * spins until it is non-null and removeAllView spins until it is null again, so it is the
     * handshake between the calling thread and the UI thread.
     */
    private RelativeLayout relativeLayout = null;
    /**
     * Overlay holding the image keys; it is added to the activity's content view and detached from
     * it again by removeAllView.
     */
    private RelativeLayout relativeLayout_image = null;
    /**
     * Current rotation and real screen size in pixels, where -1 means not yet read.
     * getPINPadLocation reads them once and reuses them on later calls.
     */
    public int displayRotation = -1;
    public int resolutionHeight = -1;
    public int resolutionWidth = -1;
    /**
     * Last complete rotation and size, shared across instances; getPINPadLocation falls back to
     * them when the display cannot be queried.
     */
    private static int pre_displayRotation = -1;
    private static int pre_resolutionHeight = -1;
    private static int pre_resolutionWidth = -1;
    /**
     * Sixteen key slots. In the text layouts slots 0 to 9 start with the digits and slots 10 to 12
     * hold Cancel, Clear and Enter in a device-specific order. The image layout takes every slot
     * from its input.
     */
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
    public VKBD VKBD_10 = new VKBD();
    public VKBD VKBD_11 = new VKBD();
    public VKBD VKBD_12 = new VKBD();
    public VKBD VKBD_13 = new VKBD();
    public VKBD VKBD_14 = new VKBD();
    public VKBD VKBD_15 = new VKBD();
	/**
	 * Table of key rows. The Saturn/KI1 layout places the Clear key outside it, directly in the
	 * caller's layout.
	 */
	private TableLayout tableLayout;


    /**
     * One key slot: its key code plus the top-left corner and size of its touch area. value starts
     * as 0x53, the same byte as VKBD_SPACE.
     */
    public class VKBD{
        public byte value = (byte)0x53;
        public int x = 0;
        public int y = 0;
        public int width = 0;
        public int height = 0;
        public VKBD(){
        }
        public VKBD(byte b) {
            value = b;
        }
    }
    
    public CtKMS2VirtualPINPad(){
    }
    
    /**
     * Keeps only the activity and draws nothing; the slots keep their starting values.
     */
    public CtKMS2VirtualPINPad(Activity activity){
        ctActivity = activity;
    }

    // image
    protected CtKMS2VirtualPINPad(Activity activity,final CtKMS2CustomPINPadbyImage ctKMS2CustomPINPadbyImage) throws CtKMS2Exception {
        // Builds the image layout. pinPadLocation[i] is read as {left, top, right, bottom}, so a
        // slot given {40, 100, 200, 220} gets a 160 by 120 view at margin (40, 100). create is
        // called on the calling thread before any view work, and if it throws, no view is added.
        ctActivity = activity;
        ctKMS2CustomPINPadbyImage.create(ctActivity);

        final ViewGroup root = (ViewGroup) ctActivity.findViewById(android.R.id.content) ;
        // When called off the UI thread, the drawing is queued and not awaited. The VKBD fields
        // below are filled at once, so they can be read before the images appear.
        ctActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView[] imageView = new ImageView[16];
                for (int i=0; i < imageView.length; i++){
                    imageView[i] = new ImageView(ctActivity);
                }

                relativeLayout_image = new RelativeLayout(ctActivity);
                relativeLayout_image.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                for (int i=0 ; i<imageView.length; i++){
                    // Only slots 13 to 15 may be absent. A value of 0x53 or 0xFF means no image is
                    // drawn there. The values are read from pinPadBody, the source of the slot values.
                    if (i == 13 && (ctKMS2CustomPINPadbyImage.pinPadBody[13] == (byte)0x53 || ctKMS2CustomPINPadbyImage.pinPadBody[13] == (byte)0xFF)){
                        continue;
                    }else if (i == 14 && (ctKMS2CustomPINPadbyImage.pinPadBody[14] == (byte)0x53 || ctKMS2CustomPINPadbyImage.pinPadBody[14] == (byte)0xFF)){
                        continue;
                    }else if (i == 15 && (ctKMS2CustomPINPadbyImage.pinPadBody[15] == (byte)0x53 || ctKMS2CustomPINPadbyImage.pinPadBody[15] == (byte)0xFF)){
                        continue;
                    }
                    // The bitmap is decoded from the slot's file, while the view's size comes from
                    // the location rectangle and not from the bitmap.
                    Bitmap backgroundImage = BitmapFactory.decodeFile(ctKMS2CustomPINPadbyImage.pinPadFilePath[i].getAbsolutePath());
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ctKMS2CustomPINPadbyImage.pinPadLocation[i][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[i][0],ctKMS2CustomPINPadbyImage.pinPadLocation[i][3]- ctKMS2CustomPINPadbyImage.pinPadLocation[i][1]);
                    layoutParams.leftMargin = ctKMS2CustomPINPadbyImage.pinPadLocation[i][0];
                    layoutParams.topMargin = ctKMS2CustomPINPadbyImage.pinPadLocation[i][1];
                    imageView[i].setLayoutParams(layoutParams);
                    imageView[i].setImageBitmap(backgroundImage);
                    relativeLayout_image.addView(imageView[i]);
                }
                root.addView(relativeLayout_image);
            }
        });

        // Values and bounds are copied for all 16 slots, including slots 13 to 15 that were left
        // undrawn. Width is right minus left and height is bottom minus top. y is shifted down by
        // frameTopHeight while the view margins are not, so a top of 100 with frameTopHeight 50
        // records y = 150.
        VKBD_0.value = ctKMS2CustomPINPadbyImage.pinPadBody[0];
        VKBD_0.x = ctKMS2CustomPINPadbyImage.pinPadLocation[0][0];
        VKBD_0.y = ctKMS2CustomPINPadbyImage.pinPadLocation[0][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_0.width = ctKMS2CustomPINPadbyImage.pinPadLocation[0][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[0][0];
        VKBD_0.height = ctKMS2CustomPINPadbyImage.pinPadLocation[0][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[0][1];
		
        VKBD_1.value = ctKMS2CustomPINPadbyImage.pinPadBody[1];
        VKBD_1.x = ctKMS2CustomPINPadbyImage.pinPadLocation[1][0];
        VKBD_1.y = ctKMS2CustomPINPadbyImage.pinPadLocation[1][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_1.width = ctKMS2CustomPINPadbyImage.pinPadLocation[1][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[1][0];
        VKBD_1.height = ctKMS2CustomPINPadbyImage.pinPadLocation[1][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[1][1];
		
        VKBD_2.value = ctKMS2CustomPINPadbyImage.pinPadBody[2];
        VKBD_2.x = ctKMS2CustomPINPadbyImage.pinPadLocation[2][0];
        VKBD_2.y = ctKMS2CustomPINPadbyImage.pinPadLocation[2][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_2.width = ctKMS2CustomPINPadbyImage.pinPadLocation[2][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[2][0];
        VKBD_2.height = ctKMS2CustomPINPadbyImage.pinPadLocation[2][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[2][1];
		
        VKBD_3.value = ctKMS2CustomPINPadbyImage.pinPadBody[3];
        VKBD_3.x = ctKMS2CustomPINPadbyImage.pinPadLocation[3][0];
        VKBD_3.y = ctKMS2CustomPINPadbyImage.pinPadLocation[3][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_3.width = ctKMS2CustomPINPadbyImage.pinPadLocation[3][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[3][0];
        VKBD_3.height = ctKMS2CustomPINPadbyImage.pinPadLocation[3][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[3][1];
		
        VKBD_4.value = ctKMS2CustomPINPadbyImage.pinPadBody[4];
        VKBD_4.x = ctKMS2CustomPINPadbyImage.pinPadLocation[4][0];
        VKBD_4.y = ctKMS2CustomPINPadbyImage.pinPadLocation[4][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_4.width = ctKMS2CustomPINPadbyImage.pinPadLocation[4][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[4][0];
        VKBD_4.height = ctKMS2CustomPINPadbyImage.pinPadLocation[4][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[4][1];
		
        VKBD_5.value = ctKMS2CustomPINPadbyImage.pinPadBody[5];
        VKBD_5.x = ctKMS2CustomPINPadbyImage.pinPadLocation[5][0];
        VKBD_5.y = ctKMS2CustomPINPadbyImage.pinPadLocation[5][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_5.width = ctKMS2CustomPINPadbyImage.pinPadLocation[5][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[5][0];
        VKBD_5.height = ctKMS2CustomPINPadbyImage.pinPadLocation[5][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[5][1];
		
        VKBD_6.value = ctKMS2CustomPINPadbyImage.pinPadBody[6];
        VKBD_6.x = ctKMS2CustomPINPadbyImage.pinPadLocation[6][0];
        VKBD_6.y = ctKMS2CustomPINPadbyImage.pinPadLocation[6][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_6.width = ctKMS2CustomPINPadbyImage.pinPadLocation[6][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[6][0];
        VKBD_6.height = ctKMS2CustomPINPadbyImage.pinPadLocation[6][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[6][1];
		
        VKBD_7.value = ctKMS2CustomPINPadbyImage.pinPadBody[7];
        VKBD_7.x = ctKMS2CustomPINPadbyImage.pinPadLocation[7][0];
        VKBD_7.y = ctKMS2CustomPINPadbyImage.pinPadLocation[7][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_7.width = ctKMS2CustomPINPadbyImage.pinPadLocation[7][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[7][0];
        VKBD_7.height = ctKMS2CustomPINPadbyImage.pinPadLocation[7][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[7][1];
		
        VKBD_8.value = ctKMS2CustomPINPadbyImage.pinPadBody[8];
        VKBD_8.x = ctKMS2CustomPINPadbyImage.pinPadLocation[8][0];
        VKBD_8.y = ctKMS2CustomPINPadbyImage.pinPadLocation[8][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_8.width = ctKMS2CustomPINPadbyImage.pinPadLocation[8][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[8][0];
        VKBD_8.height = ctKMS2CustomPINPadbyImage.pinPadLocation[8][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[8][1];
		
        VKBD_9.value = ctKMS2CustomPINPadbyImage.pinPadBody[9];
        VKBD_9.x = ctKMS2CustomPINPadbyImage.pinPadLocation[9][0];
        VKBD_9.y = ctKMS2CustomPINPadbyImage.pinPadLocation[9][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_9.width = ctKMS2CustomPINPadbyImage.pinPadLocation[9][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[9][0];
        VKBD_9.height = ctKMS2CustomPINPadbyImage.pinPadLocation[9][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[9][1];
		
        VKBD_10.value = ctKMS2CustomPINPadbyImage.pinPadBody[10];
        VKBD_10.x = ctKMS2CustomPINPadbyImage.pinPadLocation[10][0];
        VKBD_10.y = ctKMS2CustomPINPadbyImage.pinPadLocation[10][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_10.width = ctKMS2CustomPINPadbyImage.pinPadLocation[10][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[10][0];
        VKBD_10.height = ctKMS2CustomPINPadbyImage.pinPadLocation[10][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[10][1];
		
        VKBD_11.value = ctKMS2CustomPINPadbyImage.pinPadBody[11];
        VKBD_11.x = ctKMS2CustomPINPadbyImage.pinPadLocation[11][0];
        VKBD_11.y = ctKMS2CustomPINPadbyImage.pinPadLocation[11][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_11.width = ctKMS2CustomPINPadbyImage.pinPadLocation[11][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[11][0];
        VKBD_11.height = ctKMS2CustomPINPadbyImage.pinPadLocation[11][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[11][1];
		
        VKBD_12.value = ctKMS2CustomPINPadbyImage.pinPadBody[12];
        VKBD_12.x = ctKMS2CustomPINPadbyImage.pinPadLocation[12][0];
        VKBD_12.y = ctKMS2CustomPINPadbyImage.pinPadLocation[12][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_12.width = ctKMS2CustomPINPadbyImage.pinPadLocation[12][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[12][0];
        VKBD_12.height = ctKMS2CustomPINPadbyImage.pinPadLocation[12][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[12][1];
		
        VKBD_13.value = ctKMS2CustomPINPadbyImage.pinPadBody[13];
        VKBD_13.x = ctKMS2CustomPINPadbyImage.pinPadLocation[13][0];
        VKBD_13.y = ctKMS2CustomPINPadbyImage.pinPadLocation[13][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_13.width = ctKMS2CustomPINPadbyImage.pinPadLocation[13][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[13][0];
        VKBD_13.height = ctKMS2CustomPINPadbyImage.pinPadLocation[13][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[13][1];
		
        VKBD_14.value = ctKMS2CustomPINPadbyImage.pinPadBody[14];
        VKBD_14.x = ctKMS2CustomPINPadbyImage.pinPadLocation[14][0];
        VKBD_14.y = ctKMS2CustomPINPadbyImage.pinPadLocation[14][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_14.width = ctKMS2CustomPINPadbyImage.pinPadLocation[14][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[14][0];
        VKBD_14.height = ctKMS2CustomPINPadbyImage.pinPadLocation[14][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[14][1];
		
        VKBD_15.value = ctKMS2CustomPINPadbyImage.pinPadBody[15];
        VKBD_15.x = ctKMS2CustomPINPadbyImage.pinPadLocation[15][0];
        VKBD_15.y = ctKMS2CustomPINPadbyImage.pinPadLocation[15][1] + ctKMS2CustomPINPadbyImage.frameTopHeight;
        VKBD_15.width = ctKMS2CustomPINPadbyImage.pinPadLocation[15][2] - ctKMS2CustomPINPadbyImage.pinPadLocation[15][0];
        VKBD_15.height = ctKMS2CustomPINPadbyImage.pinPadLocation[15][3] - ctKMS2CustomPINPadbyImage.pinPadLocation[15][1];
        
        // Only the size is copied, not the rotation. getPINPadLocation falls back to these values
        // only if pre_displayRotation was set by an earlier successful read.
        pre_resolutionHeight = ctKMS2CustomPINPadbyImage.pre_resolutionHeight;
        pre_resolutionWidth = ctKMS2CustomPINPadbyImage.pre_resolutionWidth;
    }

    /**
     * Puts the digits '1' to '9' then '0' into slots 0 to 9, shuffled when isScramlbe is true;
     * slots 10 to 15 are left as they are.
     */
    private void setPINPADBody(boolean isScramlbe){
        byte [] pinPadBody = {'1','2','3','4','5','6','7','8','9','0'};
        byte change;
        int index;
        Random random = new SecureRandom();
		if(isScramlbe){
            // Fisher-Yates shuffle using SecureRandom: each pass swaps position i with a random
            // position from 0 to i, so every order of the ten digits is equally likely. For
            // example, with i = 9 and index 3, '0' and '4' trade places.
            for(int i = pinPadBody.length - 1; i > 0; i--){
                index = random.nextInt(i + 1);
                change = pinPadBody[index];
                pinPadBody[index] = pinPadBody[i];
                pinPadBody[i] = change;
            }
        }
        VKBD_0.value = pinPadBody[0];
        VKBD_1.value = pinPadBody[1];
        VKBD_2.value = pinPadBody[2];
        VKBD_3.value = pinPadBody[3];
        VKBD_4.value = pinPadBody[4];
        VKBD_5.value = pinPadBody[5];
        VKBD_6.value = pinPadBody[6];
        VKBD_7.value = pinPadBody[7];
        VKBD_8.value = pinPadBody[8];
        VKBD_9.value = pinPadBody[9];
    }

    // text
    protected CtKMS2VirtualPINPad(Activity activity,final RelativeLayout inlayout ) throws CtKMS2Exception {
        // Builds the TextView layout and returns only after the keys have been laid out and their
        // screen bounds recorded.
        try{
            ctActivity = activity;
            // With keyBoard set, or on "1000TR", nothing is drawn and the constructor returns at
            // once; the slots keep their starting values.
            if(keyBoard || deviceName.equals("1000TR")){return;}
            relativeLayout = null;
            boolean isScramlbe = false;
            TableRow.LayoutParams para = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
            final GradientDrawable shape = new GradientDrawable();
            Runnable runnable = null;

            shape.setColor(Color.WHITE);
            shape.setStroke(3, 0xFF444444);
            tableLayout = new TableLayout(ctActivity);


            // All 16 views are created, but only views 0 to 12 are ever added to a layout.
            for (int i = 0; i <  textView.length; i++) {
                textView[i] = new TextView(ctActivity);
                textView[i].setSingleLine(true);
                animation[i] = new AlphaAnimation(0, 1);
                animation[i].setDuration(i * 150);
            }

            // Only the "400TR", "Saturn" and "KI1" cases build the runnable that the steps after
            // the switch post to the UI thread.
            switch (deviceName){
                case "400TR":
                    // On 400TR the digits are always shuffled, and slots 10, 11 and 12 become
                    // Cancel, Clear and Enter (0x43, 0x52, 0x41).
                    VKBD_10.value = (byte) 0x43;
                    VKBD_11.value = (byte) 0x52;
                    VKBD_12.value = (byte) 0x41;
                    setPINPADBody(true);
                    shape.setShape(GradientDrawable.RECTANGLE);
                    para.setMargins(1,1,1,1);
                    //textView
                    for (int i = 0; i <  textView.length; i++) {
                        textView[i].setLayoutParams(para);
                        textView[i].setGravity(Gravity.CENTER);
                        textView[i].setTextColor(0xFF444444);
                        textView[i].setHeight(70);
                        textView[i].setWidth(94);
                        textView[i].setAnimation(animation[i]);
                        // The slot value picks the look. Digits get the shared white rectangle
                        // with their own character as text, and each control code gets its own
                        // colored rectangle and label. Views 13 to 15 still hold 0x53, match no
                        // case and stay blank.
                        switch (getValue(i)){
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                textView[i].setBackground(shape);
                                textView[i].setTextSize(35);
                                byte text[] = {getValue(i)};
                                textView[i].setText(new String(text));
                                break;
                            case 0x43:
                                GradientDrawable gd = new GradientDrawable();
                                gd.setColor(0xFFDF6668);
                                gd.setStroke(3, 0xFF444444);
                                gd.setShape(GradientDrawable.RECTANGLE);
                                textView[i].setBackground(gd);
                                textView[i].setTextSize(15);
                                textView[i].setText(new String("Cancel"));
                                break;
                            case 0x52:
                                gd = new GradientDrawable();
                                gd.setColor(0xFFFEC271);
                                gd.setStroke(3, 0xFF444444);
                                gd.setShape(GradientDrawable.RECTANGLE);
                                textView[i].setBackground(gd);
                                textView[i].setTextSize(15);
                                textView[i].setText(new String("Clear"));
                                break;
                            case 0x41:
                                gd = new GradientDrawable();
                                gd.setColor(0xFF94CE9C);
                                gd.setStroke(3, 0xFF444444);
                                gd.setShape(GradientDrawable.RECTANGLE);
                                textView[i].setBackground(gd);
                                textView[i].setTextSize(15);
                                textView[i].setText(new String("Enter"));
                                break;
                        }
                    }
                    // Runs on the UI thread and replaces whatever the caller's layout holds with a
                    // centered, bottom-aligned table. It has two rows of five keys (views 0 to 9)
                    // and one row of three (views 10 to 12: Cancel, Clear, Enter).
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams. MATCH_PARENT);
                            inlayout.removeAllViews();
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            tableLayout.setGravity(Gravity.CENTER);
                            tableLayout.setLayoutParams(layoutParams);
                            // For i = 2 the inner loop adds views 10, 11 and 12, since i*5+j then
                            // runs from 10 to 12.
                            for (int i =0; i < 3; i++) {
                                tableRow[i] = new TableRow(ctActivity);
                                tableRow[i].setGravity(Gravity.CENTER);
                                if(i < 2){
                                    for(int j = 0; j < 5; j++)
                                        tableRow[i].addView(textView[i*5+j]);
                                }else{
                                    for(int j = 0; j < 3; j++)
                                        tableRow[i].addView(textView[i*5+j]);
                                }
                                tableLayout.addView(tableRow[i]);
                            }
                            inlayout.addView(tableLayout);
                        }
                    };
                    break;

                case "Saturn":
                case "KI1":
                    // Scale factor taken from a new view's default text size in pixels, capped at
                    // 1. A default of 21 px gives 0.75, and 28 px or more gives 1.
                    float size;
                    if((textView[0].getTextSize() / 28) < 1)
                        size =  textView[0].getTextSize() / 28;
                    else
                        size =  1;
                    CtKMS2Log.d(TAG, "resize: " +size);
                    // Here slot 10 starts as Cancel, 11 as Enter and 12 as Clear; the swap below
                    // then moves Cancel into slot 9.
                    VKBD_10.value = (byte) 0x43;
                    VKBD_11.value = (byte) 0x41;
                    VKBD_12.value = (byte) 0x52;
                    final float resize = size;
                    // Checks on every layout pass that the caller's layout is at least 480 *
                    // resize + 2 px wide and 640 * resize + 2 px tall, e.g. 362 by 482 at resize
                    // 0.75. A smaller layout only logs the error, because the exception is caught
                    // right here. This listener is never removed.
                    ViewTreeObserver.OnGlobalLayoutListener gll = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                        	    if(inlayout.getMeasuredWidth()-resize*160*3-2 < 0 || inlayout.getMeasuredHeight()-resize*160*4-2 < 0){
                        		    CtKMS2Log.d(TAG, "PINPAD_WIDTH_HEIGHT_ERROR: ");
                        		    throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR,"PINPAD_WIDTH_HEIGHT_ERROR" + String.format("[%f,%d,%d]", resize, inlayout.getMeasuredWidth(), inlayout.getMeasuredHeight()));
                        	    }
                            } catch (Exception ex) {
                        	    CtKMS2Log.d(TAG,ex.toString());
 	                        }
                        }
                    };
                    inlayout.getViewTreeObserver().addOnGlobalLayoutListener(gll);

                    // The settings must enable moving, scrambling or both; with both "false" the
                    // constructor fails through the catch at its end. Scrambling "true" shuffles
                    // the digits, and otherwise they stay in order '1' to '9' then '0'.
                    if(CtKMS2System.getPINPADMoving().equals("false") && CtKMS2System.getPINScrambling().equals("false")){
                        throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "The mode is neither Moving nor Scrambling.");
                    }else{
                        if(CtKMS2System.getPINScrambling().equals("true"))
                            isScramlbe =true;
                        setPINPADBody(isScramlbe);
                    }
                    // Java evaluates the arguments left to right. The first argument is the old
                    // slot 9 digit, slot 9 is then set to Cancel, and swap returns the old digit
                    // into slot 10. Unshuffled, this leaves Cancel in slot 9 and '0' in slot 10,
                    // so the bottom grid row reads Cancel, 0, Enter.
                    VKBD_10.value = swap(VKBD_9.value, VKBD_9.value = VKBD_10.value);

                    shape.setShape(GradientDrawable.OVAL);
                    para.setMargins(0,0,0,0);

                    //textView
                    for (int i = 0; i <  textView.length; i++) {
                        textView[i].setLayoutParams(para);
                        textView[i].setGravity(Gravity.CENTER);
                        textView[i].setTextColor(0xFF444444);
                        // Keys are square, 140 * resize px per side (105 px at resize 0.75). Text
                        // sizes are passed to setTextSize in scaled pixels and are also multiplied
                        // by resize.
                        textView[i].setHeight((int)(28 * 5 * resize));
                        textView[i].setWidth((int)(28 * 5 * resize));
                        textView[i].setAnimation(animation[i]);
                        switch (getValue(i)){
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                textView[i].setTextSize(7 * 5 * resize);
                                textView[i].setBackground(shape);
                                byte text[] = {getValue(i)};
                                textView[i].setText(new String(text));
                                break;
                            case 0x43:
                                GradientDrawable gd = new GradientDrawable();
                                gd.setColor(0xFFDF6668);
                                gd.setStroke(3, 0xFF444444);
                                gd.setShape(GradientDrawable.OVAL);
                                textView[i].setTextSize(4 * 5 * resize);
                                textView[i].setBackground(gd);
                                textView[i].setText(new String("Cancel"));
                                break;
                            case 0x41:
                                gd = new GradientDrawable();
                                gd.setColor(0xFF94CE9C);
                                gd.setStroke(3, 0xFF444444);
                                gd.setShape(GradientDrawable.OVAL);
                                textView[i].setTextSize(5 * 5 * resize);
                                textView[i].setBackground(gd);
                                textView[i].setText(new String("Enter"));
                                break;
                            // Clear keeps the default look with no background. It is placed at the
                            // bottom-right of the caller's layout instead of in the grid, at half
                            // the height of the other keys (70 * resize px).
                            case 0x52:
                                RelativeLayout.LayoutParams clparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams. WRAP_CONTENT);
                                clparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                clparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                clparam.setMargins(0, 0, 0, 0);
                                textView[i].setLayoutParams(clparam);
                                textView[i].setText(new String("Clear"));
                                textView[i].setTextSize(4 * 5 * resize);
                                textView[i].setHeight((int)(14 * 5 * resize));
                                textView[i].setWidth((int)(28 * 5 * resize));
                                break;
                        }
                    }

                    // Runs on the UI thread. With moving not set to "true" the grid is centered at
                    // the bottom. Otherwise it gets a random top-left margin inside the caller's
                    // layout, using the size that layout has measured when this runs.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams. MATCH_PARENT);
                            inlayout.removeAllViews();
                            int rowGravity;
                            if(!CtKMS2System.getPINPADMoving().equals("true")){
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                tableLayout.setGravity(Gravity.CENTER);
                                rowGravity = Gravity.CENTER;
                            }else{
                                Random random = new Random();
                                int width = inlayout.getMeasuredWidth();
                                int height = inlayout.getMeasuredHeight();

                                int x = 0;
                                int y = 0;
                                // When the layout is too small for a 480 by 640 area (times
                                // resize), the pad is pinned at (0, 0) with no random draw. This
                                // also keeps nextInt from getting a bound of zero or less.
                                if(!((width-resize*160*3) > 0 && (height-resize*160*4) > 0)){
                                    x = 0;
                                    y = 0;
                                }else{
                                    // retry a few times so the pad does not land close to its previous position
                                    for(int i = 0; ;){
                                        // i counts rejected close draws. A draw within 140 *
                                        // resize px of the previous spot on both axes is redrawn
                                        // up to ten times, after which a close draw is kept. A
                                        // draw with x or y equal to 0 is always redrawn, so the
                                        // loop only ends on a position with both coordinates
                                        // nonzero.
                                        x = random.nextInt(width-(int)(resize*160)*3);
                                        y = random.nextInt(height-(int)(resize*160)*4);
                                        if(Math.abs(prex - x) < resize*28*5 && Math.abs(prey-y)<resize*28*5){
                                            if(i<10){
                                                i++;
                                                continue;
                                            }
                                        }
                                        if(x!=0 && y!= 0){
                                            break;
                                        }
                                    }
                                }
                                // The chosen spot is stored in the static prex and prey, so the
                                // next pad placed by any instance is kept away from it.
                                prex = x;
                                prey = y;
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                layoutParams.setMargins(x, y, 0, 0);
                                rowGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                            }

                            tableLayout.setLayoutParams(layoutParams);
                            // Four rows of three hold views 0 to 2, 3 to 5, 6 to 8 and 9 to 11,
                            // and view 12 (Clear) is added directly to the caller's layout.
                            for (int i =0; i < tableRow.length; i++) {
                                tableRow[i] = new TableRow(ctActivity);
                                tableRow[i].setGravity(rowGravity);
                                for(int j = 0; j < 3; j++)
                                    tableRow[i].addView(textView[i*3+j]);
                                tableLayout.addView(tableRow[i]);
                            }
                            inlayout.addView(tableLayout);
                            inlayout.addView(textView[12]);
                            // Posts one more global-layout dispatch after the views are added.
                            // This reruns both listeners: the size check and the bounds check that
                            // ends the constructor's wait.
                            inlayout.post(new Runnable() {
                                public void run() {
                                    inlayout.getViewTreeObserver().dispatchOnGlobalLayout();
                                }
                            });
                        }
                    };
                    break;


            }
            // This listener ends the wait below. Once views 0 to 12 all have a nonzero position
            // and size, it removes itself, copies their bounds into the VKBD fields, and only then
            // publishes the layout in relativeLayout.
            final ViewTreeObserver observer = inlayout.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
                @Override 
                public void onGlobalLayout() { 
                    CtKMS2Log.d(TAG, "onGlobalLayout");
                    if(isTextViewChanged()){
                        observer.removeOnGlobalLayoutListener(this);
                        CtKMS2Log.d(TAG,"draw end");
                        convertTV();
                        relativeLayout = inlayout;
                    }
                } 
            });
            // runOnUiThread runs the runnable at once when already on the UI thread. The polling
            // loop below, however, would then block the layout pass and the listener that end it,
            // so this constructor has to be called from another thread.
            ctActivity.runOnUiThread(runnable);
            CtKMS2Log.d(TAG,"draw start");
            while(relativeLayout == null){
                CtKMS2Log.d(TAG,"waiting onGlobalLayout...");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            CtKMS2Log.d(TAG,"draw end");
        }catch(Exception ex){
            // Any failure, including the mode check, first calls pinpadLock(false). It is then
            // rethrown as a JAVAKMS_INVALID CtKMS2Exception whose message wraps the original as
            // "PINPad create failed (...)".
            CtKMS2Object.pinpadLock(false);
            String errMsg = "PINPad create failed (" +  ex.toString() + ")";
            throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, errMsg);
        }
    }
    /**
     * Returns true only when each of views 0 to 12 has a nonzero on-screen x and y and a nonzero
     * width and height. A key lying exactly at x 0 or y 0 also counts as not ready, and any
     * exception gives false.
     */
    private boolean isTextViewChanged(){
        int [] location = new int[2];
        boolean flag = false;
        try {
            for (int i = 0 ; i < 13; i++) {
                textView[i].getLocationOnScreen(location);
                if (location[0] == 0){
                    return flag;
                }else if(location[1] == 0){
                    return flag;
                }else if(textView[i].getWidth() == 0 ){
                    return flag;
                }else if (textView[i].getHeight() ==0){
                    return flag;
                }
            }
        }catch(Exception ex){
            CtKMS2Log.e(TAG, ex.toString());
            return flag;
        }
        return true;
    }

    // Returns its first argument; used as x = swap(y, y = x) to exchange two values.
    private byte swap(byte a, byte b){
        return a;
    }
    
    /**
     * Reads the key code of a slot by index; any index outside 0 to 15 gives 0x53, the starting
     * value of an empty slot.
     */
    private byte getValue(int index){
        switch (index) {
            case 0:
                return VKBD_0.value;
            case 1:
                return VKBD_1.value;
            case 2:
                return VKBD_2.value;
            case 3:
                return VKBD_3.value;
            case 4:
                return VKBD_4.value;
            case 5:
                return VKBD_5.value;
            case 6:
                return VKBD_6.value;
            case 7:
                return VKBD_7.value;
            case 8:
                return VKBD_8.value;
            case 9:
                return VKBD_9.value;
            case 10:
                return VKBD_10.value;
            case 11:
                return VKBD_11.value;
            case 12:
                return VKBD_12.value;
            case 13:
                return VKBD_13.value;
            case 14:
                return VKBD_14.value;
            case 15:
                return VKBD_15.value;
            default:
                return (byte)0x53;
        }
    }
    
    /**
     * Returns the key codes of all 16 slots in slot order, in a new array on each call, so
     * changing the array does not change the pad.
     */
    protected byte[] getPINPadBody(){
        return new byte[]{VKBD_0.value, VKBD_1.value, VKBD_2.value, VKBD_3.value, VKBD_4.value, VKBD_5.value, VKBD_6.value, VKBD_7.value, VKBD_8.value, VKBD_9.value, VKBD_10.value, VKBD_11.value, VKBD_12.value, VKBD_13.value, VKBD_14.value, VKBD_15.value};
    }
    
    /**
     * Returns each slot's rectangle as {left, top, right, bottom}, mapped for the display
     * rotation. A slot whose bounds were never filled has a rectangle of all zeros before mapping.
     */
    protected int[][] getPINPadLocation(){
        int[][] rawPINPadLocation = new int[][]{
                //   [0]                    [1]                [2]                                  [3]
                {VKBD_0.x,  VKBD_0.y, VKBD_0.x + VKBD_0.width, VKBD_0.y + VKBD_0.height},   // 0
                {VKBD_1.x,  VKBD_1.y, VKBD_1.x + VKBD_1.width, VKBD_1.y + VKBD_1.height},   // 1
                {VKBD_2.x,  VKBD_2.y, VKBD_2.x + VKBD_2.width, VKBD_2.y + VKBD_2.height},   // 2
                {VKBD_3.x,  VKBD_3.y, VKBD_3.x + VKBD_3.width, VKBD_3.y + VKBD_3.height},   // 3
                {VKBD_4.x,  VKBD_4.y, VKBD_4.x + VKBD_4.width, VKBD_4.y + VKBD_4.height},   // 4
                {VKBD_5.x,  VKBD_5.y, VKBD_5.x + VKBD_5.width, VKBD_5.y + VKBD_5.height},   // 5
                {VKBD_6.x,  VKBD_6.y, VKBD_6.x + VKBD_6.width, VKBD_6.y + VKBD_6.height},   // 6
                {VKBD_7.x,  VKBD_7.y, VKBD_7.x + VKBD_7.width, VKBD_7.y + VKBD_7.height},   // 7
                {VKBD_8.x,  VKBD_8.y, VKBD_8.x + VKBD_8.width, VKBD_8.y + VKBD_8.height},   // 8
                {VKBD_9.x,  VKBD_9.y, VKBD_9.x + VKBD_9.width, VKBD_9.y + VKBD_9.height},   // 9
                {VKBD_10.x,  VKBD_10.y, VKBD_10.x + VKBD_10.width, VKBD_10.y + VKBD_10.height},   // 10
                {VKBD_11.x,  VKBD_11.y, VKBD_11.x + VKBD_11.width, VKBD_11.y + VKBD_11.height},   // 11
                {VKBD_12.x,  VKBD_12.y, VKBD_12.x + VKBD_12.width, VKBD_12.y + VKBD_12.height},   // 12
                {VKBD_13.x,  VKBD_13.y, VKBD_13.x + VKBD_13.width, VKBD_13.y + VKBD_13.height},   // 13
                {VKBD_14.x,  VKBD_14.y, VKBD_14.x + VKBD_14.width, VKBD_14.y + VKBD_14.height},   // 14
                {VKBD_15.x,  VKBD_15.y, VKBD_15.x + VKBD_15.width, VKBD_15.y + VKBD_15.height}}; // 15
        int position[][] = new int[16][4];


        // Rotation and real full-screen size are read only while any of them is still -1. After
        // that the cached values are used, even if the device turns.
        if(displayRotation == -1 || resolutionHeight == -1 || resolutionWidth == -1) {
            try {
                Display display = null;
                try {
                    display = ((WindowManager) ctActivity.getSystemService(ctActivity.WINDOW_SERVICE)).getDefaultDisplay();
                } catch (Exception ex) {
                    try {
                        CtKMS2Log.e(TAG, "CtKMS2VirtualPINPad.ctActivity: " + ex.toString());
                        // Second attempt through getActivity(), used for instance after
                        // removeAllView has set ctActivity to null.
                        display = ((WindowManager) getActivity().getSystemService(ctActivity.WINDOW_SERVICE)).getDefaultDisplay();
                    } catch (Exception e) {
                        throw e;
                    }
                }

                DisplayMetrics dm = new DisplayMetrics();
                display.getRealMetrics(dm);
                resolutionHeight = dm.heightPixels;
                resolutionWidth = dm.widthPixels;
                displayRotation = display.getRotation();
            } catch (Exception ex) {
                CtKMS2Log.e(TAG, ex.toString());
                // The fallback requires pre_displayRotation to have been set by an earlier
                // successful read. Otherwise the fields stay -1 and the switch below takes its
                // default branch.
                if (pre_displayRotation != -1) {
                    CtKMS2Log.e(TAG, "use pre-parameter");
                    displayRotation = pre_displayRotation;
                    resolutionHeight = pre_resolutionHeight;
                    resolutionWidth = pre_resolutionWidth;
                }
            }
        }
        // Only a complete set of values is saved to the statics, so one failed read cannot
        // overwrite a good one.
        if (displayRotation != -1 && resolutionHeight != -1 && resolutionWidth != -1){
            pre_displayRotation = displayRotation;
            pre_resolutionHeight = resolutionHeight;
            pre_resolutionWidth = resolutionWidth;
        }
        CtKMS2Log.d(TAG, "displayRotation : " + displayRotation);
        CtKMS2Log.d(TAG, "resolutionHeight : " + resolutionHeight);
        CtKMS2Log.d(TAG, "resolutionWidth : " + resolutionWidth);

        // Rotation 0 and any other value, including -1, copy the rectangles unchanged, since left
        // + (right - left) is just right.
        switch (displayRotation) {
            case Surface.ROTATION_0:
            default:
                CtKMS2Log.d(TAG, "ROTATION_0 start");
                for (int i = 0; i < position.length; i++) {
                    position[i][0] = rawPINPadLocation[i][0];
                    position[i][1] = rawPINPadLocation[i][1];
                    position[i][2] = rawPINPadLocation[i][0] + (rawPINPadLocation[i][2] - rawPINPadLocation[i][0]);
                    position[i][3] = rawPINPadLocation[i][1] + (rawPINPadLocation[i][3] - rawPINPadLocation[i][1]);
                }
                CtKMS2Log.d(TAG, "ROTATION_0 end");
                break;
            // ROTATION_270 maps {left, top, right, bottom} to {top, W - right, bottom, W - left},
            // with W = resolutionWidth. For W = 1080, the rectangle {100, 200, 300, 400} becomes
            // {200, 780, 400, 980}.
            case Surface.ROTATION_270:
                CtKMS2Log.d(TAG, "ROTATION_270");
                for (int i = 0; i < position.length; i++) {
                    position[i][0] = rawPINPadLocation[i][1];
                    position[i][1] = resolutionWidth - rawPINPadLocation[i][0] - (rawPINPadLocation[i][2] - rawPINPadLocation[i][0]);
                    position[i][2] = rawPINPadLocation[i][1] + (rawPINPadLocation[i][3] - rawPINPadLocation[i][1]);
                    position[i][3] = resolutionWidth - rawPINPadLocation[i][0];
                }
                break;
            // ROTATION_180 maps the rectangle to {W - right, H - bottom, W - left, H - top}. With
            // W = 1080 and H = 1920, {100, 200, 300, 400} becomes {780, 1520, 980, 1720}.
            case Surface.ROTATION_180:
                CtKMS2Log.d(TAG, "ROTATION_180");
                for (int i = 0; i < position.length; i++) {
                    position[i][0] = resolutionWidth - rawPINPadLocation[i][0] - (rawPINPadLocation[i][2] - rawPINPadLocation[i][0]);
                    position[i][1] = resolutionHeight - rawPINPadLocation[i][1] - (rawPINPadLocation[i][3] - rawPINPadLocation[i][1]);
                    position[i][2] = resolutionWidth - rawPINPadLocation[i][0];
                    position[i][3] = resolutionHeight - rawPINPadLocation[i][1];
                }
                break;
            // ROTATION_90 maps the rectangle to {H - bottom, left, H - top, right}, with H =
            // resolutionHeight. With H = 1920, {100, 200, 300, 400} becomes {1520, 100, 1720,
            // 300}.
            case Surface.ROTATION_90:
                CtKMS2Log.d(TAG, "ROTATION_90");
                for (int i = 0; i < position.length; i++) {
                    position[i][0] = resolutionHeight - rawPINPadLocation[i][1] - (rawPINPadLocation[i][3] - rawPINPadLocation[i][1]);
                    position[i][1] = rawPINPadLocation[i][0];
                    position[i][2] = resolutionHeight - rawPINPadLocation[i][1];
                    position[i][3] = rawPINPadLocation[i][0] + (rawPINPadLocation[i][2] - rawPINPadLocation[i][0]);
                }
                break;
        }
        return position;
    }

    /**
     * Saves the activity's requested orientation in the static screenOrientation and locks the
     * current one; removeAllView restores the saved value. Failures are only logged.
     */
    protected void lockScreenOrientation(){
        try {
            screenOrientation = ctActivity.getRequestedOrientation();
            ctActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }catch(Exception ex){
            CtKMS2Log.e(TAG, "lockScreenOrientation: "  + ex.toString());
        }
    }

    /**
     * Orientation saved by lockScreenOrientation, or -1 when nothing is saved. It is static, so
     * all instances share it.
     */
    private static int screenOrientation = -1;

    /**
     * Top-left margin of the last randomly placed pad, shared by all instances and used to keep
     * the next pad away from it.
     */
    private static int prex = 0;
    private static int prey = 0;

    /**
     * Takes the pad off the screen and ends the instance. Removal is posted to the UI thread, and
     * the caller then polls every 10 ms until both layouts are null. It then restores the saved
     * orientation and clears ctActivity. Like the text constructor, it waits on the UI thread, so
     * it has to be called from another thread.
     */
    protected void removeAllView(){
        CtKMS2Log.d(TAG, "removeAllView Start");
        try {
            ctActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CtKMS2Log.d(TAG, "relativeLayout Start");
                        // For the text pad this removes every child of the caller's layout, not
                        // only the pad's views, and leaves the layout itself in place.
                        if (relativeLayout != null) {
                            relativeLayout.removeAllViews();
                            relativeLayout = null;
                        }
                    } catch (Exception ex) {
                        CtKMS2Log.e(TAG, ex.toString());
                        relativeLayout = null;
                    }

                    try {
                        CtKMS2Log.d(TAG, "relativeLayout_image Start");
                        // The image overlay is detached from its parent as a whole. If either
                        // removal throws, its field is still set to null so the wait below can
                        // end.
                        if (relativeLayout_image != null) {
                            ((ViewGroup) relativeLayout_image.getParent()).removeView(relativeLayout_image);
                            relativeLayout_image = null;
                        }
                    } catch (Exception ex) {
                        CtKMS2Log.e(TAG, ex.toString());
                        relativeLayout_image = null;
                    }
                }
            });
        } catch (Exception ex) {
            // If posting fails, both fields are cleared here so the wait loop does not spin.
            CtKMS2Log.e(TAG, ex.toString());
            relativeLayout = null;
            relativeLayout_image = null;
        }
        while(relativeLayout != null || relativeLayout_image != null){
            CtKMS2Log.d(TAG,"waiting removeAllView...");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        try {
            // Restores only an orientation that lockScreenOrientation saved, then clears it so a
            // second call does nothing.
            if (screenOrientation != -1){
                ctActivity.setRequestedOrientation(screenOrientation);
                screenOrientation = -1;
            }
        }catch(Exception ex){
            CtKMS2Log.e(TAG, "setRequestedOrientation: " + ex.toString());
        }
        ctActivity = null;
        CtKMS2Log.d(TAG,"removeAllView end");
    }

    /**
     * Copies each view's on-screen top-left corner and size into the slot with the same index, so
     * each slot keeps its key code and gets the bounds of the view that shows it. It is called
     * only from the global-layout listener, after isTextViewChanged has returned true.
     */
    private void convertTV(){
        int[] location = new int[2];
		try{
        textView[0].getLocationOnScreen(location);
        VKBD_0.x = location[0];
        VKBD_0.y = location[1];
        VKBD_0.width = textView[0].getWidth();
        VKBD_0.height = textView[0].getHeight();

        textView[1].getLocationOnScreen(location);
        VKBD_1.x = location[0];
        VKBD_1.y = location[1];
        VKBD_1.width = textView[1].getWidth();
        VKBD_1.height = textView[1].getHeight();

        textView[2].getLocationOnScreen(location);
        VKBD_2.x = location[0];
        VKBD_2.y = location[1];
        VKBD_2.width = textView[2].getWidth();
        VKBD_2.height = textView[2].getHeight();

        textView[3].getLocationOnScreen(location);
        VKBD_3.x = location[0];
        VKBD_3.y = location[1];
        VKBD_3.width = textView[3].getWidth();
        VKBD_3.height = textView[3].getHeight();

        textView[4].getLocationOnScreen(location);
        VKBD_4.x = location[0];
        VKBD_4.y = location[1];
        VKBD_4.width = textView[4].getWidth();
        VKBD_4.height = textView[4].getHeight();

        textView[5].getLocationOnScreen(location);
        VKBD_5.x = location[0];
        VKBD_5.y = location[1];
        VKBD_5.width = textView[5].getWidth();
        VKBD_5.height = textView[5].getHeight();

        textView[6].getLocationOnScreen(location);
        VKBD_6.x = location[0];
        VKBD_6.y = location[1];
        VKBD_6.width = textView[6].getWidth();
        VKBD_6.height = textView[6].getHeight();

        textView[7].getLocationOnScreen(location);
        VKBD_7.x = location[0];
        VKBD_7.y = location[1];
        VKBD_7.width = textView[7].getWidth();
        VKBD_7.height = textView[7].getHeight();

        textView[8].getLocationOnScreen(location);
        VKBD_8.x = location[0];
        VKBD_8.y = location[1];
        VKBD_8.width = textView[8].getWidth();
        VKBD_8.height = textView[8].getHeight();

        textView[9].getLocationOnScreen(location);
        VKBD_9.x = location[0];
        VKBD_9.y = location[1];
        VKBD_9.width = textView[9].getWidth();
        VKBD_9.height = textView[9].getHeight();

        textView[10].getLocationOnScreen(location);
        VKBD_10.x = location[0];
        VKBD_10.y = location[1];
        VKBD_10.width = textView[10].getWidth();
        VKBD_10.height = textView[10].getHeight();

        textView[11].getLocationOnScreen(location);
        VKBD_11.x = location[0];
        VKBD_11.y = location[1];
        VKBD_11.width = textView[11].getWidth();
        VKBD_11.height = textView[11].getHeight();

        textView[12].getLocationOnScreen(location);
        VKBD_12.x = location[0];
        VKBD_12.y = location[1];
        VKBD_12.width = textView[12].getWidth();
        VKBD_12.height = textView[12].getHeight();

        textView[13].getLocationOnScreen(location);
        VKBD_13.x = location[0];
        VKBD_13.y = location[1];
        VKBD_13.width = textView[13].getWidth();
        VKBD_13.height = textView[13].getHeight();

        textView[14].getLocationOnScreen(location);
        VKBD_14.x = location[0];
        VKBD_14.y = location[1];
        VKBD_14.width = textView[14].getWidth();
        VKBD_14.height = textView[14].getHeight();

        textView[15].getLocationOnScreen(location);
        VKBD_15.x = location[0];
        VKBD_15.y = location[1];
        VKBD_15.width = textView[15].getWidth();
        VKBD_15.height = textView[15].getHeight();

		}catch(Exception ex){
            // An exception stops the copy at the failing view, and the slots after it keep their
            // previous bounds. The constructor still finishes, because relativeLayout is set after
            // this returns.
            CtKMS2Log.e(TAG, ex.toString());
        } 
    }
}
