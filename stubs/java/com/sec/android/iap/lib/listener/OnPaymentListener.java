package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

/**
 * Stand-in for the Samsung in-app purchase library's payment callback.
 */
public interface OnPaymentListener {
	void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo);
}
