import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A renderable menu item widget. Can display text, images, sprites,
 * arrays of sub-widgets, or content containers depending on its type.
 */
public final class Widget {

	public int x;
	/**
	 * getHeight adds y to the height, so this default acts as a top margin.
	 */
	public int y = 3;

	/** Widget type constant. */
	int type;

	/** Content object: String, String[], Widget, Widget[], Image, byte[], or Sprite. */
	Object content;

	/** Index array into the text table. */
	protected int[] imageIndices = null;

	/** Index (selector position or sub-widget index). */
	protected int index;

	/** Text-table index of a header line drawn above the widget content (-1 = none). */
	protected int iconIndex;

	int spare = -1;

	/** Font ID for text rendering. */
	public int fontId;

	/** Override anchor for paint (-789 means use the anchor passed to paint). */
	public int colourOverride = -789;

	int linked;


	/**
	 * Construct a Widget of a given type with a content object and optional text-table index.
	 *
	 * @param type        Widget type constant.
	 * @param textIndex   Optional text-table index (negative = none).
	 * @param content     Content: String, Widget, Widget[], Image, byte[], or Sprite.
	 */
	public Widget(int type, int textIndex, Object content) {
		// init must run first because configure casts content for type 5.
		init(type, textIndex, content);
		configure(type);
	}

	/**
	 * Construct a Widget with text-table indices and content object.
	 *
	 * @param type         Widget type constant.
	 * @param imageIndices Text-table indices.
	 * @param content      Content: String, Widget, Widget[], Image, byte[], or Sprite.
	 */
	public Widget(int type, int[] imageIndices, Object content) {
		// Passing -1 stops init from building a one-entry array that would be replaced straight
		// away.
		init(type, -1, content);
		this.imageIndices = imageIndices;
		configure(type);
	}

	/**
	 * Construct a type-0 widget showing a text-table entry; the type argument is ignored.
	 */
	public Widget(int type, int textIndex) {
		init(0, textIndex, null);
		configure(0);
	}

	/**
	 * Construct a type-4 widget holding a pair of strings; the type argument is ignored.
	 *
	 * @param type  Ignored.
	 * @param left  Left text string.
	 * @param right Right text string.
	 */
	public Widget(int type, String left, String right) {
		String[] pair = new String[2];
		pair[0] = left;
		pair[1] = right;
		init(4, -1, pair);
		configure(4);
	}

	private void init(int type, int textIndex, Object content) {
		this.type = type;
		if (textIndex >= 0) {
			this.imageIndices = new int[] { textIndex };
		}
		this.content = content;
		// Every constructor leaves iconIndex at -1, so a header line must be set after
		// construction.
		iconIndex = -1;
	}

	private void configure(int type) {
		switch (type) {
		case 0:
			fontId = 2;
			break;
		// A sprite widget resets and activates its sprite, then falls through to font 0 like every
		// type except 0.
		case 5:
			((Sprite) content).reset();
			((Sprite) content).interactive = true;
			// FALLTHROUGH
		default:
			fontId = 0;
			break;
		}
	}

	// -------------------------------------------------------------------------
	// Rendering
	// -------------------------------------------------------------------------

