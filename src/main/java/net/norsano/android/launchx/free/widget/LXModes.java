/*
 * Integer codes for the launcher widget: widget types, icon sizes, screen selection methods,
 * screen modes, icon counts and grid sizes. A size code holds the column count in its tens digit
 * and the row count in its ones digit. Two static tables are filled once when the class loads and
 * map each size code to a display label and to a provider class. getSpanX and getSpanY turn a size
 * code back into grid spans, and getIconSizeDip turns an icon size id into a dp value read from
 * integer resources.
 */
package net.norsano.android.launchx.free.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import net.norsano.android.launchx.free.R;

public final class LXModes {
    public static final int WIDGET_TYPE_NORMAL = 0;

    /**
     * Icon size ids read by getIconSizeDip; that method treats any id outside 0 to 2 as extra
     * large.
     */
    public static final int ICONS_SIZE_SMALL = 0;
    public static final int ICONS_SIZE_MEDIUM = 1;
    public static final int ICONS_SIZE_LARGE = 2;
    public static final int ICONS_SIZE_XLARGE = 3;

    public static final int SCREEN_SELECTION_METHOD_ARROWS = 0;
    public static final int SCREEN_SELECTION_METHOD_DIRECT_BTNS = 1;
    public static final int SCREEN_SELECTION_METHOD_NONE = 2;

    public static final int SCREENS_MODE_NORMAL = 0;
    public static final int SCREENS_MODE_SINGLE_SCREEN = 1;
    public static final int SCREENS_MODE_SINGLE_SCREEN_TWO_ROWS = 2;

    /**
     * Equals the largest row span getSpanY returns, which is 4 for WIDGET_SIZE_4x4.
     */
    public static final int MAX_NUMBERS_OF_ROWS = 4;
    public static final int NUMBER_OF_ICONS_1 = 1;
    public static final int NUMBER_OF_ICONS_2 = 2;
    public static final int NUMBER_OF_ICONS_3 = 3;
    public static final int NUMBER_OF_ICONS_4 = 4;
    public static final int NUMBER_OF_ICONS_5 = 5;
    public static final int NUMBER_OF_ICONS_6 = 6;
    public static final int NUMBER_OF_ICONS_7 = 7;

    /**
     * The seven icon counts from 1 to 7, in ascending order, held as boxed Integer values.
     */
    public static final Integer[] NUMBERS_OF_ICONS = {
        NUMBER_OF_ICONS_1, NUMBER_OF_ICONS_2, NUMBER_OF_ICONS_3, NUMBER_OF_ICONS_4, NUMBER_OF_ICONS_5, NUMBER_OF_ICONS_6, NUMBER_OF_ICONS_7,
    };
    public static final int WIDGET_TYPE_SCROLLABLE = 1;
    public static final int WIDGET_TYPE_STACK = 2;

    /**
     * Picks one of four integer resources by id and returns its value as dp. Ids 0, 1 and 2 pick
     * small, medium and large; every other id, including negative ones, picks extra large, so
     * ICONS_SIZE_XLARGE (3) and 7 return the same number.
     */
    public static final int getIconSizeDip(Context pContext, int pIconsSizeId) {
        final Resources res = pContext.getResources();
        if (pIconsSizeId == ICONS_SIZE_SMALL) {
            return res.getInteger(R.integer.widgetIconSizeDpSmall);
        } else if (pIconsSizeId == ICONS_SIZE_MEDIUM) {
            return res.getInteger(R.integer.widgetIconSizeDpMedium);
        } else if (pIconsSizeId == ICONS_SIZE_LARGE) {
            return res.getInteger(R.integer.widgetIconSizeDpLarge);
        } else {
            return res.getInteger(R.integer.widgetIconSizeDpXLarge);
        }
    }

    /**
     * Not in WIDGET_SIZES or in either table; getSpanX maps it to 4 and getSpanY maps it to 1.
     */
    public static final int WIDGET_SIZE_INVALID = -1;

    /**
     * The tens digit is the column count and the ones digit is the row count, so 23 means 2
     * columns by 3 rows.
     */
    public static final int WIDGET_SIZE_2x1 = 21;
    public static final int WIDGET_SIZE_2x2 = 22;
    public static final int WIDGET_SIZE_2x3 = 23;

    public static final int WIDGET_SIZE_3x1 = 31;
    public static final int WIDGET_SIZE_3x2 = 32;
    public static final int WIDGET_SIZE_3x3 = 33;

    public static final int WIDGET_SIZE_4x1 = 41;
    public static final int WIDGET_SIZE_4x2 = 42;
    public static final int WIDGET_SIZE_4x3 = 43;
    public static final int WIDGET_SIZE_4x4 = 44;

    public static final int WIDGET_SIZE_5x1 = 51;
    public static final int WIDGET_SIZE_5x2 = 52;
    public static final int WIDGET_SIZE_5x3 = 53;

    /**
     * All thirteen valid size codes, grouped by column count and ascending within each group; both
     * tables below hold an entry for each one.
     */
    public static final int[] WIDGET_SIZES = {
            WIDGET_SIZE_2x1, WIDGET_SIZE_2x2, WIDGET_SIZE_2x3,
            WIDGET_SIZE_3x1, WIDGET_SIZE_3x2, WIDGET_SIZE_3x3,
            WIDGET_SIZE_4x1, WIDGET_SIZE_4x2, WIDGET_SIZE_4x3, WIDGET_SIZE_4x4,
            WIDGET_SIZE_5x1, WIDGET_SIZE_5x2, WIDGET_SIZE_5x3
    };

