package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Spacing extends Body
{
	private BitmapFont[] rows;
	private int[] rowColors;
	private String[][] cellTexts;
	private int[][] cellAlignments;

	private byte[][] cellFlags;

	/**
	 * Color slots used here: 0 view fill, 1 view frame, 2 default row color, 3 scroll bar frame, 4
	 * scroll bar fill, 5 thumb, 6 selection fill, 7 selection frame, 8 odd-row stripe, 9
	 * odd-column stripe.
	 */
	public int[] colors;
	/**
	 * Bits: 0x1 fill the selected row, 0x40 frame it only, 0x2 stripe rows, 0x4 stripe columns,
	 * 0x8/0x10 horizontal/vertical scrolling needed, 0x20 hide scroll bars and reserve no room for
	 * them.
	 */
	public int flags2;
	public int columnCount;
	public int rowCount;
	public int cellPadding;
	public int cellSpacing;
	public int contentWidth;
	public int contentHeight;
	public int[] columnWidths;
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

	public Spacing( final BaseCanvas v ) {
		super( v );
		this.colors = new int[ 10 ];
		this.viewRect = new Rect();
		this.hScrollRect = new Rect();
		this.vScrollRect = new Rect();
		this.scratchRect = new Rect();
	}

	/**
	 * Rows 0..numRows-1 hold data and index numRows holds the header, so text, alignment and font
	 * arrays get one extra slot when header is true. Every row starts with colors[2] as its color,
	 * so setColor(2, ...) must come before this call.
	 */
	public final void allocate( final int numColumns, final int numRows, final int cellPadding, final int cellSpacing, final boolean header ) throws IOException {
		this.columnCount = numColumns;
		this.rowCount = numRows;
		this.selectedRow = 0;
		this.cellPadding = cellPadding;
		this.cellSpacing = cellSpacing;
		this.hasHeader = header;
		final int totalRows = numRows + (header ? 1 : 0);
		this.rows = new BitmapFont[ totalRows ];
		this.rowColors = new int[ totalRows ];
		this.cellTexts = new String[ totalRows ] [ ];
		this.cellAlignments = new int[ totalRows ] [ ];
		this.columnWidths = new int[ numColumns ];
		this.cellFlags = new byte[ numRows ] [ numColumns ];
		for( int i = 0; i < totalRows; ++i ) {
			this.initRow( i, this.colors[ 2 ], numColumns );
		}
	}

	public final void releaseData() {
		this.rows = null;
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
	 * view. Fonts must be set for all rows first, because getRow is dereferenced for each one.
	 */
	public final void layout( final boolean shrinkToWidth, final boolean shrinkToHeight, final boolean flag ) {
		this.contentWidth = 0;
		this.contentHeight = 0;
		for( int i = 0; i < this.columnCount; ++i ) {
			this.columnWidths[ i ] = 0;
		}
		int n = 0;
		if( this.hasHeader ) {
			final BitmapFont headerFont = this.getRow( this.rowCount );
			n = headerFont.lineHeight + this.cellSpacing;
			for( int j = 0; j < this.columnCount; ++j ) {
				final String s;
				if( ( s = this.cellTexts[ this.rowCount ][ j ] ) != null ) {
					final int measureText;
					if( ( measureText = headerFont.measureText( s ) ) > this.columnWidths[ j ] ) {
						this.columnWidths[ j ] = measureText;
					}
				}
			}
		}
		for( int k = 0; k < this.rowCount; ++k ) {
			final BitmapFont row = this.getRow( k );
			for( int l = 0; l < this.columnCount; ++l ) {
				final String s2;
				if( ( s2 = this.cellTexts[ k ][ l ] ) != null ) {
					final int measureText2;
					if( ( measureText2 = row.measureText( s2 ) ) > this.columnWidths[ l ] ) {
						this.columnWidths[ l ] = measureText2;
					}
				}
			}
			this.contentHeight += row.lineHeight + this.cellSpacing;
		}
		for( int n2 = 0; n2 < this.columnCount; ++n2 ) {
			this.contentWidth += this.columnWidths[ n2 ] + this.cellPadding;
		}
		// The header height is added last, so contentHeight covers the header plus all data rows.
		this.contentHeight += n;
		this.viewRect.set( 0, 0, this.contentWidth, this.contentHeight );
		if( this.contentWidth > this.getContentX() ) {
			this.viewRect.width = this.getContentX();
			this.flags2 |= 0x8;
		}
		if( this.contentHeight > this.getContentY() ) {
			this.viewRect.height = this.getContentY();
			this.flags2 |= 0x10;
		}
		// When both bars show, each takes 9 px from the other axis so they sit side by side
		// without overlapping.
		if( ( this.flags2 & 0x8 ) != 0x0 && ( this.flags2 & 0x20 ) == 0x0 && ( this.flags2 & 0x10 ) != 0x0 ) {
			final Rect viewRect = this.viewRect;
			viewRect.width -= 9;
		}
		if( ( this.flags2 & 0x10 ) != 0x0 && ( this.flags2 & 0x20 ) == 0x0 && ( this.flags2 & 0x8 ) != 0x0 ) {
			final Rect viewRect2 = this.viewRect;
			viewRect2.height -= 9;
		}
		if( ( this.flags2 & 0x8 ) != 0x0 ) {
			// The track loses 18 px for the two 9 px arrow buttons. For example, a width of 100
			// over content 200 gives a thumb of 100*82/200 = 41.
			final int n3 = this.viewRect.width - 18;
			this.hThumbLength = this.viewRect.width * n3 / this.contentWidth;
			this.hThumbOffset = 0;
			this.hScrollRect.set( 0, this.viewRect.height, this.viewRect.width, 9 );
		}
		if( ( this.flags2 & 0x10 ) != 0x0 ) {
			final int n4 = this.viewRect.height - 18;
			this.vThumbLength = this.viewRect.height * n4 / this.contentHeight;
			this.vThumbOffset = 0;
			this.vScrollRect.set( this.viewRect.width, 0, 9, this.viewRect.height );
		}
		if( shrinkToWidth || shrinkToHeight ) {
			// Adds the bar thickness back so the widget size includes its visible scroll bars.
			this.scratchRect.set( this.viewRect );
			if( ( this.flags2 & 0x8 ) != 0x0 && ( this.flags2 & 0x20 ) == 0x0 ) {
				final Rect scratchRect = this.scratchRect;
				scratchRect.height += 9;
			}
			if( ( this.flags2 & 0x10 ) != 0x0 && ( this.flags2 & 0x20 ) == 0x0 ) {
				final Rect scratchRect2 = this.scratchRect;
				scratchRect2.width += 9;
			}
			final int contentX = this.getContentX();
			final int contentY = this.getContentY();
			// An axis not asked to shrink always takes the full available size. A shrinking axis
			// keeps its needed size, capped at what is available.
			if( !shrinkToWidth || this.scratchRect.width > contentX ) {
				this.scratchRect.width = contentX;
			}
			if( !shrinkToHeight || this.scratchRect.height > contentY ) {
				this.scratchRect.height = contentY;
			}
			super.setSize( this.scratchRect.width, this.scratchRect.height );
		}
		if( flag ) {
			this.firstColumn = 0;
			this.firstRow = 0;
			this.lastColumn = 0;
			this.lastRow = 0;
		}
		// Re-clamps the position and recomputes the last visible column/row and thumb offsets for
		// the new sizes.
		this.scrollBy( 0, 0 );
	}

	public final int getHeaderRow() {
		return this.hasHeader ? this.rowCount : -1;
	}

	public final void setColor( final int type, final int color ) {
		// These checks only print. An index outside 0..9 still throws
		// ArrayIndexOutOfBoundsException on the assignment.
		if( type < 0 ) {
			System.out.println( "VASSERT failed ::eColorType >= 0" );
		}
		if( type >= 10 ) {
			System.out.println( "VASSERT failed ::eColorType < kColorType_Count" );
		}
		this.colors[ type ] = color;
	}

	public final void setFlags( final int n ) {
		this.flags2 |= n;
	}

	public final void clearFlags( final int n ) {
		this.flags2 &= ~n;
	}

	public final void scrollTo( final int firstColumn, final int firstRow ) {
		int n;
		if( !this.hasHeader ) {
			n = 0;
		} else {
			final BitmapFont row;
			n = ( row = this.getRow( this.rowCount ) ).lineHeight + this.cellSpacing;
		}
		// The max keeps the index at 0 when the count is 0 and the upper bound becomes -1.
		this.firstColumn = Math.max( BaseCanvas.clamp( firstColumn, 0, this.columnCount - 1 ), 0 );
		this.firstRow = Math.max( BaseCanvas.clamp( firstRow, 0, this.rowCount - 1 ), 0 );
		// step the first visible column/row back while the previous one still fits in the view
		while( true ) {
			this.lastColumn = this.lastColumnAt( this.firstColumn, this.viewRect.width );
			this.lastRow = this.lastRowAt( this.firstRow, this.viewRect.height - n );
			if( this.firstColumn > 0 ) {
				int n2 = 0;
				for( int i = 0; i <= this.lastColumn - this.firstColumn; ++i ) {
					n2 += this.columnWidths[ this.firstColumn + i ] + this.cellPadding;
				}
				// The previous column only needs half its padding to fit, so a column can come
				// back into view with a slightly trimmed edge.
				if( n2 + ( this.columnWidths[ this.firstColumn - 1 ] + ( this.cellPadding >> 1 ) ) <= this.viewRect.width ) {
					--this.firstColumn;
					continue;
				}
			}
			if( this.firstRow <= 0 ) {
				break;
			}
			int n3 = 0;
			for( int j = 0; j <= this.lastRow - this.firstRow; ++j ) {
				n3 += this.rows[ this.firstRow + j ].lineHeight + this.cellSpacing;
			}
			if( n3 + ( this.rows[ this.firstRow - 1 ].lineHeight + this.cellSpacing ) > this.viewRect.height - n ) {
				break;
			}
			--this.firstRow;
		}
		if( ( this.flags2 & 0x8 ) != 0x0 ) {
			final int n4;
			// Number of columns hidden at full scroll. For example, 10 columns with 4 visible
			// gives 6, and firstColumn 6 puts the thumb at the end of the track.
			if( ( n4 = this.columnCount - ( this.lastColumn - this.firstColumn + 1 ) ) != 0 ) {
				this.hThumbOffset = this.firstColumn * ( this.viewRect.width - this.hThumbLength - 18 ) / n4;
			} else {
				this.hThumbOffset = 0;
			}
		}
		if( ( this.flags2 & 0x10 ) != 0x0 ) {
			final int n5;
			if( ( n5 = this.rowCount - ( this.lastRow - this.firstRow + 1 ) ) != 0 ) {
				this.vThumbOffset = this.firstRow * ( this.viewRect.height - this.vThumbLength - 18 ) / n5;
			} else {
				this.vThumbOffset = 0;
			}
		}
		// Cells flagged 0x1 drop their text once they leave the visible range, so the caller must
		// set it again when they scroll back in.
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

	public final void scrollBy( final int n, final int n2 ) {
		this.scrollTo( this.firstColumn + n, this.firstRow + n2 );
	}

	/**
	 * An out-of-range index leaves the selection as it is. The current selection is returned in
	 * either case.
	 */
	public final int selectRow( final int n ) {
		if( n >= 0 && n < this.rowCount ) {
			this.selectedRow = n;
		}
		return this.selectedRow;
	}

	/**
	 * Returns the first column whose right edge passes the width, so a partly visible column
	 * counts as visible. For example, widths 30 and padding 4 in width 70 give edges 34, 68, 102,
	 * so n+2 is returned.
	 */
	public final int lastColumnAt( final int n, final int n2 ) {
		int n3 = 0;
		for( int i = n; i < this.columnCount; ++i ) {
			if( n2 < ( n3 += this.columnWidths[ i ] + this.cellPadding ) ) {
				return i;
			}
		}
		return this.columnCount - 1;
	}

	public final int lastRowAt( final int n, final int n2 ) {
		int n3 = 0;
		for( int i = n; i < this.rowCount; ++i ) {
			if( n2 < ( n3 += this.rows[ i ].lineHeight + this.cellSpacing ) ) {
				return i;
			}
		}
		return this.rowCount - 1;
	}

	public final void paint( final Canvas2 v ) {
		// Everything below is drawn relative to the widget origin. The matching translate at the
		// end undoes this.
		v.translate( this.getX(), this.getY() );
		v.pushClipState();
		if( v.isVisible( this.viewRect ) ) {
			this.fillRectColor( v, this.viewRect, 0 );
			if( ( this.flags2 & 0x2 ) != 0x0 ) {
				this.scratchRect.x = 0;
				this.scratchRect.y = 0;
				this.scratchRect.width = this.contentWidth;
				if( this.hasHeader ) {
					final Rect scratchRect = this.scratchRect;
					scratchRect.y += this.getRow( this.rowCount ).lineHeight + this.cellSpacing;
				}
				// Stripe parity uses the absolute row index, so the stripes stay put on their rows
				// while scrolling.
				for( int i = this.firstRow; i <= this.lastRow; ++i ) {
					this.scratchRect.height = this.getRow( i ).lineHeight + this.cellSpacing;
					if( ( i & 0x1 ) != 0x0 ) {
						this.fillRectColor( v, this.scratchRect, 8 );
					}
					final Rect scratchRect2 = this.scratchRect;
					scratchRect2.y += this.scratchRect.height;
				}
			}
			if( ( this.flags2 & 0x4 ) != 0x0 ) {
				this.scratchRect.x = 0;
				this.scratchRect.y = 0;
				this.scratchRect.height = this.contentHeight;
				for( int j = this.firstColumn; j <= this.lastColumn; ++j ) {
					this.scratchRect.width = this.columnWidths[ j ] + this.cellPadding;
					if( ( j & 0x1 ) != 0x0 ) {
						this.fillRectColor( v, this.scratchRect, 9 );
					}
					final Rect scratchRect3 = this.scratchRect;
					scratchRect3.x += this.scratchRect.width;
				}
			}
			if( ( ( this.flags2 & 0x1 ) != 0x0 || ( this.flags2 & 0x40 ) != 0x0 ) && this.selectedRow >= this.firstRow && this.selectedRow <= this.lastRow ) {
				this.scratchRect.x = 1;
				this.scratchRect.y = 0;
				this.scratchRect.width = this.contentWidth - 2;
				if( this.hasHeader ) {
					final Rect scratchRect4 = this.scratchRect;
					scratchRect4.y += this.getRow( this.rowCount ).lineHeight + this.cellSpacing;
				}
				this.scratchRect.height = this.getRow( this.firstRow ).lineHeight + this.cellSpacing;
				final Rect scratchRect5 = this.scratchRect;
				// This offset uses the height of firstRow for every row between firstRow and the
				// selection.
				scratchRect5.y += this.scratchRect.height * ( this.selectedRow - this.firstRow );
				if( ( this.flags2 & 0x1 ) != 0x0 ) {
					this.fillRectColor( v, this.scratchRect, 6 );
				}
				this.drawRectFrame( v, this.scratchRect, 7 );
			}
			int n = 0;
			// Scrolling drops whole columns and rows. firstColumn is always drawn at x 0, with no
			// pixel offset.
			for( int k = this.firstColumn; k <= this.lastColumn; ++k ) {
				int n2 = 0;
				if( this.hasHeader ) {
					final BitmapFont row = this.getRow( this.rowCount );
					final String s;
					if( ( s = this.cellTexts[ this.rowCount ][ k ] ) != null ) {
						final int measureText = row.measureText( s );
						final int n3 = this.cellSpacing >> 1;
						int n4 = 0;
						// Alignment -1 is left, 1 is right, and anything else centers. For
						// example, padding 4, column width 40 and text width 20 center at x 12.
						switch( this.cellAlignments[ this.rowCount ][ k ] ) {
							case -1:
								n4 = n + ( this.cellPadding >> 1 );
								break;
							case 1:
								n4 = n + ( this.cellPadding >> 1 ) + this.columnWidths[ k ] - measureText;
								break;
							default:
								n4 = n + ( this.cellPadding + this.columnWidths[ k ] - measureText >> 1 );
								break;
						}
						row.drawText( v, s, n4, n3 );
					}
					n2 += row.lineHeight + this.cellSpacing;
				}
				for( int l = this.firstRow; l <= this.lastRow; ++l ) {
					final BitmapFont bitmapFont = this.rows[ l ];
					final String s2;
					if( ( s2 = this.cellTexts[ l ][ k ] ) != null ) {
						final int measureText2 = bitmapFont.measureText( s2 );
						// Text is pushed down by half the spacing, so the gap is split above and
						// below each line.
						final int n5 = n2 + ( this.cellSpacing >> 1 );
						int n6 = 0;
						switch( this.cellAlignments[ l ][ k ] ) {
							case -1:
								n6 = n + ( this.cellPadding >> 1 );
								break;
							case 1:
								n6 = n + ( this.cellPadding >> 1 ) + this.columnWidths[ k ] - measureText2;
								break;
							default:
								n6 = n + ( this.cellPadding + this.columnWidths[ k ] - measureText2 >> 1 );
								break;
						}
						bitmapFont.drawText( v, s2, n6, n5 );
					}
					n2 += bitmapFont.lineHeight + this.cellSpacing;
				}
				n += this.columnWidths[ k ] + this.cellPadding;
			}
			this.drawRectFrame( v, this.viewRect, 1 );
		}
		v.popClip();
		if( ( this.flags2 & 0x8 ) != 0x0 && ( this.flags2 & 0x20 ) == 0x0 ) {
			v.pushClipState();
			if( v.isVisible( this.hScrollRect ) ) {
				this.fillRectColor( v, this.hScrollRect, 4 );
				v.drawImage( this.leftIcon, this.hScrollRect.x + 1, this.hScrollRect.y + 1 );
				v.drawImage( this.rightIcon, this.hScrollRect.x + this.hScrollRect.width - ( this.rightIcon.getWidth() + 1 ), this.hScrollRect.y + 1 );
				// The thumb starts after the 9 px left arrow area and moves within the track by
				// hThumbOffset.
				this.scratchRect.set( this.hScrollRect.x + 9 + this.hThumbOffset, this.hScrollRect.y, this.hThumbLength, 9 );
				this.fillRectColor( v, this.scratchRect, 5 );
				this.drawRectFrame( v, this.hScrollRect, 3 );
			}
			v.popClip();
		}
		if( ( this.flags2 & 0x10 ) != 0x0 && ( this.flags2 & 0x20 ) == 0x0 ) {
			v.pushClipState();
			if( v.isVisible( this.vScrollRect ) ) {
				this.fillRectColor( v, this.vScrollRect, 4 );
				v.drawImage( this.upIcon, this.vScrollRect.x + 1, this.vScrollRect.y + 1 );
				v.drawImage( this.downIcon, this.vScrollRect.x + 1, this.vScrollRect.y + this.vScrollRect.height - ( this.downIcon.getHeight() + 1 ) );
				this.scratchRect.set( this.vScrollRect.x, this.vScrollRect.y + 9 + this.vThumbOffset, 9, this.vThumbLength );
				this.fillRectColor( v, this.scratchRect, 5 );
				this.drawRectFrame( v, this.vScrollRect, 3 );
			}
			v.popClip();
		}
		v.translate( -this.getX(), -this.getY() );
	}

	@Override
	public final void onActivate() throws IOException {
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
		this.releaseData();
	}

	public final void fillRectColor( final Canvas2 v, final Rect rect, final int n ) {
		v.fillRect( rect, this.colors[ n ] );
	}

	public final void drawRectFrame( final Canvas2 v, final Rect rect, final int n ) {
		v.drawRectOutline( rect, this.colors[ n ] );
	}

	private void initRow( final int n, final int n2, final int n3 ) throws IOException {
		this.rowColors[ n ] = n2;
		this.cellTexts[ n ] = new String[ n3 ];
		this.cellAlignments[ n ] = new int[ n3 ];
		for( int i = 0; i < n3; ++i ) {
			this.cellTexts[ n ][ i ] = null;
			this.cellAlignments[ n ][ i ] = 0;
		}
	}

	public final void setCellText( final int n, final int n2, final String s ) throws IOException {
		if( n < 0 ) {
			System.out.println( "VASSERT failed ::iRow >= 0" );
		}
		if( n >= ( this.hasHeader ? ( this.rowCount + 1 ) : this.rowCount ) ) {
			System.out.println( "VASSERT failed ::iRow < ((m_bHeader)? m_iNumRows + 1 : m_iNumRows)" );
		}
		if( n2 < 0 ) {
			System.out.println( "VASSERT failed ::iColumn >= 0" );
		}
		if( n2 >= this.columnCount ) {
			System.out.println( "VASSERT failed ::iColumn < m_iNumColumns" );
		}
		// Null and empty strings are both stored as null, so getCellText cannot tell them apart.
		this.cellTexts[ n ][ n2 ] = null;
		int length;
		if( s != null && ( length = s.length() ) > 0 ) {
			this.cellTexts[ n ][ n2 ] = new String( s );
		}
	}

	public final void setCellInt( final int n, final int n2, final int n3 ) throws IOException {
		this.setCellText( n, n2, BaseCanvas.getString( n3 ) );
	}

	public final String getCellText( final int n, final int n2 ) {
		if( n < 0 ) {
			System.out.println( "VASSERT failed ::iRow >= 0" );
		}
		if( n >= ( this.hasHeader ? ( this.rowCount + 1 ) : this.rowCount ) ) {
			System.out.println( "VASSERT failed ::iRow < ((m_bHeader)? m_iNumRows + 1 : m_iNumRows)" );
		}
		if( n2 < 0 ) {
			System.out.println( "VASSERT failed ::iColumn >= 0" );
		}
		if( n2 >= this.columnCount ) {
			System.out.println( "VASSERT failed ::iColumn < m_iNumColumns" );
		}
		return this.cellTexts[ n ][ n2 ];
	}

	public final void setCellAlignment( final int n, final int n2, final int n3 ) {
		if( n < 0 ) {
			System.out.println( "VASSERT failed ::iRow >= 0" );
		}
		if( n >= ( this.hasHeader ? ( this.rowCount + 1 ) : this.rowCount ) ) {
			System.out.println( "VASSERT failed ::iRow < ((m_bHeader)? m_iNumRows + 1 : m_iNumRows)" );
		}
		if( n2 < 0 ) {
			System.out.println( "VASSERT failed ::iColumn >= 0" );
		}
		if( n2 >= this.columnCount ) {
			System.out.println( "VASSERT failed ::iColumn < m_iNumColumns" );
		}
		this.cellAlignments[ n ][ n2 ] = n3;
	}

	public final BitmapFont getRow( final int n ) {
		if( n < 0 ) {
			System.out.println( "VASSERT failed ::iRow >= 0" );
		}
		if( n >= ( this.hasHeader ? ( this.rowCount + 1 ) : this.rowCount ) ) {
			System.out.println( "VASSERT failed ::iRow < ((m_bHeader)? m_iNumRows + 1 : m_iNumRows)" );
		}
		return this.rows[ n ];
	}

	public final void setRow( final int n, final BitmapFont listItemFont ) {
		if( n < 0 ) {
			System.out.println( "VASSERT failed ::iRow >= 0" );
		}
		if( n >= ( this.hasHeader ? ( this.rowCount + 1 ) : this.rowCount ) ) {
			System.out.println( "VASSERT failed ::iRow < ((m_bHeader)? m_iNumRows + 1 : m_iNumRows)" );
		}
		this.rows[ n ] = listItemFont;
	}

	/**
	 * b2 true sets the bits in b, false clears them. Other bits of the cell are left unchanged.
	 */
	public final void setCellFlag( final int n, final int n2, final byte b, final boolean b2 ) {
		if( n < 0 ) {
			System.out.println( "VASSERT failed ::iRow >= 0" );
		}
		if( n >= ( this.hasHeader ? ( this.rowCount + 1 ) : this.rowCount ) ) {
			System.out.println( "VASSERT failed ::iRow < ((m_bHeader) ? m_iNumRows + 1 : m_iNumRows)" );
		}
		if( n2 < 0 ) {
			System.out.println( "VASSERT failed ::iColumn >= 0" );
		}
		if( n2 >= this.columnCount ) {
			System.out.println( "VASSERT failed ::iColumn < m_iNumColumns" );
		}
		if( b2 ) {
			final byte[] array = this.cellFlags[ n ];
			final int n3 = n2;
			array[ n3 ] |= b;
		} else {
			final byte[] array2 = this.cellFlags[ n ];
			final int n4 = n2;
			array2[ n4 ] &= (byte)~b;
		}
	}
}
