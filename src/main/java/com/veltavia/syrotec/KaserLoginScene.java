/*
 * Builds the login screen as one view tree: a painted background (Art), a logo, a header, user and
 * password fields, a submit button, a device card showing the MAC and a key, and a status line.
 * Each child is added through put, which tags it with a box in a fixed design space (800x1100
 * portrait, 1672x940 landscape). On non-phone devices onMeasure and onLayout scale those boxes to
 * the real size. On touch phones the constructor re-parents the same views into a scrolling
 * LinearLayout and normal FrameLayout measuring takes over. The scene is also the TextWatcher for
 * both fields and keeps the submit button's activated state in step with their contents.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldetor.fix.activation.LoginArt;

import java.io.InputStream;

final class KaserLoginScene extends FrameLayout implements TextWatcher {
    /**
     * Packed ARGB ints used as text and accent colors throughout the scene and the device card.
     */
    private static final int GOLD = -1590167;
    private static final int PAPER = -396042;

    final EditText user;
    final EditText password;
    final Button submit;
    final TextView status;
    final TextView pairCode;
    volatile String rotateKey = null;

    /**
     * Both flags are read once in the constructor and never updated, so the layout mode is fixed
     * for the life of this view.
     */
    private final boolean portrait;
    private final boolean phone;

    KaserLoginScene(Activity a, String mac, boolean ready) {
        super(a);
        portrait = a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Configuration configuration = a.getResources().getConfiguration();
        // Only a non-television UI mode, no leanback feature and a touchscreen together count as a
        // phone. A touchscreen TV therefore still gets the scaled design layout.
        phone = (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION &&
                !a.getPackageManager().hasSystemFeature("android.software.leanback") &&
                a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        // The design boxes are absolute left offsets, so the container is kept left-to-right.
        // Arabic alignment is handled per view through gravity instead.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setBackgroundColor(-15725045);
        // Art must be the first child: the phone branch fetches it with getChildAt(0), and
        // onMeasure gives it the full size because it has no box tag.
        addView(new Art(a, portrait), new LayoutParams(-1, -1));

        ImageView logo = new ImageView(a);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImageBitmap(LoginArt.asset(a, "kaser/logo.png"));
        logo.setContentDescription("RALDETOR VIP");
        // The last argument is 0 because onMeasure casts any child with a positive text size to
        // TextView, and this child is an ImageView.
        put(logo, portrait ? 294 : 286, portrait ? 13 : 110, portrait ? 212 : 324, portrait ? 212 : 324, 0);

        // lx and fw are the form column's left edge and width in design units. Portrait 76 + 648 =
        // 724 leaves equal 76-unit margins in an 800 width. In landscape, 946..1552 sits inside
        // the panel frame Art draws at 886..1612.
        int lx = portrait ? 76 : 946;
        int fw = portrait ? 648 : 606;
        // Decides once whether the header, labels and fields align right or left.
        boolean arabic = KaserLoginStrings.arabic(a);
        TextView header = txt(a, "تسجيل الدخول", true, PAPER);
        header.setGravity(Gravity.CENTER_VERTICAL | (arabic ? Gravity.RIGHT : Gravity.LEFT));
        put(header, lx, portrait ? 275 : 140, fw, 70, 48);
        user = KaserLogin.field(a, "اسم المستخدم", false);
        password = KaserLogin.field(a, "كلمة المرور", true);
        for (EditText editText : new EditText[]{user, password}) {
            editText.setGravity(Gravity.CENTER_VERTICAL | (arabic ? Gravity.RIGHT : Gravity.LEFT));
            editText.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            editText.setSelectAllOnFocus(false);
            editText.setHintTextColor(-3686974);
            // Each field gets its own state drawable, so focus changes its face independently.
            editText.setBackground(inputFace(editText));
        }
        TextView uLabel = txt(a, "اسم المستخدم", false, PAPER);
        TextView pLabel = txt(a, "كلمة المرور", false, PAPER);
        for (TextView view : new TextView[]{uLabel, pLabel}) {
            view.setGravity(Gravity.CENTER_VERTICAL | (arabic ? Gravity.RIGHT : Gravity.LEFT));
        }
        // Ties each label to its field for accessibility services.
        uLabel.setLabelFor(user.getId());
        pLabel.setLabelFor(password.getId());
        user.setHint(KaserLoginStrings.t(a, "اسم مستخدم الاشتراك"));
        password.setHint(KaserLoginStrings.t(a, "كلمة مرور الاشتراك"));
        // Vertical design positions stack label, field, label, field. In portrait a 40-unit label
        // at 356 ends at 396, and the field starts at 397.
        put(uLabel, lx, portrait ? 356 : 210, fw, 40, 24);
        put(user, lx, portrait ? 397 : 252, fw, 80, 28);
        put(pLabel, lx, portrait ? 503 : 349, fw, 40, 24);
        put(password, lx, portrait ? 545 : 391, fw, 80, 28);

        submit = new Button(a);
        // A generated id is needed before the focus links further down can refer to the button.
        submit.setId(View.generateViewId());
        submit.setAllCaps(false);
        submit.setText(KaserLoginStrings.t(a, "دخول"));
        submit.setTextColor(PAPER);
        submit.setTypeface(Typeface.DEFAULT_BOLD);
        // Removing the state list animator drops the default elevation animation, leaving only the
        // drawable states to show presses.
        submit.setStateListAnimator(null);
        // Order matters: StateListDrawable and ColorStateList both pick the first matching row.
        // Disabled is therefore checked before pressed, focused and activated, and the empty array
        // is the catch-all default. The same arrays feed both, so background and text color share
        // an index.
        int[][] button = {
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_activated},
                new int[0]
        };
        int radius = dp(this, 12);
        StateListDrawable face = new StateListDrawable();
        face.addState(button[0], panel(-13028294, -13422796, -9410446, radius, dp(this, 1)));
        face.addState(button[1], panel(-9944044, -11521266, -8296, radius, dp(this, 3)));
        face.addState(button[2], panel(-5970, -671141, -1296, radius, dp(this, 4)));
        face.addState(button[3], panel(-933026, -2119101, -10103, radius, dp(this, 2)));
        face.addState(button[4], panel(-12439006, -13424867, -4024749, radius, dp(this, 2)));
        // Clearing the tint keeps theme tinting from recoloring the custom panels.
        submit.setBackgroundTintList(null);
        submit.setTextColor(new ColorStateList(button,
                new int[]{-3093808, -1, -14608369, -14608369, -5958}));
        // The white panel is the ripple mask, so the ripple is clipped to the same rounded shape
        // as the face.
        submit.setBackground(new RippleDrawable(
                ColorStateList.valueOf(704639437), face,
                panel(0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, radius, 1)));
        // Enabled only reflects whether login could be prepared. Activated, set by
        // afterTextChanged, reflects whether both fields have input.
        submit.setEnabled(ready);
        user.addTextChangedListener(this);
        password.addTextChangedListener(this);
        // Runs the watcher once so the activated state matches the initial field contents. It
        // ignores its argument, so null is fine, but it must run after submit, user and password
        // are assigned.
        afterTextChanged(null);
        put(submit, lx, portrait ? 661 : 496, fw, 84, 31);

        DeviceCard card = new DeviceCard(a, mac, portrait);
        // pairCode exposes the card's key view so outside code can fill in the key text.
        pairCode = card.key;
        pairCode.setId(View.generateViewId());
        // Moving down from submit lands on the key, and moving up from the key returns to submit.
        submit.setNextFocusDownId(pairCode.getId());
        pairCode.setNextFocusUpId(submit.getId());
        put(card, lx, portrait ? 769 : 599, fw, portrait ? 180 : 151, 0);

        // When login could not be prepared, the status starts with the error text;
        // KaserLoginStrings.status is then also applied to it.
        status = txt(a,
                ready ? "" : "تعذّر تجهيز الدخول. تحقّق من الاتصال وأعد المحاولة.",
                false, PAPER);
        // A polite live region makes screen readers announce later status changes without
        // interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        put(status, lx, portrait ? 968 : 762, fw, 60, 22);
        if (!ready) {
            KaserLoginStrings.status(status, "تعذّر تجهيز الدخول. تحقّق من الاتصال وأعد المحاولة.");
        }

        // Completes the focus chain: user, then password, then submit, then the key.
        user.setNextFocusDownId(password.getId());
        password.setNextFocusUpId(user.getId());
        password.setNextFocusDownId(submit.getId());
        submit.setNextFocusUpId(password.getId());
        user.setNextFocusForwardId(password.getId());
        password.setNextFocusForwardId(submit.getId());
        // Phone layout: the same views are moved into a scroll view, and the design-space boxes
        // stop being used because onMeasure and onLayout defer to FrameLayout.
        if (phone) {
            Art art = (Art) getChildAt(0);
            // responsive makes Art skip the scene crop and the panel frame, leaving only the photo
            // and the overlay.
            art.responsive = true;
            // A view can have only one parent, so every child is detached before the logo, fields
            // and card are added to the new containers. Art is added back first.
            removeAllViews();
            addView(art, new LayoutParams(-1, -1));
            ScrollView scroller = new ScrollView(a);
            scroller.setFillViewport(true);
            scroller.setVerticalScrollBarEnabled(false);
            addView(scroller, new LayoutParams(-1, -1));
            // From API 30 the scroll view pads itself by the system bars and display cutout, so
            // the form is not drawn under them.
            if (Build.VERSION.SDK_INT >= 30) {
                scroller.setOnApplyWindowInsetsListener((v, insets) -> {
                    android.graphics.Insets bars = insets.getInsets(
                            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return insets;
                });
            }
            // Two columns are used only in landscape with a width of at least 620dp. Otherwise
            // everything stacks vertically.
            boolean center = !portrait && configuration.screenWidthDp >= 620;
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(center ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            row.setGravity(Gravity.CENTER);
            int pad = dp(this, 12);
            row.setPadding(pad, pad, pad, pad);
            scroller.addView(row);
            // Card width in dp. Two columns at 800dp: (800 - 32) * 0.52 = 399.36, rounded to 399,
            // under the 412 cap. Stacked at 360dp: 360 - 24 = 336, within the 200..440 clamp.
            int cardWidth = dp(this, center
                    ? Math.min(412, Math.round((configuration.screenWidthDp - 32) * 0.52f))
                    : Math.min(440, Math.max(200, configuration.screenWidthDp - 24)));
            if (center) {
                LinearLayout copyColumn = new LinearLayout(a);
                copyColumn.setGravity(Gravity.CENTER);
                copyColumn.setOrientation(LinearLayout.VERTICAL);
                // Weight 1 with zero width lets the logo column take whatever the card leaves.
                row.addView(copyColumn, new LinearLayout.LayoutParams(0, -2, 1));
                copyColumn.addView(logo, new LinearLayout.LayoutParams(dp(this, 140), dp(this, 124)));
                // LoginArt.scene may give null, in which case no artwork preview is added.
                if (art.scene != null) {
                    View artView = new View(a) {
                        @Override
                        protected void onDraw(Canvas canvas) {
                            // The source rect mirrors the crop covers draws. Only its aspect is
                            // used here, to fit the crop centered in this view. A 100x50 crop in a
                            // 300x120 view scales by min(3, 2.4) = 2.4 to 240x120, placed 30 px
                            // from the left.
                            int sw = art.scene.getWidth();
                            int sh = art.scene.getHeight();
                            Rect src = new Rect(Math.round(sw * .05f), Math.round(sh * .345f),
                                    Math.round(sw * .475f), Math.round(sh * .70f));
                            float scale = Math.min(getWidth() / (float) src.width(),
                                    getHeight() / (float) src.height());
                            float w = src.width() * scale, h = src.height() * scale;
                            float l = (getWidth() - w) / 2f, t = (getHeight() - h) / 2f;
                            art.covers(canvas, new RectF(l, t, l + w, t + h));
                        }
                    };
                    artView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(-1, dp(this, 120));
                    artParams.setMargins(pad, dp(this, 6), pad, 0);
                    copyColumn.addView(artView, artParams);
                }
            } else {
                row.addView(logo, new LinearLayout.LayoutParams(dp(this, 94), dp(this, 84)));
            }
            LinearLayout panel = new LinearLayout(a);
            panel.setOrientation(LinearLayout.VERTICAL);
            // The card panel's own rounded background; the design-space panel frame is not drawn
            // in this mode.
            panel.setBackground(panel(-64478937, -65596391, -7966640, dp(this, 18), dp(this, 1)));
            panel.setPadding(dp(this, 16), pad, dp(this, 16), pad);
            row.addView(panel, new LinearLayout.LayoutParams(cardWidth, -2));
            // Sizes here are in sp and stay fixed, since onMeasure no longer rescales text on
            // phones.
            header.setTextSize(22);
            panel.addView(header, new LinearLayout.LayoutParams(-1, -2));
            for (TextView label : new TextView[]{uLabel, pLabel}) {
                label.setTextSize(14);
            }
            user.setTextSize(16);
            password.setTextSize(16);
            submit.setTextSize(18);
            // Array order is the vertical order inside the card panel.
            View[] rows = {uLabel, user, pLabel, password, submit, card, status};
            for (View row0 : rows) {
                // In landscape the labels are folded into the fields' descriptions instead of being shown
                if (!portrait && (row0 == uLabel || row0 == pLabel)) {
                    (row0 == uLabel ? user : password).setContentDescription(((TextView) row0).getText());
                    continue;
                }
                // Fields and the button get a fixed 48dp height, and the rest wrap their content.
                int height = row0 == user || row0 == password || row0 == submit ? dp(this, 48) : -2;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
                params.topMargin = dp(this, row0 == card ? 10 : 4);
                if (row0 == card) {
                    // Switches DeviceCard.onMeasure to its dp-based sizing instead of scaling from
                    // its design box.
                    card.mobile = true;
                    card.setMinimumHeight(dp(this, 102));
                }
                if (row0 == status) {
                    status.setTextSize(14);
                }
                panel.addView(row0, params);
            }
            // The status takes no space while empty. The watcher below toggles GONE and VISIBLE on
            // every text change.
            status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
            status.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence value, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence value, int start, int before, int count) {
                    status.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
                }

                @Override
                public void afterTextChanged(Editable value) {
                }
            });
        }
    }

    /**
     * Paints the full-screen background in design units: a cover-scaled photo, a color overlay,
     * and, when not responsive, the scene crop with titles and the form's panel frame.
     */
    static final class Art extends View {
        final boolean portrait;
        final Bitmap scene;
        final Bitmap cinema;
        /**
         * covers and onDraw share this paint, so color, typeface, text settings and shader carry
         * over between them; onDraw clears the shader after use.
         */
        final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG
                | android.graphics.Paint.FILTER_BITMAP_FLAG);
        boolean responsive = false;

        Art(Activity activity, boolean portraitMode) {
            super(activity);
            portrait = portraitMode;
            scene = LoginArt.scene(activity);
            cinema = LoginArt.asset(activity, "flutter_assets/assets/images/login_design.jpg");
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        // Paints over the light caption letters in the scene's label band by interpolating each column vertically
        static Bitmap clearPrintedLetters(Bitmap image) {
            if (image == null) {
                return null;
            }
            int imageWidth = image.getWidth(), imageHeight = image.getHeight();
            int left = Math.round(imageWidth * .05f);
            int top = Math.round(imageHeight * .345f);
            int regionWidth = Math.round(imageWidth * .475f) - left;
            int regionHeight = Math.round(imageHeight * .70f) - top;
            int bandTop = Math.round(regionHeight * 269f / 334f);
            int bandBottom = Math.round(regionHeight * 307f / 334f);
            int bandHeight = bandBottom - bandTop + 1;
            // When the crop or band is too small or falls outside the image, the input is returned
            // untouched and not recycled.
            if (regionWidth <= 0 || bandHeight < 3 || left + regionWidth > imageWidth || top + bandBottom >= imageHeight) {
                return image;
            }
            // A mutable copy receives the result. The input is recycled only on the success path,
            // so callers must use the returned bitmap.
            Bitmap output = image.copy(Bitmap.Config.ARGB_8888, true);
            if (output == null) {
                return image;
            }
            int[] pixels = new int[regionWidth * bandHeight];
            int[] restored = new int[pixels.length];
            boolean[] bright = new boolean[pixels.length];
            boolean[] remove = new boolean[pixels.length];
            // Reads come from the untouched band copy in pixels, so interpolation always samples
            // original colors while writes go to restored.
            image.getPixels(pixels, 0, regionWidth, left, top + bandTop, regionWidth, bandHeight);
            System.arraycopy(pixels, 0, restored, 0, pixels.length);
            // Column zones on a 710-unit width, the same zones covers uses to place its titles.
            int[][] labels = {{18, 154}, {191, 333}, {367, 505}, {544, 693}};
            for (int[] label : labels) {
                // The band's first and last rows are never tested or marked, so they always remain
                // as interpolation anchors.
                for (int y = 1; y < bandHeight - 1; y++) {
                    int x0 = Math.round(label[0] * regionWidth / 710f);
                    int x1 = Math.round(label[1] * regionWidth / 710f);
                    for (int x = x0; x < x1; x++) {
                        int index = y * regionWidth + x;
                        int color = pixels[index];
                        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
                        // A pixel counts as bright when every channel exceeds 61 and the channel
                        // spread is under 57. (200,190,185) qualifies; (200,100,50) has a spread
                        // of 150 and does not.
                        if (Math.min(red, Math.min(green, blue)) > 61 &&
                                Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue)) < 57) {
                            bright[index] = true;
                        }
                    }
                }
            }
            // Dilates every bright pixel into a 5x5 block, clamped to rows 1..bandHeight-2, so
            // letter edges are removed as well.
            for (int y = 1; y < bandHeight - 1; y++) {
                for (int x = 1; x < regionWidth - 1; x++) {
                    if (!bright[y * regionWidth + x]) {
                        continue;
                    }
                    for (int dy = Math.max(1, y - 2); dy <= Math.min(bandHeight - 2, y + 2); dy++) {
                        for (int dx = Math.max(0, x - 2); dx <= Math.min(regionWidth - 1, x + 2); dx++) {
                            remove[dy * regionWidth + dx] = true;
                        }
                    }
                }
            }
            // Per column, the nearest unmarked pixels above and below are found. The edge rows are
            // never marked, so the searches stop there at worst, and total is at least 2.
            for (int x = 0; x < regionWidth; x++) {
                for (int y = 1; y < bandHeight - 1; y++) {
                    int index = y * regionWidth + x;
                    if (!remove[index]) {
                        continue;
                    }
                    int upper = y - 1, lower = y + 1;
                    while (upper > 0 && remove[upper * regionWidth + x]) {
                        upper--;
                    }
                    while (lower < bandHeight - 1 && remove[lower * regionWidth + x]) {
                        lower++;
                    }
                    int topColor = pixels[upper * regionWidth + x];
                    int bottomColor = pixels[lower * regionWidth + x];
                    // Linear blend weighted by distance. With upper 3, lower 7 and y 4: below 3,
                    // above 1, total 4; top red 100 and bottom red 200 give (300 + 200) / 4 = 125.
                    int below = lower - y, above = y - upper, total = lower - upper;
                    restored[index] = Color.rgb(
                            (Color.red(topColor) * below + Color.red(bottomColor) * above) / total,
                            (Color.green(topColor) * below + Color.green(bottomColor) * above) / total,
                            (Color.blue(topColor) * below + Color.blue(bottomColor) * above) / total);
                }
            }
            output.setPixels(restored, 0, regionWidth, left, top + bandTop, regionWidth, bandHeight);
            image.recycle();
            return output;
        }

        /**
         * Draws the scene crop into slot, then centers the four titles in the zones
         * clearPrintedLetters cleared. scene must be non-null, which both callers check first.
         */
        void covers(android.graphics.Canvas canvas, RectF slot) {
            int sceneWidth = scene.getWidth(), sceneHeight = scene.getHeight();
            Rect source = new Rect(Math.round(sceneWidth * .05f), Math.round(sceneHeight * .345f),
                    Math.round(sceneWidth * .475f), Math.round(sceneHeight * .70f));
            paint.setColor(0xFFFFFFFF);
            canvas.drawBitmap(scene, source, slot, paint);
            String[] titles = {"Favorites", "Series", "Matches", "Movies"};
            int[][] zones = {{18, 154}, {191, 333}, {367, 505}, {544, 693}};
            // Per-unit scale of the 710x334 layout. The landscape slot 669x313 gives x 0.942 and y
            // 0.937, so the text size is min(22.5, 26.4) = 22.5 px.
            float x = slot.width() / 710f, y = slot.height() / 334f;
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(android.graphics.Paint.Align.CENTER);
            paint.setTextSize(Math.min(24f * y, 28f * x));
            for (int index = 0; index < zones.length; index++) {
                int[] zone = zones[index];
                RectF text = new RectF(slot.left + zone[0] * x, slot.top + 270f * y,
                        slot.left + zone[1] * x, slot.top + 307f * y);
                paint.setColor(-528669);
                // Subtracting half of ascent plus descent centers the glyphs vertically on row
                // 291; the text rect supplies only the horizontal center.
                canvas.drawText(titles[index], text.centerX(),
                        slot.top + 291f * y - (paint.ascent() + paint.descent()) / 2f, paint);
            }
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            canvas.save();
            float designWidth = portrait ? 800f : 1672f;
            float designHeight = portrait ? 1100f : 940f;
            // All later drawing uses design units. The matching restore is needed on both return
            // paths.
            canvas.scale(getWidth() / designWidth, getHeight() / designHeight);
            paint.setColor(0xFFFFFFFF);
            if (cinema != null) {
                // Max of the two ratios fills the whole view, cropping the overflow; the size is
                // taken back to design units per axis so the photo keeps its aspect on screen.
                // Portrait pins the photo's left edge, while landscape centers it.
                float scale = Math.max(getWidth() / (float) cinema.getWidth(),
                        getHeight() / (float) cinema.getHeight());
                float width = cinema.getWidth() * scale * designWidth / getWidth(),
                        height = cinema.getHeight() * scale * designHeight / getHeight();
                float left = portrait ? 0f : (designWidth - width) / 2f;
                float top = (designHeight - height) / 2f;
                canvas.drawBitmap(cinema, null, new RectF(left, top, left + width, top + height), paint);
            }
            // A full-canvas color is drawn over the photo, under everything else.
            canvas.drawColor(-2062874864);
            if (!responsive && !portrait && scene != null) {
                covers(canvas, new RectF(115f, 460f, 784f, 773f));
            }
            if (responsive) {
                canvas.restore();
                return;
            }
            // These rects enclose the form boxes: landscape 886..1612 contains 946..1552, and
            // portrait 40..760 contains 76..724.
            RectF panel = portrait ? new RectF(40f, 235f, 760f, 1066f) : new RectF(886f, 96f, 1612f, 846f);
            paint.setColor(-7375015);
            canvas.drawRoundRect(panel, 31f, 31f, paint);
            // The outer rounded rect acts as a 2-unit border. The inset inner rect uses radius 29
            // so its curve follows the 31 outer curve.
            panel.inset(2f, 2f);
            paint.setColor(0xFFFFFFFF);
            paint.setShader(new android.graphics.LinearGradient(panel.left, panel.top, panel.right, panel.bottom,
                    -14344153, -15396073, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawRoundRect(panel, 29f, 29f, paint);
            paint.setShader(null);
            canvas.restore();
        }
    }

    /**
     * Two labeled rows, MAC and key, split by a 1 px divider. They size themselves from the card's
     * design box, or in dp when mobile is set.
     */
    static final class DeviceCard extends LinearLayout {
        final TextView macLabel;
        final TextView address;
        final TextView keyLabel;
        final TextView key;
        final boolean tall;
        boolean mobile = false;

        DeviceCard(Activity a, String mac, boolean portrait) {
            super(a);
            tall = portrait;
            setOrientation(VERTICAL);
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
            setBackground(panel(-13621215, -14541024, -7769007, dp(this, 12), dp(this, 1)));
            // A null or blank MAC is shown as a dash.
            String shownMac = mac == null || mac.trim().isEmpty() ? "—" : mac;
            macLabel = txt(a, "MAC", true, -2701130);
            keyLabel = txt(a, "Device Key", true, -2701130);
            address = txt(a, shownMac, true, PAPER);
            key = txt(a, "—", true, GOLD);
            address.setContentDescription("MAC: " + shownMac);
            key.setContentDescription(KaserLoginStrings.t(a,
                    "مفتاح الجهاز غير متاح بعد"));
            for (TextView value : new TextView[]{address, key}) {
                value.setSingleLine(true);
                value.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                value.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                value.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            // Not saving state keeps a restored view state from bringing back old key text.
            key.setSaveEnabled(false);
            key.setEnabled(false);
            key.setLetterSpacing(0.07f);
            StateListDrawable face = new StateListDrawable();
            face.addState(new int[]{android.R.attr.state_focused}, KaserLogin.box(-12832733, GOLD, 2));
            face.addState(new int[]{android.R.attr.state_pressed}, KaserLogin.box(-13292766, -7047356, 1));
            key.setBackground(face);
            // Both rows take weight 1 of the height, around the 1 px divider.
            addView(row(a, macLabel, address), new LayoutParams(-1, 0, 1));
            View divider = new View(a);
            divider.setBackgroundColor(-10136509);
            divider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(divider, new LayoutParams(-1, 1));
            addView(row(a, keyLabel, key), new LayoutParams(-1, 0, 1));
        }

        /**
         * The label gets weight 1 and the value 2.4, so the value column is 2.4/3.4 of the row
         * width, the fraction onMeasure relies on.
         */
        LinearLayout row(Activity a, TextView label, TextView value) {
            LinearLayout line = new LinearLayout(a);
            line.setOrientation(HORIZONTAL);
            line.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            label.setSingleLine(true);
            label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            label.setTextDirection(View.TEXT_DIRECTION_LTR);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            line.addView(label, new LayoutParams(0, -1, 1));
            line.addView(value, new LayoutParams(0, -1, 2.4f));
            return line;
        }

        @Override
        protected void onMeasure(int width, int height) {
            // Sizes are set here rather than in the constructor because the available width is
            // only known during measuring.
            if (mobile) {
                float density = getResources().getDisplayMetrics().density;
                int available = android.view.View.MeasureSpec.getSize(width);
                int horizontal = dp(this, 12);
                setPadding(horizontal, dp(this, 4), horizontal, dp(this, 4));
                for (TextView view : new TextView[]{macLabel, keyLabel, address, key}) {
                    view.setPadding(0, 0, 0, 0);
                }
                macLabel.setTextSize(14);
                keyLabel.setTextSize(14);
                address.setTextSize(20);
                key.setTextSize(22);
                // Shrink the address so a full MAC fits into the value column
                float valueWidth = Math.max(1f, (available - horizontal * 2) * 2.4f / 3.4f
                        - density * 2f);
                float requiredWidth = address.getPaint().measureText("FF:FF:FF:FF:FF:FF");
                if (requiredWidth > valueWidth) {
                    address.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            address.getTextSize() * valueWidth / requiredWidth);
                }
                // Each row is at least 48dp or its tallest line plus 8dp. Two rows, 4dp top and
                // bottom padding and the 1 px divider make the exact height: at density 2 with 58
                // px lines, 96 * 2 + 16 + 1 = 209.
                int rowHeight = Math.max(dp(this, 48), (int) Math.ceil(
                        Math.max(key.getLineHeight(), Math.max(macLabel.getLineHeight(),
                                keyLabel.getLineHeight()))) + dp(this, 8)) * 2 + dp(this, 4) * 2 + 1;
                super.onMeasure(width, android.view.View.MeasureSpec.makeMeasureSpec(
                        rowHeight, android.view.View.MeasureSpec.EXACTLY));
                return;
            }
            // The reference size matches the card's put box (648x180 portrait, 606x151 landscape).
            // The smaller axis ratio keeps the text from overflowing.
            float scale = Math.min(android.view.View.MeasureSpec.getSize(width) / (tall ? 648f : 606f),
                    android.view.View.MeasureSpec.getSize(height) / (tall ? 180f : 151f));
            int horizontal = Math.round(16f * scale);
            setPadding(horizontal, Math.round(5f * scale), horizontal, Math.round(5f * scale));
            for (TextView value : new TextView[]{macLabel, keyLabel, address, key}) {
                value.setPadding(Math.round(7f * scale), 0, Math.round(7f * scale), 0);
            }
            for (TextView value : new TextView[]{macLabel, keyLabel}) {
                value.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f * scale);
            }
            address.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * scale);
            key.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f * scale);
            super.onMeasure(width, height);
        }
    }

    // Stores the child's design-space box (x, y, width, height, text size) for the scaled layout
    void put(View child, int x, int y, int width, int height, int ownTextSize) {
        child.setTag(new int[]{x, y, width, height, ownTextSize});
        addView(child, new LayoutParams(width, height));
    }

    @Override
    protected void onMeasure(int width, int height) {
        if (phone) {
            super.onMeasure(width, height);
            return;
        }
        int actualWidth = android.view.View.MeasureSpec.getSize(width);
        int actualHeight = android.view.View.MeasureSpec.getSize(height);
        // The scene takes exactly the size it is offered, and every boxed child is measured
        // EXACTLY from it.
        setMeasuredDimension(actualWidth, actualHeight);
        float designWidth = portrait ? 800f : 1672f, designHeight = portrait ? 1100f : 940f;
        // At 1920x1080 landscape: x = 1920 / 1672 ≈ 1.148 and y ≈ 1.149. The submit button becomes
        // about 696 px wide, with text of 31 * 1.148 ≈ 35.6 px.
        float x = actualWidth / designWidth, y = actualHeight / designHeight;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            int[] box = (int[]) child.getTag();
            int childWidth = actualWidth;
            int childHeight = actualHeight;
            // Untagged children, here the Art background, fill the whole scene.
            if (box != null) {
                childWidth = Math.round(box[2] * x);
                childHeight = Math.round(box[3] * y);
                // Only TextViews are given a positive size in put, which makes this cast hold.
                if (box[4] > 0) {
                    ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            box[4] * Math.min(x, y));
                }
            }
            child.measure(android.view.View.MeasureSpec.makeMeasureSpec(childWidth,
                    android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(childHeight,
                            android.view.View.MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (phone) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        // Scale factors are recomputed from the final size, matching what onMeasure used to size
        // each child.
        float x = getWidth() / (portrait ? 800f : 1672f), y = getHeight() / (portrait ? 1100f : 940f);
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            int[] box = (int[]) child.getTag();
            int childLeft = box == null ? 0 : Math.round(box[0] * x);
            int childTop = box == null ? 0 : Math.round(box[1] * y);
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
        }
    }

    /**
     * Returns null for any failure opening or decoding the asset; try-with-resources always closes
     * the stream.
     */
    static Bitmap asset(Activity activity, String name) {
        try (InputStream input = activity.getAssets().open(name)) {
            return BitmapFactory.decodeStream(input);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Text is passed through KaserLoginStrings.t first, and active only switches to a bold
     * typeface.
     */
    static TextView txt(Activity activity, String value, boolean active, int color) {
        TextView view = new TextView(activity);
        view.setText(KaserLoginStrings.t(activity, value));
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        if (active) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }
    /**
     * Converts dp to whole pixels by rounding, so 12dp at density 1.5 becomes 18.
     */
    private static int dp(View view, float value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    /**
     * Gradient from top-left to bottom-right. The stroke is at least 1 px, so a width of 0 still
     * draws an outline.
     */
    static GradientDrawable panel(int top, int bottom, int line, float radius, int width) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{top, bottom});
        drawable.setCornerRadius(radius);
        drawable.setStroke(Math.max(1, width), line);
        return drawable;
    }

    static StateListDrawable inputFace(View view) {
        StateListDrawable drawable = new StateListDrawable();
        int radius = dp(view, 11);
        drawable.addState(new int[]{android.R.attr.state_focused},
                panel(-13621218, -14410215, -2375285, radius, dp(view, 2)));
        // The empty state matches anything, so it must come after the focused entry.
        drawable.addState(new int[0],
                panel(-14409693, -14804450, -10069680, radius, dp(view, 1)));
        return drawable;
    }

    @Override
    public void beforeTextChanged(CharSequence value, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence value, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable value) {
        // Requires a non-blank username and a non-empty password. A username of only spaces leaves
        // the button unactivated, while a password of spaces still counts.
        submit.setActivated(TextUtils.getTrimmedLength(user.getText()) > 0 &&
                password.length() > 0);
    }
}
