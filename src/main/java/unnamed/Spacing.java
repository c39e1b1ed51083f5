/*
 * Lays out and draws a scrollable text grid whose column widths and row heights come from
 * measuring each cell with its row's bitmap font. The caller calls allocate, sets row fonts, cell
 * texts and alignments, then calls layout, which sizes the columns, decides which scroll bars are
 * needed, and ends with a scroll that picks the visible column and row range. scrollTo and
 * scrollBy keep firstColumn..lastColumn and firstRow..lastRow and the thumb offsets in step, and
 * paint draws only that range. When there is a header, it is stored as one extra row at index
 * rowCount and drawn above the scrolled rows. Colors are looked up by index in colors, and bits in
 * flags switch on stripes, selection drawing and scroll bars.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Spacing extends Body
{
	/**
	 * Indexed by row, with the header at index rowCount; layout and paint read an entry for every
	 * row, so each must be set before layout.
	 */
	private BitmapFont[] rowFonts;
	private int[] rowColors;
	private String[][] cellTexts;
	private int[][] cellAlignments;

	/**
	 * Has only rowCount rows, so the header has no entry here; bit 0x1 of an entry makes scrollTo
	 * drop that cell's text once it leaves the visible range.
	 */
	private byte[][] cellFlags;

	/**
	 * Palette read by index: 0 view fill, 1 view frame, 2 initial row color, 3 and 4 scroll bar
	 * frame and track, 5 thumb, 6 and 7 selection fill and frame, 8 odd-row stripe, 9 odd-column
	 * stripe.
	 */
	public int[] colors;
	/**
	 * Bits 0x8 and 0x10 are set by layout when the content is wider or taller than the body; 0x20
	 * keeps the bars from being drawn or given space; 0x2 and 0x4 stripe rows and columns; 0x1
	 * fills the selected row and 0x1 or 0x40 frames it.
	 */
	public int flags;
	public int columnCount;
	public int rowCount;
	public int cellPadding;
	public int cellSpacing;
	public int contentWidth;
	public int contentHeight;
	public int[] columnWidths;
	/**
	 * Visible grid area in the body's local coordinates; the scroll bar rectangles sit just right
	 * of it and just below it.
	 */
	public Rect viewRect;
	public Rect hScrollRect;
	public Rect vScrollRect;
	public int hThumbLength;
	public int hThumbOffset;
	public int vThumbLength;
	public int vThumbOffset;
	public int firstColumn;
	public int firstRow;
	public int lastColumn;
	public int lastRow;
	public int selectedRow;
	public boolean hasHeader;
	public Image upIcon;
	public Image downIcon;
	public Image leftIcon;
	public Image rightIcon;
	private Rect scratchRect;

	public Spacing( final BaseCanvas canvas ) {
		super( canvas );
		this.colors = new int[ 10 ];
		this.viewRect = new Rect();
		this.hScrollRect = new Rect();
		this.vScrollRect = new Rect();
		this.scratchRect = new Rect();
	}

	/**
	 * Arrays from any earlier call are replaced, so every row font and cell text must be set
	 * again; colors[2] must already be set, because initRow copies it into each row.
	 */
	public final void allocate( final int numColumns, final int numRows, final int cellPadding, final int cellSpacing, final boolean header ) throws IOException {
		this.columnCount = numColumns;
		this.rowCount = numRows;
		this.selectedRow = 0;
		this.cellPadding = cellPadding;
		this.cellSpacing = cellSpacing;
		this.hasHeader = header;
		// One extra row holds the header, so with 5 rows and a header the text, font and alignment
		// arrays have 6 entries.
		final int totalRows = numRows + (header ? 1 : 0);
		this.rowFonts = new BitmapFont[ totalRows ];
		this.rowColors = new int[ totalRows ];
		this.cellTexts = new String[ totalRows ] [ ];
		this.cellAlignments = new int[ totalRows ] [ ];
		this.columnWidths = new int[ numColumns ];
		this.cellFlags = new byte[ numRows ] [ numColumns ];
		for( int i = 0; i < totalRows; ++i ) {
			this.initRow( i, this.colors[ 2 ], numColumns );
		}
	}

	/**
	 * Once this runs, the grid has to be allocated again before layout, paint or any cell setter
	 * is used, or those array reads will throw.
	 */
	public final void releaseData() {
		this.rowFonts = null;
		this.rowColors = null;
		this.cellTexts = null;
		this.cellAlignments = null;
		this.columnWidths = null;
		this.cellFlags = null;
	}

	public final boolean isInteractive() {
		return true;
	}

	/**
	 * Measures every cell to size columns, then decides which scroll bars are needed and fits the
	 * view. Fonts must be set for all rows first, because getRowFont is dereferenced for each one.
	 */
	public final void layout( final boolean shrinkToWidth, final boolean shrinkToHeight, final boolean resetScroll ) {
		this.contentWidth = 0;
		this.contentHeight = 0;
		for( int i = 0; i < this.columnCount; ++i ) {
			this.columnWidths[ i ] = 0;
		}
		// The header's height counts once toward contentHeight but takes no part in row scrolling.
		int headerHeight = 0;
		if( this.hasHeader ) {
			final BitmapFont headerFont = this.getRowFont( this.rowCount );
			headerHeight = headerFont.lineHeight + this.cellSpacing;
			for( int j = 0; j < this.columnCount; ++j ) {
				final String text;
				if( ( text = this.cellTexts[ this.rowCount ][ j ] ) != null ) {
					final int textWidth;
					if( ( textWidth = headerFont.measureText( text ) ) > this.columnWidths[ j ] ) {
						this.columnWidths[ j ] = textWidth;
					}
				}
			}
		}
		for( int k = 0; k < this.rowCount; ++k ) {
			final BitmapFont font = this.getRowFont( k );
			for( int l = 0; l < this.columnCount; ++l ) {
				final String text;
				if( ( text = this.cellTexts[ k ][ l ] ) != null ) {
					final int textWidth;
					if( ( textWidth = font.measureText( text ) ) > this.columnWidths[ l ] ) {
						this.columnWidths[ l ] = textWidth;
					}
				}
			}
			this.contentHeight += font.lineHeight + this.cellSpacing;
		}
		for( int column = 0; column < this.columnCount; ++column ) {
			// Each column's width is its widest text plus the full padding, which paint splits
			// into half on each side.
			this.contentWidth += this.columnWidths[ column ] + this.cellPadding;
		}
		this.contentHeight += headerHeight;
		this.viewRect.set( 0, 0, this.contentWidth, this.contentHeight );
		if( this.contentWidth > this.getContentWidth() ) {
			this.viewRect.width = this.getContentWidth();
			this.flags |= 0x8;
		}
		if( this.contentHeight > this.getContentHeight() ) {
			this.viewRect.height = this.getContentHeight();
			this.flags |= 0x10;
		}
		// A bar takes 9 pixels from the other axis only when both bars show; a single bar is laid
		// outside viewRect.
		if( ( this.flags & 0x8 ) != 0x0 && ( this.flags & 0x20 ) == 0x0 && ( this.flags & 0x10 ) != 0x0 ) {
			this.viewRect.width -= 9;
		}
		if( ( this.flags & 0x10 ) != 0x0 && ( this.flags & 0x20 ) == 0x0 && ( this.flags & 0x8 ) != 0x0 ) {
			this.viewRect.height -= 9;
		}
		if( ( this.flags & 0x8 ) != 0x0 ) {
			// Each end of a bar has a 9-pixel arrow cell, so 18 is left out of the track; e.g. a
			// 100-wide view over 200 of content gives a thumb of 100*82/200 = 41.
			final int trackLength = this.viewRect.width - 18;
			this.hThumbLength = this.viewRect.width * trackLength / this.contentWidth;
			this.hThumbOffset = 0;
			this.hScrollRect.set( 0, this.viewRect.height, this.viewRect.width, 9 );
		}
		if( ( this.flags & 0x10 ) != 0x0 ) {
			final int trackLength = this.viewRect.height - 18;
			this.vThumbLength = this.viewRect.height * trackLength / this.contentHeight;
			this.vThumbOffset = 0;
			this.vScrollRect.set( this.viewRect.width, 0, 9, this.viewRect.height );
		}
		// Grows the view back by the bar thickness, then on each axis keeps that size only if
		// shrinking was asked for on that axis and it fits; otherwise the full available size is
		// used.
		if( shrinkToWidth || shrinkToHeight ) {
			this.scratchRect.set( this.viewRect );
			if( ( this.flags & 0x8 ) != 0x0 && ( this.flags & 0x20 ) == 0x0 ) {
				this.scratchRect.height += 9;
			}
			if( ( this.flags & 0x10 ) != 0x0 && ( this.flags & 0x20 ) == 0x0 ) {
				this.scratchRect.width += 9;
			}
			final int availableWidth = this.getContentWidth();
			final int availableHeight = this.getContentHeight();
			if( !shrinkToWidth || this.scratchRect.width > availableWidth ) {
				this.scratchRect.width = availableWidth;
			}
			if( !shrinkToHeight || this.scratchRect.height > availableHeight ) {
				this.scratchRect.height = availableHeight;
			}
			super.setSize( this.scratchRect.width, this.scratchRect.height );
		}
		if( resetScroll ) {
			this.firstColumn = 0;
			this.firstRow = 0;
			this.lastColumn = 0;
			this.lastRow = 0;
		}
		// A zero scroll clamps the current first column and row to the new sizes and recomputes
		// the last visible ones and the thumb offsets.
		this.scrollBy( 0, 0 );
	}

	/**
	 * Returns the header's row index for the setters, or -1 when there is no header.
	 */
	public final int getHeaderRow() {
		return this.hasHeader ? this.rowCount : -1;
	}

	/**
	 * Out-of-range types only print a message, so an index of 10 or more still throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void setColor( final int type, final int color ) {
		if( type < 0 ) {
			System.out.println( "VASSERT failed ::eColorType >= 0" );
		}
		if( type >= 10 ) {
			System.out.println( "VASSERT failed ::eColorType < kColorType_Count" );
		}
		this.colors[ type ] = color;
	}

	/**
	 * Only ORs bits in; clearFlags is the only way to remove them, and layout never clears 0x8 or
	 * 0x10.
	 */
	public final void setFlags( final int bits ) {
		this.flags |= bits;
	}

	public final void clearFlags( final int bits ) {
		this.flags &= ~bits;
	}

	public final void scrollTo( final int firstColumn, final int firstRow ) {
		int headerHeight;
		if( !this.hasHeader ) {
			headerHeight = 0;
		} else {
			headerHeight = this.getRowFont( this.rowCount ).lineHeight + this.cellSpacing;
		}
		// The outer max keeps the index at 0 when the count is 0 and the clamp's upper bound is
		// -1.
		this.firstColumn = Math.max( BaseCanvas.clamp( firstColumn, 0, this.columnCount - 1 ), 0 );
		this.firstRow = Math.max( BaseCanvas.clamp( firstRow, 0, this.rowCount - 1 ), 0 );
		// step the first visible column/row back while the previous one still fits in the view
		while( true ) {
			// Both ends are counted from the current first index, so the range is computed again
			// after each step back.
			this.lastColumn = this.lastColumnAt( this.firstColumn, this.viewRect.width );
			this.lastRow = this.lastRowAt( this.firstRow, this.viewRect.height - headerHeight );
			if( this.firstColumn > 0 ) {
				int width = 0;
				for( int i = 0; i <= this.lastColumn - this.firstColumn; ++i ) {
					width += this.columnWidths[ this.firstColumn + i ] + this.cellPadding;
				}
				// Steps back one column when the current range plus the previous column and half
				// the padding still fits in the view width, so scrolling to the end fills the view
				// instead of leaving a gap.
				if( width + ( this.columnWidths[ this.firstColumn - 1 ] + ( this.cellPadding >> 1 ) ) <= this.viewRect.width ) {
					--this.firstColumn;
					continue;
				}
			}
			if( this.firstRow <= 0 ) {
				break;
			}
			int height = 0;
			for( int j = 0; j <= this.lastRow - this.firstRow; ++j ) {
				height += this.rowFonts[ this.firstRow + j ].lineHeight + this.cellSpacing;
			}
			// Rows step back the same way, but the previous row needs its full line height plus
			// spacing to fit in the height left below the header.
			if( height + ( this.rowFonts[ this.firstRow - 1 ].lineHeight + this.cellSpacing ) > this.viewRect.height - headerHeight ) {
				break;
			}
			--this.firstRow;
		}
		if( ( this.flags & 0x8 ) != 0x0 ) {
			final int hiddenColumns;
			if( ( hiddenColumns = this.columnCount - ( this.lastColumn - this.firstColumn + 1 ) ) != 0 ) {
				// The thumb moves in proportion to how many columns are scrolled past; e.g. first
				// column 2 of 4 hidden in a 100-wide view with a 41 thumb gives 2*(100-41-18)/4 =
				// 20.
				this.hThumbOffset = this.firstColumn * ( this.viewRect.width - this.hThumbLength - 18 ) / hiddenColumns;
			} else {
				this.hThumbOffset = 0;
			}
		}
		if( ( this.flags & 0x10 ) != 0x0 ) {
			final int hiddenRows;
			if( ( hiddenRows = this.rowCount - ( this.lastRow - this.firstRow + 1 ) ) != 0 ) {
				this.vThumbOffset = this.firstRow * ( this.viewRect.height - this.vThumbLength - 18 ) / hiddenRows;
			} else {
				this.vThumbOffset = 0;
			}
		}
		// Cells with bit 0x1 set lose their text once scrolled out of view, and they show empty
		// until their text is set again.
		for( int k = 0; k < this.rowCount; ++k ) {
			for( int l = 0; l < this.columnCount; ++l ) {
				if( ( this.cellFlags[ k ][ l ] & 0x1 ) != 0x0 ) {
					if( k < this.firstRow || k > this.lastRow || l < this.firstColumn || l > this.lastColumn ) {
						this.cellTexts[ k ][ l ] = null;
					}
				}
			}
		}
		super.repaint();
	}

	public final void scrollBy( final int columnDelta, final int rowDelta ) {
		this.scrollTo( this.firstColumn + columnDelta, this.firstRow + rowDelta );
	}

	/**
	 * An index outside 0..rowCount-1 leaves the selection as it was; the current selection is
	 * returned either way.
	 */
	public final int selectRow( final int row ) {
		if( row >= 0 && row < this.rowCount ) {
			this.selectedRow = row;
		}
		return this.selectedRow;
	}

	/**
	 * Returns the first column whose right edge goes past width, so the last visible column may be
	 * only partly shown; e.g. widths 30,30,30 with padding 4 in width 70 give right edges 34, 68
	 * and 102, so 2 is returned.
	 */
	public final int lastColumnAt( final int first, final int width ) {
		int right = 0;
		for( int i = first; i < this.columnCount; ++i ) {
			if( width < ( right += this.columnWidths[ i ] + this.cellPadding ) ) {
				return i;
			}
		}
		return this.columnCount - 1;
	}

	/**
	 * Same rule as lastColumnAt, applied to line heights plus spacing, so the bottom row may be
	 * clipped.
	 */
	public final int lastRowAt( final int first, final int height ) {
		int bottom = 0;
		for( int i = first; i < this.rowCount; ++i ) {
			if( height < ( bottom += this.rowFonts[ i ].lineHeight + this.cellSpacing ) ) {
				return i;
			}
		}
		return this.rowCount - 1;
	}

	public final void paint( final Canvas2 canvas ) {
		// Drawing uses the body's local coordinates and undoes the translation at the end, so
		// every rectangle here is relative to the body.
		canvas.translate( this.getX(), this.getY() );
		canvas.pushClipState();
		if( canvas.isVisible( this.viewRect ) ) {
			this.fillRectColor( canvas, this.viewRect, 0 );
			if( ( this.flags & 0x2 ) != 0x0 ) {
				this.scratchRect.x = 0;
				this.scratchRect.y = 0;
				this.scratchRect.width = this.contentWidth;
				if( this.hasHeader ) {
					this.scratchRect.y += this.getRowFont( this.rowCount ).lineHeight + this.cellSpacing;
				}
				// Stripes follow the absolute row index, so odd rows keep their color as the grid
				// scrolls.
				for( int i = this.firstRow; i <= this.lastRow; ++i ) {
					this.scratchRect.height = this.getRowFont( i ).lineHeight + this.cellSpacing;
					if( ( i & 0x1 ) != 0x0 ) {
						this.fillRectColor( canvas, this.scratchRect, 8 );
					}
					this.scratchRect.y += this.scratchRect.height;
				}
			}
			if( ( this.flags & 0x4 ) != 0x0 ) {
				this.scratchRect.x = 0;
				this.scratchRect.y = 0;
				this.scratchRect.height = this.contentHeight;
				for( int j = this.firstColumn; j <= this.lastColumn; ++j ) {
					this.scratchRect.width = this.columnWidths[ j ] + this.cellPadding;
					if( ( j & 0x1 ) != 0x0 ) {
						this.fillRectColor( canvas, this.scratchRect, 9 );
					}
					this.scratchRect.x += this.scratchRect.width;
				}
			}
			if( ( ( this.flags & 0x1 ) != 0x0 || ( this.flags & 0x40 ) != 0x0 ) && this.selectedRow >= this.firstRow && this.selectedRow <= this.lastRow ) {
				this.scratchRect.x = 1;
				this.scratchRect.y = 0;
				this.scratchRect.width = this.contentWidth - 2;
				if( this.hasHeader ) {
					this.scratchRect.y += this.getRowFont( this.rowCount ).lineHeight + this.cellSpacing;
				}
				// The highlight's offset is the first visible row's height times the number of
				// rows down, so it lines up only when the rows in between share that height.
				this.scratchRect.height = this.getRowFont( this.firstRow ).lineHeight + this.cellSpacing;
				this.scratchRect.y += this.scratchRect.height * ( this.selectedRow - this.firstRow );
				if( ( this.flags & 0x1 ) != 0x0 ) {
					this.fillRectColor( canvas, this.scratchRect, 6 );
				}
				this.drawRectFrame( canvas, this.scratchRect, 7 );
			}
			int columnX = 0;
			for( int k = this.firstColumn; k <= this.lastColumn; ++k ) {
				int rowY = 0;
				if( this.hasHeader ) {
					final BitmapFont headerFont = this.getRowFont( this.rowCount );
					final String text;
					if( ( text = this.cellTexts[ this.rowCount ][ k ] ) != null ) {
						final int textWidth = headerFont.measureText( text );
						final int textY = this.cellSpacing >> 1;
						int textX = 0;
						// -1 is left aligned and 1 right aligned, and any other value centers;
						// e.g. at columnX 0 with padding 6, width 40 and text width 20, the text
						// starts at 3, 23 or (6+40-20)>>1 = 13.
						switch( this.cellAlignments[ this.rowCount ][ k ] ) {
							case -1:
								textX = columnX + ( this.cellPadding >> 1 );
								break;
							case 1:
								textX = columnX + ( this.cellPadding >> 1 ) + this.columnWidths[ k ] - textWidth;
								break;
							default:
								textX = columnX + ( this.cellPadding + this.columnWidths[ k ] - textWidth >> 1 );
								break;
						}
						headerFont.drawText( canvas, text, textX, textY );
					}
					// The header's height is added even when its cell is empty, so data rows start
					// at the same y in every column.
					rowY += headerFont.lineHeight + this.cellSpacing;
				}
				for( int l = this.firstRow; l <= this.lastRow; ++l ) {
					final BitmapFont font = this.rowFonts[ l ];
					final String text;
					if( ( text = this.cellTexts[ l ][ k ] ) != null ) {
						final int textWidth = font.measureText( text );
						final int textY = rowY + ( this.cellSpacing >> 1 );
						int textX = 0;
						switch( this.cellAlignments[ l ][ k ] ) {
							case -1:
								textX = columnX + ( this.cellPadding >> 1 );
								break;
							case 1:
								textX = columnX + ( this.cellPadding >> 1 ) + this.columnWidths[ k ] - textWidth;
								break;
							default:
								textX = columnX + ( this.cellPadding + this.columnWidths[ k ] - textWidth >> 1 );
								break;
						}
						font.drawText( canvas, text, textX, textY );
					}
					rowY += font.lineHeight + this.cellSpacing;
				}
				columnX += this.columnWidths[ k ] + this.cellPadding;
			}
			this.drawRectFrame( canvas, this.viewRect, 1 );
		}
		canvas.popClip();
		// The bars are drawn after the grid's clip is popped, since they lie outside viewRect.
		if( ( this.flags & 0x8 ) != 0x0 && ( this.flags & 0x20 ) == 0x0 ) {
			canvas.pushClipState();
			if( canvas.isVisible( this.hScrollRect ) ) {
				this.fillRectColor( canvas, this.hScrollRect, 4 );
				canvas.drawImage( this.leftIcon, this.hScrollRect.x + 1, this.hScrollRect.y + 1 );
				canvas.drawImage( this.rightIcon, this.hScrollRect.x + this.hScrollRect.width - ( this.rightIcon.getWidth() + 1 ), this.hScrollRect.y + 1 );
				// The thumb begins after the 9-pixel left arrow cell and is offset by hThumbOffset
				// from scrollTo.
				this.scratchRect.set( this.hScrollRect.x + 9 + this.hThumbOffset, this.hScrollRect.y, this.hThumbLength, 9 );
				this.fillRectColor( canvas, this.scratchRect, 5 );
				this.drawRectFrame( canvas, this.hScrollRect, 3 );
			}
			canvas.popClip();
		}
		if( ( this.flags & 0x10 ) != 0x0 && ( this.flags & 0x20 ) == 0x0 ) {
			canvas.pushClipState();
			if( canvas.isVisible( this.vScrollRect ) ) {
				this.fillRectColor( canvas, this.vScrollRect, 4 );
				canvas.drawImage( this.upIcon, this.vScrollRect.x + 1, this.vScrollRect.y + 1 );
				canvas.drawImage( this.downIcon, this.vScrollRect.x + 1, this.vScrollRect.y + this.vScrollRect.height - ( this.downIcon.getHeight() + 1 ) );
				this.scratchRect.set( this.vScrollRect.x, this.vScrollRect.y + 9 + this.vThumbOffset, 9, this.vThumbLength );
				this.fillRectColor( canvas, this.scratchRect, 5 );
				this.drawRectFrame( canvas, this.vScrollRect, 3 );
			}
			canvas.popClip();
		}
		canvas.translate( -this.getX(), -this.getY() );
	}

	@Override
	public final void onActivate() throws IOException {
		// The arrow images must be loaded before paint runs with a bar visible, since paint draws
		// them without a null check.
		this.upIcon = super.owner.getImage( 309, 16 );
		this.downIcon = super.owner.getImage( 309, 17 );
		this.leftIcon = super.owner.getImage( 309, 18 );
		this.rightIcon = super.owner.getImage( 309, 19 );
	}

	@Override
	public final void onDeactivate() {
		this.upIcon = null;
		this.downIcon = null;
		this.leftIcon = null;
		this.rightIcon = null;
		// Also drops the grid data, so on the next activation allocate has to run again before the
		// grid is laid out or painted.
		this.releaseData();
	}

	public final void fillRectColor( final Canvas2 canvas, final Rect rect, final int colorIndex ) {
		canvas.fillRect( rect, this.colors[ colorIndex ] );
	}

	public final void drawRectFrame( final Canvas2 canvas, final Rect rect, final int colorIndex ) {
		canvas.drawRectOutline( rect, this.colors[ colorIndex ] );
	}

	/**
	 * Starts every cell with no text and alignment 0, so each cell is centered until
	 * setCellAlignment changes it.
	 */
	private void initRow( final int row, final int color, final int columns ) throws IOException {
		this.rowColors[ row ] = color;
		this.cellTexts[ row ] = new String[ columns ];
		this.cellAlignments[ row ] = new int[ columns ];
		for( int i = 0; i < columns; ++i ) {
			this.cellTexts[ row ][ i ] = null;
			this.cellAlignments[ row ][ i ] = 0;
		}
	}

	/**
	 * The checks only print a message, so a bad index still throws when the array is indexed.
	 */
	public final void setCellText( final int row, final int column, final String text ) throws IOException {
		if( row < 0 ) {
			System.out.println( "VASSERT failed ::iRow >= 0" );
		}
		if( row >= ( this.hasHeader ? ( this.rowCount + 1 ) : this.rowCount ) ) {
			System.out.println( "VASSERT failed ::iRow < ((m_bHeader)? m_iNumRows + 1 : m_iNumRows)" );
		}
		if( column < 0 ) {
			System.out.println( "VASSERT failed ::iColumn >= 0" );
		}
		if( column >= this.columnCount ) {
			System.out.println( "VASSERT failed ::iColumn < m_iNumColumns" );
		}
		// Empty or null text is stored as null, so the cell counts as empty for measuring and
		// drawing.
		this.cellTexts[ row ][ column ] = null;
		if( text != null && text.length() > 0 ) {
			this.cellTexts[ row ][ column ] = new String( text );
		}
	}

	/**
	 * Looks the text up by id and stores it through setCellText, with the same empty-string rule.
	 */
	public final void setCellTextId( final int row, final int column, final int textId ) throws IOException {
		this.setCellText( row, column, BaseCanvas.getString( textId ) );
	}

	public final String getCellText( final int row, final int column ) {
		if( row < 0 ) {
			System.out.println( "VASSERT failed ::iRow >= 0" );
		}
		if( row >= ( this.hasHeader ? ( this.rowCount + 1 ) : this.rowCount ) ) {
			System.out.println( "VASSERT failed ::iRow < ((m_bHeader)? m_iNumRows + 1 : m_iNumRows)" );
		}
		if( column < 0 ) {
			System.out.println( "VASSERT failed ::iColumn >= 0" );
		}
		if( column >= this.columnCount ) {
			System.out.println( "VASSERT failed ::iColumn < m_iNumColumns" );
		}
		return this.cellTexts[ row ][ column ];
	}

	public final void setCellAlignment( final int row, final int column, final int alignment ) {
		if( row < 0 ) {
			System.out.println( "VASSERT failed ::iRow >= 0" );
		}
		if( row >= ( this.hasHeader ? ( this.rowCount + 1 ) : this.rowCount ) ) {
			System.out.println( "VASSERT failed ::iRow < ((m_bHeader)? m_iNumRows + 1 : m_iNumRows)" );
		}
		if( column < 0 ) {
			System.out.println( "VASSERT failed ::iColumn >= 0" );
		}
		if( column >= this.columnCount ) {
			System.out.println( "VASSERT failed ::iColumn < m_iNumColumns" );
		}
		this.cellAlignments[ row ][ column ] = alignment;
	}

	/**
	 * Row rowCount is the header when there is one; an unset entry returns null, which layout and
	 * paint then dereference.
	 */
	public final BitmapFont getRowFont( final int row ) {
		if( row < 0 ) {
			System.out.println( "VASSERT failed ::iRow >= 0" );
		}
		if( row >= ( this.hasHeader ? ( this.rowCount + 1 ) : this.rowCount ) ) {
			System.out.println( "VASSERT failed ::iRow < ((m_bHeader)? m_iNumRows + 1 : m_iNumRows)" );
		}
		return this.rowFonts[ row ];
	}

	public final void setRowFont( final int row, final BitmapFont font ) {
		if( row < 0 ) {
			System.out.println( "VASSERT failed ::iRow >= 0" );
		}
		if( row >= ( this.hasHeader ? ( this.rowCount + 1 ) : this.rowCount ) ) {
			System.out.println( "VASSERT failed ::iRow < ((m_bHeader)? m_iNumRows + 1 : m_iNumRows)" );
		}
		this.rowFonts[ row ] = font;
	}

	/**
	 * set true sets the bits in flag, false clears them. Other bits of the cell are left unchanged.
	 */
	public final void setCellFlag( final int row, final int column, final byte flag, final boolean set ) {
		if( row < 0 ) {
			System.out.println( "VASSERT failed ::iRow >= 0" );
		}
		if( row >= ( this.hasHeader ? ( this.rowCount + 1 ) : this.rowCount ) ) {
			System.out.println( "VASSERT failed ::iRow < ((m_bHeader) ? m_iNumRows + 1 : m_iNumRows)" );
		}
		if( column < 0 ) {
			System.out.println( "VASSERT failed ::iColumn >= 0" );
		}
		if( column >= this.columnCount ) {
			System.out.println( "VASSERT failed ::iColumn < m_iNumColumns" );
		}
		if( set ) {
			this.cellFlags[ row ][ column ] |= flag;
		} else {
			this.cellFlags[ row ][ column ] &= (byte)~flag;
		}
	}
}
