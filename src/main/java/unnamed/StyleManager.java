/*
 * Holds the program's look as static state: fonts, colours, layout sizes and margins, and image
 * loading from skin folders. loadStyles must run first. It builds the fonts from the stored size
 * settings, fills the default colour row and default skin path, and sets layout values from the
 * fixed 240x320 screen, platformType and settings keys with defaults. reloadColors then widens the
 * colour table and skin path list to one row per account. getColor and loadAccountImage index
 * those rows as accountID+1, with -1 meaning the defaults. Images loaded from skins are cached by
 * their full path in one shared table.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Handles the visual style of any component. <br>
 * - Buttons <br>
 * - Colors(customizable) <br>
 * - Fonts <br>
 * 
 */
public final class StyleManager {
	/** The platform that we are currently running on */
	public static int 		platformType;
	
	public static int alpha;
	
	/**
	 * Read from the colorNotification setting by loadStyles, 0xE90000 when the key is unset.
	 */
	public static int notificationColor;
	
	// PUBLIC COLORS
	private static int[][] colorTable;

	//FonntConfig
	private static Settings config = Settings.getInstance();
	/**
	 * Maps a stored font size setting of 0, 1 or 2 to the MIDP size constant. loadStyles indexes
	 * this table directly, so a stored value outside 0..2 throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] fontSizeStyles = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
	/**
	 * These stay null until loadStyles builds them. Every other Font field in this class is
	 * assigned one of these five objects.
	 */
	public static Font fontSmall = null;
	public static Font fontSmallBold = null;
	public static Font fontMedium = null;
	public static Font fontMediumBold = null;
	public static Font fontMediumItalic = null;
	
	/**
	 * The screen size is fixed, so every screenWidth test in loadStyles (at most 128, at most 176)
	 * fails and the widest branch is taken.
	 */
	public static final int screenWidth = 240;
	public static final int screenHeight = 320;
	/**
	 * Cleared by loadStyles; nothing else in this class reads or sets it.
	 */
	public static boolean dirty = false;

	public static final int textOffsetY = 0;

	// visualConfig
	public static int[][] leftOffsets;
	public static int[][] rightOffsets;
	public static int[][] leftWidths;
	public static int[][] rightWidths;
	/**
	 * Number of columns in the four offset and width tables above: 4 at widths up to 176 and 5
	 * above. It is set together with them only when platformType is 0.
	 */
	public static int sliceCount;
	/**
	 * Each marker table has two rows of 2*markerWidth columns (10 at width 240). Row 1 rises to
	 * markerWidth and falls back symmetrically.
	 */
	public static int[][] markerOffsets;
	public static int[][] markerOffsetsMirror;
	public static int markerWidth;
	public static int markerHeight;
	public static int[][] barOffsets;
	public static int barWidth;
	public static int barHeight;
	public static int scrollTrackWidth;
	public static int[][] scrollCapTop;
	public static int[][] scrollCapBottom;
	public static int scrollCapHeight;
	/**
	 * Two cap heights plus markerHeight: (5 << 1) + 10 = 20 on a wide screen.
	 */
	public static int scrollThumbMinHeight;
	
	/**
	 ** ALIGNMENT **   
	 **/
	
	// CONVERSAION SCREEN
	public static int conversationIconLeft;
	public static int conversationIconRight;
	
	// CONTACT LIST including group list
	public static int[] listItemSlotSizes;
	/**
	 * Two-entry tables chosen by screen width in loadStyles. Entry 0 of the slot sizes and gap
	 * sizes fixes slotLeftWidth and slotRightStart.
	 */
	public static int[] listItemGapSizes;
	public static int[] listItemSlotSpacing;
	public static int listItemSlotGap;
	public static int listItemPadA;
	public static int listItemPadB;
	public static int spacerOne;
	/**
	 * Each pair combines two settings keys, with defaults 5 and 8, 5 and 8, and 5 and 14.
	 */
	public static int[] contactSpacersA;
	public static int[] contactSpacersB;
	public static int[] contactSpacersC;
	public static int shadowX;
	public static int shadowColor;
	public static int groupHOffset;
	public static int contactOuterLeft;
	public static int contactOuterRight;
	public static int contactOuterTop;
	public static int contactOuterBottom;
	public static int contactInnerLeft;
	public static int contactInnerRight;
	public static int contactInnerTop;
	public static int contactInnerBottom;
	public static int contactSeparatorH;
	public static int contactSeparatorV;
	public static int contactHeightOneLine;
	public static int contactHeightTwoLines;
	public static int contactSlotLeftWidth;
	public static int contactSlotRightWidth;
	
