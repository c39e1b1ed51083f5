/*
 * Loads a body's image, mask and info references plus its animation and frame from a stream, and
 * builds a drawable Shape from them only while the body is active. readExtra must run before
 * onActivate, which turns the stored references into a Shape and sizes the body to its sprite.
 * paint draws that shape inside the body's content area. After onDeactivate the shape is dropped
 * and paint draws only the base body.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Body whose shape is built from fields read by readExtra and lives only between load and unload.
 */
public final class ShapeBody extends Body {
    private Shape shape;
    private int offset;
    private int imageFile;
    public int imageIndex;
    private int maskFile;
    private int maskIndex;
    private int infoFile;
    private int infoIndex;
    private int anim;
    private int frame;

    public ShapeBody(BaseCanvas canvas) {
        super(canvas);
        // Holds -1 until readExtra sets the animation.
        this.anim = -1;
        super.classId = 2;
    }

    @Override
    public final void paint(Canvas2 canvas) {
        super.paint(canvas);
        if (this.shape != null) {
            // The two translations move the origin to the content area's top-left, and the four
            // calls undo them in reverse so later painting sees the original origin.
            canvas.translate(super.bounds.x, super.bounds.y);
            canvas.translate(super.contentRect.x, super.contentRect.y);
            this.shape.paint(canvas);
            canvas.translate(-super.contentRect.x, -super.contentRect.y);
            canvas.translate(-super.bounds.x, -super.bounds.y);
        }
    }

    @Override
    public final void readExtra(DataInputStream dataInputStream) throws IOException {
        this.imageFile = dataInputStream.readShort();
        this.imageIndex = dataInputStream.readShort();
        this.maskFile = dataInputStream.readShort();
        this.maskIndex = dataInputStream.readShort();
        this.infoFile = dataInputStream.readShort();
        this.infoIndex = dataInputStream.readShort();
        // readByte is signed, so anim and frame range from -128 to 127.
        this.anim = dataInputStream.readByte();
        this.frame = dataInputStream.readByte();
        // Remaining fields are read but not used
        dataInputStream.readByte();
        dataInputStream.readBoolean();
        // offset is always 0 here, so setAnimation and advanceTime below both receive 0.
        this.offset = 0;
    }

    @Override
    public final void onActivate() throws IOException {
        // Needs readExtra to have run first; it supplies every argument here.
        this.shape = super.owner.loadImageFrame(this.imageFile, this.imageIndex, this.maskFile, this.maskIndex, this.infoFile, this.infoIndex);
        this.shape.setAnimation(this.anim, this.offset);
        this.shape.advanceTime(this.offset);
        this.shape.setFrame(this.frame);
        Rect rect = this.shape.frameBounds;
        // Shifting by the negated frame origin puts the frame's top-left at the content origin;
        // frameBounds at (-4, -10) gives position (4, 10).
        this.shape.setPosition(-rect.x, -rect.y);
        setSize(this.shape.getSpriteWidth(), this.shape.getSpriteHeight());
    }

    @Override
    public final void onDeactivate() throws IOException {
        // Releasing the shape makes paint skip the sprite until the next onActivate.
        this.shape = null;
    }
}
