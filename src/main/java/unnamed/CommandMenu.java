package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list item component. Each item is a simple row that has text (possibly
 * with a secondary line of text) and an icon.
 */
public final class CommandMenu extends Component
{
	// The "minus"/"plus" icons used for collapsible items.
	private static Image[] toggleIcons = { StyleManager.loadImage("minus.png"), StyleManager.loadImage("plus.png") };

	/** The main text to display in this menu item. */
	private TextBlock titleText;
	
	/** The secondary text to display in this menu item. */
	private TextBlock subtitleText;
	
	/** The ID of the account that this item corresponds to. */
	private int accountId;
	
	private int textColor;
	
	/** The extra icon indent used by items other than groups. */
	private static final int baseOffset = StyleManager.groupHOffset;
	
	/** The icon to draw for this menu item. */
	private Image icon;
	
	/** The icon to display to indicate the client used by a contact. */
	private Image clientTypeIcon;
	
	/** The icon to display for a bubble flag. */
	private Image bubbleIcon;
	
	/** The icon to display for a blocked contact. */
	private Image blockedIcon;

	/** Whether this item is collapsed. */
	private boolean collapsed;
	
	/** Whether this menu item has a subtitle to display. */
	private boolean hasSubtitle;

	/** The height of the item without a subtitle. */
	private int collapsedHeight;
	
	/** The height of the item with a subtitle. */
	private int expandedHeight;
	
	/** The left padding for the item. */
	private int leftPadding;
	
	/** The right padding for the item. */
	private int rightPadding;
	
	/** The top padding for the item. */
	private int topPadding;
	
	/** The bottom padding for the item. */
	private int bottomPadding;
	
	/** The offset of the icon on the left side of the item. */
	private int iconOffset;
	
	private int rightSlotOffset;
	
	/** The gap between the top of the item and the texts. */
	private int topGap;
	
	/** The gap between the bottom of the item and the texts. */
	private int bottomGap;
	
	/** The gap between an icon and the text. */
	private int iconSpacing;
	
	/** The gap between the main and secondary text. */
	private int subtitleGap;
	
	private int minCollapsedHeight;
	
	private int minExpandedHeight;
	
	private int iconWidth;
	
	private int clientIconWidth;

	/**
	 * Constructs an empty menu item.
	 */
	public CommandMenu(int accountId)
	{
		this.accountId = accountId;
		setFocusable(true);
	
		// Set up the title text.
		titleText = new TextBlock();
		titleText.setSingleLine(true);
		titleText.setTextColor(0);
		
		// Set up the subtitle text.
		subtitleText = new TextBlock();
		subtitleText.setSingleLine(true);
		subtitleText.setTextColor(StyleManager.getColor(accountId, 1));
		
		// Read once per item; reset() does not refresh it.
		textColor = StyleManager.getColor(accountId, 3);
		
		reset();
	}
	
	/**
	 * Every set method starts here, so an item reused for new content drops the previous icons,
	 * subtitle, group font and group indent first.
	 */
	private void reset()
	{
		collapsed = false;
		hasSubtitle = false;
		
		titleText.setFont(StyleManager.fontArray[0]);
		subtitleText.setFont(StyleManager.defaultFont);
		
		icon = null;
		clientTypeIcon = null;
		bubbleIcon = null;
		blockedIcon = null;
		
		leftPadding = StyleManager.contactOuterLeft;
		rightPadding = StyleManager.contactOuterRight;
		topPadding = StyleManager.contactOuterTop;
		bottomPadding = StyleManager.contactOuterBottom;
		iconOffset = StyleManager.contactInnerLeft + baseOffset;
		rightSlotOffset = StyleManager.contactInnerRight;
		topGap = StyleManager.contactInnerTop;
		bottomGap = StyleManager.contactInnerBottom;
		iconSpacing = StyleManager.contactSeparatorH;
		subtitleGap = StyleManager.contactSeparatorV;
		minCollapsedHeight = StyleManager.contactHeightOneLine;
		minExpandedHeight = StyleManager.contactHeightTwoLines;
		iconWidth = StyleManager.contactSlotLeftWidth;
		clientIconWidth = StyleManager.contactSlotRightWidth;
		
		recalculateHeights();
	}

