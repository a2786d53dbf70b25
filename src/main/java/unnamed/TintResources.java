/*
 * Maps drawable resource ids to tint color state lists and applies tint colors as cached
 * PorterDuff filters. The no-argument constructor fills the int id arrays that getTintList
 * searches after its single-id checks. The three-argument constructor stores strings, sets and
 * DefaultOptions.instance in the same fields. The array lookups in getTintList therefore need an
 * instance from the no-argument constructor.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.wondertodo.app.R;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class TintResources {
    public final Object textfieldIds; // int[] or Set
    public final Object controlIds; // int[] or Set
    public final Serializable activatedIds; // int[] or String
    public final Serializable popupIds; // int[] or String
    public final Object tabIds; // int[] or default options
    /**
     * The only non-final table. The three-argument constructor never assigns it, so there it stays
     * null.
     */
    public Serializable checkableIds; // int[]

    /**
     * Linear scan that stops at the first match and returns false for an empty array. For example,
     * ids {3, 5} with item 5 returns true on the second element.
     */
    public static boolean contains(int[] ids, int item) {
        boolean found = false;
        int[] values = ids;
        int index = 0;

        for(int length = ids.length; index < length; ++index) {
            int element = values[index];
            if (element == item) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * ColorStateList uses the first state set that matches, so order matters. Disabled takes the
     * disabled form of colorButtonNormal. Pressed and focused take colorControlHighlight
     * composited over baseColor. The empty state matches everything else and gives baseColor.
     */
    public static ColorStateList createTintList(int baseColor, Context context) {
        int colorControlHighlight = ThemeHelper.themeColor(R.attr.colorControlHighlight, context);
        return new ColorStateList(new int[][]{ThemeHelper.disabledState, ThemeHelper.pressedState, ThemeHelper.focusedState, ThemeHelper.emptyState}, new int[]{ThemeHelper.disabledThemeColor(R.attr.colorButtonNormal, context), ColorBlend.composite(colorControlHighlight, baseColor), ColorBlend.composite(colorControlHighlight, baseColor), baseColor});
    }

    public static void applyTint(Drawable drawable, int tint, PorterDuff.Mode tintMode) {
        // mutate gives this drawable its own state, so the filter below does not spread to
        // drawables that share the original state.
        if (DrawableMutation.shouldMutate(drawable)) {
            drawable = drawable.mutate();
        }

        if (tintMode == null) {
            // A null mode falls back to the shared default.
            tintMode = TintDefaults.defaultMode;
        }

        PorterDuff.Mode defaultMode = TintDefaults.defaultMode;
        PorterDuffColorFilter filter;
        // Lookups in the filter cache are serialized on the TintDefaults class lock.
        synchronized(TintDefaults.class)
        {
            filter = ColorFilterCache.obtain(tint, tintMode);
        }


        drawable.setColorFilter(filter);
    }

    /**
     * Tests exact drawable ids first and then membership in controlIds, tabIds and checkableIds,
     * in that order. Returns null when nothing matches.
     */
    public ColorStateList getTintList(int drawableResId, Context context) {
        ColorStateList result;
        if (drawableResId == R.drawable.abc_edit_text_material) {
            int token = ColorLookup.token;
            return context.getColorStateList(R.color.abc_tint_edittext);
        } else if (drawableResId == R.drawable.abc_switch_track_mtrl_alpha) {
            int token = ColorLookup.token;
            return context.getColorStateList(R.color.abc_tint_switch_track);
        } else {
            if(drawableResId == R.drawable.abc_switch_thumb_material) {
                // Three parallel slots, checked in order: disabled, checked, then the empty state
                // as the catch-all.
                int[][] states = new int[3][];
                int[] colors = new int[3];
                ColorStateList thumbColor = ThemeHelper.themeColorStateList(R.attr.colorSwitchThumbNormal, context);
                // When the theme's thumb color is stateful, its own disabled and default colors
                // are reused. Otherwise both come from the attribute, the disabled one through
                // disabledThemeColor. Checked always uses colorControlActivated.
                if (thumbColor != null && thumbColor.isStateful()) {
                    states[0] = ThemeHelper.disabledState;
                    colors[0] = thumbColor.getColorForState(states[0], 0);
                    states[1] = ThemeHelper.checkedState;
                    colors[1] = ThemeHelper.themeColor(R.attr.colorControlActivated, context);
                    states[2] = ThemeHelper.emptyState;
                    colors[2] = thumbColor.getDefaultColor();
                } else {
                    states[0] = ThemeHelper.disabledState;
                    colors[0] = ThemeHelper.disabledThemeColor(R.attr.colorSwitchThumbNormal, context);
                    states[1] = ThemeHelper.checkedState;
                    colors[1] = ThemeHelper.themeColor(R.attr.colorControlActivated, context);
                    states[2] = ThemeHelper.emptyState;
                    colors[2] = ThemeHelper.themeColor(R.attr.colorSwitchThumbNormal, context);
                }

                result = new ColorStateList(states, colors);
            }else{
                if (drawableResId == R.drawable.abc_btn_default_mtrl_shape) {
                    result = createTintList(ThemeHelper.themeColor(R.attr.colorButtonNormal, context), context);
                } else if (drawableResId == R.drawable.abc_btn_borderless_material) {
                    // Base color 0 is fully transparent, so only the disabled, pressed and focused
                    // states show a color.
                    result = createTintList(0, context);
                } else if (drawableResId == R.drawable.abc_btn_colored_material) {
                    result = createTintList(ThemeHelper.themeColor(R.attr.colorAccent, context), context);
                } else if (drawableResId == R.drawable.abc_spinner_mtrl_am_alpha || drawableResId == R.drawable.abc_spinner_textfield_background_material) {
                    int token = ColorLookup.token;
                    int colorSpinner = R.color.abc_tint_spinner;
                    result = context.getColorStateList(colorSpinner);
                } else if (contains((int[])this.controlIds, drawableResId)) {
                    result = ThemeHelper.themeColorStateList(R.attr.colorControlNormal, context);
                } else if (contains((int[])this.tabIds, drawableResId)) {
                    int token = ColorLookup.token;
                    int colorTabDefault=R.color.abc_tint_default;
                    result = context.getColorStateList(colorTabDefault);
                } else if (contains((int[])this.checkableIds, drawableResId)) {
                    int token = ColorLookup.token;
                    int colorBtnCheckable=R.color.abc_tint_btn_checkable;
                    result = context.getColorStateList(colorBtnCheckable);
                } else if (drawableResId == R.drawable.abc_seekbar_thumb_material) {
                    int token = ColorLookup.token;
                    int colorSeekThumb=R.color.abc_tint_seek_thumb;
                    result = context.getColorStateList(colorSeekThumb);
                } else {
                    result = null;
                }
            }
        }
        return result;
    }



    public TintResources() {
        // Fills every id table. getTintList reads only controlIds, tabIds and checkableIds.
        this.textfieldIds = new int[]{R.drawable.abc_textfield_search_default_mtrl_alpha, R.drawable.abc_textfield_default_mtrl_alpha, R.drawable.abc_ab_share_pack_mtrl_alpha};
        this.controlIds = new int[]{R.drawable.abc_ic_commit_search_api_mtrl_alpha, R.drawable.abc_seekbar_tick_mark_material, R.drawable.abc_ic_menu_share_mtrl_alpha, R.drawable.abc_ic_menu_copy_mtrl_am_alpha, R.drawable.abc_ic_menu_cut_mtrl_alpha, R.drawable.abc_ic_menu_selectall_mtrl_alpha, R.drawable.abc_ic_menu_paste_mtrl_am_alpha};
        this.activatedIds = new int[]{R.drawable.abc_textfield_activated_mtrl_alpha, R.drawable.abc_textfield_search_activated_mtrl_alpha, R.drawable.abc_cab_background_top_mtrl_alpha, R.drawable.abc_text_cursor_material, R.drawable.abc_text_select_handle_left_mtrl_dark, R.drawable.abc_text_select_handle_middle_mtrl_dark, R.drawable.abc_text_select_handle_right_mtrl_dark, R.drawable.abc_text_select_handle_left_mtrl_light, R.drawable.abc_text_select_handle_middle_mtrl_light, R.drawable.abc_text_select_handle_right_mtrl_light};
        this.popupIds = new int[]{R.drawable.abc_popup_background_mtrl_mult, R.drawable.abc_cab_background_internal_bg, R.drawable.abc_menu_hardkey_panel_mtrl_mult};
        this.tabIds = new int[]{R.drawable.abc_tab_indicator_material, R.drawable.abc_textfield_search_material};
        this.checkableIds = new int[]{R.drawable.abc_btn_check_material, R.drawable.abc_btn_radio_material, R.drawable.abc_btn_check_material_anim, R.drawable.abc_btn_radio_material_anim};
    }

    public TintResources(String activatedColor, String popupColor, Set activatedSet) {
        // A null set becomes the empty set. Otherwise the field is an unmodifiable view, which
        // still shows later changes made to the caller's set.
        this.textfieldIds = activatedSet == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(activatedSet);

        Map emptyMap = Collections.EMPTY_MAP;

        this.activatedIds = activatedColor;
        this.popupIds = popupColor;
        this.tabIds = DefaultOptions.instance;

        // controlIds receives a HashSet copy wrapped as unmodifiable. Unlike textfieldIds, it
        // stays fixed even if the caller's set changes later.
        HashSet copy = new HashSet<>((Collection) this.textfieldIds);
        Iterator iterator = emptyMap.values().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            IllegalRangeThrower.raise();
            throw null;
        }
        this.controlIds = Collections.unmodifiableSet(copy);
    }

}
