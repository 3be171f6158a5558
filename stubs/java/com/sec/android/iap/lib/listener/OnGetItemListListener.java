package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.util.ArrayList;

/**
 * Stand-in for the Samsung in-app purchase library's item list callback.
 */
public interface OnGetItemListListener {
	void onGetItem(ErrorVo errorVo, ArrayList<ItemVo> itemList);
}
