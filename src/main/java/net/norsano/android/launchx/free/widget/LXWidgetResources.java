/*
 * Holds the fixed lookup tables the widget code builds its views from: background style codes with
 * their titles and subtitles, drawable arrays graded by opacity for each style, view IDs for a
 * grid of four rows by seven columns, screen-dot and button drawables, and the loading layout.
 * Every member is static and final, and all of them are filled when the class is first loaded, so
 * callers need no setup step. getWidgetBackgroundDrawable is the only method. It turns a style
 * code and an opacity index into one drawable ID by choosing the array for that style and indexing
 * it. The grid and dot arrays are indexed by zero-based column or dot position.
 */
package net.norsano.android.launchx.free.widget;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.norsano.android.launchx.free.R;

/**
 * Final and made only of static members, so it works as a constant holder; the implicit public
 * constructor still exists because none is declared.
 */
public final class LXWidgetResources {
	
	/**
	 * Layout resource ID of the loading view, kept with the other resource IDs so widget code
	 * reads all of them from one class.
	 */
	public static final int LAYOUT_WIDGET_LOADING = R.layout.widget_loading;
	
	/**
	 * Style code for the old background. It has no case in getWidgetBackgroundDrawable, so passing
	 * -1 there falls to the default branch and yields a black gradient drawable.
	 */
	public static final int WIDGET_BG_OLD_BACKGROUND = -1;
	
	/**
	 * Codes 0 to 8 must stay distinct because they serve both as switch cases and as map keys. A
	 * new style needs a fresh code, an entry in both text maps, its own drawable array and a case
	 * in getWidgetBackgroundDrawable; without the case it falls back to the black gradient.
	 */
	public static final int WIDGET_BG_BLACK = 0;
	public static final int WIDGET_BG_BLACK_GRAD = 1;
	public static final int WIDGET_BG_DARK_BLUE = 2;
	public static final int WIDGET_BG_DARK_BLUE_GRAD = 3;
	public static final int WIDGET_BG_DARK_RED_GRAD = 4;
	public static final int WIDGET_BG_SQUARED_BLACK_GRAD = 5;
	public static final int WIDGET_BG_SQUARED_BLACK = 6;
	public static final int WIDGET_BG_SQUARED_BLACK_FRAME_WHITE = 7;
	public static final int WIDGET_BG_SQUARED_BLACK_GRAD_FRAME_WHITE = 8;
	
	/**
	 * Order in which the styles are offered, which is not numeric order: solid and framed black
	 * first, then the black gradients, then blue and red, with the old background last. Each of
	 * the ten codes appears exactly once, so this array is also the full list of valid codes.
	 */
	public static final int[] WIDGET_BACKGROUNDS = new int[] {
		WIDGET_BG_BLACK,
		WIDGET_BG_SQUARED_BLACK,
		WIDGET_BG_SQUARED_BLACK_FRAME_WHITE,
		WIDGET_BG_BLACK_GRAD,
		WIDGET_BG_SQUARED_BLACK_GRAD,
		WIDGET_BG_SQUARED_BLACK_GRAD_FRAME_WHITE,
		WIDGET_BG_DARK_BLUE,
		WIDGET_BG_DARK_BLUE_GRAD,
		WIDGET_BG_DARK_RED_GRAD,
		WIDGET_BG_OLD_BACKGROUND
		
	};
	