	public static int dividerColor;
	public static int barColor;
	public static int barColorAlt;
	
	/**
	 * Indexed by listItemStyle: 0 is plain medium, 1 is bold medium.
	 */
	public static Font[] fontArray;
	public static Font defaultFont;
	/**
	 * The presence width also pushes slotRightStart right: 12 + 22 + 6 = 40 with the defaults at
	 * width 240.
	 */
	public static int presenceWidth;
	public static int presenceHeight;
	
	public static int[] rightSideWidths;
	public static int[] rightSideHeights;
	
	public static int toggleWidth;
	
	public static int slotLeftWidth;
	/**
	 * Start of the right-hand content. It is read only for contentLeftAlt and contentRight when
	 * platformType is not 1.
	 */
	private static int slotRightStart;
	
	public static int expandedBarHeight;	// conversation screen
	public static int spacerThree;
	
	public static int contentLeft;
	public static int contentLeftAlt;
	/**
	 * On platform 1 this is contentLeft + markerWidth + 8 = 12 + 5 + 8 = 25 at width 240;
	 * otherwise it equals slotRightStart.
	 */
	public static int contentRight;
	public static Font fontHeader;
	public static int bgColor;
	public static int bgColorAlt;
	public static int gapFour;
	public static int highlightColor;
	
	// config margins
	public static int marginA;
	public static int marginB;
	public static int marginC;
	public static int marginD;
	
	public static Font fontTitle;
	public static int titleBgColor;
	public static int titleFgColor;
	public static int titleMarginLeft;
	public static int titleMarginTop;
	public static int titleMarginRight;
	public static int titleMarginBottom;
	public static int titleX;			// title bar margins used for the default account
	public static int titleY;			// on platform 1
	/**
	 * TitleBar passes titleX, 0, titleWidthPad and titleHeightPad in the same argument order as
	 * the four titleMargin values.
	 */
	public static int titleWidthPad;
	public static int titleHeightPad;
	
	public static Font fontTitleBar;
	public static int iconSpacerA;
	public static int iconSpacerB;
	public static int iconBigHeight;
	public static int iconBigWidth;
	public static int iconSmallHeight;
	public static int iconSmallWidth;
	
	public static int cmdlineMarginExternal;	// margins on the command line
	public static int cmdlineMarginInternal;
	public static int cmdlineMarginV;
	public static Font fontCmdline;
	
	public static int popupBg;
	public static int popupFg;
	/**
	 * Filled only on platform 1, while softkeyBg is set only on other platforms, so code reading
	 * either must match platformType.
	 */
	public static int[] softkeyGradientColors;
	public static int softkeyBg;
	
	public static int popupLinesMessage;
	public static int popupLinesNotification;
	
	public static int popupMarginH;
	public static int popupHeaderMarginV;
	public static int popupBodyMarginV;
	public static int popupStripHeight;
	
	/**
	 ** Additional CONFIGURATION preferences **
	 */
	public static int[] menuPadding;
	public static int[] menuOffsets;
	public static int[] menuSizes;
	public static int[] menuGaps;
	public static int[] tabWidths;
	public static int[] tabHeights;
	public static int[] dividerColors;
	public static int[] textColors;
	public static int[] backgroundColors;
	/**
	 * Row 0 has no entries and row 1 holds two colours.
	 */
	public static int[][] backgroundPalettes;
	public static Font[] fontPalette;
	/**
	 * Both entries come from separate settings keys with a default of 7.
	 */
	public static int[] menuMaxEntries;
	
	public static int menuStripHeight;
	public static int menuColor;
	public static int menuMarginH1;
	public static int menuMarginH2;
	public static int menuMarginV;
	public static Font fontMenu;
	public static Font fontMenuBold;
	public static int shadowOffset;
	/**
	 * On platform 1 this is the fixed 0xA4CCEF; otherwise it is the default background colour.
	 */
	public static int highlightBg;
	public static Font fontSoftkey;			// softkeys
	public static int setSpacerTop;
	public static int setSpacerMiddle;
	public static int setSpacerBottom;
	public static int setSlotWidth;
	public static Font fontSet;				// settings

