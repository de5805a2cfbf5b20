package tv.danmaku.ijk.media.player.option;

/**
 * Stand-in for ijkplayer's overlay pixel formats, as FourCC codes.
 */
public final class AvFourCC {
    public static final int SDL_FCC_RV16 = 0x36315652;
    public static final int SDL_FCC_YV12 = 0x32315659;
}
