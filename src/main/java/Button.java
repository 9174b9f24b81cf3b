/**
 * Plays one animation of a Sprite at a position, one frame a game tick.
 */
public final class Button {
    private Sprite sprite;
    public int kind;
    public int frame;
    public int timer;
    // True once a one-shot has ended, and before any animation starts.
    public boolean done = true;
    private boolean loop;
    public int x;
    public int y;

    public Button(Sprite sprite) {
        this.sprite = sprite;
    }

    public final void setAnimation(int anim, boolean loop) {
        kind = anim;
        frame = 0;
        timer = 0;
        done = false;
        this.loop = loop;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // timer == 0 holds on exactly one tick per frame entered, the finishing tick included, and a
    // finished one-shot keeps frame equal to the animation's length.
    public final void update() {
        timer++;
        // Math.max makes a frame time of 0 still last one tick. The timer is counted before the
        // done check, so it keeps rising after the end.
        if (done || timer < Math.max(1, sprite.frameTime[sprite.startFrame[kind] + frame])) {
            return;
        }
        timer = 0;
        if (++frame >= sprite.frameCounts[kind]) {
            if (loop) {
                frame = 0;
            } else {
                done = true;
            }
        }
    }

    public final void paint(javax.microedition.lcdui.Graphics g) {
        // The clamp draws a finished one-shot on its last frame.
        sprite.drawAnimFrame(g, kind, Math.min(frame, sprite.frameCounts[kind] - 1), x, y, 0);
    }

    public final int getDuration() {
        return sprite.frameCounts[kind];
    }
}