	public static int textEntryMargin;
	public static Font fontTextEntry;

	public static int checkboxSize;
	public static int checkboxSpacerH;
	public static int checkboxSpacerTop;
	public static int checkboxSpacerBottom;

	public static Font fontUnderline;
	public static int underlineUrl;

	/** The header item (HeaderItem): padding of its title, the status strip under it, its colour. */
	public static int headerPaddingTop;
	public static int headerPaddingRight;
	public static int headerPaddingBottom;
	public static int headerPaddingLeft;
	public static int headerSeparatorHeight;
	public static int headerBackground;
	/** The style (index of fontArray) of the rows of plain lists. */
	public static int listItemStyle;
	/** Contact details: fonts of the values and of the client type, paddings (one per platform). */
	public static Font valueFont;
	public static Font clientTypeFont;
	public static int[] valuePadding;
	public static int[] detailsPadding;
	
	/** Returns a color of the given account; account -1 holds the default colors */
	public static int getColor(int accountID, int colorIndex) {
		// Row accountID+1, so -1 reads row 0. Columns, as reloadColors fills them: 0 background, 1
		// foreground, 2 contact background, 3 focused contact, 4 popup foreground, 5 popup
		// background. Row 0 only ever gets columns 0 and 1, so its other columns read 0.
		return colorTable[accountID+1][colorIndex];
	}
	
