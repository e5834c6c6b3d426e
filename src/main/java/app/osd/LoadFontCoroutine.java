/*
 * Runs the font load as a suspending block on a CoroutineScope. invoke builds a fresh copy through
 * create and runs invokeSuspend on it at once with Unit. invokeSuspend calls OsdFontLoader.load
 * with the renderer's context. It then reads renderer.released and either stores the atlas in
 * cachedAtlas or recycles the bitmap. All renderer state is reached directly through its fields.
 */
package app.osd;

import app.ui.compat.CompatHelper;
import font.OsdFontLoader;
import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

// Loads the OSD font and hands it to the renderer, or recycles it if the renderer was released meanwhile
public final class LoadFontCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    /**
     * The scope handed to create; invokeSuspend does not read it.
     */
    public Object scope;
    public final OsdSurfaceRenderer renderer;

    public LoadFontCoroutine(OsdSurfaceRenderer renderer, Continuation continuation) {
        super(2, continuation);
        this.renderer = renderer;
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        // Each invocation builds a fresh instance, so scope is never shared between runs.
        return ((LoadFontCoroutine) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation<?> completion) {
        // Every instance keeps the same renderer; only the completion and the scope differ.
        LoadFontCoroutine coroutine = new LoadFontCoroutine(renderer, completion);
        coroutine.scope = value;
        return coroutine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Checks the resume value before the load starts; invoke always passes Unit.
        CompatHelper.throwOnFailure(result);
        Object loaded;
        // A load failure becomes a failure value instead of escaping the coroutine. It then counts
        // as no frame, and the cached bitmap is left unchanged.
        try {
            loaded = OsdFontLoader.load(renderer.context);
        } catch (Throwable e) {
            loaded = CompatHelper.createFailure(e);
        }
        // A failure, or any other value that is not an atlas, leaves the atlas null, and nothing
        // below runs.
        FontAtlas atlas = (FontAtlas) (loaded instanceof Result.Failure ? null : loaded);
        if (atlas != null) {
            // The renderer may have been released while the frame was loading. Nothing will draw
            // this bitmap, so its memory is freed here.
            if (renderer.released) {
                // The isRecycled check keeps recycle from running on a bitmap that was already
                // freed.
                if (!atlas.bitmap.isRecycled()) {
                    atlas.bitmap.recycle();
                }
            } else {
                // Stored before requestRedraw so that the redraw sees the new frame.
                renderer.cachedAtlas = atlas;
                renderer.requestRedraw();
            }
        }
        return Unit.INSTANCE;
    }
}
