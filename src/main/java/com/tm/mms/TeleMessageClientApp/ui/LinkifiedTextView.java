package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Message text whose web addresses, email addresses and phone numbers are links. A tap on a link
 * goes to the activity's link actions (handleLinkClick) and a long press on a link to the message
 * interface. Touches outside the links are left to the parent row, which handles its own taps and
 * long presses.
 */
public class LinkifiedTextView extends TextView {

    /**
     * The kinds of links MessageListActionsActivity.parseUri knows: mailto, tel, http and https.
     */
    private static final int LINK_MASK = Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS;

    private MessageListActionsActivity _activity;
    private ImessageInterface _messageInterface;
    private GestureDetector _gestureDetector;
    private URLSpan _pressedSpan;

    public LinkifiedTextView(Context context) {
        super(context);
        init(context);
    }

    public LinkifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LinkifiedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (_pressedSpan != null && _activity != null) {
                    _activity.handleLinkClick(_pressedSpan.getURL());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (_messageInterface != null) {
                    _messageInterface.onMessageLongClick();
                }
            }
        });
    }

    /**
     * The activity whose link actions a tapped link opens. Without one, links do nothing.
     */
    public void setActivity(MessageListActionsActivity activity) {
        _activity = activity;
    }

    public void setMessageInterface(ImessageInterface messageInterface) {
        _messageInterface = messageInterface;
    }

    /**
     * The links are found again for every text set.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (TextUtils.isEmpty(text)) {
            super.setText(text, type);
            return;
        }
        SpannableString linked = new SpannableString(text);
        Linkify.addLinks(linked, LINK_MASK);
        super.setText(linked, BufferType.SPANNABLE);
    }

    /**
     * Takes the gesture only when it starts on a link.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            _pressedSpan = findLinkAt(event);
        }
        if (_pressedSpan == null) {
            return false;
        }
        _gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            _pressedSpan = null;
        }
        return true;
    }

    private URLSpan findLinkAt(MotionEvent event) {
        CharSequence text = getText();
        Layout layout = getLayout();
        if (!(text instanceof Spanned) || layout == null) {
            return null;
        }
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        URLSpan[] spans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
