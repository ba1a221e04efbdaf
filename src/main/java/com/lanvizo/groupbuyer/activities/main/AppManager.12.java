package com.lanvizo.groupbuyer.activities.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.util.Log;
import com.lanvizo.groupbuyer.activities.ContentActivity;
import com.lanvizo.groupbuyer.activities.FriendListFragment;
import com.lanvizo.groupbuyer.activities.FriendListInviteActivity;
import com.lanvizo.groupbuyer.activities.FriendMainActivity;
import com.lanvizo.groupbuyer.activities.InformationMainActivity;
import com.lanvizo.groupbuyer.activities.PaymentDetailActivity;
import com.lanvizo.groupbuyer.activities.PaymentDetailFragment;
import com.lanvizo.groupbuyer.activities.PaymentMethodFragment;
import com.lanvizo.groupbuyer.activities.PaymentMethodListFragment;
import com.lanvizo.groupbuyer.activities.PaymentMethodSettingFragment;
import com.lanvizo.groupbuyer.activities.PaymentPasswordConfirmActivity;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.StripeResponseActivity;
import com.lanvizo.groupbuyer.activities.TransactionDetailFragment;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.MobilePaymentHttpTask;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;

// Sends payment, transaction and friend-list requests over the network and passes
// the responses or errors back to the active activity or fragment.
public class AppManager implements NetworkManager.ConnectionListener {
    /**
     * The activity is read when a response arrives, not when the request is sent. Replacing or
     * clearing it in between sends the result to the new screen or drops it.
     */
    private Activity mActivity;
    /**
     * Same rule as mActivity. One field holds the fragment, so only the most recently set fragment
     * can receive responses.
     */
    private Fragment mFragment;
    /**
     * True only while a friend-list request is in flight. Only getFriendList and its callbacks
     * read or change it.
     */
    private Boolean bnFriendListAPI = false;
    /**
     * Every request method reads this and userConfig to look up the auth token, so both must be
     * set before any request starts.
     */
    private Context _context;
    private UserConfig userConfig;


