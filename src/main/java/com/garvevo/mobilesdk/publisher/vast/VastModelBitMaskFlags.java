/*
 * Wraps an int bit mask of ad placement flags, with one bit for each roll position, the overlay
 * and each companion side, so several flags combine with bitwise OR.
 */
package com.garvevo.mobilesdk.publisher.vast;

public class VastModelBitMaskFlags {
   public static final int FLAG_PREROLL             = 0x01;
   public static final int FLAG_MIDROLL             = 0x02;
   public static final int FLAG_POSTROLL            = 0x04;
   public static final int FLAG_OVERLAY             = 0x08;
   public static final int FLAG_COMPANION_TOP       = 0x10;
   public static final int FLAG_COMPANION_BOTTOM    = 0x20;
   public static final int FLAG_COMPANION_LEFT      = 0x40;
   public static final int FLAG_COMPANION_RIGHT     = 0x80;

   private final int option;

   public VastModelBitMaskFlags(int option) {
      this.option = option;
   }

   /**
    * True when any bit of flag is set in option. With option 0x09, FLAG_OVERLAY gives 0x08 and
    * true, while FLAG_MIDROLL gives 0 and false.
    */
   public boolean hasFlag(int flag) {
      return (option & flag) != 0;
   }

   public int getOption() {
      return option;
   }
}