	/**
	 * Display title per style code. Titles repeat (codes 0 and 6 are both "Black", codes 1 and 5
	 * both "Black (gradient)"), and codes 6 and 7 share a subtitle, so a style is told apart only
	 * by title and subtitle together.
	 */
	public static final Map<Integer, String> WIDGET_BG_DESCRIPTIONS_MAP;
	static {
		// Filled in a local map and published only after it is wrapped, so the public field is
		// assigned exactly once with the finished, read-only map.
		Map<Integer, String> tWidgetBgDescriptions = new HashMap<Integer, String>();
		tWidgetBgDescriptions.put(WIDGET_BG_BLACK, "Black");
		tWidgetBgDescriptions.put(WIDGET_BG_BLACK_GRAD, "Black (gradient)");
		tWidgetBgDescriptions.put(WIDGET_BG_DARK_BLUE, "Dark blue");
		tWidgetBgDescriptions.put(WIDGET_BG_DARK_BLUE_GRAD, "Dark blue (gradient)");
		tWidgetBgDescriptions.put(WIDGET_BG_DARK_RED_GRAD, "Dark red (gradient)");
		tWidgetBgDescriptions.put(WIDGET_BG_SQUARED_BLACK_GRAD, "Black (gradient)");
		tWidgetBgDescriptions.put(WIDGET_BG_SQUARED_BLACK, "Black");
		tWidgetBgDescriptions.put(WIDGET_BG_SQUARED_BLACK_FRAME_WHITE, "Black (+ white frame)");
		tWidgetBgDescriptions.put(WIDGET_BG_SQUARED_BLACK_GRAD_FRAME_WHITE, "Black (gradient + white frame)");
		tWidgetBgDescriptions.put(WIDGET_BG_OLD_BACKGROUND, "Old background");
		// Read-only wrapper: put or remove on the public map throws UnsupportedOperationException,
		// and get with a code not listed here returns null.
		WIDGET_BG_DESCRIPTIONS_MAP = Collections.unmodifiableMap(tWidgetBgDescriptions);
	}
	
	/**
	 * Second line of text per style code, with the same ten keys as the title map, built the same
	 * way and equally read-only.
	 */
	public static final Map<Integer, String> WIDGET_BG_SUBTITLES_MAP;
	static {
		Map<Integer, String> tWidgetBgSubtitles = new HashMap<Integer, String>();
		tWidgetBgSubtitles.put(WIDGET_BG_BLACK, "solid black");
		tWidgetBgSubtitles.put(WIDGET_BG_BLACK_GRAD, "from dark gray to black");
		tWidgetBgSubtitles.put(WIDGET_BG_DARK_BLUE, "solid dark blue");
		tWidgetBgSubtitles.put(WIDGET_BG_DARK_BLUE_GRAD, "from dark to darker blue");
		tWidgetBgSubtitles.put(WIDGET_BG_DARK_RED_GRAD, "from dark red to black");
		tWidgetBgSubtitles.put(WIDGET_BG_SQUARED_BLACK_GRAD, "Non-rounded - from dark gray to black");
		tWidgetBgSubtitles.put(WIDGET_BG_SQUARED_BLACK, "Non-rounded - solid black");
		tWidgetBgSubtitles.put(WIDGET_BG_SQUARED_BLACK_FRAME_WHITE, "Non-rounded - solid black");
		tWidgetBgSubtitles.put(WIDGET_BG_SQUARED_BLACK_GRAD_FRAME_WHITE, "Non-rounded - from dark gray to black");
		tWidgetBgSubtitles.put(WIDGET_BG_OLD_BACKGROUND, "Customizable background [NOT RECOMMENDED: consumes a lot of memory!]");
		WIDGET_BG_SUBTITLES_MAP = Collections.unmodifiableMap(tWidgetBgSubtitles);
	}
	
