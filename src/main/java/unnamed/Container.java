/*
 * Holds child Bodies in a doubly linked list and stacks them vertically or horizontally with a
 * gap. Paint moves into the content area and paints the children from tail to head, each clipped
 * to its own bounds. Invalidation walks up the parentGroup chain to the root, adding offsets into
 * one shared dirty rect, and asks the owner to relayout only when that root is attached.
 * Activation sizes the container, activates its enabled children and can then pack it. readExtra
 * reads children from a stream until it meets class id -1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Container extends Body {

	public static final byte ALIGN_LEFT     = 0x00;    /* text alignment */
	public static final byte ALIGN_CENTER   = 0x01;
	public static final byte ALIGN_RIGHT    = 0x02;
	
	public static final int FLAG_NODRAW_SCROLLBAR = 0x00000004;
	public static final int FLAG_FIT_LARGEST_LINE = 0x00000001;
	public static final int FLAG_FIT_LINE_CONTENT = 0x00000002;
	public static final int FLAG_FIT_CONTENT = 0x00000008;
	public static final int FLAG_WRAP_TRUNCATE_ALLOW = 0x00000002;
	public static final int FLAG_WRAP_BREAKLINE_LAX = 0x00000001;

	// layout manager modes
	public static final int SINGLE = 0;
	public static final int VERTICAL = 1;
	public static final int HORIZONTAL = 2;

	/**
	 * children is the list head and lastChild its tail. Both are null exactly when the list is
	 * empty.
	 */
	public Body children;
	public Body lastChild;

	public int layoutMode;
	public boolean needsLayout;
	public int childCount;
	public int gap;

	public Rect sizeRect = new Rect();
	public Rect positionRect = new Rect();
	public Rect clipRect = new Rect();

	/**
	 * Only an attached container forwards refresh and relayout requests to the owner.
	 */
	public boolean attached;

	/**
	 * This scratch rect is filled by computeAbsolute or computeClip and then handed to the owner.
	 * Each invalidate call overwrites it.
	 */
	private Rect paintWindowDirty;

	public Container(BaseCanvas app, int mode) {
		super(app);

		paintWindowDirty = new Rect();
		layoutMode = mode;
		classId = 0;
	}

	public void dispose() throws IOException {
		deactivate();

		removeAllChildren();
	}

	public final void resize(int w, int h) {
		super.resize(w, h);

		// propogate resize notice to children
		for (Body item = children; item != null; item = item.next) {
			// layout child
			item.updatePosition();
		}

		layoutChildren();

		if (attached) {
			owner.refreshWindow(this);
		}
	}

	public final void setSize(int width, int height) {
		super.setSize(width, height);

		// propogate size notice to children
		for (Body item = children; item != null; item = item.next) {
			// layout child
			item.updatePosition();
		}

		layoutChildren();

		if (attached) {
			owner.refreshWindow(this);
		}
	}

	public int loadStage(int stage) throws IOException {
		return 100;
	}

	public boolean handleKey(int code, int action) throws IOException {
		return false;
	}

	public boolean handleEvent(int code, int action) throws IOException {
		return false;
	}

	public void onShow(int time) throws IOException {
	}

	/**
	 * Child coordinates are relative to the content area, so the canvas is shifted by the bounds
	 * and then the content offset, and both shifts are undone afterwards.
	 */
	public void paint(Canvas2 canvas) {
		super.paint(canvas);
		canvas.translate(bounds.x, bounds.y);

		canvas.translate(contentRect.x, contentRect.y);
		if (childCount > 0) {
			paintChildren(canvas);
		}

		canvas.translate(-contentRect.x, -contentRect.y);
		canvas.translate(-bounds.x, -bounds.y);
	}

	public boolean handleMessage(int message, int value, Object param)
			throws IOException {
		return false;
	}

	public boolean handleCommand(int command, int target, Object data)
			throws IOException {
		return false;
	}

	public final void addFirst(Body item) {
		if (item == null) {
			return;
		}
		item.next = children;
		item.prev = null;
		if (children != null) {
			children.prev = item;
		}
		children = item;

		if (lastChild == null) {
			lastChild = item;
		}
		item.parentGroup = this;
		childCount++;
		// Every add runs a full relayout, so adding n children costs n passes over the list.
		layoutChildren();
	}

	public final void addLast(Body item) {
		if (item == null) {
			return;
		}
		item.prev = lastChild;
		item.next = null;
		if (lastChild != null) {
			lastChild.next = item;
		}
		lastChild = item;

		if (children == null) {
			children = item;
		}
		item.parentGroup = this;
		childCount++;
		layoutChildren();
	}

	public final void removeChild(Body item) {
		if (item == null) {
			return;
		}

		// An item that is neither the head nor linked behind another item is taken as not being in
		// this list.
		if (children == item) {
			children = item.next;
			if (children != null) {
				children.prev = null;
			}
		} else if (item.prev != null) {
			item.prev.next = item.next;
		} else {
			return;
		}

		if (lastChild == item) {
			lastChild = item.prev;
			if (lastChild != null) {
				lastChild.next = null;
			}
		} else if (item.next != null) {
			item.next.prev = item.prev;
		} else {
			// A lone middle item whose next link is null returns early, leaving parentGroup and
			// childCount untouched.
			return;
		}
		item.parentGroup = null;
		childCount--;
	}

	/**
	 * Nested containers are emptied recursively. Children are only unlinked, not deactivated.
	 */
	public final void removeAllChildren() {
		Body child;
		while (children != null) {
			child = children;
			children = children.next;
			child.parentGroup = null;
			child.next = null;
			child.prev = null;
			if (child instanceof Container) {
				((Container) child).removeAllChildren();
			}
		}
		lastChild = null;
		childCount = 0;
	}

	public final void layoutChildren() {
		int position;
		Body item;

		switch(layoutMode) {
			
		case VERTICAL:   
			position = 0;
			for (item = children; item != null; item = item.next) {
				// Example: with a gap of 2 and heights 10 and 8, the children land at y 0 and 12.
				// The cross-axis coordinate is kept. SINGLE mode leaves every child where it is.
				item.setLocation(item.getX(), position);
				position += item.getHeight() + gap;
			}
			break;
			
		case HORIZONTAL: 
			position = 0;
			for (item = children; item != null; item = item.next) {
				item.setLocation(position, item.getY());
				position += item.getWidth() + gap;
			}
			break;

		default:
			break;
		
		}
	}

	public final void pack() {
		// inner bounds for this container
		int loX = 5000, loY = 5000, hiX = 0, hiY = 0;
		Body child;
		for (child = children; child != null; child = child.next) {
			loX = Math.min(loX, child.getX());
			loY = Math.min(loY, child.getY());
		}
		// Example: children at (10,20) sized 30x5 and at (15,25) sized 10x10 shift to (0,0) and
		// (5,5). The container then takes size 30x15.
		if (loX != 0 || loY != 0) {
			// reposition in top left corner of innerbounds
			for (child = children; child != null; child = child.next) {
				child.translate(-loX, -loY);
			}
		}

		for (child = children; child != null; child = child.next) {
			int right = child.getX() + child.getWidth();
			int bottom = child.getY() + child.getHeight();

			hiX = Math.max(hiX, right);
			hiY = Math.max(hiY, bottom);
		}
		// With no children the size becomes 0x0.
		setSize(hiX, hiY);
		updatePosition();

		if (attached) {
			owner.refreshWindow(this);
		} else {
			invalidateRect(null);
		}
	}

	/**
	 * Direct children are searched before any nested ones, so the shallowest match wins. When
	 * nothing matches, the loop ends with kid null, which is returned.
	 */
	public final Body findChild(int id) {
		Body kid;
		for (kid = children; kid != null; kid = kid.next) {
			if (id == kid.id) {
				return kid;
			}
		}

		Body found;
		for (kid = children; kid != null; kid = kid.next) {
			// Class id 0 is the id this constructor assigns, so such a child is cast to Container
			// and searched recursively.
			if (kid.classId == 0) {
				found = ((Container) kid).findChild(id);
				if (found != null) {
					return found;
				}
			}
		}
		return kid;
	}

	public final void offsetRect(Rect tgt, Rect src) {
		tgt.x = src.x + getX();
		tgt.y = src.y + getY();

		tgt.width = src.width;
		tgt.height = src.height;
	}

	public final void unoffsetRect(Rect tgt, Rect src) {
		// computer x,y in rect relative to parentGroup
		tgt.x = src.x - getX();
		tgt.y = src.y - getY();

		tgt.width = src.width;
		tgt.height = src.height;
	}

	public final void repaintAll() {
		repaintRect(null);
	}

	/**
	 * repaintRect and invalidateRect compute the same absolute rect but call different owner
	 * methods.
	 */
	public final void repaintRect(Rect rect) {
		Container target = computeAbsolute(rect);

		if (target.attached) {
			owner.relayoutSilently(target, paintWindowDirty);
		}
	}

	public final void invalidateRect(Rect rect) {
		Container target = computeAbsolute(rect);

		if (target.attached) {
			owner.relayout(target, paintWindowDirty);
		}
	}

	/**
	 * Example: a null rect gives (0,0,w,h). For this container at (4,6) inside a parent at (10,0),
	 * which in turn has a parent, the rect becomes (14,6). The root's own offset is never added.
	 * The root is returned so that callers can check whether it is attached.
	 */
	private Container computeAbsolute(Rect rect) {
		Container probe = this;

		if (rect != null) {
			paintWindowDirty.set(rect);
		} else {
			paintWindowDirty.set(0, 0, bounds.width, bounds.height);
		}

		while (probe.parentGroup != null) {
			paintWindowDirty.x += probe.getX();
			paintWindowDirty.y += probe.getY();
			probe = probe.parentGroup;
		}

		return probe;
	}

	/**
	 * Unlike computeAbsolute, this also adds each parentGroup's content offset, because children
	 * sit inside their parent's content area.
	 */
	private Container computeClip(Rect rect) {
		Container probe = this;

		if (rect != null) {
			paintWindowDirty.set(rect);
			// The given rect is relative to content, so this container's margins are added once,
			// and each parentGroup's margins are added while walking up.
			paintWindowDirty.x += probe.getContentX();
			paintWindowDirty.y += probe.getContentY();
		} else {
			paintWindowDirty.set(contentRect.x, contentRect.y, contentRect.width, contentRect.height);
		}

		while (probe.parentGroup != null) {
			paintWindowDirty.x += probe.getX() + probe.parentGroup.getContentX();
			paintWindowDirty.y += probe.getY() + probe.parentGroup.getContentY();
			probe = probe.parentGroup;
		}

		return probe;
	}

	public final void invalidateClip(Rect rect) {
		Container target = computeClip(rect);

		if (target.attached) {
			owner.relayoutSilently(target, paintWindowDirty);
		}
	}

	public final void repaintChild(Body item) {
		if (item == this) {
			System.out.println("VASSERT failed ::element != this");
		}
		if (item == this) {
			System.out.println(new StringBuffer().append("repaint :: DON'T PASS A WINDOW TO ITSELF AS AN ELEMENT! --> ")
					.append(this).toString());
		}
		// The child's bounds are taken as content-relative to this container.
		invalidateClip(item.bounds);
	}

	public final void readHeader(DataInputStream in) throws IOException {
		layoutMode = in.readShort();
		gap = in.readShort();
		needsLayout = in.readBoolean();
	}

	public void readExtra(DataInputStream in) throws IOException {
		readHeader(in);

		Body item;
		
		// Each class id creates a new item through the owner, which loads its own data and is
		// appended in stream order. An id of -1 ends the list.
		for (short classId = in.readShort(); classId != -1; 
				classId = in.readShort()) {
			
			item = owner.createItem(classId);
			item.load(in);
			
			if (item.classId == -1) {
				System.out.println("VASSERT failed ::e.getClassID() != m_app.vClassID_Unknown");
			}
			addLast(item);
		}
	}

	public void onActivate() throws IOException {
		if (contentRect.width > 0 && contentRect.height > 0) {
			setSize(contentRect.width, contentRect.height);
		} else {
			int w = bounds.width, h = bounds.height;

			// Example: a width of -10 inside a parentGroup whose content is 100 wide gives 90.
			if (bounds.width <= 0) {
				// A non-positive size counts as an adjustment added to the parentGroup's inner size, or
				// to the screen size when there is no parentGroup.
				if (parentGroup != null && parentGroup.getContentWidth() > 0)
					w += parentGroup.getContentWidth();
				else
					w += owner.getScreenWidth();
			}
			if (bounds.height <= 0) {
				if (parentGroup != null && parentGroup.getContentHeight() > 0)
					h += parentGroup.getContentHeight();
				else
					h += owner.getViewHeight();

			}
			resize(w, h);
		}

		// activate and place the enabled children
		for (Body child = children; child != null; child = child.next) {
			// Disabled children are skipped, so they are neither activated nor positioned.
			if (child.enabled) {
				child.activate();
				child.updatePosition();
			}
		}

		// pack runs after the children are placed so that it fits their final positions.
		if (needsLayout) {
			pack();
		}
	}

	public void onDeactivate() throws IOException {
		for (Body item = children; item != null; item = item.next) {
			item.deactivate();
		}
	}

	public final void paintChildren(Canvas2 canvas) {
		if (!(childCount > 0)) {
			System.out.println("VASSERT failed ::m_iListLength > 0");
		}
		// The canvas origin already includes this container's translations, so the clip rect for
		// each child is in the canvas's absolute terms.
		int dx = canvas.originX, dy = canvas.originY;

		// render from the last child to the first
		for (Body item = lastChild; item != null; item = item.prev) {

			if (!item.active || !item.focusable) {
				continue;
			}

			// compute bounds of kid for clip test
			clipRect.x = dx + item.getX();
			clipRect.y = dy + item.getY();
			clipRect.width = item.getWidth();
			clipRect.height = item.getHeight();

			// The clip is pushed before the intersect test and popped afterwards, so a rejected
			// child still leaves the clip state balanced.
			canvas.pushClipState();
			if (canvas.intersectClip(clipRect)) {
				item.paint(canvas);
			}
			canvas.popClip();
		}
	}
}
