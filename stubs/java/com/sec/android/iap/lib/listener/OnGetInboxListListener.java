package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;

import java.util.ArrayList;

/**
 * Stand-in for the Samsung in-app purchase library's purchased-items (inbox) callback.
 */
public interface OnGetInboxListListener {
	void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxList);
}
