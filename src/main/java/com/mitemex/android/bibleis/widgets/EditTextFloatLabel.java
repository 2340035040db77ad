/*
 * Wraps an EditText and a label TextView, inflated from a layout into this RelativeLayout. The
 * label shows the hint above the field whenever the field holds text. The constructor copies the
 * hint and input type from XML onto the EditText. When useFloatLabel is true or absent, it also
 * registers this view as the field's text and focus listener. onTextChanged then shows or hides
 * the label and swaps the field's padding, and onFocusChange recolors a visible label.
 */
package com.mitemex.android.bibleis.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;

/**
 * Custom Widget for an EditText that supports a title that
 * floats above the EditText when there is text present in it.
 * Creates an EditText and TextView embedded inside a
 * RelativeLayout.
 *
 * Layout is located in res/layout/widget_edit_text_float.xml
 */
public class EditTextFloatLabel extends RelativeLayout  implements TextWatcher, View.OnFocusChangeListener {

    private EditText m_edit_text    = null;
    /**
     * Read from XML once, in the constructor. When false no listeners are attached, so typing
     * never shows the label.
     */
    private boolean  m_float_label  = true;

    public EditTextFloatLabel(Context a_context, AttributeSet a_attrs) {
        super(a_context, a_attrs);
        LayoutInflater inflater = (LayoutInflater) a_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's children direct children here, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.widget_edit_text_float, this, true);

        //Pull XML attributes
        TypedArray typed_array = a_context.obtainStyledAttributes(a_attrs, R.styleable.EditTextFloatLabel);
        String hint_text = null;
        // A value of -1 means no input type was given, so the EditText keeps its own.
        int input_type = -1;
        for(int i=0; i<typed_array.getIndexCount(); i++) {
            int attr = typed_array.getIndex(i);
            switch (attr) {
                case R.styleable.EditTextFloatLabel_useFloatLabel:
                    m_float_label = typed_array.getBoolean(attr, true);
                    break;
                case R.styleable.EditTextFloatLabel_android_hint:
                    hint_text = typed_array.getString(attr);
                    break;
                case R.styleable.EditTextFloatLabel_android_inputType:
                    // The XML's inputType arrives as its flags (textPassword gives 0x81), which are
                    // used as they are; getString gives "0x81", so the names below never match.
                    input_type = typed_array.getInt(attr, -1);
                    String s_input_type = typed_array.getString(attr);
                    if(s_input_type != null) {
                        if(s_input_type.equals("textCapWords")) {
                            input_type = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                        } else if(s_input_type.equals("textEmailAddress")) {
                            input_type = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                        } else if(s_input_type.equals("date") || s_input_type.equals("date")) {
                            input_type = InputType.TYPE_DATETIME_VARIATION_DATE;
                        } else if(s_input_type.equals("phone")) {
                            input_type = InputType.TYPE_CLASS_PHONE;
                        } else if(s_input_type.equals("textPassword")) {
                            input_type = InputType.TYPE_TEXT_VARIATION_PASSWORD;
                        } else if(s_input_type.equals("number")) {
                            input_type = InputType.TYPE_CLASS_NUMBER;
                        }
                    }
                    break;
            }
        }
        typed_array.recycle();

        //Get edit text reference
        if(m_edit_text == null) {
            // Looked up once and cached here. getEditText repeats the lookup only if this one
            // found nothing.
            m_edit_text = (EditText)findViewById(R.id.edit_text);
        }

        //Set XML values to view
        if(m_edit_text != null) {
            if(hint_text != null) {
                // Only the EditText gets the hint here. The label takes the field's hint when text
                // first appears.
                m_edit_text.setHint(hint_text);
            }
            if(input_type >= 0) {
                m_edit_text.setInputType(input_type);
            }

            if(m_float_label) {
                m_edit_text.addTextChangedListener(this);
                m_edit_text.setOnFocusChangeListener(this);
            }
        }
    }

    public void setHint(int a_resource) {
        setHint(getResources().getString(a_resource));
    }

    /**
     * Sets both the field's hint and the label's text, so a label that is already showing updates
     * at once.
     */
    public void setHint(CharSequence a_text) {
        EditText edit_text = getEditText();
        if(edit_text != null) {
            edit_text.setHint(a_text);
        }
        TextView text_view = (TextView)findViewById(R.id.edit_text_hint);
        if(text_view != null) {
            text_view.setText(a_text);
        }
    }

    private EditText getEditText() {
        if(m_edit_text == null) {
            m_edit_text = (EditText)findViewById(R.id.edit_text);
        }
        return m_edit_text;
    }

    /**
     * Returns null when the layout has no EditText with that id.
     */
    public Editable getText() {
        Editable ret_str = null;
        EditText edit_text = getEditText();
        if(edit_text != null) {
            ret_str = edit_text.getText();
        }
        return ret_str;
    }

    /**
     * With the float label on, this triggers onTextChanged, so setting non-empty text also shows
     * the label.
     */
    public void setText(CharSequence a_text) {
        EditText edit_text = getEditText();
        if(edit_text != null) {
            edit_text.setText(a_text);
        }
    }

    /**
     * Also false when the label view is not found.
     */
    private boolean isHintVisible() {
        boolean ret_visible = false;
        TextView hint_label = (TextView)findViewById(R.id.edit_text_hint);
        if(hint_label != null) {
            ret_visible = (hint_label.getVisibility() == View.VISIBLE);
        }
        return ret_visible;
    }

    @Override
    public void beforeTextChanged(CharSequence a_s, int a_start, int a_count, int a_after) {
        //Do Nothing
    }

    @Override
    public void onTextChanged(CharSequence a_s, int a_start, int a_before, int a_count) {
        if(m_float_label) {
            TextView hint_label = (TextView)findViewById(R.id.edit_text_hint);
            EditText edit_text = getEditText();
            float scale = getResources().getDisplayMetrics().density;

            //Float the hint label to the top of the EditText
            if (hint_label != null && edit_text != null) {
                int padding_top;
                int padding_bottom;
                // Non-empty text shows the label and pushes the field down. Empty text hides the
                // label and gives the field equal top and bottom padding. At density 2 that is 20
                // and 0 pixels, versus 10 and 10.
                if (a_s != null && a_s.length() > 0) {
                    // Make the hint label visible
                    padding_top = Math.round(10 * scale);
                    padding_bottom = Math.round(0 * scale);

                    hint_label.setVisibility(View.VISIBLE);
                    hint_label.setText(edit_text.getHint());
                } else {
                    padding_top = Math.round(5 * scale);
                    padding_bottom = Math.round(5 * scale);
                    hint_label.setVisibility(View.GONE);
                    hint_label.setText("");
                }
                // Left and right padding are reset to 0 on every change, replacing what the layout
                // set.
                edit_text.setPadding(0, padding_top, 0, padding_bottom);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable a_editable) {
        //Do Nothing
    }

    @Override
    public void onFocusChange(View a_view, boolean a_has_focus) {
        //Recolor the visible hint label when the EditText gains or loses focus
        if(m_float_label && a_view.getId() == R.id.edit_text && isHintVisible()) {
            // Only the field's own focus changes count, and only while the label is visible. A
            // label that was hidden keeps its last color until a focus change happens while it is
            // showing.
            TextView hint_label = (TextView)findViewById(R.id.edit_text_hint);
            if (hint_label != null) {
                //Change the highlight so the user can tell which field has focus
                if (a_has_focus) {
                    hint_label.setTextColor(getResources().getColor(R.color.error_red));
                } else {
                    hint_label.setTextColor(getResources().getColor(R.color.font_gray_2));
                }
            }
        }
    }
}
