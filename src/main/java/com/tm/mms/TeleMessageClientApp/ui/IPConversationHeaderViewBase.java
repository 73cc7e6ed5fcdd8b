/*
 * Renders one row of the conversation list. bind picks the background and the small
 * conversation-type badge. setAvatarParams chooses the avatar image, the avatar click target and
 * the title, depending on whether the thread is a flagged group, a server group, a single contact,
 * a broadcast or several recipients. setStatuses draws the last-message status icon and the
 * multimedia snippet. A checked row overrides every avatar branch through setSelectedItem. Child
 * views are looked up once in onFinishInflate, so it must run before bind or setAvatarParams use
 * them.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationBroadcast;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.RecepientShowData;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactDetailsActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.InfoListActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class IPConversationHeaderViewBase extends ConversationHeaderView {
	
	/**
	 * Tappable container around the avatar. setAvatarParams clears its listener on every call and
	 * attaches a new one only in some unchecked branches.
	 */
	protected RelativeLayout _avatarLayout;
	/**
	 * Status icon beside the subject. Its visibility is toggled together with the subject's left
	 * padding in addStatus and removeStatus.
	 */
	protected ImageView _smsOrIPView;
	protected ImageView _conversationTypeView;
	/**
	 * Drawable resource id of the hash-based colored circle last chosen for a contact without a
	 * photo. It stays 0 until such a contact is bound.
	 */
	protected int _resourceColor = 0;

	public IPConversationHeaderViewBase(Context context) {
		super(context);
	}

	public IPConversationHeaderViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void bind(Context context, ConversationHeader ch, ConversationSelectedListener selectedListener) {
		
		super.bind(context, ch, selectedListener);
		
		// A checked row hides the type badge and paints the selection color. Otherwise the badge
		// depends on what kind of thread this is.
		if (this.mConversationHeader.isCheck()) {

			this._conversationTypeView.setVisibility(View.GONE);
			View background = this.findViewById(R.id.bacground_view);
			background.setBackgroundColor(this.getResources().getColor(R.color.selected_item));
		} else {
			this.setUncheckedBackgroundColor();
			// For a single-contact thread outside a group, the company badge appears only when the
			// thread is not a broadcast and the recipient is a TM contact. In the other cases an
			// email contact gets the email badge and anyone else gets none.
			if ((_ch.getContacts().size() == 1) && _ch.getConversation().getGroupId() <= 0) {
				if (ch.getConversation().getBroadcastId() > 0 || !CommonUtils.isTmContact(this.getContext(), ch.getConversation().getRecipients().get(0))) {
					if (_ch.getContacts().size() == 1 && _ch.getContacts().get(0).isEmail()) {
						this._conversationTypeView.setVisibility(View.VISIBLE);
						this._conversationTypeView.setImageResource(R.drawable.email);	
					} else {
						this._conversationTypeView.setVisibility(View.GONE);
					}
				} else {
					this._conversationTypeView.setVisibility(View.VISIBLE);
					this._conversationTypeView.setImageResource(R.drawable.ic_ab_sslogocompany);
				}
			} else {
				if (ch.getConversation().getGroupId() > 0) {
					// The cast relies on a positive group id meaning the conversation is a
					// ConversationGroup. Only groups with a custom picture get the group badge.
					ConversationGroup group = (ConversationGroup) ch.getConversation();
					if (group.haveCustomPicture()) {
						this._conversationTypeView.setVisibility(View.VISIBLE);
						this._conversationTypeView.setImageResource(R.drawable.ic_ab_ssgrop_logo1);	
					} else {
						this._conversationTypeView.setVisibility(View.GONE);
					}
				} else if (ch.getConversation().getRecipients().size() > 1 && ch.getConversation().getBroadcastId() <= 0) {
					this._conversationTypeView.setVisibility(View.VISIBLE);
					this._conversationTypeView.setImageResource(R.drawable.email);
				} else {
					this._conversationTypeView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Restores the normal background. bind calls this for every unchecked row, which undoes a
	 * selection color that an earlier bind may have set.
	 */
	protected void setUncheckedBackgroundColor() {
		View background = this.findViewById(R.id.bacground_view);
		background.setBackgroundColor(this.getResources().getColor(R.color.main_background));
	}

	@Override
	protected void formatMessageCount(SpannableStringBuilder buf, ConversationHeader ch) {
		// buf is not used, because the unread count goes into its own badge: for example, 3 unread
		// shows "3". When the last message is not from the user the status icon is removed. With
		// no unread messages and an outgoing last message, the icon is forced to the sending
		// image.
		TextView unreadCounterTV = (TextView)findViewById(R.id.unread_counter);
		Integer unread = null;
		if (ch.getConversation().unreadMessagesCount() > 0) {	
			unreadCounterTV.setVisibility(View.VISIBLE);
			unread = ch.getConversation().unreadMessagesCount();
			unreadCounterTV.setText(unread.toString());
			if (!this.isSentFromMe()) {
				this.removeStatus();
			}
		}
		else {
			unreadCounterTV.setVisibility(View.INVISIBLE);
			if (!this.isSentFromMe()) {
				this.removeStatus();
			} else {

				this._smsOrIPView.setImageResource(R.drawable.statuses_chatstatusessending);
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this._smsOrIPView = (ImageView) findViewById(R.id.ip_or_sms);
		this._conversationTypeView = (ImageView) findViewById(R.id.conversation_type_icon);
		
		this._avatarLayout = (RelativeLayout) findViewById(R.id.avatarLayout);
	}
	
	@Override
	public void setAvatarParams() {
		boolean isChecked = this.mConversationHeader.isCheck();
		boolean isBroadcast  = false;
		// A non-null, non-empty broadcast name marks the thread as a broadcast and replaces the
		// sender text with that name.
		if (mConversationHeader.getConversation().getBroadcastName() != null && !mConversationHeader.getConversation().getBroadcastName().equals("")) {
			isBroadcast = true;
		}

		if (isBroadcast) {
			mFromView.setText(mConversationHeader.getConversation().getBroadcastName());
		}
		
		final ConversationHeader ch = mConversationHeader;
		
		mAvatarView.setContentDescription(ch.getFrom());

		// The listener is cleared first so that no listener from an earlier binding survives into
		// branches that don't set one.
		this._avatarLayout.setOnClickListener(null);
		
		// Threads that RecepientShowData flags as groups (looked up by the thread id as a string)
		// get the generic group image. They return early with no click target and no status
		// update.
		boolean isGroup = RecepientShowData.getInstance().getIsGroupAccrodingToId(""+ch.getConversation().getThreadId(), this.getContext());
				
		if (isGroup) {
			if (!this.setSelectedItem(isChecked)) {
				mAvatarView.setImageResource(R.drawable.group_contact);
				mAvatarView.setVisibility(View.VISIBLE);
			}
			return;
		}
		
		// For server groups, the title and snippet come from the group. The avatar is the group
		// image, cropped to a rounded square when one exists, and tapping it opens
		// InfoListActivity.
		if (ch.getConversation().getGroupId() > 0) {
			final ConversationGroup conv = (ConversationGroup) ch.getConversation();
			mFromView.setText(formatGroupMessage(conv));
			mSubjectView.setText(conv.getSnippetForGroup());				

			if (conv.getImage() != null) {

				RoundedDrawable rounded = this.createRoundedDrawable(conv.getImage());
				if (rounded != null) {
					if (!this.setSelectedItem(isChecked)) {
						TextView tv = (TextView)this.findViewById(R.id.contacts_name);
						tv.setVisibility(View.GONE);	
						mAvatarView.setImageDrawable(rounded);
					}
				}
			} else {
				if (!this.setSelectedItem(isChecked)) {
					mAvatarView.setImageResource(R.drawable.group_contact);
				}
			}

			// setSelectedItem is called again with the same flag. For a checked row it only
			// reapplies the selection image, so calling it repeatedly gives the same result.
			if (!this.setSelectedItem(isChecked)) {
				TextView tv = (TextView)this.findViewById(R.id.contacts_name);
				tv.setVisibility(View.GONE);	
				this._avatarLayout.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Intent i = new Intent(IPConversationHeaderViewBase.this.getContext(), InfoListActivity.class);
						i.putExtra("thread_id", conv.getThreadId());
						i.putExtra("group_id", conv.getGroupId());
						i.putExtra("broadcast_id", conv.getBroadcastId());

						// From an Activity, the info screen starts for result with request code
						// 502, and fromConversation is added when the Activity is MainActivity.
						// Any other Context starts it without a result.
						if (IPConversationHeaderViewBase.this.getContext() instanceof Activity) {
							Activity activity = (Activity)IPConversationHeaderViewBase.this.getContext();
							if (activity instanceof MainActivity) {
								i.putExtra("fromConversation", true);
							}
							activity.startActivityForResult(i, 502);	
						}
						else {
							IPConversationHeaderViewBase.this.getContext().startActivity(i);
						}
						
					}
					
				});
			} else {
				this._avatarLayout.setOnClickListener(null);
			}
			// Passing true makes setStatuses prefix a multimedia snippet with the sender's name.
			this.setStatuses(true);
		}

		else if (ch.getContacts().size() == 1 && !isBroadcast) {
			if (!this.setSelectedItem(isChecked)) {
				final Contact contact = ch.getContacts().get(0);
				
				this._avatarLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(IPConversationHeaderViewBase.this.getContext(),
								ContactDetailsActivity.class);

						String num = contact.getNumber();
						intent.putExtra("num", num);
						intent.putExtra("isDbContact", contact.existsInDatabase());
						
						intent.putExtra("serverContactId", contact.getServerId());
						if (IPConversationHeaderViewBase.this.getContext() instanceof Activity) {
							Activity activity = (Activity)IPConversationHeaderViewBase.this.getContext();
							if (activity instanceof MainActivity) {
								intent.putExtra("fromConversation", true);
							}
							activity.startActivityForResult(intent, 502);	
						}
						else {
							
							IPConversationHeaderViewBase.this.getContext().startActivity(intent);
						}
					}
					
				});
				// A saved contact without a photo gets a colored circle chosen by hashing its
				// name, with two letters of the name drawn over it. An unsaved number gets the app
				// logo for system threads and the unknown-contact image otherwise.
				if (contact.existsInDatabase()) {

					Drawable contactPic = contact.getAvatar(null);
					if (contactPic == null) {
	
						String nameToDisplay = CommonUtils.getInstance(this.getContext()).getTwoLettersName(contact.getName());
						_resourceColor = CommonUtils.getCircleHashBased(contact.getName());
						mAvatarView.setImageResource(_resourceColor);

						TextView contactsName = (TextView)findViewById(R.id.contacts_name);
						contactsName.setVisibility(View.VISIBLE);
						contactsName.setText(nameToDisplay);
					} else {
						mAvatarView.setImageDrawable(contactPic);
						TextView tv = (TextView)this.findViewById(R.id.contacts_name);
						tv.setVisibility(View.GONE);	
					}
				} else {
					if (CommonUtils.getInstance(this.getContext()).isSystemThread(contact.getNumber(), this.getContext())) {
						mAvatarView.setImageResource(R.drawable.ic_logo);
						TextView tv = (TextView)this.findViewById(R.id.contacts_name);
						tv.setVisibility(View.GONE);
					} else {
						mAvatarView.setImageResource(R.drawable.unknown_contact);
						TextView tv = (TextView)this.findViewById(R.id.contacts_name);
						tv.setVisibility(View.GONE);
					}
				}
			} else {
				this._avatarLayout.setOnClickListener(null);
			}
			// This runs for checked rows as well, so the status icon is refreshed even while the
			// row is selected.
			this.setStatuses(false);
		} else {
			// A broadcast gets the broadcast image, a non-long-clickable avatar and a link to
			// InfoListActivity. It returns early, so the final visibility call below is skipped.
			if (isBroadcast) {
				if (!this.setSelectedItem(isChecked)) {
					TextView tv = (TextView)this.findViewById(R.id.contacts_name);
					tv.setVisibility(View.GONE);	
					mAvatarView.setImageResource(R.drawable.broadcast_contact);
					mAvatarView.setVisibility(View.VISIBLE);
					this._conversationTypeView.setVisibility(View.GONE);
					mAvatarView.setLongClickable(false);
					final Conversation convBroadcast = ch.getConversation();
					this._avatarLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(IPConversationHeaderViewBase.this.getContext(), InfoListActivity.class);
							i.putExtra("thread_id", convBroadcast.getThreadId());
							i.putExtra("group_id", convBroadcast.getGroupId());
							i.putExtra("broadcast_id", convBroadcast.getBroadcastId());

							if (IPConversationHeaderViewBase.this.getContext() instanceof Activity) {
								Activity activity = (Activity)IPConversationHeaderViewBase.this.getContext();
								if (activity instanceof MainActivity) {
									i.putExtra("fromConversation", true);
								}
								activity.startActivityForResult(i, 502);	
							}
							else {
								IPConversationHeaderViewBase.this.getContext().startActivity(i);
							}
							
						}
						
					});
					
				} else {
					this._avatarLayout.setOnClickListener(null);
				}
				this.setStatuses(false);
				return;
			}
	
			// The remaining case is several contacts that are not a broadcast. It gets only the
			// group image, with no click target and no status update.
			if (!this.setSelectedItem(isChecked)) {
				mAvatarView.setImageResource(R.drawable.group_contact);
			}
		}
		mAvatarView.setVisibility(View.VISIBLE);
	}
	
    /**
     * Returns true only for a checked row, after it shows the selection image and hides the
     * initials and the badge. Callers then skip their own avatar setup.
     */
    private boolean setSelectedItem(boolean isChecked) {
    	boolean handled = false;
		if (isChecked) {
			TextView tv = (TextView)this.findViewById(R.id.contacts_name);
			tv.setVisibility(View.GONE);	
			this._conversationTypeView.setVisibility(View.GONE);

			mAvatarView.setImageResource(R.drawable.group_19_copy);
			mAvatarView.setVisibility(View.VISIBLE);
			handled = true;
		}
		return handled;
    }

	/**
	 * Clears and rebuilds the avatar layout's drawing cache so the snapshot reflects the current
	 * avatar, initials and badge. Returns null when the layout is missing or no cache bitmap is
	 * produced.
	 */
	public Drawable getUserIconRoundedDrawable() {

		Bitmap bm = null;

		if (this._avatarLayout != null) {
			
			this._avatarLayout.destroyDrawingCache();
			this._avatarLayout.buildDrawingCache();
			bm = this._avatarLayout.getDrawingCache();
			
			if (bm != null) {
				OutputStream fos = null;
				try {
					String extr = Environment.getExternalStorageDirectory().toString();

					System.out.println("bm is not null.....");
					File file = new File(extr, "sample.JPEG");

					fos = new FileOutputStream(file);

					BufferedOutputStream bos = new BufferedOutputStream(fos);

					bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);

					bos.flush();
					bos.close();
				} catch (Exception e) {
					System.out.println("Error=" + e);
					e.printStackTrace();
				} finally {
					CommonUtils.closeQuietly(fos);
				}
			}
		}
		
		Drawable d = null;
		if (bm != null) {
		   d = new BitmapDrawable(getResources(), bm);
		}
		return d;

	}
	
	public boolean isSentFromMe() {
		// Statuses 2, 5, 6 and 4 count as outgoing. Every other value counts as incoming.
		return (_lastMessageStatus == 2 || _lastMessageStatus == 5 || _lastMessageStatus == 6 || _lastMessageStatus == 4);
	}
	
	/**
	 * The icon is made visible first, then it either receives an image or is hidden by
	 * removeStatus. Broadcasts only tell a status other than -1 apart from none. Other threads map
	 * status 1 to the SMS image and 5 to the MMS image when the snippet is SMS, and both to the
	 * sent image otherwise; 0, 2, 3 and 4 each get their own image.
	 */
	public void setStatuses(boolean isGroup) {
		this.addStatus();
		Conversation conv = _ch.getConversation();
		_lastMessageStatus = conv.getLastMessageStatus();
		_lastMessageMultimediaType = conv.getLastMessageMultimediaType();
		
		if (conv instanceof ConversationBroadcast) {
			if (_lastMessageStatus != -1) {
				this._smsOrIPView.setImageResource(R.drawable.statuses_chatsent);
			} else {
				this.removeStatus();
			}
		} else {
			
		if (_lastMessageStatus == 1 || _lastMessageStatus == 5) {
			if (_ch.getConversation().isSnippetSms()) {
				if (_lastMessageStatus == 1) {
					this._smsOrIPView.setImageResource(R.drawable.statuses_chatsms);
				} else {
					this._smsOrIPView.setImageResource(R.drawable.mms);
				}
			} else {
				this._smsOrIPView.setImageResource(R.drawable.statuses_chatsent);
			}
		}  else if (_lastMessageStatus == 0) { // sending
			this._smsOrIPView.setImageResource(R.drawable.statuses_chatsending);
		} else if (_lastMessageStatus == 2) { // sent
			this._smsOrIPView.setImageResource(R.drawable.statuses_chatlidelivered);
		} else if (_lastMessageStatus == 3) { // read
			this._smsOrIPView.setImageResource(R.drawable.statuses_chatread);
		} else if (_lastMessageStatus == 4) { // failed
			this._smsOrIPView.setImageResource(R.drawable.statuses_chatfailed);
		} else  {
			this.removeStatus();
		}
		}
		// A multimedia type replaces the subject text. For a group with a snippet address it reads
		// as "Name: type", using the sender's contact name.
		if (_lastMessageMultimediaType != null) {

			// The cast holds because setAvatarParams passes true only in the branch where the
			// conversation has already been cast to ConversationGroup.
			if (isGroup && !TextUtils.isEmpty(((ConversationGroup) conv).getSnippetAddress())) {
				Contact c = Contact.get(((ConversationGroup) conv).getSnippetAddress(), true);
				this.mSubjectView.setText(c.getName() + ": " + _lastMessageMultimediaType);
			} else {
				this.mSubjectView.setText(_lastMessageMultimediaType);
			}
		} 	
}
	
	/**
	 * Center-crops to a square on the shorter side before rounding. A 200x100 bitmap is cut from
	 * x=50 to 100x100, and a 100x300 one from y=100 to 100x100; a square input is kept whole. This
	 * assumes a non-null bitmap.
	 */
	public static RoundedDrawable createRoundedDrawable(Bitmap regualBitmap) {
		Bitmap croppedBmp = regualBitmap;
		int height = croppedBmp.getHeight();
		int width = croppedBmp.getWidth();
		if (width > height) {
			croppedBmp = Bitmap.createBitmap(croppedBmp, (width - height) / 2, 0,
					height, height);
		} else {
			croppedBmp = Bitmap.createBitmap(croppedBmp, 0, (height - width) / 2,
					width, width);
		}
		return new RoundedDrawable(croppedBmp);
	}
	
	/**
	 * Hides the status icon and gives the subject an 8dp left indent in its place. addStatus
	 * reverses both with zero left padding, and both methods reset the right and bottom padding to
	 * 0.
	 */
	public void removeStatus() {
		this._smsOrIPView.setVisibility(View.GONE);
		TextView rl = (TextView) this.findViewById(R.id.subject);
		rl.setPadding((int)CommonUtils.convertDpToPixel(8, this.getContext()), (int)CommonUtils.convertDpToPixel(0, this.getContext()), 0, 0);
	}

	public void addStatus() {
		this._smsOrIPView.setVisibility(View.VISIBLE);
		TextView rl = (TextView) this.findViewById(R.id.subject);
		rl.setPadding((int)CommonUtils.convertDpToPixel(0, this.getContext()), (int)CommonUtils.convertDpToPixel(0, this.getContext()), 0, 0);
	}
	
}
