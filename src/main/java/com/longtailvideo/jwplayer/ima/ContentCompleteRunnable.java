/*
 * Runnable that, when run, tells the given controller's ads loader that content playback has
 * finished.
 */
package com.longtailvideo.jwplayer.ima;

public final class ContentCompleteRunnable implements Runnable {
   final ImaController controller;

   public ContentCompleteRunnable(ImaController controller) {
      this.controller = controller;
   }

   @Override
   public final void run() {
      this.controller.adsLoader.contentComplete();
   }
}
