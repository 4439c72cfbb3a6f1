package com.longtailvideo.jwplayer.ima;

import com.longtailvideo.jwplayer.media.ads.AdBreak;

/**
 * An ad break with its offset in milliseconds: -1 for a pre-roll, -2 for a post-roll. Ordered by offset, with the
 * pre-roll first and the post-roll last.
 */
public final class AdCue implements Comparable<AdCue> {
   public final AdBreak adBreak;
   public float offset;

   public AdCue(AdBreak adBreak) {
      this.adBreak = adBreak;
   }

   /**
    * Resolves the break's offset ("pre", "post", seconds such as "30" or "12.5", or a percentage such as "50%") against
    * the content duration in milliseconds.
    */
   public final void resolveOffset(long duration) {
      String value = this.adBreak.getOffset().trim();
      if(value.equalsIgnoreCase("pre")) {
         this.offset = -1.0F;
      } else if(value.equalsIgnoreCase("post")) {
         this.offset = -2.0F;
      } else if(value.endsWith("%")) {
         this.offset = duration * Float.parseFloat(value.substring(0, value.length() - 1)) / 100.0F;
      } else {
         this.offset = Float.parseFloat(value) * 1000.0F;
      }
   }

   private float sortKey() {
      return this.offset == -2.0F ? Float.MAX_VALUE : this.offset;
   }

   @Override
   public final int compareTo(AdCue other) {
      return Float.compare(this.sortKey(), other.sortKey());
   }
}
