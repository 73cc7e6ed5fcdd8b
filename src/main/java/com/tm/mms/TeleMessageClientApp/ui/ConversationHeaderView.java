/*
 * Renders one row of a conversation list. bind() stores a ConversationHeader and applies the font,
 * style and size preferences. It then fills the sender, date, subject, draft label,
 * secured-message icon and avatar. When an emergency-alert conversation (CMASConversation or
 * CMASConversationListMessage) gets a display string from CMASManager, that string replaces the
 * sender line and the date, subject and avatar are hidden. bind() registers this view as a contact
 * listener, onUpdate redraws the sender and avatar through the view's Handler, and unbind()
 * removes the listener. An edit-mode checkbox mirrors the header's check flag and writes changes
 * back to it.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.CMASConversationListMessage;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.RecepientShowData;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASConversation;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SmileyParser;

public class ConversationHeaderView extends RelativeLayout implements Contact.UpdateListener {

    private static final String TAG = "ConversationHeaderView";
    private static final boolean DEBUG = false;

    /**
     * Bold span laid over the whole text of unread rows, from index 0 to the builder's length.
     */
    protected static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    /**
     * Fallback avatar that all instances share. Only the two-argument constructor loads it, so it
     * stays null if only the one-argument constructor has run.
     */
    protected static Drawable sDefaultContactImage;

    protected TextView mFromView;
    protected TextView mSubjectView;
    private TextView mDateView;
    protected TextView mDraftView;
    protected ImageView mAvatarView;
    private CheckBox mEditCheckBox;
    protected ImageView _securedMessage;

    /**
     * bind() sets this to the same header as mConversationHeader; the check flag and the CMAS type
     * tests read this field.
     */
    protected ConversationHeader _ch;
    /**
     * Set by markAsRead and reset to false at the start of each bind().
     */
    private boolean _markedAsRead = false;
    /**
     * Makes bind() lower mFromView's top margin by 20 px at most once per view, so rebinding a
     * recycled row does not subtract it again.
     */
    private boolean _fromMarginLowered = false;

    protected static final int MSG_STATUS_OUTBOX = 0;
    protected static final int MSG_STATUS_SENT = 1;
    protected static final int MSG_STATUS_DELIVERED = 2;
    protected static final int MSG_STATUS_READ = 3;
    protected static final int MSG_STATUS_FAILED = 4;
    protected static final int MSG_STATUS_SENT_MMS = 5;

    private ConversationSelectedListener _convSelctedListener;

    protected long _lastMessageStatus;
    protected String _lastMessageMultimediaType;

    protected   ConversationHeader mConversationHeader;

    // Posts contact updates back to the UI thread
    private Handler mHandler = new Handler();

    /**
     * True only when both the checkbox and the header's own flag are set. The non-short-circuit &
     * always reads _ch, so bind() must have run first.
     */
    public boolean isChecked() {
        return mEditCheckBox.isChecked() & _ch.isCheck();
    }

    public ConversationHeaderView(Context context) {
        super(context);
    }

    public ConversationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fetched only while the static is null, so the drawable is loaded once and then reused by
        // later rows.
        if (sDefaultContactImage == null) {
            sDefaultContactImage = context.getResources().getDrawable(
                    R.drawable.ic_contact_picture);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mFromView = (TextView) findViewById(R.id.from);
        mDraftView = (TextView) findViewById(R.id.draft);
        mSubjectView = (TextView) findViewById(R.id.subject);
        mDateView = (TextView) findViewById(R.id.date);
        mAvatarView = (ImageView) findViewById(R.id.avatar);
        mEditCheckBox = (CheckBox) findViewById(R.id.EditCBNew);
        mEditCheckBox.setOnCheckedChangeListener(null);

        mEditCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Copies the new state into the bound header. This also runs when bind() calls
                // setChecked and the state actually changes.
                _ch.setCheck(isChecked);
                if (_convSelctedListener != null) {
                }
            }
        });

        _securedMessage = (ImageView) findViewById(R.id.conversation_icon);

        // Starts hidden; bind() only changes it when the server is in enhanced mode.
        _securedMessage.setVisibility(View.GONE);

        mEditCheckBox.setVisibility(View.GONE);

        // Sender and subject alignment follow the direction reported by CommonUtils.isRTL.
        if(CommonUtils.isRTL()) {

            mSubjectView.setGravity(Gravity.RIGHT);
            mFromView.setGravity(Gravity.RIGHT);
        } else {
            mSubjectView.setGravity(Gravity.LEFT);
            mFromView.setGravity(Gravity.LEFT);
        }

    }

    public void setEditMode(boolean onEditMode) {

        if (onEditMode) {
            setEditModeOn();
        }
        else {
            setEditModeOff();
        }
    }

    private void setEditModeOn() {
        mEditCheckBox.setVisibility(View.VISIBLE);
    }

    private void setEditModeOff() {

        mEditCheckBox.setVisibility(View.GONE);
    }

    public ConversationHeader getConversationHeader()
    {
        return mConversationHeader;
    }

    private void setConversationHeader(ConversationHeader conversationHeader)
    {
        mConversationHeader = conversationHeader;
    }

    public long getConversationId()
    {
        // Returns -1 when no header has been bound yet.
        return mConversationHeader != null ? mConversationHeader.getThreadId() : -1;
    }

    /**
     * Hook for subclasses to append to the sender text. formatMessage calls it before bolding, so
     * anything appended is bolded too on unread rows.
     */
    protected void formatMessageCount(SpannableStringBuilder buf, ConversationHeader ch) {}

    /**
     * Uses the conversation name and bolds its full length when the conversation has unread
     * messages.
     */
    protected CharSequence formatGroupMessage(Conversation conv) {
        final SpannableStringBuilder buf = new SpannableStringBuilder(conv.getName());

        if (conv.hasUnreadMessages()) {
            buf.setSpan(STYLE_BOLD, 0, buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return buf;
    }

    /**
     * Builds the sender text from getFrom(), lets subclasses extend it, and bolds the result for
     * unread headers. As a side effect it shows or hides the draft label.
     */
    private CharSequence formatMessage(ConversationHeader ch) {
        final String from = ch.getFrom();

        final SpannableStringBuilder buf = new SpannableStringBuilder(from);
        formatMessageCount(buf, ch);

        if(ch.hasDraft()){
            mDraftView.setVisibility(View.VISIBLE);
        }else{
            mDraftView.setVisibility(View.GONE);
        }

        // Unread messages are shown in bold
        if (!ch.isRead()) {
            buf.setSpan(STYLE_BOLD, 0, buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return buf;
    }

    private void updateAvatarView() {

        // The preference is stored as a numeric string and defaults to "3". Option 1 makes the
        // avatar invisible and returns before setAvatarParams, keeping its space in the layout.
        // Options 2 and 3 both give a 50 dp square, and other values leave the size unchanged.
        int DisplayPicOpt = Integer.parseInt(PrefManager.getStringPref(this.getContext(),
                R.string.pref_key_display_contact_picture_setting, "3"));
        switch (DisplayPicOpt) {
        case 1:
            mAvatarView.setVisibility(View.INVISIBLE); // show no pic
            return;
        case 2:
            ViewGroup.LayoutParams params = mAvatarView.getLayoutParams();
            // Converts 50 dp to pixels using the screen density; the int cast truncates, so at
            // density 1.5 this is 75 px.
            float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    getResources().getDisplayMetrics());
            params.height = (int) px2;
            params.width = (int) px2;
            break;
        case 3:
            ViewGroup.LayoutParams paramsbig = mAvatarView.getLayoutParams();
            float px3 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    getResources().getDisplayMetrics());
            paramsbig.height = (int) px3;
            paramsbig.width = (int) px3;
            break;
        default:
            break;
        }

        setAvatarParams();

    }

    /**
     * Picks the image. Groups reported by RecepientShowData, and headers with more than one
     * contact, get the group icon. A single contact gets its own avatar with sDefaultContactImage
     * as the fallback, and no contacts gets the default image. It reads mConversationHeader, so
     * bind() must have set it.
     */
    public void setAvatarParams() {
        ConversationHeader ch = mConversationHeader;

        mAvatarView.setContentDescription(ch.getFrom());

        RecepientShowData cst = RecepientShowData.getInstance();

        // The thread id is passed as a decimal string, built by concatenating it to an empty
        // string.
        boolean isGroup = cst.getIsGroupAccrodingToId("" + ch.getConversation().getThreadId(),
                this.getContext());

        if (isGroup) {
            mAvatarView.setImageResource(R.drawable.ic_chat_group);
            mAvatarView.setVisibility(View.VISIBLE);

        } else {
            if (ch.getContacts().size() == 1) {
                Contact contact = ch.getContacts().get(0);
                Drawable avatar = contact.getAvatar(sDefaultContactImage);
                mAvatarView.setImageDrawable(avatar);
                if (contact.existsInDatabase()) {

                }
            }

            else if (ch.getContacts().size() > 1) {
                mAvatarView.setImageResource(R.drawable.ic_chat_group);
                mAvatarView.setVisibility(View.VISIBLE);
                // Visibility is already set on this path, so it returns early.
                return;
            } else {
                Drawable avatar = sDefaultContactImage;
                mAvatarView.setImageDrawable(avatar);
            }
            mAvatarView.setVisibility(View.VISIBLE);
        }
    }

    private void updateFromView() {
        ConversationHeader ch = mConversationHeader;
        // Recipients are refreshed before the CMAS check, so alert rows still refresh recipients
        // but keep the sender text that bind() chose.
        ch.updateRecipients();
        if (ch.getConversation() instanceof CMASConversation
                || ch.getConversation() instanceof CMASConversationListMessage) {
            return;
        }
        final CharSequence msg = formatMessage(ch);
        // Compares plain strings, so a change in bolding alone (read state) does not replace the
        // text.
        if (!msg.toString().equals(mFromView.getText().toString())) {
            mFromView.setText(msg);
        }
        updateAvatarView();
    }

    @Override
    public void onUpdate(Contact updated) {
        // Ignores which contact changed and redraws the whole sender line and avatar on the
        // Handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateFromView();
            }
        });
    }

    public void markAsRead() {
        _markedAsRead = true;
    }

    public void bind(Context context, ConversationHeader ch, ConversationSelectedListener selectedListener) {

        _convSelctedListener = selectedListener;

        _ch = ch;

        setConversationHeader(ch);

        if (_markedAsRead) {
            _markedAsRead = false;
        }

        boolean hasSecuredMessages, hasTTLmessages;

        ServerSettings serverInstance = ServerSettings.getInstance(context);
        boolean isEnhancedMode = serverInstance.isEnhancedMode();
        // Only enhanced mode touches the secured icon. Otherwise it keeps its previous visibility,
        // which is GONE on a freshly inflated view.
        if (isEnhancedMode == true) {
            hasTTLmessages = ch.hasTTLmessages();
            hasSecuredMessages = ch.hasSecuredMessages();
            if (hasSecuredMessages) {
                _securedMessage.setVisibility(View.VISIBLE);
            } else {
                _securedMessage.setVisibility(View.GONE);
            }
        }
        boolean containsErrorMsg = ch.hasError();
        // Font and style preferences are numeric strings that default to "1", giving the default
        // typeface and a normal style.
        int fontTypePrefFromStringsPref = Integer.parseInt(PrefManager.getStringPref(
                this.getContext(), R.string.pref_key_font_setting, "1"));
        int msgStyle = Integer.parseInt(PrefManager.getStringPref(this.getContext(),
                R.string.pref_key_msg_font_style_new, "1"));


        float FontResInCaseOfErrorFont = 17;
        String sizePrefString = PrefManager.getStringPref(this.getContext(),
                R.string.pref_key_display_font_sizes, "3");
        int sizePref = Integer.parseInt(sizePrefString);
        int mSizePref = 0;
        // Maps the size option to sp: 1→12, 2→17, 3→26 (the default), 4→36, and anything else 18.
        // Date and subject use three less, so option 3 gives 23.
        switch (sizePref) {
        case 1:
            mSizePref = 12;
            break;
        case 2:
            mSizePref = 17;
            break;
        case 3:
            mSizePref = 26;
            break;
        case 4:
            mSizePref = 36;
            break;
        default:
            mSizePref = 18;
            break;
        }

        // A font or style value that matches no case leaves typePref null or fontStylepref -1, and
        // these are passed as-is to setTypeface.
        Typeface typePref = null;
        int fontStylepref = -1;
        switch (fontTypePrefFromStringsPref) {
        case 1:
            typePref = Typeface.defaultFromStyle(Typeface.NORMAL);
            break;
        case 2:
            typePref = Typeface.SANS_SERIF;
            break;
        case 3:
            typePref = Typeface.SERIF;
            break;
        case 4:
            typePref = Typeface.MONOSPACE;
            break;
        default:
            break;
        }
        switch (msgStyle) {
        case 1:
            fontStylepref = Typeface.NORMAL;
            break;
        case 2:
            fontStylepref = Typeface.BOLD;
            break;
        case 3:
            fontStylepref = Typeface.ITALIC;
            break;
        case 4:
            fontStylepref = Typeface.BOLD_ITALIC;
            break;
        default:
            break;
        }
        // Converts 17 sp to pixels. Above 95 px, as with a large font scale, the sender's top
        // margin is reduced by 20 px once for this view.
        int errorFontSize = CommonUtils.spToPx(FontResInCaseOfErrorFont, context);
        if (errorFontSize > 95 && !_fromMarginLowered) {
            _fromMarginLowered = true;
            RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) mFromView
                    .getLayoutParams();
            mParams.topMargin -= 20;
            mFromView.setLayoutParams(mParams);
        }
        mFromView.setTypeface(typePref, fontStylepref);
        mSubjectView.setTypeface(typePref, fontStylepref);
        mDateView.setTypeface(typePref, fontStylepref);
        // setTextSize with a plain float takes sp units.
        mFromView.setTextSize(mSizePref);
        mDateView.setTextSize(mSizePref - 3);
        mSubjectView.setTextSize(mSizePref - 3);

        boolean isCMASConv = _ch.getConversation() instanceof CMASConversation;
        boolean isCMASListConv = _ch.getConversation() instanceof CMASConversationListMessage;
        // msgStr stays null for ordinary conversations and when CMASManager has no string; both
        // cases take the normal branch below.
        String msgStr = null;
        if(isCMASConv)
            msgStr = CMASManager.getConvDisplayStr(((CMASConversation) _ch.getConversation()).getMessageId(), ch.getDate());
        if(isCMASListConv)
            msgStr = CMASManager.getConvDisplayStr(((CMASConversationListMessage) _ch.getConversation()).getMessageId(), ch.getDate());
        if ( ! (isCMASConv || isCMASListConv) || msgStr == null) {

            mFromView.setText(formatMessage(ch));

            mDateView.setVisibility(View.VISIBLE);
            mDateView.setText(ch.getDate());

            mSubjectView.setVisibility(View.VISIBLE);
            if (ch.getSubject() != null) {
                final String subject = ch.getSubject();

                final SpannableStringBuilder buf = new SpannableStringBuilder(subject);

                SmileyParser parser = SmileyParser.getInstance();

                // Replaces the whole subject with SmileyParser's version of it, which carries the
                // smiley spans.
                buf.replace(0, subject.length(), parser.addSmileySpans(subject));
                mSubjectView.setText(buf);
            } else {
                mSubjectView.setText("");
            }
        } else {
            // Alert rows show only msgStr, bolded when unread. The date text is still set while
            // hidden because the content description below reads it.
            mDraftView.setVisibility(View.GONE);

            if (!ch.isRead()) {
                final SpannableStringBuilder buf = new SpannableStringBuilder(msgStr);
                buf.setSpan(STYLE_BOLD, 0, buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mFromView.setText(buf);
            }
            else {
                mFromView.setText(msgStr);
            }
            mDateView.setText(ch.getDate());
            mDateView.setVisibility(View.GONE);

            mSubjectView.setVisibility(View.GONE);
        }

        ContactList contacts = ch.getContacts();
        // Registers on every bind. unbind() removes it from the currently bound header's contacts,
        // so it must run before bind() switches to another header.
        contacts.addListeners(this);
        if (isCMASConv || isCMASListConv) {
            mAvatarView.setVisibility(View.GONE);
        } else {
            updateAvatarView();
        }

        // Syncs the checkbox from the header; the change listener then writes the same value back.
        mEditCheckBox.setChecked(_ch.isCheck());
        // Accessibility text is built from the sender and the date text set above.
        setContentDescription("conversation with:," + ch.getFrom() + "on" + mDateView.getText());
    }

    public final void unbind() {
        // Unregister contact update callbacks.
        mConversationHeader.getContacts().removeListeners(this);
    }
}
