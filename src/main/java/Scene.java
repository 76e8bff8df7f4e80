public interface Scene
{
    void update();
    void reset();
    void show();
    void selectItem(int id);
    void handleKey(int id);
    void render(SpriteRenderer graphics);
}
