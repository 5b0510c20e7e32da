package android.app.wallpaper;

/**
 * Test-only stand-in, not part of the launcher. Robolectric 4.18.1's ShadowWallpaperManager names
 * this API 36 class in its methods, and SDK 35's android-all lacks it, so WallpaperManager could not
 * load under Robolectric. Only API 36 calls use it, so an empty class serves.
 */
public final class WallpaperDescription {
}