	/** Loads style information from the configuration, falling back to hardcoded defaults */
	public static void loadStyles() {
		
		/** GetFonts **/
		fontSmall 			= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSizeStyles[Settings.getInstance().getInt("FontSizeSmall", 0)]);
		// Small and medium each read their own setting, so the bold and italic variants share the
		// size of their plain font. With the defaults 0 and 1 the sizes are SIZE_SMALL and
		// SIZE_MEDIUM.
		fontSmallBold 		= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSizeStyles[Settings.getInstance().getInt("FontSizeSmall", 0)]);
		fontMedium 			= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSizeStyles[Settings.getInstance().getInt("FontSizeMedium", 1)]);
		fontMediumBold 		= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSizeStyles[Settings.getInstance().getInt("FontSizeMedium", 1)]);
		fontMediumItalic 	= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, fontSizeStyles[Settings.getInstance().getInt("FontSizeMedium", 1)]);
		
		/** GetConfigByPlatform **/
		platformType = 1;
		
		/** Default skin path **/
		skinPaths = new String[1];
		// Only the default skin path exists until reloadColors grows the array to one entry per
		// account.
		skinPaths[0] = Settings.getSkinPath(-1);
		// Backslashes are turned into forward slashes before the path becomes a prefix for image
		// names.
		skinPaths[0] = skinPaths[0].replace('\\', '/');

		// One row for the defaults plus one per account, six colours each. Here only row 0 columns
		// 0 and 1 are filled; reloadColors later replaces the whole table but keeps row 0.
		colorTable = new int[AppContext.accountCount+1][6];
		alpha = 127;
		notificationColor = Settings.getInstance().getColor("colorNotification", 0xE90000);
		colorTable[0][0] = Settings.getInstance().getColor("colorBackground", 0xFFFFFF);
		colorTable[0][1] = Settings.getInstance().getColor("colorForeground", 0x000000);
		dirty = false;

		// Platform 0 only: per-slice offset and width tables, with five slices above 176 pixels
		// wide and four at or below.
		if (platformType == 0) {
			if(screenWidth <= 176) {
				leftOffsets = new int[][] {{0, 0, 0, 0}, {4, 2, 1, 1}};
				rightOffsets = new int[][] {{0, 2, 3, 3}, {4, 2, 1, 1}};
				leftWidths = new int[][] {{0, 0, 0, 0}, {1, 1, 2, 4}};
				rightWidths = new int[][] {{3, 3, 2, 0}, {1, 1, 2, 4}};
				sliceCount = 4;
			} else {
				leftOffsets = new int[][] {{0, 0, 0, 0, 0}, {5, 3, 2, 1, 1}};
				rightOffsets = new int[][] {{0, 2, 3, 4, 4}, {5, 3, 2, 1, 1}};
				leftWidths = new int[][] {{0, 0, 0, 0, 0}, {1, 1, 2, 3, 5}};
				rightWidths = new int[][] {{4, 4, 3, 2, 0}, {1, 1, 2, 3, 5}};
				sliceCount = 5;
			}
		}

		// markerHeight is twice markerWidth. At width 240 that is 5 << 1 = 10, giving bar offsets
		// 10, 8, 6, 4, 2 in the second row.
		if(screenWidth <= 176) {
			markerOffsets = new int[][] {{0, 0, 0, 0, 0, 0, 0, 0}, {1, 2, 3, 4, 4, 3, 2, 1}};
			markerOffsetsMirror = new int[][] {{3, 2, 1, 0, 0, 1, 2, 3}, {1, 2, 3, 4, 4, 3, 2, 1}};
			markerWidth = 4;
			markerHeight = (markerWidth << 1);
			// Row 1 counts down from markerHeight in steps of 2, giving 8, 6, 4, 2 when
			// markerWidth is 4.
			barOffsets = new int[][] {{0, 1, 2, 3}, {markerHeight, markerHeight - 2, markerHeight - 4, markerHeight - 6}};
			barWidth = (markerWidth << 1);
			barHeight = 4;
		} else {
			markerOffsets = new int[][] {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 2, 3, 4, 5, 5, 4, 3, 2, 1}};
			markerOffsetsMirror = new int[][] {{4, 3, 2, 1, 0, 0, 1, 2, 3, 4}, {1, 2, 3, 4, 5, 5, 4, 3, 2, 1}};
			markerWidth = 5;
			markerHeight = (markerWidth << 1);
			barOffsets = new int[][] {{0, 1, 2, 3, 4}, {markerHeight, markerHeight - 2, markerHeight - 4, markerHeight - 6, markerHeight - 8}};
			barWidth = (markerWidth << 1);
			barHeight = 5;
		}

		// Scroll bar shapes are also assigned only on platform 0; otherwise they keep their zero
		// and null field values.
		if(platformType == 0) {
			if(screenWidth <= 176) {
				scrollTrackWidth = 6;
				scrollCapTop = new int[][] {{4, 2, 1, 1}, {2, 4, 5, 5}};
				scrollCapBottom = new int[][] {{1, 1, 2, 4}, {5, 5, 4, 2}};
				scrollCapHeight = 4;
				// (4 << 1) + 8 = 16 on screens up to 176 wide.
				scrollThumbMinHeight = (scrollCapHeight << 1) + markerHeight;
			} else {
				scrollTrackWidth = 8;
				scrollCapTop = new int[][] {{5, 3, 2, 1, 1}, {3, 5, 6, 7, 7}};
				scrollCapBottom = new int[][] { {1, 1, 2, 3, 5}, {7, 7, 6, 5, 3}};
				scrollCapHeight = 5;
				scrollThumbMinHeight = (scrollCapHeight << 1) + markerHeight;
			}
		}

		/** ALIGNMENT **/
		groupHOffset = config.getInt("contactListItemGroupHoffset", 8);
		contactOuterLeft = config.getInt("contactListItemOuterLeft", 0);
		contactOuterRight = config.getInt("contactListItemOuterRight", 0);
		contactOuterTop = config.getInt("contactListItemOuterTop", 0);
		contactOuterBottom = config.getInt("contactListItemOuterBottom", 0);
		contactInnerLeft = config.getInt("contactListItemInnerLeft", 4);
		contactInnerRight = config.getInt("contactListItemInnerRight", 4);
		contactInnerTop = config.getInt("contactListItemInnerTop", 3);
		contactInnerBottom = config.getInt("contactListItemInnerBottom", 3);
		contactSeparatorH = config.getInt("contactListItemSeparatorH", 6);
		contactSeparatorV = config.getInt("contactListItemSeparatorV", 0);
		contactHeightOneLine = config.getInt("contactListItemHeightOneLine", 18);
		contactHeightTwoLines = config.getInt("contactListItemHeightTwoLines", 34);
		contactSlotLeftWidth = config.getInt("contactListItemWidthSlotLeft", 22);
		contactSlotRightWidth = config.getInt("contactListItemWidthSlotRight", 16);
		conversationIconLeft = config.getInt("ConversationScreenIconOffsetLeft", 0);
		conversationIconRight = config.getInt("ConversationScreenIconOffsetRight", 0);

		// Three width bands: up to 128, 129 to 176, and wider. At 240 the last band applies.
		if(screenWidth <= 128) {
			listItemSlotSizes = new int[] {5, 4};
			listItemGapSizes = new int[] {4, 3};
			listItemSlotSpacing = new int[] {3, 3};
			listItemSlotGap = 3;
			listItemPadA = 4;
			listItemPadB = 4;
		} else if(screenWidth <= 176) {
			listItemSlotSizes = new int[] {9, 7};
			listItemGapSizes = new int[] {4, 6};
			listItemSlotSpacing = new int[] {6, 6};
			listItemSlotGap = 3;
			listItemPadA = 4;
			listItemPadB = 4;
		} else {
			listItemSlotSizes = new int[] {12, 7};
			listItemGapSizes = new int[] {6, 6};
			listItemSlotSpacing = new int[] {8, 6};
			listItemSlotGap = 4;
			listItemPadA = 4;
			listItemPadB = 4;
		}

		spacerOne = 1;
		contactSpacersA = new int[] {config.getInt("contactitemSpacerV1_1", 5), config.getInt("userBarSpacingTop", 8)};
		contactSpacersB = new int[] {config.getInt("contactitemSpacerV3_1", 5), config.getInt("contactitemSpacerV3_2", 8)};
		contactSpacersC = new int[] {config.getInt("contactitemSpacerV4_1", 5), config.getInt("userBarSpacingBottom", 14)};

		if (platformType == 1) {
			shadowX = 0;
			shadowColor = 0x000000;
		} else {
			shadowX = 0;
			shadowColor = 0x808080;
		}
		dividerColor = (platformType == 1) ? 0x999999 : 0x999999;
		barColor = 0xC0C0C0;
		barColorAlt = 0xC0C0C0;
		fontArray = new Font[] {fontMedium, fontMediumBold};
		defaultFont = fontMedium;
		
		presenceWidth = config.getInt("contactItemSlotPresenceW", 22);
		presenceHeight = config.getInt("contactItemSlotPresenceH", 22);

		rightSideWidths = new int[]  {config.getInt("contactitemSlotRightsideW_1", 31), config.getInt("contactitemSlotRightsideW_2", 34)};
		rightSideHeights = new int[] {config.getInt("contactitemSlotRightsideH_1", 27), config.getInt("contactitemSlotRightsideH_2", 34)};

		toggleWidth = config.getInt("contactItemSlotToggleW", 16);
		config.getInt("contactItemSlotToggleH", 16);

		// presenceWidth must be read before this point, since slotRightStart adds it between entry
		// 0 of the slot and gap tables. With defaults that is 12 + 22 + 6 = 40.
		slotLeftWidth = listItemSlotSizes[0];
		slotRightStart = listItemSlotSizes[0] + presenceWidth + listItemGapSizes[0];

		expandedBarHeight = config.getInt("conversationbarBarExpandedH", 24);

		spacerThree = 3;
		contentLeft = slotLeftWidth;

		// Platform 1 aligns both content edges to the left slot and places the right edge past a
		// marker width plus 8. Other platforms align them to slotRightStart.
		if(platformType == 1) {
			contentLeftAlt = slotLeftWidth;
			contentRight = contentLeft + markerWidth + 8;
		} else {
			contentLeftAlt = slotRightStart;
			contentRight = slotRightStart;
		}
		fontHeader = fontMedium;
		headerPaddingTop = config.getInt("headerPaddingTop", 3);
		headerPaddingRight = config.getInt("headerPaddingRight", 4);
		headerPaddingBottom = config.getInt("headerPaddingBottom", 3);
		headerPaddingLeft = config.getInt("headerPaddingLeft", 4);
		headerSeparatorHeight = config.getInt("headerSeparatorH", 4);
		// Header paddings and separator height come from settings; the header colour defaults to
		// 0xDDE7F0.
		headerBackground = Settings.getInstance().getColor("colorHeader", 0xDDE7F0);
		listItemStyle = 0;
		valueFont = fontSmall;
		clientTypeFont = fontSmallBold;
		valuePadding = new int[] {config.getInt("detailsValuePaddingBottom", 4)};
		detailsPadding = new int[] {config.getInt("detailsPaddingLeft", 4)};
		// Platform 1 uses black for both background fields, other platforms white.
		if(platformType == 1) {
			bgColor = 0x000000;
			bgColorAlt = 0x000000;
		} else {
			bgColor = 0xFFFFFF;
			bgColorAlt = 0xFFFFFF;
		}
		highlightColor = 0xE90000;

		gapFour = 4;

		// Margins
		if(screenWidth <= 176) {
			marginA = 3;
			marginB = 3;
			marginC = 3;
			marginD = 3;
		} else {
			marginA = 4;
			marginB = 4;
			marginC = 4;
			marginD = 4;
		}
		
		fontTitle = fontMediumBold;
		titleBgColor = 0x000000;
		titleFgColor = 0xFFFFFF;
		// The platform 1 test takes precedence over screen width. Only TitleBarMarginLeft is
		// configurable; the other three margins are fixed per branch.
		if(platformType == 1) {
			titleMarginLeft = config.getInt("TitleBarMarginLeft", 4);
			titleMarginTop = 6;
			titleMarginRight = 4;
			titleMarginBottom = 6;
		} else if(screenWidth <= 176) {
			titleMarginLeft = config.getInt("TitleBarMarginLeft", 3);
			titleMarginTop = 3;
			titleMarginRight = 3;
			titleMarginBottom = 3;
		} else {
			titleMarginLeft = config.getInt("TitleBarMarginLeft", 4);
			titleMarginTop = 4;
			titleMarginRight = 4;
			titleMarginBottom = 4;
		}
		titleX = 4;
		titleY = 0;
		titleWidthPad = 4;
		titleHeightPad = 6;
		
		fontTitleBar = fontMedium;
		iconSpacerA = 3;
		iconSpacerB = 4;
		
		iconBigHeight = config.getInt("iconBarSlotImageBigH", 45);
		iconBigWidth = config.getInt("iconBarSlotImageBigW", 45);
		iconSmallHeight = config.getInt("iconBarSlotImageSmallH", 22);
		iconSmallWidth = config.getInt("iconBarSlotImageSmallW", 22);
		
		cmdlineMarginExternal = config.getInt("cmdlineMarginHExternal", 8);
		cmdlineMarginInternal = config.getInt("cmdlineMarginHInternal", 8);
		cmdlineMarginV = config.getInt("cmdlineMarginV", 4);
		fontCmdline = fontMedium;
		
		// Platform 1 fills softkeyGradientColors from two settings and leaves softkeyBg unset;
		// other platforms do the reverse.
		if(platformType == 1) {
			popupBg = 0x2C5073;
			popupFg = 0x344758;
			softkeyGradientColors = new int[] {Settings.getInstance().getColor("colorSKBG", 0xFFFFFF), Settings.getInstance().getColor("colorSKGradient", 0xE0E0E0)};
		} else {
			popupBg = 0xC0C0C0;
			popupFg = 0x808080;
			softkeyBg = Settings.getInstance().getColor("colorSKBG", 0xFFFFFF);
		}
		
		popupLinesMessage = config.getInt("popupLinesNewMessage", 3);
		popupLinesNotification = config.getInt("popupLinesNotification", 5);
		popupMarginH = config.getInt("popupMarginH", 8);
		popupHeaderMarginV = config.getInt("popupHeaderMarginV", 4);
		popupBodyMarginV = config.getInt("popupBodyMarginV", 8);
		// 1 on platform 1; otherwise 2 up to 176 pixels wide and 3 above.
		popupStripHeight = (platformType == 1) ? 1 : (screenWidth <= 176) ? 2 : 3;
		
		menuPadding = new int[] {4,6};
		menuOffsets = new int[] {0,2};
		menuSizes = new int[] {4,6};
		menuGaps = new int[] {4,0};
		tabWidths = new int[] {6,7};
		tabHeights = new int[] {6,7};
		dividerColors = new int[] {0xA8A8A8, 0xA8A8A8};
		textColors = new int[] {0xFFFFFF,0x505050};
		backgroundColors = new int[] {0,0xFFFFFF};
		backgroundPalettes = new int[][] {{}, {0xFFFFFF,0x999999}};
		fontPalette = new Font[] {fontMedium,fontMedium};
		
		int menuMaxentries1 = config.getInt("menuMaxentries_1", 7);
		int menuMaxentries2 = config.getInt("menuMaxentries_2", 7);
		menuMaxEntries = new int[] {menuMaxentries1, menuMaxentries2};
		
		menuMarginH1 = config.getInt("menuMarginH1", 8);
		menuMarginH2 = config.getInt("menuMarginH2", 16);
		menuMarginV = config.getInt("menuMarginV", 4);
		if(platformType == 1) {
			menuStripHeight = 1;
			menuColor = 0x335574;
		} else {
			// Uses the same width banding as popupStripHeight.
			menuStripHeight = (screenWidth <= 176) ? 2 : 3;
			menuColor = 0x000000;
		}
		fontMenu = fontMedium;
		fontMenuBold = fontMedium;
		shadowOffset = 0;
		
		if(platformType == 1) {
			highlightBg = 0xA4CCEF;
		} else {
			// Reads colorTable row 0, which must already be filled earlier in this method.
			highlightBg = StyleManager.getColor(-1, 0);
		}
		fontSoftkey = fontSmall;
		setSpacerTop = config.getInt("setSpacerVTop", 4);
		setSpacerMiddle = config.getInt("setSpacerVMiddle", 4);
		setSpacerBottom = config.getInt("setSpacerVBottom", 4);

		setSlotWidth = config.getInt("setSlotPresenceW", 22);
		config.getInt("setSlotPresenceH", 22);
		fontSet = fontMedium;
		
		textEntryMargin = config.getInt("textentryMarginInner", 4);
		fontTextEntry = fontMedium;
		checkboxSize = config.getInt("checkboxSize", 20);
		checkboxSpacerH = config.getInt("checkboxSpacerH", 6);
		checkboxSpacerTop = config.getInt("checkboxSpacerVTop", 4);
		checkboxSpacerBottom = config.getInt("checkboxSpacerVBottom", 4);
		fontUnderline = fontSmall;
		// An integer setting, 0 when absent.
		underlineUrl = config.getInt("UnderLineURL", 0);
	} //end loadStyles

	/**
	 * Rebuilds the colour table and skin path list for the current account count. loadStyles must
	 * have run, because row 0 and skinPaths[0] are carried over. Each account row reads six
	 * per-account settings, and its popup colours fall back to that account's own foreground and
	 * background.
	 */
	public static void reloadColors() {
		int[] tmpColor;
		int tmpLength;
		
		// Row 0 is kept as the same array instead of being read again from the settings.
		tmpColor = colorTable[0];
		tmpLength = AppContext.accountCount+1;
		// The table has at least two rows: with 0 accounts, tmpLength 1 becomes 2.
		colorTable = new int[(tmpLength>2)?tmpLength:2][6];
		colorTable[0] = tmpColor;
		// With no accounts, row 1 is the same array as row 0, so getColor(0, c) returns the
		// default colours.
		if(AppContext.accountCount == 0) colorTable[1] = colorTable[0];
		for(int i=0;i<AppContext.accountCount;i++) {
			// index 0 holds the default colors
			colorTable[i+1][0] = Settings.getInstance().getColor(i, "colorBackground", 0xFFFFFF);
			colorTable[i+1][1] = Settings.getInstance().getColor(i, "colorForeground", 0x000000);
			colorTable[i+1][2] = Settings.getInstance().getColor(i, "colorContactBG", 0xFFFFFF);
			colorTable[i+1][3] = Settings.getInstance().getColor(i, "colorContactFocused", 0xFFFFFF);
			// The popup defaults use the background and foreground just stored for this account,
			// so those two reads must come first.
			colorTable[i+1][4] = Settings.getInstance().getColor(i, "colorPopupFG", colorTable[i+1][1]);
			colorTable[i+1][5] = Settings.getInstance().getColor(i, "colorPopupBG", colorTable[i+1][0]);
		}
		
		{
			// skinPaths is sized exactly accountCount+1, unlike colorTable's minimum of two rows.
			// With no accounts only the default path remains.
			String path = skinPaths[0];
			skinPaths = new String[AppContext.accountCount+1];
			skinPaths[0] = path;
			for(int i=0;i<skinPaths.length-1; i++) {
				// Account i's skin path goes to index i+1, the same offset that getColor uses.
				skinPaths[i+1] = Settings.getSkinPath(i);
				skinPaths[i+1] = skinPaths[i+1].replace('\\', '/');
			}
		}
	}
	
	/** Always returns false */
	public static boolean isEnabled(int skinpack_index) {
		return false;
	}

	////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// Image Loader //////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	
	public static Image loadImage(String fileName) {
		// Reads from the default skin through the cache.
		return loadDefaultImage(fileName, true);
	}
	
	 /** Skin paths; index 0 is the default skin, followed by one per account */
	 private static String[] skinPaths;
	 /** Loaded images by full path */
	 private static Hashtable imageCache = new Hashtable();

	/** Loads an image from the default skin.
	 * <br> Note: This is separate from account-called images
	 * There is no "cacheIt" flag now
	 *  */
	public static Image loadDefaultImage(String imgIdentifier, boolean cacheIt) {
		return loadLocalImage(skinPaths[0], imgIdentifier, true);
	}

	/** Loads an image from the skin of the given account. <br>
	 * There is no "cacheIt" flag now */
	 public static Image loadAccountImage(int accountID, String imgIdentifier) {
		 // accountID -1 gives the default skin. Any other account index needs reloadColors to have
		 // grown skinPaths first.
		 return loadLocalImage(skinPaths[accountID+1], imgIdentifier, true);
	 }

	 /** Loads an image of a known file type from the resources; the result is not cached */
	 public static Image loadResourceImage(String path, String fileName, boolean cacheIt) {
		// Inline Filetype checker
		 int lastDot = fileName.lastIndexOf('.');
		 // A name with no dot, or whose text after the last dot FileTypes rejects with -1, returns
		 // null without touching the cache or the resources.
		 if (lastDot == -1) {
			 return null;
		 } else if(FileTypes.getType(fileName.substring(lastDot+1)) == -1) {
			 return null;
		 }

		 String fullPath = path+fileName;
		 // The cache is shared with loadLocalImage and keyed by path plus name, so an image stored
		 // there under the same string is returned without reading. This method never adds to the
		 // cache.
		 Image entry = (Image) imageCache.get(fullPath);
		 byte[] imgData;
		 if (entry == null) {
			 // Any Throwable from reading or decoding is logged at level 5 with its stack trace
			 // and null is returned. A null byte array also leaves the result null.
			 try {
				imgData = ResourceLoader.readBytes(path, fileName);
				if(imgData != null) entry = Image.createImage(imgData, 0, imgData.length);
			} catch (Throwable e) {
				Log.log("ERROR In createImage see printStackTrace ("+e.getMessage() +")", 5);
				e.printStackTrace();
				return null;
			}
		 }
		 return entry;

	 }
	 
	 /** Reads a resource; returns null on any error */
	 public static byte[] readResourceBytes(String path, String fileName) {
		 // Unlike loadResourceImage, failures here are not logged.
		 try {
			return ResourceLoader.readBytes(path, fileName);
		} catch (Throwable e) {
		}
		 return null;
	 }

	 private static Image loadLocalImage(String skinPath, String imgIdentifier, boolean cacheIt) {
		 // On a cache miss, the bytes are loaded through the ResourceLoader instance and decoded.
		 // The image is stored only when it was created and cacheIt is true. Missing data is
		 // logged at level 5 and returns null; nothing is cached, so a later call tries again.
		 // Entries are only ever added to the cache, never removed, in this class.
		 String fullPath = skinPath+imgIdentifier;
		 Image entry = (Image) imageCache.get(fullPath);
		 byte[] imgData;
		 if(entry == null) {
			 imgData = ResourceLoader.getInstance().loadBytes(fullPath);
			 if(imgData != null) entry = Image.createImage(imgData, 0, imgData.length);
			 else Log.log("ERROR while loading ["+fullPath+"] at StyleManager.getLocalImage()", 5);
			 if(cacheIt && entry != null) imageCache.put(fullPath, entry);
		 }
		 return entry;
	 }
	 
	 public static Vector[] readResourceVectors(String folderName) {
		 return ResourceLoader.readVectors(folderName);
	 }

	 /** Writes a resource 
	 * @throws IOException */
	 public static void writeResource(String path, String fileName, byte[] resource) throws IOException {
		 ResourceLoader.writeBytes(path, fileName, resource);
	 }
}
