package dev.exact.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import dev.exact.canvas.Exact;
import dev.exact.canvas.ExactForma;
import dev.exact.canvas.ExactView;
import dev.exact.canvas.Formas;
import dev.exact.canvas.Natives;
import dev.exact.canvas.Root;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Theme values of the views the engine places: fetched, reloaded as frames turn, refetched when placed elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class FormasTest {
    @Test
    public void aPlacedViewsFormaFollowsTheFrameAndItsPlace() {
        // No owner and no host: forma answers its own error, so values are fetched as the frame turns.
        MainActivity activity = Launch.start(new Intent(Intent.ACTION_MAIN)
            .setClassName("com.wondertodo.app", MainActivity.class.getName()).putExtra("owner", "0")).get();
        Exact.INSTANCE.setLive(false);
        Root root = (Root) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ExactView view = (ExactView) root.getChildAt(0);
        Natives natives = (Natives) root.getChildAt(1);
        SurfaceView shown = natives.presentation(7, 0, 0, 0L);

        ExactForma forma = new ExactForma(shown, request -> "{\"inputs\":\"a\",\"colors\":{\"accent\":255}}");
        int[] changes = {0};
        forma.observe(() -> {
            changes[0]++;
            return Unit.INSTANCE;
        });
        assertEquals(5, forma.color("accent", 5));

        // The frame turns (Owner.produce): new inputs reload the values.
        Formas.INSTANCE.turned();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);
        assertEquals(255, forma.color("accent", 5));
        Formas.INSTANCE.turned();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);

        // The element goes; the next painted frame places the view nowhere, and the forma hears it.
        natives.drop(7);
        view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(2, changes[0]);
        assertEquals(5, forma.color("accent", 5));
    }
}
