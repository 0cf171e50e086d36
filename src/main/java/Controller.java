/**
 * Plays an Animation for its Renderable owner and hands every question back to it.
 */
public final class Controller extends AnimationPlayer {
    private Renderable owner;

    public Controller(Animation data, Renderable owner) {
        super(data);
        this.owner = owner;
    }

    public final int getOffsetX() {
        return this.owner.getPosX();
    }

    public final int getOffsetY() {
        return this.owner.getPosY();
    }

    public final void moveBy(int dx, int dy) {
        this.owner.move(dx, dy);
    }

    public final byte getFlip() {
        return this.owner.getFacing();
    }

    public final void onAnimationEnd() {
        this.owner.onAnimationEnd();
    }
}
