/*
 * Robolectric tests for two custom widgets and a height-capped container, all built in code rather
 * than inflated. Each widget is driven through measure, layout and, where needed, draw or pre-draw
 * by hand, since none of them is attached to a window. The points-bar test checks the measured
 * width against a radius taken from dp2px and reads the drawn circles from Robolectric's
 * ShadowCanvas. The expand-text tests check the defaults, the values taken from an attribute set,
 * and the More and Less toggle.
 */
package com.dalritec.core.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import cn.fenvatec.yixuan.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J25: the points bar measures and draws one point per page, the current one larger; the expand
 * text view takes its attributes, offers to expand a long text, and expands and retracts.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own resumed activity
     * as a context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    @Config(qualifiers = "xhdpi")
    public void pointsBarDrawsEachPointWithTheCurrentOneFull() {
        UIPointsBar bar = new UIPointsBar(activity);
        bar.setCount(3);
        // The current index 5 is past the last of three points; the asserts below still expect the
        // third drawn circle, index 2, to be the full-size one.
        bar.setCurrent(5);
        // A raw UNSPECIFIED spec also means size 0 with no limit, so the bar reports its own
        // preferred width.
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float r = bar.dp2px(2.5f);
        // At xhdpi's density of 2, a plain dp conversion makes r 5 px and the expected width 6 × 5
        // + 3 × 5 = 45 px.
        assertEquals((int) (r * 6 + r * 3), bar.getMeasuredWidth());
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888));
        bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());
        bar.draw(canvas);
        // ShadowCanvas records the drawCircle calls rather than pixels; exactly three means one
        // per point and no extra circle for the current one.
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(3, drawn.getCirclePaintHistoryCount());
        assertEquals(r, drawn.getDrawnCircle(2).radius, 0.01);
        assertTrue(drawn.getDrawnCircle(0).radius < r);
    }

    @Test
    public void viewsMadeInCodeOrUnderAScrollingParentShowTheirContent() {
        UIExpandTextView expand = new UIExpandTextView(activity);
        TextView content = expand.findViewById(R.id.content_text);
        // With no attribute set, the view must still build its children and fall back to defaults:
        // three lines, a positive text size and a fully opaque colour.
        assertEquals(3, content.getMaxLines());
        assertTrue(content.getTextSize() > 0 && Color.alpha(content.getCurrentTextColor()) == 0xFF);

        UIMaximumHeightView box = new UIMaximumHeightView(activity);
        TextView line = new TextView(activity);
        line.setText("Stand-in Y3");
        box.addView(line);
        // Called directly because no inflater calls it for a view made in code; measuring comes
        // only after it.
        box.onFinishInflate();
        box.setMaxHeight(1000);
        // Width exactly 200 with an unbounded height, as under a scrolling parent; with a cap of
        // 1000 the single line must still give a positive height.
        box.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(box.getMeasuredHeight() > 0);
    }

    @Test
    public void expandTextTakesItsAttributesAndTogglesItsAction() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.text, "A long note").addAttribute(R.attr.showLines, "2")
                .addAttribute(R.attr.actionExpandText, "More").addAttribute(R.attr.actionRetractText, "Less").build();
        UIExpandTextView view = new UIExpandTextView(activity, attrs);
        TextView content = view.findViewById(R.id.content_text), action = view.findViewById(R.id.content_action);
        assertEquals("A long note", content.getText().toString());
        assertEquals(2, content.getMaxLines());
        view.setText("Brush twice a day.\nFloss once a day.\nChange the brush head every three months.");
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 200, view.getMeasuredHeight());
        // The action is shown from a pre-draw pass over the laid-out text, and the view is not
        // attached to a window, so the test fires that pass itself after layout.
        content.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("More", action.getText().toString());
        action.performClick();
        assertTrue(view.isExpand());
        // Expanded means no line limit; retracting restores the showLines value of 2, and the
        // action text swaps between More and Less on each click.
        assertEquals(Integer.MAX_VALUE, content.getMaxLines());
        assertEquals("Less", action.getText().toString());
        action.performClick();
        assertEquals(2, content.getMaxLines());
        assertEquals("More", action.getText().toString());
    }
}
