/**
 * Callbacks a screen implements: entering, hiding, a per-frame tick, key events and rendering.
 */
public interface Scene
{
    void enter();
    void hide();
    void tick();
    void keyReleased(int keyCode);
    void keyPressed(int keyCode);
    void render(SpriteRenderer graphics);
}