	/**
	 * Sets whether this item is focused and resets the scrolling of both texts.
	 * @param focus Whether this item is focused.
	 */
	public final void setFocused(boolean focus)
	{
		super.setFocused(focus);

		// Scrolling restarts from the beginning on every focus change.
		titleText.resetScroll();
		subtitleText.resetScroll();
	}
	
	// Whether the item is focused and its title text overflows.
	private boolean titleScrolls()
	{
		if (focused && titleText.isOverflowing())
		{
			return true;
		}
		return false;
	}
	
	// Whether the item is focused and its subtitle text is shown and overflows.
	private boolean subtitleScrolls()
	{
		if (focused && hasSubtitle && subtitleText.isOverflowing())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Heights add padding and gaps around the text area. Example: title 14, minimum 16, paddings 2
	 * and 2, gaps 1 and 1 give collapsed 16+6=22; with subtitle gap 2, subtitle 12 and minimum 30,
	 * expanded is max(28,30)+6=36.
	 */
	private void recalculateHeights()
	{
		// Set the correct height for the menu item.
		collapsedHeight = Math.max(titleText.getHeight(), minCollapsedHeight) + topPadding
				+ topGap + bottomGap + bottomPadding;
		expandedHeight = Math.max(titleText.getHeight() + subtitleGap + subtitleText.getHeight(),
				minExpandedHeight) + topPadding + topGap + bottomGap + bottomPadding;
	}

	public final void setSystemMessage(ColorScheme message)
	{
		reset();
		
		// Set up the text.
		String title = message.getText();
		
		// Set up the icon.
		icon = StyleManager.loadAccountImage(accountId, "read_system_message16.png");
		
		titleText.setText(title);
	}
	
	public final void setRoom(ContactEntry contactEntry)
	{
		reset();
		
		titleText.setText(contactEntry.getName());

		if (contactEntry.isInvitation())
		{
			icon = StyleManager.loadAccountImage(accountId, "RoomInvitationIcon.png");
			
			String invitationText = ChatManager.getInstance().getInvitation(contactEntry.getId(), accountId).getInfo();

			// Without text the subtitle stays hidden and the item keeps its collapsed height.
			if (StringUtil.hasText(invitationText))
			{
				subtitleText.setText(invitationText);
				hasSubtitle = true;
			}
		}
		else
		{
			if (contactEntry.hasNewMessages())
			{
				icon = StyleManager.loadAccountImage(accountId, "RoomIconNewMessages.png");
			}
			else
			{
				icon = StyleManager.loadAccountImage(accountId, "RoomIcon.png");
			}
			
			// Set up the secondary text and whether it exists.
			String info = contactEntry.getInfo();
			if (StringUtil.hasText(info))
			{
				subtitleText.setText(info);
				hasSubtitle = true;
			}
		}
	}
	
	/**
	 * Sets the command menu to display the given contact.
	 * @param subTitle Whether or not the subtitle should be added.
	 */
	public final void setContact(Contact2 contact, boolean subTitle)
	{
		reset();
		
		// The title is the screen name, followed by the status name in parentheses.
		String title = contact.getId();
		int status = contact.getStatus();
		boolean blocked = contact.isBlocked();
		// iconStatus may be changed for blocked contacts; the status icon uses it, while the
		// status name in the title uses status.
		int iconStatus = status;
		
		if (blocked)
		{
			// A blocked contact keeps type 2; any other type becomes 1.
			iconStatus = (iconStatus == 2 ? 2 : 1);
		}
		
		// Set up the icon.
		icon = StyleManager.loadAccountImage(accountId, Settings.getInstance().getStatusIconName(accountId, iconStatus, true));
		
		if (blocked)
		{
			blockedIcon = StyleManager.loadAccountImage(accountId, "blocked.png");
		}

		if (contact.getConversation() != null)
		{
			// Set up the bubble icon.
			if (AppController.getInstance().getCurrentScreen() instanceof ConversationScreen)
			{
				// With a conversation screen open, only the contact being viewed shows
				// non_bubble.png; every other contact with a conversation shows bubble.png
				// whatever its unread count.
				boolean isShownContact = ((ConversationScreen)AppController.getInstance().getCurrentScreen()).getContact().getId().equals(contact.getId());
				if (!isShownContact)
				{
					bubbleIcon = StyleManager.loadAccountImage(accountId, "bubble.png");
				}
				else
				{
					bubbleIcon = StyleManager.loadAccountImage(accountId, "non_bubble.png");
				}
			}
			else
			{
				String bubbleName = contact.getConversation().getUnreadCount() > 0 ? "bubble.png" : "non_bubble.png";
				bubbleIcon = StyleManager.loadAccountImage(accountId, bubbleName);
			}
		}
		
		// Set up the client type icon, if client type icons are to be shown.
		if (Settings.getInstance().getBoolean(accountId, "showClientTypeIcon", false))
		{
			String clientTypeIconName = Settings.getClientTypeIconName(accountId, contact.getClientType());
            
			// A null name means no client icon is shown for this client type.
			if (clientTypeIconName != null)
			{
				clientTypeIcon = StyleManager.loadAccountImage(accountId, clientTypeIconName);
			}
		}

		// Set up the title text. The status name is enclosed in parentheses.
		String contactCustomTitle = contact.getDisplayName();
		String statusName = Strings.getStatusText(accountId, status, StyleManager.platformType == 1);
		// The display name is preferred over the screen name; the status name is appended either
		// way.
		if (StringUtil.hasText(contactCustomTitle))
		{
			titleText.setText(contactCustomTitle + " (" + statusName + ")");
		}
		else
		{
			titleText.setText(title + " (" + statusName + ")");
		}

		if (subTitle)
		{
			// Use the secondary text as the optional message the contact has posted.
			String message = contact.getStatusText();
			if (StringUtil.hasText(message))
			{
				subtitleText.setText(message);
				hasSubtitle = true;
			}
			
			MenuCommand.getContactItems(accountId, contact);
		}
	}

	public final void setGroup(ContactGroup group)
	{
		reset();
		
		// Some groups show only the total count, the others show online/total.
		String title = group.getName();
		String groupName = group.getId();
		// An empty group name falls back to the group id.
		if (!StringUtil.hasText(title))
		{
			title = groupName;
		}
		
		// Group ids matching any of three localized names, ignoring case, show one count, e.g. "
		// (10)"; all others show two, e.g. " (3/10)".
		if (groupName.equalsIgnoreCase(Strings.get(accountId, Strings.totalOnlyGroupFirst)) || groupName.equalsIgnoreCase(Strings.get(accountId, Strings.totalOnlyGroupSecond)) || groupName.equalsIgnoreCase(Strings.get(accountId, Strings.totalOnlyGroupThird)))
		{
			title += " (" + group.getCount(true) + ")";
		}
		else
		{
			title += " (" + group.getCount(false) + "/" + group.getCount(true) + ")";
		}
		
		// Group titles use another font, so the heights must be recalculated after this, as done
		// below.
		titleText.setFont(StyleManager.fontArray[1]);
		
		// Set the text.
		titleText.setText(title);
		
		// Recalculate the heights.
		recalculateHeights();
		
		// Set up the icon.
		collapsed = !group.isEnabled();
		// Index 1 is the plus icon for a collapsed group, 0 the minus icon.
		icon = toggleIcons[collapsed ? 1 : 0];
		// Cancels the indent added by reset(), placing group toggles baseOffset further left than
		// other items; it runs once per reset(), so the offset never drops below contactInnerLeft.
		iconOffset -= baseOffset;
	}

	/**
	 * Paints this component using the component's current paint mode.
	 * @param g The Graphics object to use to paint the component.
	 */
	public final void paint(Graphics g)
	{
		paint(g, paintMode);
	}

	public final int getHeight()
	{
		// A subtitle only adds height while focused, so focusing an item can change its height.
		if (focused && hasSubtitle)
		{
			return expandedHeight;
		}
		return collapsedHeight;
	}
	
	public final void paint(Graphics g, int mode)
	{
		// Update whether the texts scroll.
		titleText.setScrolling(titleScrolls());
		// The flags are set before the branch below, which in mode 1 without a full repaint only
		// redraws the scrolling text.
		subtitleText.setScrolling(subtitleScrolls());
		
		// Paint the whole item, unless only the scrolling text is to be repainted.
		if (AppController.fullRepaint || mode != 1)
		{
			int iconX;
			
			// Calculate the maximum width of text in the item.
			int maxTextWidth = getAvailableWidth() - leftPadding - iconOffset - rightPadding - rightSlotOffset;
			
			// Calculate the height of the text bar accounting of padding.
			int textBarHeight = getHeight() - topPadding - bottomPadding;
			
			if (focused) // If it's focused.
			{
				// Draw the text bar.
				g.setColor(textColor);
				g.fillRect(x + leftPadding, y + topPadding, width - leftPadding - rightPadding, textBarHeight);
			}
			
			if (icon != null) // If the icon is set.
			{
				// Calculate the position of the icon.
				iconX = x + leftPadding + iconOffset;
				
				int iconY = y + topPadding;
				int iconXMid = iconX + (iconWidth / 2);
				int iconYMid = iconY + (textBarHeight / 2);
				
				// Example: available width 240 less paddings 2 and 2, iconOffset 4 and right slot
				// 0 leaves 232; a 16-wide icon with spacing 4 leaves 212.
				maxTextWidth -= iconWidth + iconSpacing;
				// The clip keeps the status, bubble and blocked icons within iconWidth; all three
				// share one center, so the overlays draw on top in that order.
				saveClip(g);
				g.clipRect(iconX, iconY, iconWidth, getHeight() - topPadding - bottomPadding);
				g.drawImage(icon, iconXMid, iconYMid, Graphics.HCENTER | Graphics.VCENTER);
				
				if (bubbleIcon != null)
				{
					g.drawImage(bubbleIcon, iconXMid, iconYMid, Graphics.HCENTER | Graphics.VCENTER);
				}
				
				if (blockedIcon != null)
				{
					g.drawImage(blockedIcon, iconXMid, iconYMid, Graphics.HCENTER | Graphics.VCENTER);
				}
				
				restoreClip(g);
			}
			
			if (clientTypeIcon != null)
			{
				int itemX = x + width - rightPadding - rightSlotOffset - clientIconWidth;
				
				int itemY = y + topPadding;
				int itemXMid = itemX + (clientIconWidth / 2);
				int itemYMid = itemY + (textBarHeight / 2);
				
				maxTextWidth -= clientIconWidth + iconSpacing;
				saveClip(g);	
				g.clipRect(itemX, itemY, clientIconWidth, getHeight() - topPadding - bottomPadding);
				g.drawImage(clientTypeIcon, itemXMid, itemYMid, Graphics.HCENTER | Graphics.VCENTER);
				restoreClip(g);
			}
			
			// Calculate the position of the main text.
			int textX = x + leftPadding + iconOffset; 
			int textY;
	
			if (!focused || !hasSubtitle) // Unfocused items and items without a subtitle are centered vertically on their element rect.
			{
				textY = y + ((textBarHeight - titleText.getTextHeight()) / 2);
			}
			else // Focused items with a subtitle have the two text elements stacked vertically and centered.
			{
				textY = y + ((textBarHeight - titleText.getTextHeight() - subtitleText.getTextHeight() - subtitleGap) / 2);
			}
			if (icon != null) // If the icon is set.
			{
				// Matches the width taken from maxTextWidth for the icon.
				textX += iconWidth + iconSpacing;
			}
			
			titleText.setWidth(maxTextWidth);
			titleText.setPosition(textX, textY);
			
			// Draw the text.
			titleText.paint(g);
			
			if (focused && hasSubtitle) // If it's focused and there's a subtitle.
			{
				// Lay out the subtitle text.
				subtitleText.setWidth(maxTextWidth);
				
				// Draw the subtitle text.
				subtitleText.setPosition(textX, textY + titleText.getHeight() + subtitleGap);
				subtitleText.paint(g);
			}
		}
		else
		{
			// Repaint only the scrolling text.
			if (titleScrolls())
			{
				// Refills with the focus color, or 0 when unfocused, so the scrolled text does not
				// draw over its previous frame.
				g.setColor(focused ? textColor : 0);
				titleText.fillBackground(g);
				titleText.paint(g, mode);
			}
			else if (subtitleScrolls())
			{
				// Reached only when the title does not overflow; one text is redrawn per partial
				// pass.
				g.setColor(focused ? textColor : 0);
				subtitleText.fillBackground(g);
				subtitleText.paint(g, mode);
			}
		}
		
		// Keep repainting while a text is scrolling.
		if (titleScrolls() || subtitleScrolls())
		{
			// Each paint reschedules itself while a text overflows; losing focus or text that fits
			// stops the loop.
			AppController.getInstance().schedule(TextBlock.scrollInterval, this, 1);
		}
	}
}
