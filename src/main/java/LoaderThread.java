public final class LoaderThread implements Runnable {
    public boolean ready = true;

    public final void run() {
        try {
            // Music, images, then map data; any exception ends loading, skips the later steps and
            // is printed.
            Assets.startMusic();
            Assets.loadAllImages(this);
            GameMap.loadSpriteData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