	// Background drawables indexed by opacity step; index 0 has no drawable.
	public static final int[] WIDGET_BG_BLACK_GRAD_IDS = new int[] {
		0, 
		R.drawable.widget_bg_black_grad_op10,
		R.drawable.widget_bg_black_grad_op20,
		R.drawable.widget_bg_black_grad_op30,
		R.drawable.widget_bg_black_grad_op40,
		R.drawable.widget_bg_black_grad_op50,
		R.drawable.widget_bg_black_grad_op60,
		R.drawable.widget_bg_black_grad_op70,
		R.drawable.widget_bg_black_grad_op80,
		R.drawable.widget_bg_black_grad_op90,
		R.drawable.widget_bg_black_grad
	};
	/**
	 * Same layout as every background array in this class: eleven entries, where index 0 holds 0,
	 * indexes 1 to 9 pick the _op10 to _op90 drawables and index 10 the unsuffixed one, so index 4
	 * gives widget_bg_black_op40.
	 */
	public static final int[] WIDGET_BG_BLACK_IDS = new int[] {
		0,
		R.drawable.widget_bg_black_op10,
		R.drawable.widget_bg_black_op20,
		R.drawable.widget_bg_black_op30,
		R.drawable.widget_bg_black_op40,
		R.drawable.widget_bg_black_op50,
		R.drawable.widget_bg_black_op60,
		R.drawable.widget_bg_black_op70,
		R.drawable.widget_bg_black_op80,
		R.drawable.widget_bg_black_op90,
		R.drawable.widget_bg_black
	};
	
	/**
	 * Index 10 gives widget_bg_dark_blue and index 7 gives widget_bg_dark_blue_op70, following the
	 * shared eleven-slot pattern.
	 */
	public static final int[] WIDGET_BG_DARK_BLUE_IDS = new int[] {
		0,
		R.drawable.widget_bg_dark_blue_op10,
		R.drawable.widget_bg_dark_blue_op20,
		R.drawable.widget_bg_dark_blue_op30,
		R.drawable.widget_bg_dark_blue_op40,
		R.drawable.widget_bg_dark_blue_op50,
		R.drawable.widget_bg_dark_blue_op60,
		R.drawable.widget_bg_dark_blue_op70,
		R.drawable.widget_bg_dark_blue_op80,
		R.drawable.widget_bg_dark_blue_op90,
		R.drawable.widget_bg_dark_blue
	};
	
	public static final int[] WIDGET_BG_DARK_BLUE_GRAD_IDS = new int[] {
		0,
		R.drawable.widget_bg_dark_blue_grad_op10,
		R.drawable.widget_bg_dark_blue_grad_op20,
		R.drawable.widget_bg_dark_blue_grad_op30,
		R.drawable.widget_bg_dark_blue_grad_op40,
		R.drawable.widget_bg_dark_blue_grad_op50,
		R.drawable.widget_bg_dark_blue_grad_op60,
		R.drawable.widget_bg_dark_blue_grad_op70,
		R.drawable.widget_bg_dark_blue_grad_op80,
		R.drawable.widget_bg_dark_blue_grad_op90,
		R.drawable.widget_bg_dark_blue_grad
	};
	
	public static final int[] WIDGET_BG_DARK_RED_GRAD_IDS = new int[] {
		0,
		R.drawable.widget_bg_dark_red_grad_op10,
		R.drawable.widget_bg_dark_red_grad_op20,
		R.drawable.widget_bg_dark_red_grad_op30,
		R.drawable.widget_bg_dark_red_grad_op40,
		R.drawable.widget_bg_dark_red_grad_op50,
		R.drawable.widget_bg_dark_red_grad_op60,
		R.drawable.widget_bg_dark_red_grad_op70,
		R.drawable.widget_bg_dark_red_grad_op80,
		R.drawable.widget_bg_dark_red_grad_op90,
		R.drawable.widget_bg_dark_red_grad
	};
	
	/**
	 * All background arrays must keep the same length, because getWidgetBackgroundDrawable applies
	 * one opacity index to whichever array it picks, and a shorter array would throw
	 * ArrayIndexOutOfBoundsException for the highest steps.
	 */
	public static final int[] WIDGET_BG_SQUARED_BLACK_GRAD_IDS = new int[] {
		0,
		R.drawable.widget_bg_squared_black_grad_op10,
		R.drawable.widget_bg_squared_black_grad_op20,
		R.drawable.widget_bg_squared_black_grad_op30,
		R.drawable.widget_bg_squared_black_grad_op40,
		R.drawable.widget_bg_squared_black_grad_op50,
		R.drawable.widget_bg_squared_black_grad_op60,
		R.drawable.widget_bg_squared_black_grad_op70,
		R.drawable.widget_bg_squared_black_grad_op80,
		R.drawable.widget_bg_squared_black_grad_op90,
		R.drawable.widget_bg_squared_black_grad
	};
	
