package com.teltetia.qeep.client.android.metaapp;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltetia.qeep.client.android.lib.core.AbstractQeepActivity;
import com.teltetia.qeep.client.android.lib.core.ChatNaviControlInterface;
import com.teltetia.qeep.client.android.lib.core.QeepVibrator;
import com.teltetia.qeep.client.android.lib.network.ConnectionService;

/**
 * This class manages the navigation elements of the chat activity.
 *
 */
public class ChatNaviControl implements View.OnClickListener,
	ChatNaviControlInterface {

    private AbstractQeepActivity context;

    /**
     * The name of the user associated with this chat.
     */
    private TextView nameView;

    /**
     * The user status of the chat partner.
     */
    private TextView statusView;

    /**
     * The gift button link
     */
    private String giftButtonUrl;

    /**
     * The button for gifts.
     */
    private ImageButton giftButton;

    /**
     * Creates a new instance and initializes the chat views.
     *
     * @param context The {@link AbstractQeepActivity}
     */
    public ChatNaviControl(AbstractQeepActivity context) {

	// The context must be set before init, which looks up its views through it.
	setContext(context);
	init();
    }

    /**
     * Sets the context for this instance.
     *
     * @param context The {@link AbstractQeepActivity}
     */
    public final void setContext(AbstractQeepActivity context) {

	this.context = context;
    }

    /**
     * Initialize the chat views.
     */
    private void init() {

	nameView = (TextView) context.findViewById(R.id.chat_friend_name);

	context.findViewById(R.id.chat_text_area).setOnClickListener(this);

	statusView = (TextView) context.findViewById(R.id.chat_status);

	giftButton = (ImageButton) context
		.findViewById(R.id.chat_gift_btn);
	giftButton.setOnClickListener(this);

    }

    @Override
    public void setFriendName(final String name) {

	// A null name or status is ignored, and the previous text stays.
	if (nameView != null && name != null) {
	    nameView.setText(name);
	}

    }

    @Override
    public void setStatus(String status) {

	if (statusView != null && status != null) {
	    statusView.setText(status);
	}

    }

    @Override
    public void setGiftButtonUrl(String url) {
	// A null url hides the button but keeps the previously stored link.
	if (giftButton != null)
	    if (url != null) {
		giftButton.setVisibility(View.VISIBLE);
		giftButtonUrl = url;
	    } else {
		giftButton.setVisibility(View.GONE);
	    }
    }

    @Override
    public void setStatusVisibility(int visibility) {
	statusView.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
	int id = v.getId();
	if (id == R.id.chat_gift_btn) {
	    if (giftButtonUrl != null)
		ConnectionService.get().loadShortCutUrl(giftButtonUrl);
	} else if (id == R.id.chat_text_area) {
	    // The partner's link is loaded on a new thread. Nothing is loaded when the page has no
	    // target link.
	    new Thread(new Runnable() {
		@Override
		public void run() {
		    String url = ConnectionService.get().getCurrentRenderedData().getTargetUserLink();
		    if (url != null) {
			ConnectionService.get().load(url, null, null, true, false);
		    }

		}
	    }).start();
	}

	// Every click vibrates, including gift clicks that load nothing.
	QeepVibrator.vibrateGently(context);
    }

}
