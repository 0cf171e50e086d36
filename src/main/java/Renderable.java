/**
 * What the owner of an animation gives its Controller: where to draw, which way to face, how a
 * frame's step moves it, and what to do when an animation ends.
 */
public interface Renderable {
    int getPosX();

    int getPosY();

    /**
     * 0 draws as authored, 1 mirrors horizontally, 2 vertically.
     */
    byte getFacing();

    void move(int dx, int dy);

    /**
     * Called at the end of an animation that does not loop.
     */
    void onAnimationEnd();
}