	public static final int[] WIDGET_BG_SQUARED_BLACK_IDS = new int[] {
		0,
		R.drawable.widget_bg_squared_black_op10,
		R.drawable.widget_bg_squared_black_op20,
		R.drawable.widget_bg_squared_black_op30,
		R.drawable.widget_bg_squared_black_op40,
		R.drawable.widget_bg_squared_black_op50,
		R.drawable.widget_bg_squared_black_op60,
		R.drawable.widget_bg_squared_black_op70,
		R.drawable.widget_bg_squared_black_op80,
		R.drawable.widget_bg_squared_black_op90,
		R.drawable.widget_bg_squared_black
	};
	
	public static final int[] WIDGET_BG_SQUARED_BLACK_FRAME_WHITE_IDS = new int[] {
		0,
		R.drawable.widget_bg_squared_black_frame_white_op10,
		R.drawable.widget_bg_squared_black_frame_white_op20,
		R.drawable.widget_bg_squared_black_frame_white_op30,
		R.drawable.widget_bg_squared_black_frame_white_op40,
		R.drawable.widget_bg_squared_black_frame_white_op50,
		R.drawable.widget_bg_squared_black_frame_white_op60,
		R.drawable.widget_bg_squared_black_frame_white_op70,
		R.drawable.widget_bg_squared_black_frame_white_op80,
		R.drawable.widget_bg_squared_black_frame_white_op90,
		R.drawable.widget_bg_squared_black_frame_white
	};
	
	/**
	 * Last of the per-style arrays; its style, code 8, has its own case in
	 * getWidgetBackgroundDrawable, and index 1 gives the _op10 framed gradient.
	 */
	public static final int[] WIDGET_BG_SQUARED_BLACK_GRAD_FRAME_WHITE_IDS = new int[] {
		0,
		R.drawable.widget_bg_squared_black_grad_frame_white_op10,
		R.drawable.widget_bg_squared_black_grad_frame_white_op20,
		R.drawable.widget_bg_squared_black_grad_frame_white_op30,
		R.drawable.widget_bg_squared_black_grad_frame_white_op40,
		R.drawable.widget_bg_squared_black_grad_frame_white_op50,
		R.drawable.widget_bg_squared_black_grad_frame_white_op60,
		R.drawable.widget_bg_squared_black_grad_frame_white_op70,
		R.drawable.widget_bg_squared_black_grad_frame_white_op80,
		R.drawable.widget_bg_squared_black_grad_frame_white_op90,
		R.drawable.widget_bg_squared_black_grad_frame_white
	};
	
