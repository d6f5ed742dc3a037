/*
 * EditText that can show a right-hand arrow, which is switched on and off by
 * TextViewWithArrow.showArrow.
 */
package com.jalsalin.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 可选择的输入框：可选时在右侧显示一个箭头（点击和焦点处理由调用方负责）。
 */
public class EditTextWithArrow extends EditText {

    public EditTextWithArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 显示或隐藏右侧箭头。
     */
    public void setSelectAble(boolean selectAble) {
        TextViewWithArrow.showArrow(this, selectAble);
    }
}