	/**
	 * Render this widget onto the graphics context.
	 *
	 * @param g      Graphics context to draw into.
	 * @param defaultAnchor Anchor for text and images unless colourOverride is set.
	 */
	public final void paint(Graphics g, int defaultAnchor) {
		int anchor = (colourOverride != -789) ? colourOverride : defaultAnchor;
		int yOffset = 0;

		// The header is drawn at y, then the origin moves down one line plus 3 pixels for the
		// content. The translate at the end must use the same yOffset.
		if (iconIndex != -1) {
			yOffset = BitmapFont.getFontHeight() + 3;
			if (GameCanvas.textTable != null && GameCanvas.textTable[iconIndex] != null) {
				BitmapFont.drawString(1, GameCanvas.textTable[iconIndex], x, y, anchor);
			}
			g.translate(0, yOffset);
		}

		if (content != null) {
			switch (type) {
			case 0: // TYPE_ITEM
				if (content instanceof String) {
					BitmapFont.drawString(fontId, (String) content, x, y, anchor);
				} else if (content instanceof String[]) {
					// With String[] content only the entry at index is drawn, so index selects
					// among the choices.
					BitmapFont.drawString(fontId, ((String[]) content)[index], x, y, anchor);
				} else if (content instanceof Widget) {
					((Widget) content).paint(g, anchor);
				} else if (content instanceof Image) {
					// Images in type 0 are drawn at x 0, not at x.
					ImageRenderer.drawImage((Image) content, 0, y, anchor);
				} else if (content instanceof Widget[]) {
					((Widget[]) content)[index].paint(g, anchor);
				}
				break;

			case 1: // TYPE_TEXTLINES
			{
				int lineY = y;
				int lineHeight = BitmapFont.getFontHeight() + 3;
				// Lines are spaced font height plus 3, matching getHeight.
				for (int i = 0; i < ((String[]) content).length; i++) {
					BitmapFont.drawString(fontId, ((String[]) content)[i], x, lineY, anchor);
					lineY += lineHeight;
				}
				break;
			}

			case 2: // TYPE_TEXT
				BitmapFont.drawString(fontId, (String) content, x, y, anchor);
				break;

			case 4: // image or image strip
				if (content instanceof byte[]) {
					byte[] data = (byte[]) content;
					// A two-byte array is drawn whole. Longer arrays need at least five entries
					// and are drawn as a frame at x = -imageIndices[0], or 0 when there are no
					// indices.
					if (data.length == 2) {
						ImageRenderer.drawImageIndex(data[0], x, y, data[1]);
					} else {
						int baseIdx = 0;
						if (imageIndices != null) {
							baseIdx = imageIndices[0];
						}
						ImageRenderer.drawImageFrame(data[0], -baseIdx, y, data[1], data[2], data[3], data[4]);
					}
				} else if (content instanceof Image) {
					ImageRenderer.drawImage((Image) content, x, y, anchor);
				}
				break;

			case 5: // sprite
				((Sprite) content).draw(0, y);
				break;

			case 6: // TYPE_TWO_COLUMN
			{
				String[] cols = (String[]) content;
				BitmapFont.drawString(fontId, cols[0], x, y, 20);
				// Here index is the pixel offset of the second column, not a selection.
				BitmapFont.drawString(fontId, cols[1], x + index, y, 24);
				break;
			}
			}
		}

		// Draw imageIndices (if present) as additional text
		if (imageIndices != null) {
			switch (type) {
			case 0:
				// With several indices, index picks the text-table entry. A single index or an
				// out-of-range index falls back to the first.
				if (imageIndices.length > 1 && index < imageIndices.length) {
					if (GameCanvas.textTable != null) {
						BitmapFont.drawString(fontId, GameCanvas.textTable[imageIndices[index]], x, y, anchor);
					}
				} else {
					BitmapFont.drawString(fontId, GameCanvas.textTable[imageIndices[0]], x, y, anchor);
				}
				break;

			case 1: // TYPE_TEXTLINES
			{
				int lineOffset = 0;
				int lineHeight = BitmapFont.getFontHeight() + 3;
				for (int i = 0; i < imageIndices.length; i++) {
					BitmapFont.drawString(fontId, GameCanvas.textTable[imageIndices[i]], x, y + lineOffset, anchor);
					lineOffset += lineHeight;
				}
				break;
			}

			case 2:
				BitmapFont.drawString(fontId, GameCanvas.textTable[imageIndices[0]], x, y, anchor);
				break;
			}
		}

		// Undoes the header translation so the caller's origin is unchanged.
		if (iconIndex != -1) {
			g.translate(0, -yOffset);
		}
	}

	// -------------------------------------------------------------------------
	// Accessors
	// -------------------------------------------------------------------------

	/** Get the current selection index. */
	public final int getIndex() {
		return index;
	}

	/** Set the current selection index. */
	public final void setIndex(int index) {
		this.index = index;
	}

	/** Return true for widget types 10, 7, 0 and 1. */
	public final boolean isInteractive() {
		return type == 10 || type == 7
				|| type == 0 || type == 1;
	}

	/**
	 * Compute the total rendered height of this widget.
	 */
	public final int getHeight() {
		int height = 0;

		if (iconIndex != -1) {
			height = BitmapFont.getFontHeight() + 3;
		}

		if (content != null) {
			switch (type) {
			case 0: // TYPE_ITEM
			case 2: // TYPE_TEXT
			case 6: // TYPE_TWO_COLUMN
				if (content instanceof Image) {
					height += ((Image) content).getHeight();
				} else if (content instanceof Widget) {
					height += ((Widget) content).getHeight();
				} else if (content instanceof Widget[]) {
					height += ((Widget[]) content)[index].getHeight();
				} else {
					// String and String[] content count one line, without the 3-pixel gap used
					// between text lines.
					height += BitmapFont.getFontHeight();
				}
				break;

			case 1: // TYPE_TEXTLINES
				// Each line takes font height plus 3, matching paint.
				height += ((String[]) content).length * (BitmapFont.getFontHeight() + 3);
				break;

			case 4: // image or image strip
				if (content instanceof byte[]) {
					byte[] data = (byte[]) content;
					if (data.length == 2) {
						height += ImageRenderer.imageHeight(data[0]);
					} else {
						// data[2] divides the image height here, so a byte array longer than two
						// entries needs a nonzero data[2].
						height += ImageRenderer.imageHeight(data[0]) / data[2];
					}
				} else if (content instanceof Image) {
					height += ((Image) content).getHeight();
				}
				break;

			case 5: // sprite
				height += ((Sprite) content).getHeight() + ((Sprite) content).getPadding();
				break;

			case 7:
				height += GameCanvas.instance.getItemOffset(this);
				break;

			default:
				break;
			}
		} else if (imageIndices != null) {
			switch (type) {
			case 0:
			case 2:
				height += BitmapFont.getFontHeight();
				break;
			case 1:
				height += imageIndices.length * (BitmapFont.getFontHeight() + 3);
				break;
			default:
				break;
			}
		}

		// Because y is included, a widget with no content still measures y, which is 3 by default.
		return height + y;
	}
}