	/**
	 * Grid view IDs come as four parallel arrays per row (cell, item, icon, name), each seven
	 * long, so one zero-based column index reaches every view of a slot: column 2 gives
	 * w_row_1_cell_3, w_row_1_item_3, w_row_1_icon_3 and w_row_1_name_3.
	 */
	public static final int[] W_ROW_1_CELL_IDS = new int[] {
		R.id.w_row_1_cell_1, R.id.w_row_1_cell_2, R.id.w_row_1_cell_3,
		R.id.w_row_1_cell_4, R.id.w_row_1_cell_5, R.id.w_row_1_cell_6,
		R.id.w_row_1_cell_7
	};
	public static final int[] W_ROW_1_ITEM_IDS = new int[] {
		R.id.w_row_1_item_1, R.id.w_row_1_item_2, R.id.w_row_1_item_3,
		R.id.w_row_1_item_4, R.id.w_row_1_item_5, R.id.w_row_1_item_6,
		R.id.w_row_1_item_7
	};
	public static final int[] W_ROW_1_ICON_IDS = new int[] {
		R.id.w_row_1_icon_1, R.id.w_row_1_icon_2, R.id.w_row_1_icon_3,
		R.id.w_row_1_icon_4, R.id.w_row_1_icon_5, R.id.w_row_1_icon_6,
		R.id.w_row_1_icon_7
	};
	public static final int[] W_ROW_1_NAME_IDS = new int[] {
		R.id.w_row_1_name_1, R.id.w_row_1_name_2, R.id.w_row_1_name_3,
		R.id.w_row_1_name_4, R.id.w_row_1_name_5, R.id.w_row_1_name_6,
		R.id.w_row_1_name_7
	};
	/**
	 * Rows 2 to 4 repeat row 1's pattern with seven columns each, making 28 slots in all; a column
	 * index above 6 is out of range in every row array.
	 */
	public static final int[] W_ROW_2_CELL_IDS = new int[] {
		R.id.w_row_2_cell_1, R.id.w_row_2_cell_2, R.id.w_row_2_cell_3,
		R.id.w_row_2_cell_4, R.id.w_row_2_cell_5, R.id.w_row_2_cell_6,
		R.id.w_row_2_cell_7
	};
	public static final int[] W_ROW_2_ITEM_IDS = new int[] {
		R.id.w_row_2_item_1, R.id.w_row_2_item_2, R.id.w_row_2_item_3,
		R.id.w_row_2_item_4, R.id.w_row_2_item_5, R.id.w_row_2_item_6,
		R.id.w_row_2_item_7
	};
	public static final int[] W_ROW_2_ICON_IDS = new int[] {
		R.id.w_row_2_icon_1, R.id.w_row_2_icon_2, R.id.w_row_2_icon_3,
		R.id.w_row_2_icon_4, R.id.w_row_2_icon_5, R.id.w_row_2_icon_6,
		R.id.w_row_2_icon_7
	};
	public static final int[] W_ROW_2_NAME_IDS = new int[] {
		R.id.w_row_2_name_1, R.id.w_row_2_name_2, R.id.w_row_2_name_3,
		R.id.w_row_2_name_4, R.id.w_row_2_name_5, R.id.w_row_2_name_6,
		R.id.w_row_2_name_7
	};
	public static final int[] W_ROW_3_CELL_IDS = new int[] {
		R.id.w_row_3_cell_1, R.id.w_row_3_cell_2, R.id.w_row_3_cell_3,
		R.id.w_row_3_cell_4, R.id.w_row_3_cell_5, R.id.w_row_3_cell_6,
		R.id.w_row_3_cell_7
	};
	public static final int[] W_ROW_3_ITEM_IDS = new int[] {
		R.id.w_row_3_item_1, R.id.w_row_3_item_2, R.id.w_row_3_item_3,
		R.id.w_row_3_item_4, R.id.w_row_3_item_5, R.id.w_row_3_item_6,
		R.id.w_row_3_item_7
	};
	public static final int[] W_ROW_3_ICON_IDS = new int[] {
		R.id.w_row_3_icon_1, R.id.w_row_3_icon_2, R.id.w_row_3_icon_3,
		R.id.w_row_3_icon_4, R.id.w_row_3_icon_5, R.id.w_row_3_icon_6,
		R.id.w_row_3_icon_7
	};
	public static final int[] W_ROW_3_NAME_IDS = new int[] {
		R.id.w_row_3_name_1, R.id.w_row_3_name_2, R.id.w_row_3_name_3,
		R.id.w_row_3_name_4, R.id.w_row_3_name_5, R.id.w_row_3_name_6,
		R.id.w_row_3_name_7
	};
	public static final int[] W_ROW_4_CELL_IDS = new int[] {
		R.id.w_row_4_cell_1, R.id.w_row_4_cell_2, R.id.w_row_4_cell_3,
		R.id.w_row_4_cell_4, R.id.w_row_4_cell_5, R.id.w_row_4_cell_6,
		R.id.w_row_4_cell_7
	};
	public static final int[] W_ROW_4_ITEM_IDS = new int[] {
		R.id.w_row_4_item_1, R.id.w_row_4_item_2, R.id.w_row_4_item_3,
		R.id.w_row_4_item_4, R.id.w_row_4_item_5, R.id.w_row_4_item_6,
		R.id.w_row_4_item_7
	};
	public static final int[] W_ROW_4_ICON_IDS = new int[] {
		R.id.w_row_4_icon_1, R.id.w_row_4_icon_2, R.id.w_row_4_icon_3,
		R.id.w_row_4_icon_4, R.id.w_row_4_icon_5, R.id.w_row_4_icon_6,
		R.id.w_row_4_icon_7
	};
	public static final int[] W_ROW_4_NAME_IDS = new int[] {
		R.id.w_row_4_name_1, R.id.w_row_4_name_2, R.id.w_row_4_name_3,
		R.id.w_row_4_name_4, R.id.w_row_4_name_5, R.id.w_row_4_name_6,
		R.id.w_row_4_name_7
	};
	
	
	/*
	 * / /
	 * / / SCREEN DOTS
	 * / /
	 */
	public static final int[] LAYOUT_DIRECT_SCREEN_DOTS_IDS = new int[] {
		R.id.widget_direct_screen_dot_1, R.id.widget_direct_screen_dot_2,
		R.id.widget_direct_screen_dot_3, R.id.widget_direct_screen_dot_4,
		R.id.widget_direct_screen_dot_5, R.id.widget_direct_screen_dot_6,
		R.id.widget_direct_screen_dot_7
	};
	/**
	 * Seven dot view IDs that line up by index with the direct dot array above, so dot n uses the
	 * same index in both.
	 */
	public static final int[] LAYOUT_SCREEN_DOTS_IDS = new int[] {
		R.id.widget_screen_dot_1, R.id.widget_screen_dot_2,
		R.id.widget_screen_dot_3, R.id.widget_screen_dot_4,
		R.id.widget_screen_dot_5, R.id.widget_screen_dot_6,
		R.id.widget_screen_dot_7
	};
	/**
	 * Button and dot drawables have ten entries per opacity, one fewer than the background arrays,
	 * and no empty slot: index 0 is _op10 and index 9 the unsuffixed drawable. The step that picks
	 * _op30 from a background array is 3, but here it is 2, so a background opacity index has to
	 * be shifted down by one before it is used here, and index 10 would throw.
	 */
	public static final int[] DRAWABLE_IDS_SCREEN_DOT_LARGE_BTN = new int[] {
		R.drawable.widget_screen_dot_large_btn_op10, 
		R.drawable.widget_screen_dot_large_btn_op20, 
		R.drawable.widget_screen_dot_large_btn_op30,
		R.drawable.widget_screen_dot_large_btn_op40,
		R.drawable.widget_screen_dot_large_btn_op50,
		R.drawable.widget_screen_dot_large_btn_op60,
		R.drawable.widget_screen_dot_large_btn_op70,
		R.drawable.widget_screen_dot_large_btn_op80,
		R.drawable.widget_screen_dot_large_btn_op90,
		R.drawable.widget_screen_dot_large_btn
	};
	/**
	 * Follows the ten-step layout of the dot drawable array, so index 5 picks
	 * widget_left_button_op60.
	 */
	public static final int[] DRAWABLE_IDS_LEFT_BTN = new int[] {
		R.drawable.widget_left_button_op10, 
		R.drawable.widget_left_button_op20, 
		R.drawable.widget_left_button_op30, 
		R.drawable.widget_left_button_op40, 
		R.drawable.widget_left_button_op50, 
		R.drawable.widget_left_button_op60, 
		R.drawable.widget_left_button_op70, 
		R.drawable.widget_left_button_op80, 
		R.drawable.widget_left_button_op90, 
		R.drawable.widget_left_button
	};
	/**
	 * Lines up by index with the left and settings button arrays, so one index gives the same
	 * opacity step on both arrows and the settings button.
	 */
	public static final int[] DRAWABLE_IDS_RIGHT_BTN = new int[] {
		R.drawable.widget_right_button_op10, 
		R.drawable.widget_right_button_op20, 
		R.drawable.widget_right_button_op30,
		R.drawable.widget_right_button_op40,
		R.drawable.widget_right_button_op50,
		R.drawable.widget_right_button_op60,
		R.drawable.widget_right_button_op70,
		R.drawable.widget_right_button_op80,
		R.drawable.widget_right_button_op90,
		R.drawable.widget_right_button
	};
	public static final int[] DRAWABLE_IDS_SETTINGS_BTN = new int[] {
		R.drawable.widget_settings_button_op10, 
		R.drawable.widget_settings_button_op20, 
		R.drawable.widget_settings_button_op30,
		R.drawable.widget_settings_button_op40,
		R.drawable.widget_settings_button_op50,
		R.drawable.widget_settings_button_op60,
		R.drawable.widget_settings_button_op70,
		R.drawable.widget_settings_button_op80,
		R.drawable.widget_settings_button_op90,
		R.drawable.widget_settings_button
	};
	
