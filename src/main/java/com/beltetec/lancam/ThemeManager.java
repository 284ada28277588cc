/*
 * Keeps seven named color themes, each a row of eight Android ARGB color ints, and stores the
 * chosen index through Prefs. Indexes 4 to 6 are the light themes.
 */
package com.beltetec.lancam;

import android.content.Context;

final class ThemeManager {
    static final String[] NAMES = {"深海青","星夜紫","松林绿","暖琥珀","象牙白","雾蓝白","薄荷白"};
    private static final int[][] PALETTES = {
        {-16381164,-16181465,-16048849,-14995382,-854273,-7363391,-10230030,-733295},
        {-16053995,-15265242,-14608072,-13095848,-593409,-5200951,-5141249,-733295},
        {-16379635,-16114410,-15848928,-14859212,-917512,-7358298,-10099027,-733295},
        {-15659769,-14805236,-14016496,-12307174,-1296,-3952242,-733295,-733295},
        {-593433,-521,-923174,-2569031,-13949411,-9542313,-5207726,-6657233},
        {-1116936,-1,-1905164,-3811100,-15389894,-10651768,-12742731,-6655952},
        {-1116175,-1,-2232347,-4137523,-15322327,-10717076,-13657232,-7509203}
    };
    private ThemeManager() {}
    /**
     * An out-of-range stored value falls back to theme 0 rather than throwing on the array lookup.
     */
    static int current(Context c){int v=Prefs.get(c).theme();return v<0||v>=NAMES.length?0:v;}
    /**
     * Clamps instead of rejecting, so -1 stores 0 and 9 stores 6.
     */
    static void set(Context c,int v){Prefs.get(c).setTheme(Math.max(0,Math.min(NAMES.length-1,v)));}
    static int[] palette(Context c){return PALETTES[current(c)];}
    static int color(Context c,int i){return palette(c)[i];}
    /**
     * Ignores the context and the saved theme, returning column 6 of the clamped row i, for
     * preview of any theme.
     */
    static int accent(Context c,int i){return PALETTES[Math.max(0,Math.min(PALETTES.length-1,i))][6];}
    static boolean isLight(Context c){return current(c)>=4;}
}