    /**
     * Display label for each size code. Five-column sizes carry a tablet note, and HashMap.get
     * returns null for a code not listed, such as WIDGET_SIZE_INVALID.
     */
    public static Map<Integer, String> WIDGET_SIZE_ID_TO_TEXT_MAP = new HashMap<Integer, String>();
    static {
        WIDGET_SIZE_ID_TO_TEXT_MAP.put(WIDGET_SIZE_2x1, "2x1");
        WIDGET_SIZE_ID_TO_TEXT_MAP.put(WIDGET_SIZE_2x2, "2x2");
        WIDGET_SIZE_ID_TO_TEXT_MAP.put(WIDGET_SIZE_2x3, "2x3");

        WIDGET_SIZE_ID_TO_TEXT_MAP.put(WIDGET_SIZE_3x1, "3x1");
        WIDGET_SIZE_ID_TO_TEXT_MAP.put(WIDGET_SIZE_3x2, "3x2");
        WIDGET_SIZE_ID_TO_TEXT_MAP.put(WIDGET_SIZE_3x3, "3x3");

        WIDGET_SIZE_ID_TO_TEXT_MAP.put(WIDGET_SIZE_4x1, "4x1");
        WIDGET_SIZE_ID_TO_TEXT_MAP.put(WIDGET_SIZE_4x2, "4x2");
        WIDGET_SIZE_ID_TO_TEXT_MAP.put(WIDGET_SIZE_4x3, "4x3");
        WIDGET_SIZE_ID_TO_TEXT_MAP.put(WIDGET_SIZE_4x4, "4x4");

        WIDGET_SIZE_ID_TO_TEXT_MAP.put(WIDGET_SIZE_5x1, "5x1 (for Tablets)");
        WIDGET_SIZE_ID_TO_TEXT_MAP.put(WIDGET_SIZE_5x2, "5x2 (for Tablets)");
        WIDGET_SIZE_ID_TO_TEXT_MAP.put(WIDGET_SIZE_5x3, "5x3 (for Tablets)");
    }


    /**
     * Provider class for each size code. 4x1 maps to the unsuffixed LXWidgetProvider, and every
     * other code maps to the class named after its size; SparseArray.get returns null for an
     * unlisted code.
     */
    public static SparseArray<Class<?>> WIDGET_SIZE_TO_PROVIDER_CLASS_MAP = new SparseArray<>();
    static {

        WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.put(WIDGET_SIZE_2x1, LXWidgetProvider2x1.class);
        WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.put(WIDGET_SIZE_2x2, LXWidgetProvider2x2.class);
        WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.put(WIDGET_SIZE_2x3, LXWidgetProvider2x3.class);

        WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.put(WIDGET_SIZE_3x1, LXWidgetProvider3x1.class);
        WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.put(WIDGET_SIZE_3x2, LXWidgetProvider3x2.class);
        WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.put(WIDGET_SIZE_3x3, LXWidgetProvider3x3.class);

        WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.put(WIDGET_SIZE_4x1, LXWidgetProvider.class);
        WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.put(WIDGET_SIZE_4x2, LXWidgetProvider4x2.class);
        WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.put(WIDGET_SIZE_4x3, LXWidgetProvider4x3.class);
        WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.put(WIDGET_SIZE_4x4, LXWidgetProvider4x4.class);

        WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.put(WIDGET_SIZE_5x1, LXWidgetProvider5x1.class);
        WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.put(WIDGET_SIZE_5x2, LXWidgetProvider5x2.class);
        WIDGET_SIZE_TO_PROVIDER_CLASS_MAP.put(WIDGET_SIZE_5x3, LXWidgetProvider5x3.class);

    }

    /**
     * Reads the column span from explicit cases rather than the tens digit, so a new size code
     * needs its own case here; for example, 53 returns 5.
     */
    public static final int getSpanX(int widgetSize) {
        switch (widgetSize) {
            case WIDGET_SIZE_2x1:
            case WIDGET_SIZE_2x2:
            case WIDGET_SIZE_2x3:
                return 2;

            case WIDGET_SIZE_3x1:
            case WIDGET_SIZE_3x2:
            case WIDGET_SIZE_3x3:
                return 3;

            case WIDGET_SIZE_4x1:
            case WIDGET_SIZE_4x2:
            case WIDGET_SIZE_4x3:
            case WIDGET_SIZE_4x4:
                return 4;

            case WIDGET_SIZE_5x1:
            case WIDGET_SIZE_5x2:
            case WIDGET_SIZE_5x3:
                return 5;
        }
        // Any unlisted code, including WIDGET_SIZE_INVALID, falls back to four columns.
        return 4;
    }

    /**
     * Row span for a size code; for example, 43 returns 3 and 44 returns 4.
     */
    public static final int getSpanY(int widgetSize) {
        switch (widgetSize) {
            case WIDGET_SIZE_4x1:
            case WIDGET_SIZE_3x1:
            case WIDGET_SIZE_2x1:
                return 1;

            case WIDGET_SIZE_4x2:
            case WIDGET_SIZE_3x2:
            case WIDGET_SIZE_2x2:
            case WIDGET_SIZE_5x2:
                return 2;

            case WIDGET_SIZE_4x3:
            case WIDGET_SIZE_3x3:
            case WIDGET_SIZE_2x3:
            case WIDGET_SIZE_5x3:
                return 3;

            case WIDGET_SIZE_4x4:
                return 4;
        }
        // Reached by WIDGET_SIZE_5x1, which has no case above, and by unknown codes; both get one
        // row.
        return 1;
    }
}
