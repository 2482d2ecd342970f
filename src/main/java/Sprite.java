/*
 * An animated sprite: one or more sequences, each a row of the sprite table with its size, frame
 * count, frame time, anchor and points. The art is missing, so each sequence shows a blank
 * placeholder image of its size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    private final int[][] rows;
    private final Image[] images;
    private final Frame[][] points;
    private int sequence;
    private int frame;
    /** Milliseconds spent on the current frame. */
    private int clock;
    private boolean loop;
    /** Set once a sprite that does not loop has played out its last frame. */
    private boolean finished;
    private int posX;
    private int posY;

    /** Makes a sprite of one resource id that does not loop. */
    Sprite(int id) {
        this(Resources.load(id, false), false);
    }

    /** Makes a sprite of the rows that Resources.load returned. */
    Sprite(int[][] data, boolean loop) {
        rows = data;
        this.loop = loop;
        images = new Image[data.length];
        points = new Frame[data.length][];
        for (int s = 0; s != data.length; s++) {
            images[s] = Image.createImage(data[s][1], data[s][2]);
            points[s] = new Frame[(data[s].length - 7) / 2];
            for (int k = 0; k != points[s].length; k++) {
                points[s][k] = new Frame(k, data[s][7 + 2 * k], data[s][8 + 2 * k]);
            }
        }
    }

    /** Returns the width of the current sequence. */
    public int getWidth() {
        return rows[sequence][1];
    }

    /** Returns the height of the current sequence. */
    public int getHeight() {
        return rows[sequence][2];
    }

    /** Returns the number of frames of the current sequence. */
    public int getFrameCount() {
        return rows[sequence][3];
    }

    /** Shows the given frame from its start. */
    public void setFrame(int frame) {
        this.frame = frame;
        clock = 0;
        finished = false;
    }

    /**
     * Advances the frames by the time passed: a looping sprite wraps, another stops on its last
     * frame and is finished once that frame's time has run out.
     */
    public void update(int dt) {
        if (dt <= 0) {
            return;
        }
        clock += dt;
        int frameMs = rows[sequence][4];
        int next = frame + clock / frameMs;
        clock %= frameMs;
        if (loop) {
            frame = next % getFrameCount();
        } else if (next >= getFrameCount()) {
            frame = getFrameCount() - 1;
            finished = true;
        } else {
            frame = next;
        }
    }

    /** Tells whether a sprite that does not loop has played out. */
    public boolean isFinished() {
        return finished;
    }

    /** Switches to a sequence and rewinds it to the start frame, or frame 0 if that is negative. */
    public void setSequence(int sequence, int startFrame, boolean loop) {
        this.sequence = sequence;
        this.loop = loop;
        setFrame(Math.max(startFrame, 0));
    }

    /** Returns the points of the current frame. */
    public Frame[] getPoints() {
        return points[sequence];
    }

    /** Returns the anchor of the current sequence. */
    public Frame getAnchor() {
        return new Frame(0, rows[sequence][5], rows[sequence][6]);
    }

    /** Places the sprite. */
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** Draws the current frame with its anchor at x, y. */
    public void paint(Graphics g, int x, int y) {
        g.drawImage(images[sequence], x - rows[sequence][5], y - rows[sequence][6], Graphics.TOP | Graphics.LEFT);
    }
}
