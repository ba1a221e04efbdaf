package com.lanvizo.groupbuyer.activities.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import com.lanvizo.groupbuyer.activities.FriendMainActivity;
import com.lanvizo.groupbuyer.activities.InformationMainActivity;
import com.lanvizo.groupbuyer.activities.MemberProfileFragment;
import com.lanvizo.groupbuyer.activities.PaymentDetailFragment;
import com.lanvizo.groupbuyer.activities.PaymentMainActivity;
import com.lanvizo.groupbuyer.activities.PaymentMainFragment;
import com.lanvizo.groupbuyer.activities.PaymentPasswordNewFragment;
import com.lanvizo.groupbuyer.activities.PaymentShopSearchActivity;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.RebateTransactionDetailFragment;
import com.lanvizo.groupbuyer.activities.RebateTransactionListFragment;
import com.lanvizo.groupbuyer.activities.TransactionDetailFragment;
import com.lanvizo.groupbuyer.activities.TransactionListFragment;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.MobilePaymentHttpTask;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;

// Network requests for friends, transactions, rebates, member profiles and payment shops.
// Each server response or error is routed to the activity or fragment that is currently shown.
public class AppManager implements NetworkManager.ConnectionListener {

    /*****************
     * Data Sharing
     *****************/
    private Activity mActivity;
    /**
     * Callbacks below read mActivity and mFragment when the response arrives, not when the request
     * was sent. A result therefore goes to whatever screen is set at that moment. If that screen's
     * type does not match, the response or error is dropped without notice.
     */
    private Fragment mFragment;
    /**
     * _context and userConfig must be non-null before any request method runs, because every
     * request reads the stored login data through them while building the task.
     */
    private Context _context;
    private UserConfig userConfig;

    //Start Friend Call -----------------------

