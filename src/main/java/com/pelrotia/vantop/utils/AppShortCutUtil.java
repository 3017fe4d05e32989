/*
 * Builds the shortcut icon, with a badge when a count is given, and swaps the launcher's shortcut
 * for it with two broadcasts: one removes the shortcut of the app's name, then one installs the
 * new one. Both broadcasts carry the same name and launch intent, so the removal matches the
 * shortcut being replaced. drawBadge draws on a copy of the icon and returns that copy.
 */
package com.pelrotia.vantop.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.pelrotia.vantop.R;

/**
 * The launcher shortcut with the unread count drawn on its icon.
 */
public class AppShortCutUtil {

    private static final String ACTION_INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String ACTION_UNINSTALL = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    /**
     * Replaces the app's shortcut by one that opens launcherActivity. With isShowNum and a count
     * other than "0" the icon carries a red badge with num, ringed in white when isStroke.
     */
    public static void addNumShortCut(Context context, Class<?> launcherActivity, boolean isShowNum, String num, boolean isStroke) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        // A null count or "0" keeps the plain icon even when isShowNum is true.
        if (isShowNum && num != null && !"0".equals(num)) {
            icon = drawBadge(context, icon, num, isStroke);
        }
        Intent launch = new Intent(context, launcherActivity);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        String name = context.getString(R.string.app_name);

        // Launchers keep the first shortcut of a name, so the old one goes first.
        Intent remove = new Intent(ACTION_UNINSTALL);
        remove.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        remove.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        context.sendBroadcast(remove);

        Intent add = new Intent(ACTION_INSTALL);
        add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        add.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        // The duplicate extra set to false asks the launcher not to place a second icon of the
        // same name.
        add.putExtra("duplicate", false);
        context.sendBroadcast(add);
    }

    private static Bitmap drawBadge(Context context, Bitmap icon, String num, boolean isStroke) {
        // The badge is drawn on a mutable ARGB_8888 copy because a Canvas cannot draw into an
        // immutable bitmap, and decoded resources may be immutable.
        Bitmap bitmap = icon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        float density = context.getResources().getDisplayMetrics().density;
        // The radius is a fifth of the icon's width but at least 8 dp, and the badge sits in the
        // top-right corner; for a 96-pixel icon at density 2, the radius is max(16, 19.2) = 19.2,
        // so the centre is at (76.8, 19.2).
        float radius = Math.max(8 * density, bitmap.getWidth() / 5f);
        float cx = bitmap.getWidth() - radius;
        float cy = radius;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (isStroke) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius, paint);
        }
        paint.setColor(Color.RED);
        // With a stroke, the red disc is 2 dp smaller, which leaves a white ring of that width
        // from the circle drawn first; at density 2 the disc radius is 19.2 - 4 = 15.2.
        canvas.drawCircle(cx, cy, isStroke ? radius - 2 * density : radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(radius);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        // Counts of three or more characters, such as "120", are drawn as "99+". ascent is
        // negative, so moving the baseline by half of ascent plus descent centres the text
        // vertically on cy.
        canvas.drawText(num.length() > 2 ? "99+" : num, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        return bitmap;
    }
}
