package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Body whose shape is built from fields read by readFields and lives only between load and unload.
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
        // Holds -1 until readFields sets the angle.
        this.angle = -1;
        super.kind = 2;
    }

    @Override
    public final void draw(Canvas2 canvas) {
        super.draw(canvas);
        // Draws nothing until load has built the shape.
        if (this.shape != null) {
            canvas.translate(super.position.x, super.position.y);
            canvas.translate(super.drawOffset.x, super.drawOffset.y);
            this.shape.draw(canvas);
            // The translations are undone in reverse order so the canvas origin is restored.
            canvas.translate(-super.drawOffset.x, -super.drawOffset.y);
            canvas.translate(-super.position.x, -super.position.y);
        }
    }

    @Override
    public final void readFields(DataInputStream dataInputStream) throws IOException {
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
    public final void load() throws IOException {
        // Needs readFields to have run first; it supplies every argument here.
        this.shape = super.canvas.createShape(this.startX, this.startY, this.width, this.height, this.spacing, this.count);
        this.shape.setAngle(this.angle, this.offset);
        this.shape.setOffset(this.offset);
        this.shape.setSteps(this.steps);
        Rect rect = this.shape.bounds;
        // Moves the shape so its bounds start at the origin before the size is taken.
        this.shape.translate(-rect.x, -rect.y);
        setSize(this.shape.getWidth(), this.shape.getHeight());
    }

    @Override
    public final void unload() throws IOException {
        this.shape = null;
    }
}