    /**
     * Fetches the member's saved payment methods. Only PaymentMethodListFragment receives the
     * result or the error.
     */
    public void getMemberPaymentMethodList(String mem_id) {
        // Setup task object
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/member/paymentmethod/list");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("mem_id", mem_id);

        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            // The token is attached only when a stored member id exists. The "" + concatenation
            // turns a null token into the text "null" rather than leaving auth unset.
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            // Nothing is reported when the task starts, so callers get no progress signal before
            // the result or the error.
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                // Results are routed by the runtime type of the current fragment. With no
                // fragment, or a fragment of another type, the response is dropped and nothing
                // retries it.
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodListFragment) {
                        ((PaymentMethodListFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            // The failure carries an HttpResult, but only the no-argument onServerError is called,
            // so the handler never sees the status or body.
            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodListFragment) {
                        ((PaymentMethodListFragment) mFragment).onServerError();
                    }
                }
            }
        });
    }


    /**
     * Registers a Stripe payment method for the given customer. Results go to
     * StripeResponseActivity, PaymentMethodSettingFragment or PaymentMethodFragment, whichever is
     * current.
     */
    public void createStripePaymentMethod(String type, String id, String stripe_customer_id) {
        // Setup task object
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/stripe/paymentmethods/create");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("type", type);
        httpTask.addParameter("id", id);
        // The Stripe customer id is sent under the key cust_id, the same key the update and delete
        // calls use.
        httpTask.addParameter("cust_id", stripe_customer_id);

        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                // Each target is checked separately, so a matching activity and a matching
                // fragment both get the same response.
                if (mActivity != null) {
                    if (mActivity instanceof StripeResponseActivity) {
                        ((StripeResponseActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
                // PaymentMethodSettingFragment and PaymentMethodFragment are tested in separate
                // blocks, and whichever one is current gets the result.
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodSettingFragment) {
                        ((PaymentMethodSettingFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodFragment) {
                        ((PaymentMethodFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof StripeResponseActivity) {
                        ((StripeResponseActivity) mActivity).onServerError();
                    }
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodSettingFragment) {
                        ((PaymentMethodSettingFragment) mFragment).onServerError();
                    }
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodFragment) {
                        ((PaymentMethodFragment) mFragment).onServerError();
                    }
                }
            }
        });
    }


    /**
     * Makes card_id the customer's default method. Results go to StripeResponseActivity and
     * PaymentMethodListFragment.
     */
    public void updateStripeDefaultPaymentMethod(String card_id, String stripe_customer_id) {
        // Setup task object
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/stripe/paymentmethod/update/default");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("card_id", card_id);
        httpTask.addParameter("cust_id", stripe_customer_id);
        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof StripeResponseActivity) {
                        ((StripeResponseActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodListFragment) {
                        ((PaymentMethodListFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof StripeResponseActivity) {
                        ((StripeResponseActivity) mActivity).onServerError();
                    }
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodListFragment) {
                        ((PaymentMethodListFragment) mFragment).onServerError();
                    }
                }
            }
        });
    }


    /**
     * Removes card_id from the customer. Only PaymentMethodListFragment is notified of the
     * outcome.
     */
    public void deleteStripePaymentMethod(String card_id, String stripe_customer_id) {
        // Setup task object
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/stripe/paymentmethods/delete");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("card_id", card_id);
        httpTask.addParameter("cust_id", stripe_customer_id);
        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodListFragment) {
                        ((PaymentMethodListFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                }
                if (mFragment != null) {
                    if (mFragment instanceof PaymentMethodListFragment) {
                        ((PaymentMethodListFragment) mFragment).onServerError();
                    }
                }
            }
        });
    }


    /**
     * 取得交易記录
     */
    public void getTransactionDetail(String trans_num, String shop_id, String company_id, String lang, String mem_id) {
        // Setup task object
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/transaction/detail");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("transaction_number", trans_num);
        httpTask.addParameter("shop_id", shop_id);
        httpTask.addParameter("company_id", company_id);
        httpTask.addParameter("lang", lang);
        httpTask.addParameter("mem_id", mem_id);

        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mFragment != null) {
                    if (mFragment instanceof PaymentDetailFragment) {
                        ((PaymentDetailFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                    if (mFragment instanceof TransactionDetailFragment) {
                        ((TransactionDetailFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }

                // This branch runs even when a fragment has already handled the result, so a
                // screen with both a matching activity and a matching fragment gets two callbacks.
                if (mActivity != null) {
                    if (mActivity instanceof PaymentDetailActivity) {
                        ((PaymentDetailActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mFragment != null) {
                    if (mFragment instanceof PaymentDetailFragment) {
                        ((PaymentDetailFragment) mFragment).onServerError();
                    }
                    if (mFragment instanceof TransactionDetailFragment) {
                        ((TransactionDetailFragment) mFragment).onServerError();
                    }
                }

                if (mActivity != null) {
                    if (mActivity instanceof PaymentDetailActivity) {
                        ((PaymentDetailActivity) mActivity).onServerError();
                    }
                }
            }
        });
    }

    /**
     * 取得交易记录
     */
    public void getTransactionHistory(String trans_num, String shop_id, String company_id, Integer lang, String mem_id, Integer mem_type) {
        // Unlike getTransactionDetail, lang and mem_type arrive as Integer and are turned into
        // text before sending.
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/transaction/history");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("transaction_number", trans_num);
        httpTask.addParameter("shop_id", shop_id);
        httpTask.addParameter("company_id", company_id);
        // lang and mem_type are boxed, so String.valueOf turns 2 into "2" and turns null into the
        // text "null", which is then sent as the value.
        httpTask.addParameter("lang", String.valueOf(lang));
        httpTask.addParameter("mem_id", mem_id);
        httpTask.addParameter("mem_type", String.valueOf(mem_type));

        Log.d("transaction_number", trans_num);
        Log.d("shop_id", shop_id);
        Log.d("company_id", company_id);
        Log.d("lang", String.valueOf(lang));
        Log.d("mem_id", mem_id);
        Log.d("mem_type", String.valueOf(mem_type));
        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            // Delivered to the same receivers and methods as getTransactionDetail, so those
            // screens cannot tell a history payload from a detail payload by the callback alone.
            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mFragment != null) {
                    if (mFragment instanceof PaymentDetailFragment) {
                        ((PaymentDetailFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                    if (mFragment instanceof TransactionDetailFragment) {
                        ((TransactionDetailFragment) mFragment).onServerResponse(httpResult.getResponseData());
                    }
                }

                if (mActivity != null) {
                    if (mActivity instanceof PaymentDetailActivity) {
                        ((PaymentDetailActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mFragment != null) {
                    if (mFragment instanceof PaymentDetailFragment) {
                        ((PaymentDetailFragment) mFragment).onServerError();
                    }
                    if (mFragment instanceof TransactionDetailFragment) {
                        ((TransactionDetailFragment) mFragment).onServerError();
                    }
                }

                if (mActivity != null) {
                    if (mActivity instanceof PaymentDetailActivity) {
                        ((PaymentDetailActivity) mActivity).onServerError();
                    }
                }
            }
        });
    }

    /**
     * 轉賬交易
     */
    public void transactionProcess(String trans_num, String company_id, String shop_id, String lang, String payment_pwd) {
        // Setup task object
        final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
        httpTask.setUrlString("https://api.marketplace.example/v2/public/api/transaction/process");

        httpTask.setType(MobilePaymentHttpTask.Type.DATA);

        // Set parameter
        httpTask.addParameter("transaction_number", trans_num);
        httpTask.addParameter("shop_id", shop_id);
        httpTask.addParameter("company_id", company_id);
        httpTask.addParameter("lang", lang);
        httpTask.addParameter("mem_payment_pwd", payment_pwd);

        // Set request method
        httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

        // Handle auth token
        if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
            httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
        }

        /**
         * Trigger network call
         */

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
            @Override
            public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

            }

            @Override
            public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    // Only PaymentPasswordConfirmActivity receives the outcome of this call. If
                    // any other screen is current, the result is dropped.
                    if (mActivity instanceof PaymentPasswordConfirmActivity) {
                        ((PaymentPasswordConfirmActivity) mActivity).onServerResponse(httpResult.getResponseData());
                    }
                }
            }

            @Override
            public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                if (mActivity != null) {
                    if (mActivity instanceof PaymentPasswordConfirmActivity) {
                        ((PaymentPasswordConfirmActivity) mActivity).onServerError();
                    }
                }
            }
        });
    }


    // Only one friend-list request runs at a time
    public void getFriendList(String memberId, int type, int page) {

        // While one friend-list call is in flight, further calls return at once, send nothing and
        // trigger no callback. A caller cannot tell a skipped page from one that is still pending.
        if(!bnFriendListAPI){
            bnFriendListAPI = true;

            // Setup task object
            final MobilePaymentHttpTask httpTask = new MobilePaymentHttpTask();
            httpTask.setUrlString("https://api.marketplace.example/v2/public/api/friends/list");

            httpTask.setType(MobilePaymentHttpTask.Type.DATA);

            // Set parameter
            httpTask.addParameter("mem_id", memberId);
            // The int values go out as decimal text. For example, type 1 and page 3 are sent as
            // "1" and "3".
            httpTask.addParameter("type", "" + type);
            httpTask.addParameter("page", "" + page);

            // Set request method
            httpTask.setRequestMethod(MobilePaymentHttpTask.RequestMethod.POST);

            // Handle auth token
            if (userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", 0) != null) {
                httpTask.setAuth("" + userConfig.getAppDataByKey(_context.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), "", 0));
            }

            /**
             * Trigger network call
             */

            NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.MobilePaymentSingleRequestListener() {
                @Override
                public void onHttpTaskStarted(MobilePaymentHttpTask httpTask) {

                }
                @Override
                public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                    // Cleared before the results are dispatched, so a handler that asks for the
                    // next page from inside onServerResponse gets its request sent instead of
                    // being turned away by the guard in getFriendList.
                    bnFriendListAPI = false;

                    // Each activity type is tested on its own, so whichever friend-related screen
                    // is current gets the page data.
                    if (mActivity != null) {
                        if (mActivity instanceof FriendMainActivity) {
                            ((FriendMainActivity) mActivity).onServerResponse(httpResult.getResponseData());
                        }
                        if (mActivity instanceof FriendListInviteActivity) {
                            ((FriendListInviteActivity) mActivity).onServerResponse(httpResult.getResponseData());
                        }
                        if (mActivity instanceof InformationMainActivity) {
                            ((InformationMainActivity) mActivity).onServerResponse(httpResult.getResponseData());
                        }
                        if (mActivity instanceof ContentActivity) {
                            ((ContentActivity) mActivity).onServerResponse(httpResult.getResponseData());
                        }
                    }
                    // The fragment is checked after the activity, so a FriendListFragment inside a
                    // matching activity gets the same page as well.
                    if (mFragment != null) {
                        if (mFragment instanceof FriendListFragment) {
                            ((FriendListFragment) mFragment).onServerResponse(httpResult.getResponseData());
                        }
                    }
                }

                @Override
                public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult) {
                    // Cleared on failure as well, so a failed page does not block later
                    // friend-list requests.
                    bnFriendListAPI = false;

                    // instanceof is false for null, so this check needs no null guard like the
                    // ones below.
                    if (mActivity instanceof FriendMainActivity) {
                        ((FriendMainActivity) mActivity).onServerError();
                    }
                    if (mActivity != null) {
                        if (mActivity instanceof FriendListInviteActivity) {
                            ((FriendListInviteActivity) mActivity).onServerError();
                        }
                        if (mActivity instanceof InformationMainActivity) {
                            ((InformationMainActivity) mActivity).onServerError();
                        }
                        if (mActivity instanceof ContentActivity) {
                            ((ContentActivity) mActivity).onServerError();
                        }
                    }
                    if (mFragment != null) {
                        if (mFragment instanceof FriendListFragment) {
                            ((FriendListFragment) mFragment).onServerError();
                        }
                    }
                }
            });
        }
    }
}
