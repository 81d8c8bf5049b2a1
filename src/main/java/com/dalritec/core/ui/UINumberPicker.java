/*
 * Extends NumberPicker with a display-only look. After the base constructor, initPicker blocks
 * focus on child views and uses reflection to write a transparent divider drawable and a zero
 * divider height into NumberPicker's private fields. The addView overrides restyle every EditText
 * child as it is added, with black 18dp text. No state is kept beyond what NumberPicker holds.
 */
package com.dalritec.core.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * 自定义NumberPicker
 */
public class UINumberPicker extends NumberPicker {

    public UINumberPicker(Context context) {
        super(context);
        this.initPicker();
    }

    public UINumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPicker();
    }

    public UINumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initPicker();
    }

    private void initPicker() {
        //只能显示，不能编辑
        this.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        //设置分割线颜色
        this.setDividerColor(Color.TRANSPARENT);
        //设置分割线高度
        this.setDividerHeight(0);
    }

    @Override
    public void addView(View child) {
        // The three overloads all route through styleEditText, so an EditText child is styled
        // whichever form adds it.
        super.addView(child);
        styleEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        styleEditText(child);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * 修改EditText字体颜色和大小
     */
    private void styleEditText(View child) {
        if (child instanceof EditText) {
            EditText et = (EditText) child;
            et.setTextColor(Color.BLACK);
            et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
    }

    /**
     * 反射，设置分割线颜色
     */
    private void setDividerColor(int color) {
        // The fields are looked up on NumberPicker.class because the private fields are declared
        // there, not on this subclass. If no field has the name, the loop ends and nothing
        // changes.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field f : pickerFields) {
            if (f.getName().equals("mSelectionDivider")) {
                f.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    // Errors are printed and then ignored, so the picker keeps its default
                    // divider.
                    f.set(this, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Field names are unique within a class, so the search stops at the first match.
                break;
            }
        }
    }

    /**
     * 反射，设置分割线高度
     */
    private void setDividerHeight(int height) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field f : pickerFields) {
            if (f.getName().equals("mSelectionDividerHeight")) {
                f.setAccessible(true);
                try {
                    // The int is boxed here, and Field.set unboxes it for an int field.
                    f.set(this, height);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
