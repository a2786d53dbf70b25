/*
 * Stand-in for the content composable its restart lambda replays: emits one node holding what
 * it draws.
 */
package unnamed;

public final class ContentComposables {
    public final ContentSpec spec;
    public final boolean flag;
    public final ContentStyle style;
    public final boolean enabled;
    public final long time;
    public final float scale;
    public final ComposeState shape;

    private ContentComposables(ContentSpec spec, boolean flag, ContentStyle style, boolean enabled, long time, float scale, ComposeState shape) {
        this.spec = spec;
        this.flag = flag;
        this.style = style;
        this.enabled = enabled;
        this.time = time;
        this.scale = scale;
        this.shape = shape;
    }

    public static void content(ContentSpec spec, boolean flag, ContentStyle style, boolean enabled, long time, float scale,
            ComposeState shape, ComposerScope composer, int changed) {
        composer.emit(new ContentComposables(spec, flag, style, enabled, time, scale, shape));
    }
}
