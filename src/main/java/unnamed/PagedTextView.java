package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public final class PagedTextView extends Container {
	private BitmapFont font;
	private Rect track = new Rect();
	private Rect thumb = new Rect();

	private String text;
	private int[] lineOffsets = new int[200];

	private int thumbColor;
	private int trackColor;

	private int firstLine, lineCount, linesPerPage;
	private int lineHeight, lineWidth, textLength, drawLimit;

	private int imageFile;
	private int imageIndex;
	private int maskIndex;
	private int maskFile;

	private int wrapFlags;
	private int fitFlags;

	private int resizeFeature_shiftContent;
	private int resizeFeature_fitToContent;

	private int styleAlignment;
	private int metricsIndex;
	private int metricsFile;

	private int labelResId;
	private int labelBottomPadding;

	private int savedLabelResId;


	public PagedTextView(BaseCanvas app) {
		super(app, Container.SINGLE);
		
		classId = 4;
	}

public final void readExtra(DataInputStream d) throws IOException {
		super.readHeader(d);
		
		layoutMode = Container.SINGLE;
		imageIndex  = d.readShort();
		imageFile = d.readShort();
		maskIndex = d.readShort();
		maskFile = d.readShort();
		metricsIndex  = d.readShort();
		metricsFile = d.readShort();
		
		wrapFlags = d.readInt();
		fitFlags = d.readInt();
		
		styleAlignment = d.readShort();	
		resizeFeature_shiftContent = d.readInt();
		resizeFeature_fitToContent = d.readInt();
		thumbColor = d.readInt();
		trackColor = d.readInt();
		labelResId = d.readShort();
		
		labelBottomPadding = d.readShort();
		savedLabelResId = labelResId;
	}

public final void onActivate() throws IOException {
	super.onActivate();
		
	font = owner.loadFont(imageFile, imageIndex, maskFile, maskIndex, metricsFile, metricsIndex);
	
	firstLine = lineCount = 0;
	
	//set this temp, we may not be able to take up the whole width of
	//the labelframe (ie if fitToContent is set)
	lineWidth = (getContentWidth() - 6);
	
	//load the true text, if it is possible
	if( labelResId != -1 )
		loadText( labelResId );
	
	lineHeight = font.lineHeight + labelBottomPadding;
	
	// The bottom padding of the last line is not needed, so it is added back before dividing; the
	// 6 is a 3-pixel margin on each side.
	linesPerPage = (getContentHeight() + labelBottomPadding - 6) / lineHeight;
	
	if( text == null )
		return;
	
	int widestLine;
	// With fit-to-content the scrollbar space is always reserved; otherwise text is wrapped again
	// narrower only when it overflows the page.
	if( hasFlag( Container.FLAG_FIT_CONTENT ) ) {
		// width must accomodate scroll bars
		lineWidth -= 5;
		widestLine = wrapText( text );
	} else {
		widestLine = wrapText( text );
	
		if( lineCount > linesPerPage &&
			!hasFlag( Container.FLAG_NODRAW_SCROLLBAR ) ) {
			// scroll bars must be used
			lineWidth -= 5;
			widestLine = wrapText( text );
		}
	}

	//shrink the height to the actual number of lines output in the text
	int fitHeight, fitWidth;
	if( hasFlag( Container.FLAG_FIT_LINE_CONTENT ) &&
	    ( fitHeight = lineHeight * lineCount + 6 - labelBottomPadding ) < getContentHeight() ) {
		linesPerPage = lineCount;
		
		setSize( getContentWidth(), fitHeight );
	}
		
	if( hasFlag( Container.FLAG_FIT_LARGEST_LINE ) ) {
		lineWidth = widestLine;
		fitWidth = lineWidth + 6;
		if( !hasFlag( Container.FLAG_NODRAW_SCROLLBAR ) ) {
			if( needsScrollbar() ) {
				fitWidth += 5;
			}
		}
		
		if( fitWidth < getContentWidth() ) {
			setSize( fitWidth, getContentHeight() );
		}
	}
	
	// Every character is drawn; paint clips lines once the running character count exceeds
	// drawLimit.
	drawLimit = textLength;
}

public final void onDeactivate() throws IOException {
		text = null;
		font = null;
		labelResId = savedLabelResId;
	}

public final void paint(Canvas2 canvas) {
		super.paint(canvas);

		canvas.translate(bounds.x, bounds.y);		
		canvas.translate(contentRect.x, contentRect.y);
		
		int y = 3;
		int i = 0;
		int end = 0;
		
		end = firstLine + linesPerPage;
        if( end > lineCount ) end = lineCount;
		
		int labelDrawnLength = 0;
		i = firstLine;
		while( i < end )
		{
			// A line starting at the end of the text is the closing sentinel of a text ending in
			// '$'.
			if( text.length() == lineOffsets[i] ) break;
			
			//does this line actually contain a line end char $
			if( text.charAt( lineOffsets[i] ) == '$' )
			{
				y += lineHeight;
				i++;
				continue;
			}

			int lineStart = lineOffsets[i];
			int nextLineStart = lineOffsets[i+1];
			// get number of chars on the line
			if( nextLineStart == 0 )
				break;
			int length = nextLineStart - lineStart;
			if( length <= 0 )
				System.out.println( "VASSERT failed ::iLength > 0" );

	        // The '$' marks at the end of a line are not drawn.
	        while( text.charAt( lineOffsets[i] + length - 1 ) == '$' ) // get rid of trailing line features $
	        {
				length--;
	        }
	        
			labelDrawnLength += length;
			if( labelDrawnLength > drawLimit )
			{
				int labelDrawnExcess = labelDrawnLength - drawLimit;
				length -= labelDrawnExcess;
				if( length <= 0 ) break;
			}
	        
	        drawLine( canvas, 3, y, lineOffsets[i], length );

			y += lineHeight;
			i++;
		}

		// SCROLLBAR
		if( !hasFlag( Container.FLAG_NODRAW_SCROLLBAR ) && needsScrollbar() ) {
			int trackHeight = getContentHeight() - 6;
			
		    track.set( getContentWidth() - 5, 3, 3, trackHeight );
		    thumb.set( track );
		    thumb.height = linesPerPage * trackHeight / lineCount;
		    
			thumb.height = Math.max(thumb.height, 1);
			// Pins the thumb to the track bottom on the last page so integer rounding leaves no
			// gap.
			if( firstLine + linesPerPage == lineCount ) {
				thumb.y = track.y + track.height - thumb.height;
			} else {
				thumb.y = ((firstLine * trackHeight) / lineCount) + 3;
			}
			
			canvas.fillRect(track, trackColor);
			canvas.fillRect(thumb, thumbColor);
			
		}
		
		canvas.translate(-contentRect.x, -contentRect.y);
		canvas.translate(-bounds.x, -bounds.y);
	}

public final void scrollTo(int line) {
		int maxFirstLine = Math.max(0, lineCount - linesPerPage);
		int prevFirstLine = firstLine;
		firstLine = BaseCanvas.clamp(line, 0, maxFirstLine);
		
		if( prevFirstLine != firstLine ) {
			repaint();
		}
	}

public final void scrollDown() {
		scrollTo(firstLine + 1);
	}

public final void scrollUp() {
		scrollTo(firstLine - 1);
}
	
	public final void setText(String s) {
		labelResId = -1;	//-1 marks text that was not loaded by label id
		// "%version" is 8 characters long, which is why the text after it starts at verIdx + 8.
		int verIdx = s.indexOf("%version");
		if( verIdx >= 0 ) {
		    text = new StringBuffer().append(s.substring(0, verIdx)).append(
		    		((MIDlet)owner.host).getAppProperty("MIDlet-Version")).append(
		    				s.substring(verIdx + 8)).toString();
		} else {
		    text = s;
		}
		
		if (text != null)
			textLength = text.length();
		else
			textLength = 0;
	}

public final void loadText(int labelId) {
		labelResId = labelId;
		
		setText( BaseCanvas.getString(labelResId) );
	}

public final boolean hasFlag(int flag) {
	// Reads the layout flags from fitFlags, not the flags used for
	// wrapping.
	if( ( fitFlags & flag ) > 0 )
		return true;
	return false;
}

public final boolean needsScrollbar() {
		if (lineCount > linesPerPage) {
			return true;
		} else {
			return false;
		}
	}

private int wrapText(String s) {
	int breakMarkIndex, bm;

	int origSplitIndex;
	int wrappedLineLength = 0;

	int wrappedLineWidth = 0, maxLineWidth = 0;

	int startLogicalLineAt, startWrappedLineAt;
	int nextSpaceIndex, guessEnd;
	int lineMaxLength = 0, lineMaxSplitIndex;
	
	int i;
	// Each line starts at least one character after the one before, so the text's length plus
	// two slots (the first line and the end mark) always suffice.
	if( lineOffsets.length < s.length() + 2 )
		lineOffsets = new int[ s.length() + 2 ];
	// Offsets from a previous wrap must be cleared because paint stops at a following zero offset.
	for(i = 0; i < lineOffsets.length; i++)
	{
		lineOffsets[i] = 0;
	}

	// extra width added to every measured run of text
	int extraWidth = 0;
	if( ( wrapFlags & Container.FLAG_WRAP_BREAKLINE_LAX ) != 0)
	{
		// These two flags add 1 and 2 pixels of extra width to every measured run, so both
		// together add 3.
		extraWidth = extraWidth + 1;
	}
	if( ( wrapFlags & Container.FLAG_WRAP_TRUNCATE_ALLOW ) != 0)
	{
		extraWidth = extraWidth + 2;
	}

	//get number of lines from the breaks
	breakMarkIndex = 1;
	for(i=0; i<s.length(); i++) {
		if( s.charAt( i ) == '$' ) {
			lineOffsets[ breakMarkIndex ] = i + 1;
			breakMarkIndex++;
		}
	}
	final int logicalLineCount = breakMarkIndex;
	
	// One extra slot holds the string length as the end of the last logical line.
	int[] breaks = new int[logicalLineCount + 1];
	for( i = 0; i < logicalLineCount; i++)
	{
		breaks[i] = lineOffsets[i];
	}
	breaks[i] = s.length(); //don't forget the last line in the string
	lineCount = 0;
	
	//figure out the wrapping for each line in the string
	for( bm = 0; bm < logicalLineCount; bm++)
	{
		// The first offset of each logical line is recorded before wrapping, so a line that fits
		// whole still gets exactly one entry.
		lineOffsets[ lineCount++ ] = breaks[bm];
		
		startLogicalLineAt = breaks[bm];
		// The guessed end of the first wrapped segment reuses the character count of the widest
		// wrapped line so far, capped at the character before the next break.
		guessEnd = Math.min(startLogicalLineAt +  wrappedLineLength, breaks[bm+1] - 1);
		nextSpaceIndex = findBreak(startLogicalLineAt, guessEnd, s, extraWidth);
		
		while( startLogicalLineAt < breaks[bm+1])	{
		
			startWrappedLineAt = startLogicalLineAt;
			wrappedLineWidth = 0;//Gives line length in pixels
			lineMaxSplitIndex = 0;
			
			// Grows the segment one character at a time, measuring only at spaces and at the last
			// character of the logical line.
			while(nextSpaceIndex < breaks[bm+1] && wrappedLineWidth < lineWidth) {
				nextSpaceIndex++;
				if( ( nextSpaceIndex < s.length( ) && s.charAt(nextSpaceIndex) == ' ' ) ||
				nextSpaceIndex == breaks[bm+1] - 1 ) {
					wrappedLineWidth += font.measureText(s.substring(startWrappedLineAt, nextSpaceIndex));
					wrappedLineWidth += extraWidth;
					startWrappedLineAt = nextSpaceIndex;
					if( wrappedLineWidth < lineWidth ) {
						lineMaxLength = wrappedLineWidth;
						// The last split whose measured width stayed under lineWidth; zero means
						// no space fitted, so the whole segment is taken as the final one.
						lineMaxSplitIndex = startWrappedLineAt;//Remember where this line could be broken without overflow
					}
				}			
			}
	
			//Don't forget to insert the line break when we overflowed the wrapping
			if((lineMaxSplitIndex != 0) && (nextSpaceIndex < breaks[bm+1])) {
				// The next wrapped line starts one past the space where the split was made.
				lineOffsets[ lineCount ] = lineMaxSplitIndex + 1; //put a line break where the line was broken
				if(lineMaxLength > maxLineWidth) {
					maxLineWidth = lineMaxLength;
					wrappedLineLength = lineOffsets[ lineCount ] - lineOffsets[ lineCount - 1 ];
				}
				lineCount++;
				startLogicalLineAt = lineMaxSplitIndex + 1;
			} else {
				//We are on the last wrapped segment of a line here.
				int maxLenSave = nextSpaceIndex;
				// Backs up one so the trailing '$' or the space is not measured, except at the
				// very end of the string.
				if( nextSpaceIndex != s.length() ) {
					maxLenSave--; //if the string is not EOL, back up one char.
				}
				
				origSplitIndex = lineOffsets[ lineCount -1 ];
				
				lineMaxLength = font.measureText(s.substring(origSplitIndex, maxLenSave));
				lineMaxLength += extraWidth;
				
				if( lineMaxLength > maxLineWidth ) {
					maxLineWidth = lineMaxLength;
				}
				startLogicalLineAt = nextSpaceIndex + 1;
			}
			
			guessEnd = Math.min(startLogicalLineAt +  wrappedLineLength, breaks[bm+1] - 1);	
			nextSpaceIndex = findBreak(startLogicalLineAt, guessEnd, s, extraWidth);
		}
	}
	
	//mark the end of the last line
	lineOffsets[ lineCount ] = s.length();
	
	return maxLineWidth;
}

// scans back from the guessed end for a space at which the text still fits the line
private int findBreak(int startLogicalLineAt, int guessEnd, String str, int extraWidth) {
	
	int w = 0;
	int nextSpaceAt = -1;
	int fittingBreakIdx = 0;

	fittingBreakIdx = guessEnd;
	// Walks back from the guessed end; each earlier space subtracts the width of the word it skips
	// instead of measuring the prefix again.
	while( fittingBreakIdx > startLogicalLineAt ) {
		if( str.charAt( fittingBreakIdx ) == ' ') {
			if( nextSpaceAt == -1 )
			{
				w = font.measureText(str.substring(startLogicalLineAt, fittingBreakIdx));
				w += extraWidth;
			} else {
				w -= font.measureText(str.substring(fittingBreakIdx, nextSpaceAt)) + extraWidth;
			}
			nextSpaceAt = fittingBreakIdx;
			if( w < lineWidth ) {
				// Returns the index just before the fitting space, since the caller steps forward
				// before testing each character.
				fittingBreakIdx--;
				break;
			}
		}
		fittingBreakIdx--;

	}
	return fittingBreakIdx;
}

private void drawLine(Canvas2 canvas, int x, int y, int start, int length)
{
	int wrapX = x;

	int textWidth  = font.measureText(text.substring(start, start + length));
	
	int wrapWidth = lineWidth;
	
	if(text != null) {
		
		switch(styleAlignment) {
		case Container.ALIGN_LEFT:
			break;
			
		case Container.ALIGN_CENTER:
			// Adding 1 before halving rounds the centering offset up for odd leftover widths.
			wrapX += ((wrapWidth - textWidth + 1) >> 1);
			break;
			
		case Container.ALIGN_RIGHT:
			wrapX += wrapWidth - textWidth;
			break;
		}
		
		font.drawText(canvas, text.substring(start, start + length), wrapX - 1, y + 2);
	}
}
}
