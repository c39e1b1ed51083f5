package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Body whose shape is built from fields read by readExtra and lives only between load and unload.
 */
public final class ShapeBody extends Body {
    private Shape shape;
    private int offset;
    private int startX;
    public int startY;
    private int width;
    private int height;
    private int spacing;
    private int count;
    private int angle;
    private int steps;

    public ShapeBody(BaseCanvas canvas) {
        super(canvas);
        // Holds -1 until readExtra sets the angle.
        this.angle = -1;
        super.classId = 2;
    }

    @Override
    public final void paint(Canvas2 canvas) {
        super.paint(canvas);
        // Draws nothing until load has built the shape.
        if (this.shape != null) {
            canvas.translate(super.bounds.x, super.bounds.y);
            canvas.translate(super.contentRect.x, super.contentRect.y);
            this.shape.paint(canvas);
            // The translations are undone in reverse order so the canvas origin is restored.
            canvas.translate(-super.contentRect.x, -super.contentRect.y);
            canvas.translate(-super.bounds.x, -super.bounds.y);
        }
    }

    @Override
    public final void readExtra(DataInputStream dataInputStream) throws IOException {
        // The field read order is the stream format; the trailing byte and boolean are consumed so
        // the next record starts aligned.
        this.startX = dataInputStream.readShort();
        this.startY = dataInputStream.readShort();
        this.width = dataInputStream.readShort();
        this.height = dataInputStream.readShort();
        this.spacing = dataInputStream.readShort();
        this.count = dataInputStream.readShort();
        this.angle = dataInputStream.readByte();
        this.steps = dataInputStream.readByte();
        // Remaining fields are read but not used
        dataInputStream.readByte();
        dataInputStream.readBoolean();
        // Always zero, so the shape's offset comes only from this default.
        this.offset = 0;
    }

    @Override
    public final void onActivate() throws IOException {
        // Needs readExtra to have run first; it supplies every argument here.
        this.shape = super.owner.loadImageFrame(this.startX, this.startY, this.width, this.height, this.spacing, this.count);
        this.shape.setAnimation(this.angle, this.offset);
        this.shape.advanceTime(this.offset);
        this.shape.setFrame(this.steps);
        Rect rect = this.shape.frameBounds;
        // Moves the shape so its bounds start at the origin before the size is taken.
        this.shape.setPosition(-rect.x, -rect.y);
        setSize(this.shape.getSpriteWidth(), this.shape.getSpriteHeight());
    }

    @Override
    public final void onDeactivate() throws IOException {
        this.shape = null;
    }
}
