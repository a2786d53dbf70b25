/*
 * Decides which dev-server address, if any, the app follows at launch, and shows a small status
 * badge about that connection. atLaunch trusts an address only from the DevLoop launcher
 * component, and it remembers that address together with the package's lastUpdateTime so any
 * reinstall or update forgets it. Notice is the top-right label that reports connection states for
 * that address.
 */
package dev.exact.canvas;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.Closer;
import unnamed.Equality;
import unnamed.HashUtil;

public final class DevLoop {
    public static final DevLoop INSTANCE = new DevLoop();

    private DevLoop() {
    }

    /**
     * An intent not aimed at dev.exact.app.DevLoop that carries x_dev_plan, x_plan or agent returns
     * null, and otherwise the stored address is
     * used. An intent aimed at DevLoop instead validates x_dev_plan, saves the result and returns
     * it; an invalid plan saves null, which clears the old address.
     */
    public final String atLaunch(Context context, Intent intent) throws PackageManager.NameNotFoundException {
        String plan;
        if (intent != null) {
            plan = intent.getStringExtra("x_dev_plan");
        } else {
            plan = null;
        }

        ComponentName component = intent != null ? intent.getComponent() : null;
        boolean launched = Equality.areEqual(component != null ? component.getClassName() : null, "dev.exact.app.DevLoop");
        if (!launched) {
            if (plan != null) {
                return null;
            }

            if (intent != null && (intent.hasExtra("x_plan") || intent.hasExtra("agent"))) {
                return null;
            }
        }

        SharedPreferences prefs = context.getSharedPreferences("exact.devLoop", Context.MODE_PRIVATE);
        // lastUpdateTime changes with each install or update, so it ties the saved address to this
        // install.
        long signature = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        if (launched) {
            String url = this.url(plan);
            prefs.edit().putLong("installed", signature).putString("url", url).apply();
            return url;
        }

        // A stored address only counts for the install that saved it.
        if (prefs.getLong("installed", -1L) == signature) {
            return prefs.getString("url", null);
        }

        return null;
    }

    private final String url(String read) {
        if (read != null) {
            Uri uri = Uri.parse(read);
            if (Equality.areEqual(uri.getScheme(), "http") || Equality.areEqual(uri.getScheme(), "https")) {
                String host = uri.getHost();
                if (host != null) {
                    if (host.length() != 0) {
                        return read;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Status badge pinned to the top-right of root. It starts hidden (GONE) and
     * appears only through show.
     */
    public static final class Notice {
        private final float density;
        private final String address;
        private final int margin;
        private final TextView label;

        public Notice(Context context, FrameLayout root, String plan) {
            this.density = context.getResources().getDisplayMetrics().density;
            Uri uri = Uri.parse(plan);
            String host = uri.getHost();
            // The port part is added only when the URI names a port, since getPort returns -1
            // otherwise; a missing host leaves just the port part.
            this.address = (host == null ? "" : host).concat(uri.getPort() >= 0 ? HashUtil.withNumber(uri.getPort(), ":") : "");
            this.margin = this.dp(4);
            TextView v = new TextView(context);
            v.setTextSize(12.0F);
            v.setTextColor(Color.WHITE);
            v.setPadding(this.dp(8), this.dp(3), this.dp(8), this.dp(3));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius((float) this.dp(5));
            bg.setColor(-432852173);
            v.setBackground(bg);
            v.setVisibility(View.GONE);
            this.label = v;
            root.addView(this.label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        }

        private final int dp(int value) {
            return Closer.roundPx((float) value * this.density);
        }

        public final TextView getLabel() {
            return this.label;
        }

        /**
         * Keeps the badge clear of system insets by adding the fixed margin to each inset; with a
         * margin of 8, insets of 24 (top) and 0 (right) give topMargin 32 and rightMargin 8. The
         * layout params are reapplied only when a value changes, which avoids a relayout on every
         * inset pass.
         */
        public final void place(int topInset, int rightInset) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.label.getLayoutParams();
            if (lp.rightMargin != rightInset + this.margin || lp.topMargin != topInset + this.margin) {
                lp.rightMargin = rightInset + this.margin;
                lp.topMargin = topInset + this.margin;
                this.label.setLayoutParams(lp);
            }

        }

        /**
         * Statuses 1 to 5 each select a message, and any other value hides the badge. The text is
         * set only when it differs, so repeated calls with the same status don't reset it.
         */
        public final void show(int status) {
            String text;
            switch (status) {
                case 1:
                    text = "Connecting to " + this.address;
                    break;
                case 2:
                    text = "Following " + this.address;
                    break;
                case 3:
                    text = "Dev loop unavailable " +    "\u00b7" + " edits paused";
                    break;
                case 4:
                    text = "Waiting for dev build";
                    break;
                case 5:
                    text = "Dev build failed \u00b7 edits paused";
                    break;
                default:
                    text = null;
                    break;
            }

            this.label.setVisibility(text == null ? View.GONE : View.VISIBLE);
            if (text != null && !Equality.areEqual(this.label.getText(), text)) {
                this.label.setText(text);
            }

        }
    }
}