    /**
     * Request for return the friend pending list (pending friendRequest)
     * @param memberId
     * @param page
     */
    public void getFriendPendingList(final String memberId, final int page) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/friends/pending");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_id", memberId);
        // The page number is sent as its decimal string, so page 3 gives "3".
        httpTask.addParameter("page", "" + page);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        // The access token is attached only when the lookup for the stored member id gives a
        // non-null value; otherwise the request goes out with no auth set. Every request method
        // below repeats this same rule.
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            // The "" + prefix turns whatever the stored value is into a String before it is set as
            // auth.
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",0));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            // onHttpTaskStarted does nothing, so no screen is told that a request began; only the
            // finish and fail paths report back.
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // Friend pending results go only to FriendMainActivity, and mFragment is not
                // consulted.
                if (mActivity != null && mActivity instanceof FriendMainActivity) {
                    ((FriendMainActivity) mActivity).onServerResponse(result.getResponseData());
                }
            }

            // On failure only onServerError() is called and nothing from result is passed on, so
            // the screen cannot see why the request failed.
            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mActivity != null && mActivity instanceof FriendMainActivity) {
                    ((FriendMainActivity) mActivity).onServerError();
                }
            }
        });
    }

    //This is using for storing Friend info JSON data (Friend List | Friend Request List)
    private String _friendListData;
    /**
     * These fields hold raw JSON strings as given. Each getter returns null until its setter is
     * called, and a later set replaces the earlier value.
     */
    private String _friendPendingListData;
    public void setFriendListData(String data) {
        this._friendListData = data;
    }
    public void setFriendPendingListData(String data) {
        this._friendPendingListData = data;
    }
    public String getFriendListData() {
        return this._friendListData;
    }
    public String getFriendPendingListData() {
        return this._friendPendingListData;
    }

    //Start Transaction Detail Call ---------------------------------------------------------------------------
    /**
     * Get Transaction Detail from server
     * @param trans_num
     * @param shop_id
     * @param company_id
     * @param lang
     */
    public void getTransactionDetail(String trans_num, String shop_id, String company_id, int lang) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/transaction/detail");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("transaction_number", trans_num);
        httpTask.addParameter("shop_id", shop_id);
        httpTask.addParameter("company_id", company_id);
        // lang is an int here and is sent as its decimal string, while the other requests take
        // lang as a String already.
        httpTask.addParameter("lang", "" + lang);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",0));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null) {
                	// The two type checks are independent, so a fragment of either type gets the
                	// detail, and any other fragment type drops it.
                	if (mFragment instanceof PaymentDetailFragment) {
                    	((PaymentDetailFragment) mFragment).onServerResponse(result.getResponseData());
	                }
                	if (mFragment instanceof TransactionDetailFragment) {
		                ((TransactionDetailFragment) mFragment).onServerResponse(result.getResponseData());
	                }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null) {
                	if (mFragment instanceof PaymentDetailFragment) {
		                ((PaymentDetailFragment) mFragment).onServerError();
	                }
                	if (mFragment instanceof TransactionDetailFragment) {
		                ((TransactionDetailFragment) mFragment).onServerError();
	                }
                }
            }
        });
    }
    //End Transaction Detail Call ---------------------------------------------------------------------------

    //Start Member Profile Call ---------------------------------------------------------------------------
    /**
     * Get member info from server
     * @param mem_id
     */
    public void getMemberProfile(String mem_id) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/member/profile");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_id", mem_id);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",0));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                if (mActivity != null && mActivity instanceof InformationMainActivity) {
                    ((InformationMainActivity) mActivity).onServerResponse(result.getResponseData());
                }
                // One response can reach both an InformationMainActivity and a
                // MemberProfileFragment or PaymentMainFragment when both are set, since the
                // activity check and the fragment check are independent.
                if (mFragment != null) {
                    if (mFragment instanceof MemberProfileFragment) {
                        ((MemberProfileFragment) mFragment).onServerResponse(result.getResponseData());
                    }
                    if (mFragment instanceof PaymentMainFragment) {
                        ((PaymentMainFragment) mFragment).onServerResponse(result.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mActivity != null && mActivity instanceof InformationMainActivity) {
                    ((InformationMainActivity) mActivity).onServerError();
                }
                if (mFragment != null) {
                    if (mFragment instanceof MemberProfileFragment) {
                        ((MemberProfileFragment) mFragment).onServerError();
                    }
                    if (mFragment instanceof PaymentMainFragment) {
                        ((PaymentMainFragment) mFragment).onServerError();
                    }
                }
            }
        });
    }
    //End Member Profile Call ---------------------------------------------------------------------------

    //Start Update Payment Password Call ---------------------------------------------------------------------------
    /**
     * Update member payment password to server
     * @param mem_id
     * @param current_payment_pwd
     * @param new_payment_pwd
     */
    public void updateMemberPaymentPassword(String mem_id,String current_payment_pwd, String new_payment_pwd) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        // Both passwords are sent exactly as passed in, and this method does not check them for
        // being non-empty or different.
        httpTask.setUrlString("https://api.payments.example/v2/public/api/member/payment_pwd/update");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_id", mem_id);
        httpTask.addParameter("current_mem_payment_pwd", current_payment_pwd);
        httpTask.addParameter("new_mem_payment_pwd", new_payment_pwd);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",0));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // Only a PaymentPasswordNewFragment hears the outcome of the update.
                if (mFragment != null && mFragment instanceof PaymentPasswordNewFragment) {
                    ((PaymentPasswordNewFragment) mFragment).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null && mFragment instanceof PaymentPasswordNewFragment) {
                    ((PaymentPasswordNewFragment) mFragment).onServerError();
                }
            }
        });
    }
    //End Update Payment Password Call ---------------------------------------------------------------------------

    //Start Transaction List Call ---------------------------------------------------------------------------
    /**
     * Get Transaction List from server
     * @param mem_id
     * @param lang
     * @param page
     */
    public void getTransactionList(String mem_id, String lang, int page) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/transaction/list");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_id", mem_id);
        httpTask.addParameter("lang", lang);
        httpTask.addParameter("page","" + page);
        // mem_type is always "1" here, and callers cannot change it.
        httpTask.addParameter("mem_type", "1");
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",0));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // Only a TransactionListFragment receives the list or the error.
                if (mFragment != null && mFragment instanceof TransactionListFragment) {
                    ((TransactionListFragment) mFragment).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null && mFragment instanceof TransactionListFragment) {
                    ((TransactionListFragment) mFragment).onServerError();
                }
            }
        });
    }
    //End Transaction List Call ---------------------------------------------------------------------------

    //Start Rebate Transaction List Call ---------------------------------------------------------------------------
    /**
     * Get Rebate Transaction List from server
     * @param mem_id
     * @param page
     */
    public void getRebateTransactionList(String mem_id,int page) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/rebate_transaction/list");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_id", mem_id);
        httpTask.addParameter("page","" + page);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",0));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // Only a RebateTransactionListFragment receives the list or the error.
                if (mFragment != null && mFragment instanceof RebateTransactionListFragment) {
                    ((RebateTransactionListFragment) mFragment).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null && mFragment instanceof RebateTransactionListFragment) {
                    ((RebateTransactionListFragment) mFragment).onServerError();
                }
            }
        });
    }
    //End Rebate Transaction List Call ---------------------------------------------------------------------------

    //Start Rebate Transaction Detail List Call ---------------------------------------------------------------------------
    /**
     * Get Rebate Transaction Detail from server
     * @param mem_id
     * @param created_date
     */
    public void getRebateTransactionDetailList(String mem_id, String created_date) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/rebate_transaction/detail");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("mem_id", mem_id);
        // created_date is passed through unchanged, with no formatting done here.
        httpTask.addParameter("created_date", created_date);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",0));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // Only a RebateTransactionDetailFragment receives the detail or the error.
                if (mFragment != null && mFragment instanceof RebateTransactionDetailFragment) {
                    ((RebateTransactionDetailFragment) mFragment).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null && mFragment instanceof RebateTransactionDetailFragment) {
                    ((RebateTransactionDetailFragment) mFragment).onServerError();
                }
            }
        });
    }
    //End Rebate Transaction Detail List Call ---------------------------------------------------------------------------

    //Start Shop Search Call ---------------------------------------------------------------------------
    /**
     * Get Shop Search from server
     * @param search_field
     * @param latitude
     * @param longitude
     * @param lang
     * @param page
     */
    public void searchShop(String search_field, double latitude, double longitude, String lang,int page) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.payments.example/v2/public/api/shop/search");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("search_field", search_field);
        httpTask.addParameter("lat", "" + latitude);
        httpTask.addParameter("lng","" + longitude);
        httpTask.addParameter("lang", lang);
        httpTask.addParameter("page", "" + page);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",0));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // PaymentMainFragment gets results from searchShop, getMemberProfile and
                // getPaymentShopList through the same onServerResponse. Nothing marks which
                // request a reply answers, so the fragment has to tell them apart by the reply
                // content.
                if (mFragment != null && mFragment instanceof PaymentMainFragment) {
                    ((PaymentMainFragment) mFragment).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mFragment != null && mFragment instanceof PaymentMainFragment) {
                    ((PaymentMainFragment) mFragment).onServerError();
                }
            }
        });
    }
    //End Shop Search Call ---------------------------------------------------------------------------

    //Start Shop Search Call ---------------------------------------------------------------------------
    /**
     * Get Shop Search from server (for V2), with district and category filters
     * @param search_field  (search string | keyword)
     * @param district      (Filter via different ID of Districts)
     * @param category      (Filter via different ID of Categories)
     * @param latitude      (GPS)
     * @param longitude     (GPS)
     * @param lang          (Current Language)
     * @param page          (Pagination)
     */
    public void searchShopV2(String search_field, String district, String category, double latitude, double longitude, String lang,int page) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        // This is the same URL as searchShop. This variant differs only by the area and category
        // filters and by routing the result to PaymentShopSearchActivity instead of
        // PaymentMainFragment.
        httpTask.setUrlString("https://api.payments.example/v2/public/api/shop/search");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("search_field", search_field);
        // The district argument is sent under the key "area".
        httpTask.addParameter("area", district);
        httpTask.addParameter("category", category);
        // "" + latitude uses Double.toString, so 22.3193 gives "22.3193". Values below 0.001 in
        // size switch to scientific form, so 0.0005 gives "5.0E-4".
        httpTask.addParameter("lat", "" + latitude);
        httpTask.addParameter("lng","" + longitude);
        httpTask.addParameter("lang", lang);
        httpTask.addParameter("page", "" + page);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",0));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // Results of this search go only to PaymentShopSearchActivity, so a
                // PaymentMainFragment shown at the time gets nothing.
                if (mActivity != null && mActivity instanceof PaymentShopSearchActivity) {
                    ((PaymentShopSearchActivity) mActivity).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mActivity != null && mActivity instanceof PaymentShopSearchActivity) {
                    ((PaymentShopSearchActivity) mActivity).onServerError();
                }
            }
        });
    }
    //End Shop Search Call ---------------------------------------------------------------------------


	/*
	 * Start Get Payment Shop List Call -----------------------------------------------------
	 */

    public void getPaymentShopList(double latitude, double longitude, String lang, int page) {
        MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        // This request uses the shop list endpoint, which takes only location, language and page,
        // with no search text or filters.
        httpTask.setUrlString("https://api.payments.example/v2/public/api/shop/list");
        httpTask.setType(MobilePaymentHttpTask.Type.DATA);
        httpTask.addParameter("lat", "" + latitude);
        httpTask.addParameter("lng", "" + longitude);
        httpTask.addParameter("lang", lang);
        httpTask.addParameter("page", "" + page);
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN),"",0));
        }

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask task) {
            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask task, HttpResult result) {
                // A PaymentMainActivity and a PaymentMainFragment can both be notified of the same
                // shop list reply.
                if (mActivity != null && mActivity instanceof PaymentMainActivity) {
                    ((PaymentMainActivity) mActivity).onServerResponse(result.getResponseData());
                }
                if (mFragment != null && mFragment instanceof PaymentMainFragment) {
                    ((PaymentMainFragment) mFragment).onServerResponse(result.getResponseData());
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask task, HttpResult result) {
                if (mActivity != null && mActivity instanceof PaymentMainActivity) {
                    ((PaymentMainActivity) mActivity).onServerError();
                }
                if (mFragment != null && mFragment instanceof PaymentMainFragment) {
                    ((PaymentMainFragment) mFragment).onServerError();
                }
            }
        });
    }

	/*
     * End Get Payment Shop List Call -----------------------------------------------------
	 */
}
