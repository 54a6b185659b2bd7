public final class LoaderThread implements Runnable {
    public boolean ready = true;

    public final void run() {
        try {
            // Music, images, then map data; any exception silently ends loading and skips the
            // later steps.
            Assets.startMusic();
            Assets.loadAllImages(this);
            GameMap.loadSpriteData();
        } catch (Exception ex) {
        }
    }
}
