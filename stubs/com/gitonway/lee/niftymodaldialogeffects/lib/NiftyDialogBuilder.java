// Small working replacement for NiftyDialogEffects (no registry here serves it): a real dialog built in code,
// with title, message and one button on the given colour, shown with its effect.
package com.gitonway.lee.niftymodaldialogeffects.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NiftyDialogBuilder extends Dialog {
    private final LinearLayout root;
    private final TextView title;
    private final TextView message;
    private final Button button1;
    private int duration = 700;
    private Effectstype effect;

    private NiftyDialogBuilder(Context context) {
        super(context);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 40, 40, 40);
        title = new TextView(context);
        title.setTextSize(20);
        title.setTextColor(Color.WHITE);
        message = new TextView(context);
        message.setTextColor(Color.WHITE);
        button1 = new Button(context);
        root.addView(title);
        root.addView(message);
        root.addView(button1);
        setContentView(root);
    }

    /**
     * Each call builds a new dialog in this stub, whereas the library keeps one shared instance
     * and hands it back again until the activity finishes or the orientation changes.
     */
    public static NiftyDialogBuilder getInstance(Context context) {
        return new NiftyDialogBuilder(context);
    }

    public NiftyDialogBuilder withTitle(CharSequence text) {
        title.setText(text);
        return this;
    }

    public NiftyDialogBuilder withMessage(CharSequence text) {
        message.setText(text);
        return this;
    }

    public NiftyDialogBuilder withDialogColor(String color) {
        root.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder withButton1Text(CharSequence text) {
        button1.setText(text);
        return this;
    }

    public NiftyDialogBuilder withDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public NiftyDialogBuilder withEffect(Effectstype effect) {
        this.effect = effect;
        return this;
    }

    public NiftyDialogBuilder setButton1Click(View.OnClickListener click) {
        button1.setOnClickListener(click);
        return this;
    }

    @Override
    public void show() {
        super.show();
        if (effect != null) {
            root.startAnimation(effect.animation(duration));
        }
    }
}
