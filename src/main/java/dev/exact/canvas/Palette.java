/*
 * Gathers the system's Material color roles and tonal swatches into one flat int array for
 * callers. On API 34 and later it reads the role color resources directly; below that it builds
 * the same 72 role slots from the accent and neutral tonal palettes, with a few slots taken from
 * PaletteRoles defaults. The user's contrast setting follows the roles as raw float bits at index
 * 72, then the swatch block. If any role color is missing, the whole role table falls back to
 * PaletteRoles defaults and no swatches are added.
 */
package dev.exact.canvas;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import unnamed.ArrayUtils;
import unnamed.PaletteRoles;

/**
 * The system palette as one int array: the role colors, light then dark, the
 * contrast setting as the raw bits of a float, then the tonal swatches.
 */
public final class Palette {

    /** A role slot that takes the color of the primary role. */
    private static final int PRIMARY = 0;

    /** The number of roles in each of the light and dark tables. */
    public static final int ROLES = 36;

    /** A role slot that is opaque black. */
    private static final int SCRIM = 1;

    /**
     * The one shared instance; the private constructor keeps it the only one.
     */
    public static final Palette INSTANCE = new Palette();

    private Palette() {}

    /** The user's contrast setting; 0 below API 34 or when it cannot be read. */
    private static float accessibilityScale(Context context) {
        // Both the service lookup and getContrast run inside the try, so any RuntimeException from
        // either gives 0 rather than failing read.
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                UiModeManager manager = context.getSystemService(UiModeManager.class);
                if (manager != null) return manager.getContrast();
            }
        } catch (RuntimeException ignored) {}
        // Also reached below API 34 and when the service is null.
        return 0f;
    }

    private static int colorFromResource(Context context, int id) {
        return context.getColor(id);
    }

    /** One neutral tone: the system's neutral1_600 moved to the given lightness. */
    private static int neutralTone(Function1<Integer, Integer> color, float tone) {
        // neutral1_600 gives the hue, and withLStar returns a color with that hue at the requested
        // perceived lightness, so 98 gives a near-white surface and 6 a near-black one.
        ColorStateList tones = ColorStateList.valueOf(color.invoke(android.R.color.system_neutral1_600));
        return tones.withLStar(tone).getDefaultColor();
    }

    /** The resolved role colors, light 0..35 then dark 36..71, then the contrast setting, then the swatches. */
    public final int[] read(Context context) {
        // The contrast is read before the table is chosen, so both the normal path and the
        // fallback carry it.
        float scale = accessibilityScale(context);
        // 0 picks the direct role resources on API 34 and later, 1 picks the palette-derived table
        // below that.
        final int n = Build.VERSION.SDK_INT >= 34 ? 0 : 1;
        int[] reads;
        try {
            // Both tables have exactly 72 entries, so the contrast always lands at index 72 and
            // the swatches start at 73.
            int[] table = n == 0 ? roles(context) : derived(context);
            int[] withContrast = Arrays.copyOf(table, table.length + 1);
            // The int array holds the float's bit pattern, which a reader must turn back with
            // Float.intBitsToFloat: 0f is stored as 0 and 1.0f as 0x3F800000.
            withContrast[table.length] = Float.floatToRawIntBits(scale);
            // The 39 swatch slots from barSwatches are joined after the contrast slot.
            reads = ArrayUtils.plus(withContrast, barSwatches(context));
        } catch (Resources.NotFoundException e) {
            // A color the platform does not define: fall back to the built-in role table.
            reads = Arrays.copyOf(PaletteRoles.defaults(), 73);
            // Arrays.copyOf pads the defaults with zeros or cuts them to 73 entries, so the
            // contrast still sits at 72, but this path has no swatches after it.
            reads[72] = Float.floatToRawIntBits(scale);
        }
        return reads;
    }

    private static int roleColor(Context context, int[] resources, int i) {
        int resource = resources[i];
        // 0 and 1 act as markers because real resource ids are far larger. 0 rereads the table's
        // first entry, the primary role, so light slot 25 yields system_primary_light.
        if (resource == PRIMARY) return colorFromResource(context, resources[0]);
        if (resource != SCRIM) return colorFromResource(context, resource);
        // Only marker 1 is left here, slot 32 in each table, and it yields opaque black.
        return Color.BLACK;
    }

    private final int[] roles(Context context) {
        // Slot k here must mean the same role as slot k in derived's result, since both feed the
        // same 72-slot layout that read returns.
        int[] light = new int[]{android.R.color.system_primary_light,android.R.color.system_on_primary_light,android.R.color.system_secondary_container_light,android.R.color.system_surface_light,android.R.color.system_on_surface_light,android.R.color.system_on_surface_variant_light,android.R.color.system_surface_container_low_light,android.R.color.system_surface_container_light,android.R.color.system_surface_container_high_light,android.R.color.system_surface_container_highest_light,android.R.color.system_outline_variant_light,android.R.color.system_error_light,android.R.color.system_primary_container_light,android.R.color.system_on_primary_container_light,17170643,android.R.color.system_secondary_light,android.R.color.system_on_secondary_light,android.R.color.system_on_secondary_container_light,android.R.color.system_tertiary_light,android.R.color.system_on_tertiary_light,android.R.color.system_tertiary_container_light,android.R.color.system_on_tertiary_container_light,android.R.color.system_background_light,android.R.color.system_on_background_light,android.R.color.system_surface_variant_light,0,17170644,17170642,android.R.color.system_on_error_light,android.R.color.system_error_container_light,android.R.color.system_on_error_container_light,android.R.color.system_outline_light,1,android.R.color.system_surface_bright_light,android.R.color.system_surface_dim_light,android.R.color.system_surface_container_lowest_light};
        // Must stay parallel to the light table: the same role at the same index, with markers 0
        // and 1 at slots 25 and 32.
        int[] dark = new int[]{android.R.color.system_primary_dark,android.R.color.system_on_primary_dark,android.R.color.system_secondary_container_dark,android.R.color.system_surface_dark,android.R.color.system_on_surface_dark,android.R.color.system_on_surface_variant_dark,android.R.color.system_surface_container_low_dark,android.R.color.system_surface_container_dark,android.R.color.system_surface_container_high_dark,android.R.color.system_surface_container_highest_dark,android.R.color.system_outline_variant_dark,android.R.color.system_error_dark,android.R.color.system_primary_container_dark,android.R.color.system_on_primary_container_dark,17170649,android.R.color.system_secondary_dark,android.R.color.system_on_secondary_dark,android.R.color.system_on_secondary_container_dark,android.R.color.system_tertiary_dark,android.R.color.system_on_tertiary_dark,android.R.color.system_tertiary_container_dark,android.R.color.system_on_tertiary_container_dark,android.R.color.system_background_dark,android.R.color.system_on_background_dark,android.R.color.system_surface_variant_dark,0,17170650,17170648,android.R.color.system_on_error_dark,android.R.color.system_error_container_dark,android.R.color.system_on_error_container_dark,android.R.color.system_outline_dark,1,android.R.color.system_surface_bright_dark,android.R.color.system_surface_dim_dark,android.R.color.system_surface_container_lowest_dark};
        int[] all = new int[72];
        // Indices below 36 come from the light table and the rest from dark[i - 36], so i = 40
        // reads dark[4], on_surface_dark. A color the platform lacks throws NotFoundException up
        // to read, which then uses the defaults.
        for (int i = 0; i < all.length; i++) all[i] = i < ROLES ? roleColor(context, light, i) : roleColor(context, dark, i - ROLES);
        return all;
    }

    /** Below 34: the roles derived from the tonal palettes, light 0..35 then dark 36..71. */
    private final int[] derived(Context context) {
        // color reads a resource as is, and neutral derives a neutral tone at a given lightness.
        Function1<Integer, Integer> color = id -> colorFromResource(context, id);
        Function1<Float, Integer> neutral = tone -> neutralTone(color, tone);
        int[] fallback = PaletteRoles.defaults();
        // Reads the defaults table, offset by 36 for dark: role(11, false) is defaults[11] and
        // role(30, true) is defaults[66]. Slots 11, 28, 29 and 30 in both themes come from here,
        // not from the device.
        Function2<Integer, Boolean, Integer> role = (i, dark) -> fallback[(dark ? ROLES : 0) + i];
        // Locals are named by read order, not by role. Their order in the returned array sets the
        // slot, and light runs 0..35.
        int hex = color.invoke(android.R.color.system_accent1_600);
        int white = color.invoke(android.R.color.system_accent1_0);
        int tone = color.invoke(android.R.color.system_accent2_100);
        int lightBg = neutral.invoke(98.0f);
        int hex2 = color.invoke(android.R.color.system_neutral1_900);
        int hex3 = color.invoke(android.R.color.system_neutral2_700);
        int background = neutral.invoke(96.0f);
        int content = neutral.invoke(94.0f);
        int opaque = neutral.invoke(92.0f);
        int opaque2 = color.invoke(android.R.color.system_neutral1_100);
        int opaque3 = color.invoke(android.R.color.system_neutral2_200);
        int opaque4 = role.invoke(11, Boolean.FALSE);
        int color1 = color.invoke(android.R.color.system_accent1_100);
        int color2 = color.invoke(android.R.color.system_accent1_900);
        int color3 = color.invoke(android.R.color.system_accent1_200);
        int color4 = color.invoke(android.R.color.system_accent2_600);
        int white2 = color.invoke(android.R.color.system_accent2_0);
        int color5 = color.invoke(android.R.color.system_accent2_900);
        int color6 = color.invoke(android.R.color.system_accent3_600);
        int white3 = color.invoke(android.R.color.system_accent3_0);
        int color7 = color.invoke(android.R.color.system_accent3_100);
        int color8 = color.invoke(android.R.color.system_accent3_900);
        int opaque5 = neutral.invoke(98.0f);
        int opaque6 = color.invoke(android.R.color.system_neutral1_900);
        int opaque7 = color.invoke(android.R.color.system_neutral2_100);
        int color9 = color.invoke(android.R.color.system_accent1_600);
        int hex4 = color.invoke(android.R.color.system_neutral1_800);
        int color10 = color.invoke(android.R.color.system_neutral1_50);
        int opaque8 = role.invoke(28, Boolean.FALSE);
        int opaque9 = role.invoke(29, Boolean.FALSE);
        int opaque10 = role.invoke(30, Boolean.FALSE);
        int opaque11 = color.invoke(android.R.color.system_neutral2_500);
        int hex5 = neutral.invoke(98.0f);
        int tone2 = neutral.invoke(87.0f);
        int opaque12 = color.invoke(android.R.color.system_neutral1_0);
        // The dark half starts here at slot 36, with the same role order as the light half.
        int color11 = color.invoke(android.R.color.system_accent1_200);
        int color12 = color.invoke(android.R.color.system_accent1_800);
        int color13 = color.invoke(android.R.color.system_accent2_700);
        int hex6 = neutral.invoke(6.0f);
        int opaque13 = color.invoke(android.R.color.system_neutral1_100);
        int opaque14 = color.invoke(android.R.color.system_neutral2_200);
        int opaque15 = color.invoke(android.R.color.system_neutral1_900);
        int opaque16 = neutral.invoke(12.0f);
        int tone3 = neutral.invoke(17.0f);
        int opaque17 = neutral.invoke(22.0f);
        int opaque18 = color.invoke(android.R.color.system_neutral2_700);
        int color14 = role.invoke(11, Boolean.TRUE);
        int tone4 = color.invoke(android.R.color.system_accent1_700);
        int color15 = color.invoke(android.R.color.system_accent1_100);
        int color16 = color.invoke(android.R.color.system_accent1_600);
        int white5 = color.invoke(android.R.color.system_accent2_200);
        int color17 = color.invoke(android.R.color.system_accent2_800);
        int hex7 = color.invoke(android.R.color.system_accent2_100);
        int color18 = color.invoke(android.R.color.system_accent3_200);
        int color19 = color.invoke(android.R.color.system_accent3_800);
        int color20 = color.invoke(android.R.color.system_accent3_700);
        int tone5 = color.invoke(android.R.color.system_accent3_100);
        int hex8 = neutral.invoke(6.0f);
        int color21 = color.invoke(android.R.color.system_neutral1_100);
        int hex9 = color.invoke(android.R.color.system_neutral2_700);
        int color22 = color.invoke(android.R.color.system_accent1_200);
        int opaque19 = color.invoke(android.R.color.system_neutral1_100);
        int hex10 = color.invoke(android.R.color.system_neutral1_800);
        int opaque20 = role.invoke(28, Boolean.TRUE);
        int opaque21 = role.invoke(29, Boolean.TRUE);
        int hex11 = role.invoke(30, Boolean.TRUE);
        int opaque22 = color.invoke(android.R.color.system_neutral2_400);
        int hex12 = neutral.invoke(24.0f);
        int opaque23 = neutral.invoke(6.0f);
        int opaque24 = neutral.invoke(4.0f);
        // Holds 72 values. Opaque black sits at 32 and 68, matching marker 1 in roles. Slots 25
        // and 61 repeat the reads of slots 0 and 36, as marker 0 does.
        return new int[]{hex, white, tone, lightBg, hex2, hex3, background, content, opaque, opaque2, opaque3, opaque4, color1, color2, color3, color4, white2, color5, color6, white3, color7, color8, opaque5, opaque6, opaque7, color9, hex4, color10, opaque8, opaque9, opaque10, opaque11, Color.BLACK, hex5, tone2, opaque12, color11, color12, color13, hex6, opaque13, opaque14, opaque15, opaque16, tone3, opaque17, opaque18, color14, tone4, color15, color16, white5, color17, hex7, color18, color19, color20, tone5, hex8, color21, hex9, color22, opaque19, hex10, opaque20, opaque21, hex11, opaque22, Color.BLACK, hex12, opaque23, opaque24};
    }

    private static final int[] barSwatches(final Context context) {
        // Three blocks of 13: eleven tones from 900 to 10, then two key colors, at offsets 0, 13
        // and 26. Slots the running API does not fill stay 0.
        int[] swatches = new int[39];
        column(swatches, context, 0, new int[]{android.R.color.system_accent1_900,android.R.color.system_accent1_800,android.R.color.system_accent1_700,android.R.color.system_accent1_600,android.R.color.system_accent1_500,android.R.color.system_accent1_400,android.R.color.system_accent1_300,android.R.color.system_accent1_200,android.R.color.system_accent1_100,android.R.color.system_accent1_50,android.R.color.system_accent1_10});
        column(swatches, context, 13, new int[]{android.R.color.system_accent2_900,android.R.color.system_accent2_800,android.R.color.system_accent2_700,android.R.color.system_accent2_600,android.R.color.system_accent2_500,android.R.color.system_accent2_400,android.R.color.system_accent2_300,android.R.color.system_accent2_200,android.R.color.system_accent2_100,android.R.color.system_accent2_50,android.R.color.system_accent2_10});
        // The error tones fill 26..36 only from API 35. Below that, the block stays zero.
        if (Build.VERSION.SDK_INT >= 35) column(swatches, context, 26, new int[]{android.R.color.system_error_900,android.R.color.system_error_800,android.R.color.system_error_700,android.R.color.system_error_600,android.R.color.system_error_500,android.R.color.system_error_400,android.R.color.system_error_300,android.R.color.system_error_200,android.R.color.system_error_100,android.R.color.system_error_50,android.R.color.system_error_10});
        if (Build.VERSION.SDK_INT >= 34) {
            // Key colors, light then dark, go into the two slots after each accent block: 11 and
            // 12, then 24 and 25.
            column(swatches, context, 11, new int[]{android.R.color.system_palette_key_color_primary_light,android.R.color.system_palette_key_color_primary_dark});
            column(swatches, context, 24, new int[]{android.R.color.system_palette_key_color_secondary_light,android.R.color.system_palette_key_color_secondary_dark});
        }
        // Two more colors by raw resource id, from SDK 37 minor release 2 on.
        if (Build.VERSION.SDK_INT >= 37 && Build.VERSION.SDK_INT_FULL >= 3700002) column(swatches, context, 37, new int[]{17170655,17170660});
        // The call that passes SDK_INT_FULL sits after an SDK_INT >= 37 test in the same
        // condition, and && evaluates left to right.
        return swatches;
    }

    /** Writes the colors of {@code ids} into {@code swatches}, starting at {@code offset}. */
    private static void column(int[] swatches, Context context, int offset, int[] ids) {
        // ids[k] goes to slot offset + k. Callers keep offset + ids.length within 39; for example
        // 37 + 2 fills the last two slots.
        int index = 0;
        for (int id : ids) swatches[index++ + offset] = resolve(id, context);
    }

    /** A platform color the running build may not define: undefined reads as 0. */
    private static int resolve(int id, Context context) {
        // A missing swatch reads as 0 here instead of throwing, so it cannot push read into its
        // fallback. That is the same value an unfilled slot holds.
        try { return colorFromResource(context, id); }
        catch (Resources.NotFoundException e) { return 0; }
    }
}
