/*
 * Preloads the first three pages' bitmaps (63 codes) into the cache, setting no buttons.
 */
package am.open.chat.emotion;

final class PageLoadTask implements Runnable {
    private EmotionPager owner;

    PageLoadTask(EmotionPager pager) {
	owner = pager;
    }

    @Override
    public final void run() {
	owner.loadBitmaps(0, 63, null);
    }
}