	/*
	 * / /
	 * / / END -- SCREEN DOTS
	 * / /
	 */
	
	public static final int[] LAYOUT_ROWS_IDS = new int[] {
		R.id.widget_row_2_layout, R.id.widget_row_3_layout, R.id.widget_row_4_layout
	};
	
	/**
	 * Returns the drawable ID for a style code at an opacity index. For example,
	 * (WIDGET_BG_DARK_BLUE, 5) reads WIDGET_BG_DARK_BLUE_IDS[5], which is
	 * widget_bg_dark_blue_op50. The index must be 0 to 10; any other value throws
	 * ArrayIndexOutOfBoundsException. Index 0 returns 0 for every style.
	 */
	public static final int getWidgetBackgroundDrawable(int pBackground, int pBackgroundOpacityIdx) {
		
		// Case labels must be compile-time constants, which holds because the style codes are
		// static final int literals.
		switch (pBackground) {
			case WIDGET_BG_DARK_BLUE:
				return WIDGET_BG_DARK_BLUE_IDS[pBackgroundOpacityIdx];
			case WIDGET_BG_DARK_BLUE_GRAD:
				return WIDGET_BG_DARK_BLUE_GRAD_IDS[pBackgroundOpacityIdx];
			case WIDGET_BG_DARK_RED_GRAD:
				return WIDGET_BG_DARK_RED_GRAD_IDS[pBackgroundOpacityIdx];
			case WIDGET_BG_BLACK:
				return WIDGET_BG_BLACK_IDS[pBackgroundOpacityIdx];
			case WIDGET_BG_SQUARED_BLACK_GRAD:
				return WIDGET_BG_SQUARED_BLACK_GRAD_IDS[pBackgroundOpacityIdx];
			case WIDGET_BG_SQUARED_BLACK:
				return WIDGET_BG_SQUARED_BLACK_IDS[pBackgroundOpacityIdx];
			case WIDGET_BG_SQUARED_BLACK_FRAME_WHITE:
				return WIDGET_BG_SQUARED_BLACK_FRAME_WHITE_IDS[pBackgroundOpacityIdx];
			case WIDGET_BG_SQUARED_BLACK_GRAD_FRAME_WHITE:
				return WIDGET_BG_SQUARED_BLACK_GRAD_FRAME_WHITE_IDS[pBackgroundOpacityIdx];
			// Handles WIDGET_BG_BLACK_GRAD, which has no case of its own, and also catches
			// WIDGET_BG_OLD_BACKGROUND and any unknown code. So (-1, 10) returns
			// widget_bg_black_grad instead of failing, and the style code alone never causes an
			// exception.
			default:
				return WIDGET_BG_BLACK_GRAD_IDS[pBackgroundOpacityIdx];
		}
		
	}
	
}
