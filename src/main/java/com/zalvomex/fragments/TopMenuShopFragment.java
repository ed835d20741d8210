/*
 * Shows a slide-in shop panel that lists the reseller's plans for sale, one grid cell per payment
 * option, and lets the user open a detail pane and buy an option after entering a PIN.
 * onCreateView builds the adapter from the stored reseller plans, binds the views and attaches
 * click, touch and key listeners. menuPosition records whether the grid or the detail pane is
 * showing, so onBackPressed can step back one level. The single hideHandler holds the auto-hide
 * timer: show, key presses and touch release restart it, and hide and onDestroy cancel it.
 * Purchases go through the static sendPostToBuyPayment, which posts to the active core server and,
 * on a network error, retries against the next server in ConnectionHelper.coreServers.
 */
package com.zalvomex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvomex.R;
import com.zalvomex.adapter.ShopAdapter;
import com.zalvomex.application.AppController;
import com.zalvomex.background.TokenRefresher;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.ErrorCodesModel;
import com.zalvomex.domain.content.OTTPackagesPlan;
import com.zalvomex.domain.content.OTTPackagesPlanModel;
import com.zalvomex.domain.content.OTTPackagesPlanPayment;
import com.zalvomex.domain.reseller.Reseller;
import com.zalvomex.interfaces.AutoHideSubmenu;
import com.zalvomex.interfaces.PlayingInterfaces;
import com.zalvomex.utils.Alerts;
import com.zalvomex.utils.Animations;
import com.zalvomex.utils.ConnectionHelper;
import com.zalvomex.utils.Constants.Constants;
import com.zalvomex.utils.Constants.ErrorCodes;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TopMenuShopFragment extends BackHandledFragment {

    /**
     * SHOP while the grid is showing and DETAILS once showPackagePlanDetailsScreen has filled the
     * detail pane; onBackPressed reads it to decide between stepping back and hiding.
     */
    private Positions menuPosition = Positions.SHOP;
    private ShopAdapter topMenuShopAdapter;
    private RelativeLayout shop_main_wrapper;
    private LinearLayout shop_gridview_wrapper;
    private RelativeLayout shop_details_relative_wrapper;
    private GridView shop_gridview;
    /**
     * Holds the pending auto-hide callback; the touch listener sets it to null while a finger is
     * down, and hideAfterSeconds replaces it with a fresh Handler.
     */
    private Handler hideHandler;
    /**
     * The host activity. show registers this fragment with it, and hide hands back handling to a
     * new TopMenuFragment.
     */
    protected BackHandlerInterface backHandlerInterface;

    private ImageView shop_details_image;
    private TextView shop_details_title;
    private TextView shop_details_duration;
    private TextView shop_details_payment_type;
    private TextView shop_details_description;
    private Button shop_details_buy_btn;


    /**
     * Both listeners are the host activity cast in init, so the activity must implement these
     * interfaces or init throws ClassCastException.
     */
    private AutoHideSubmenu autoHideSubmenu;
    private PlayingInterfaces.OnChanelPlusMinusClickListener onChanelPlusMinusClickListener;


    public static TopMenuShopFragment newInstance() {
        return new TopMenuShopFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds one adapter item per payment option of each plan whose isForSale is set. For example,
     * a for-sale plan with a monthly and a yearly payment plus one plan not for sale yields 2
     * cells. It also casts the host activity to the three callback interfaces.
     */
    private void init() {
        topMenuShopAdapter = new ShopAdapter(getActivity(), SharedPreferencesHelper.getReseller().currency);
        List<OTTPackagesPlan> resellerPlans = SharedPreferencesHelper.getResellerPlans();
        // With no stored plans the adapter stays empty and the grid shows nothing.
        if (resellerPlans != null)
            for (OTTPackagesPlan ottPackagesPlan : resellerPlans) {
                if (ottPackagesPlan.isForSale) {
                    for (OTTPackagesPlanPayment ottPackagesPlanPayment : ottPackagesPlan.ottPlanPayments) {
                        OTTPackagesPlanModel ottPackagesPlanModel = new OTTPackagesPlanModel(ottPackagesPlan, ottPackagesPlanPayment);
                        topMenuShopAdapter.add(ottPackagesPlanModel);
                    }
                }
            }
        Logger.log("topMenuShopAdapter.getCount " + topMenuShopAdapter.getCount());
        backHandlerInterface = (BackHandlerInterface) getActivity();
        autoHideSubmenu = (AutoHideSubmenu) getActivity();
        onChanelPlusMinusClickListener = (PlayingInterfaces.OnChanelPlusMinusClickListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View shop_view = inflater.inflate(R.layout.fragment_top_menu_shop, container, false);

        // Must run before initViews and setAdapter, because it creates the adapter and the
        // activity callbacks the listeners use.
        init();

        initViews(shop_view);

        shop_gridview.setAdapter(topMenuShopAdapter);

        // Fills the detail pane first, then slides the grid out to the left and the details in
        // from the right.
        shop_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final OTTPackagesPlanModel ottPackagesPlanModel = (OTTPackagesPlanModel) adapterView.getItemAtPosition(position);
                if (ottPackagesPlanModel != null) {
                    showPackagePlanDetailsScreen(ottPackagesPlanModel);
                    Animations.hideView(getActivity(), shop_gridview_wrapper, R.anim.slide_out_to_left);
                    Animations.showView(getActivity(), shop_details_relative_wrapper, R.anim.slide_in_from_right);
                }
            }
        });

        setUpListener();

        // Resets the position on a newly inflated view so back handling treats the grid as the
        // current level.
        menuPosition = Positions.SHOP;
        return shop_view;
    }

    private void initViews(View shop_view) {
        shop_main_wrapper = (RelativeLayout) shop_view.findViewById(R.id.shop_main_wrapper);
        shop_gridview_wrapper = (LinearLayout) shop_view.findViewById(R.id.shop_gridview_wrapper);
        shop_details_relative_wrapper = (RelativeLayout) shop_view.findViewById(R.id.shop_details_relative_wrapper);
        shop_gridview = (GridView) shop_view.findViewById(R.id.shop_gridview);
        shop_gridview_wrapper = (LinearLayout) shop_view.findViewById(R.id.shop_gridview_wrapper);
        backHandlerInterface = (BackHandlerInterface) getActivity();

        shop_details_image = (ImageView) shop_view.findViewById(R.id.shop_details_image);
        shop_details_title = (TextView) shop_view.findViewById(R.id.shop_details_title);
        shop_details_duration = (TextView) shop_view.findViewById(R.id.shop_details_duration);
        shop_details_payment_type = (TextView) shop_view.findViewById(R.id.shop_details_payment_type);
        shop_details_description = (TextView) shop_view.findViewById(R.id.shop_details_description);
        shop_details_buy_btn = (Button) shop_view.findViewById(R.id.shop_details_buy_btn);

    }

    /**
     * Fills the detail pane from the chosen model and wires the buy button. Nothing is filled and
     * menuPosition stays unchanged when the model has no payment.
     */
    private void showPackagePlanDetailsScreen(final OTTPackagesPlanModel ottPackagesPlanModel) {
        final Reseller reseller = SharedPreferencesHelper.getReseller();
        if (ottPackagesPlanModel.ottPlanPayment != null) {
            // Loads the image only for a non-null, non-empty path.
            if (ottPackagesPlanModel.ottPlanPayment.imagePath != null && !ottPackagesPlanModel.ottPlanPayment.imagePath.equals(""))
                AppController.getInstance().populateImage(ottPackagesPlanModel.ottPlanPayment.imagePath, shop_details_image);
            // With durationInDays 30 this reads as the localized duration word, then 30, then the
            // localized days word.
            shop_details_duration.setText(getString(R.string.words_duration) + " " + ottPackagesPlanModel.ottPlanPayment.durationInDays + " "+ getString(R.string.days));
            // Only the exact value "onetime" gets the one-time label; every other payment type is
            // formatted as a recurring price.
            if (ottPackagesPlanModel.ottPlanPayment.paymentType.equals("onetime")) {
                shop_details_payment_type.setText(getString(R.string.payment_type_onetime) + " " + Helper.convertPrice(ottPackagesPlanModel.ottPlanPayment.price.longValue(), reseller.currency)+ " " + reseller.currency);
            } else {
                // Maps day, week, month and year to localized words; any other period leaves the
                // string empty, so the text ends with the "every" word and nothing after it.
                String subscriptionPeriod = "";
                if (ottPackagesPlanModel.ottPlanPayment.subscriptionPeriod.equals("day")) {
                    subscriptionPeriod = getString(R.string.words_day);
                } else if (ottPackagesPlanModel.ottPlanPayment.subscriptionPeriod.equals("week")) {
                    subscriptionPeriod =  getString(R.string.words_week);
                } else if (ottPackagesPlanModel.ottPlanPayment.subscriptionPeriod.equals("month")) {
                    subscriptionPeriod = getString(R.string.words_month);
                } else if (ottPackagesPlanModel.ottPlanPayment.subscriptionPeriod.equals("year")) {
                    subscriptionPeriod = getString(R.string.words_year);
                }
                // The price goes through Helper.convertPrice with the reseller's currency, and the
                // currency code is appended after it.
                shop_details_payment_type.setText(Helper.convertPrice(ottPackagesPlanModel.ottPlanPayment.price.longValue(), reseller.currency)+ " " + reseller.currency + " " + getString(R.string.words_every) + " " +  subscriptionPeriod);

            }


            shop_details_title.setText((ottPackagesPlanModel.name));
            // Users who already hold a service for this plan id get no buy button. Otherwise the
            // button is shown and focused so the D-pad lands on it.
            if (SharedPreferencesHelper.hasService(ottPackagesPlanModel.ottPlanId)) {
                shop_details_buy_btn.setVisibility(View.GONE);
            } else {
                shop_details_buy_btn.setVisibility(View.VISIBLE);
                shop_details_buy_btn.requestFocus();
                // The listener is replaced each time details are shown, so it always captures the
                // model currently on screen.
                shop_details_buy_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final AlertDialog dialog = Alerts.showAlertForEnterPin(getActivity(), getString(R.string.buying_plan), getString(R.string.are_you_sure_buying_plan) + " \"" + ottPackagesPlanModel.name + "\" " + getString(R.string.words_for) + " " + Helper.convertPrice(ottPackagesPlanModel.ottPlanPayment.price.longValue(), reseller.currency) + " " + reseller.currency + "? "+ getString(R.string.enter_pin_to_confirm));
                        // Keeps the soft keyboard hidden when the PIN dialog first appears.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        final EditText alert_pin_edittext = (EditText) dialog.findViewById(R.id.alert_pin_edittext);
                        // Replacing the positive button's listener means a wrong PIN leaves the
                        // dialog open with an error, and only a matching PIN dismisses it.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The entry is trimmed and compared with the stored user PIN. On a
                                // match the purchase starts with -1, meaning the active core
                                // server, and then the panel and the submenu close.
                                if (alert_pin_edittext.getText().toString().trim().equals(SharedPreferencesHelper.getUser().userPin)) {
                                    dialog.dismiss();
                                    sendPostToBuyPayment(-1, getActivity(), ottPackagesPlanModel.ottPlanPayment.ottPaymentId);
                                    hide();
                                    autoHideSubmenu.autoHideSubMenu();
                                } else {
                                    alert_pin_edittext.setError(getString(R.string.wrongPin));
                                }
                            }
                        });
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
            }
            // Set only inside the payment check, so back navigation returns to the grid only after
            // details were actually filled.
            menuPosition = Positions.DETAILS;
        }
    }

    private void setUpListener() {
        // Touch release restarts the auto-hide timer; any other action, such as down or move,
        // cancels it so the panel stays while the user touches it. Returning false lets the grid
        // handle the touch as usual.
        shop_gridview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                } else {
                    if (hideHandler != null) {
                        hideHandler.removeCallbacksAndMessages(null);
                        hideHandler = null;
                    }
                }
                return false;
            }
        });
        // Every key press restarts the auto-hide timer. Left and right wrap across rows and ends.
        // For example, with 3 columns and 7 items: right on 2 goes to 3, right on 6 goes to 0,
        // left on 0 goes to 6, left on 3 goes to 2, and down on 6 goes to 0. Returning true
        // consumes the key; other moves fall through to the GridView's own navigation.
        shop_gridview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    hideAfterSeconds(Constants.HIDE_SECONDS);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (shop_gridview.getSelectedItemPosition() + 1 == shop_gridview.getCount()) {
                            shop_gridview.setSelection(0);
                            return true;
                        } else if ((shop_gridview.getSelectedItemPosition() + 1) % shop_gridview.getNumColumns() == 0) {
                            shop_gridview.setSelection(shop_gridview.getSelectedItemPosition() + 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (shop_gridview.getSelectedItemPosition() == 0) {
                            shop_gridview.setSelection(shop_gridview.getCount() - 1);
                            return true;
                        }
                        else if (shop_gridview.getSelectedItemPosition() % shop_gridview.getNumColumns() == 0) {
                            shop_gridview.setSelection(shop_gridview.getSelectedItemPosition() - 1);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (shop_gridview.getSelectedItemPosition() + 1 == shop_gridview.getCount()) {
                            shop_gridview.setSelection(0);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                        hide();
                        autoHideSubmenu.autoHideSubMenu();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(true);
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                        hide();
                        autoHideSubmenu.autoHideSubMenu();
                        onChanelPlusMinusClickListener.onChanelPlusMinusClickListener(false);
                    }
                }
                return false;
            }
        });

    }

    /**
     * Shows the panel only when the view exists and is not already visible. It starts the
     * auto-hide timer, makes this fragment the back target and takes focus. Returns false if the
     * view is not inflated yet or the panel was already showing.
     */
    public boolean show() {
        if (shop_main_wrapper != null) {
            if (shop_main_wrapper.getVisibility() != View.VISIBLE) {
                shop_main_wrapper.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top));
                shop_main_wrapper.setVisibility(View.VISIBLE);
                hideAfterSeconds(Constants.HIDE_SECONDS);
                backHandlerInterface.setSelectedFragment(this);
                shop_main_wrapper.requestFocus();
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels any pending hide and posts a new one that closes the panel and the submenu. The
     * value goes straight to postDelayed, which counts milliseconds.
     */
    public void hideAfterSeconds(int hideSeconds) {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        // The Handler is bound to the calling thread's looper; all callers here run on UI
        // callbacks.
        hideHandler = new Handler();
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
                autoHideSubmenu.autoHideSubMenu();
            }
        }, hideSeconds);
    }

    /**
     * Acts only while the panel is visible. It slides the panel out, passes back handling to a new
     * TopMenuFragment and cancels the pending timer. Returns true only if it actually hid the
     * panel.
     */
    public boolean hide() {
        if (shop_main_wrapper != null) {
            if (shop_main_wrapper.getVisibility() == View.VISIBLE) {
                Animations.hideView(getActivity(), shop_main_wrapper, R.anim.slide_out_to_top);
                backHandlerInterface.setSelectedFragment(new TopMenuFragment());
                if (hideHandler != null) {
                    hideHandler.removeCallbacksAndMessages(null);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        Logger.log(menuPosition + " menuPosition");
        if (menuPosition == Positions.DETAILS) {
            hideAfterSeconds(Constants.HIDE_SECONDS);
            Animations.hideView(getActivity(), shop_details_relative_wrapper, R.anim.slide_out_to_right);
            Animations.showView(getActivity(), shop_gridview_wrapper, R.anim.slide_in_from_left);
            menuPosition = Positions.SHOP;
            return true;
        } else {
            hide();
            return false;
        }
    }

    /**
     * The two levels of the panel tracked by menuPosition.
     */
    private enum Positions {
        SHOP, DETAILS
    }

    @Override
    public void onDestroy() {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Posts a purchase for paymentId. A position of -1 targets the active core server, and 0 or
     * more indexes ConnectionHelper.coreServers. Each network error calls it again with the next
     * position until the list size check fails. For example, with 2 servers the attempts go -1, 0,
     * 1, then 2 stops without a request. A null paymentId sends no request.
     */
    public static void sendPostToBuyPayment(final int hostServerPositionInServerList, final Context context, final Long paymentId) {
        Logger.log("VolleyTask - sendPostToBuyPayment ");

        if (paymentId != null) {

            // With an empty server list, 0 > -1 still holds, so the first attempt against the
            // active server is always made.
            if (ConnectionHelper.coreServers.size() > hostServerPositionInServerList) {
                SharedPreferencesHelper.getActiveCoreServer();
                String url = SharedPreferencesHelper.getActiveCoreServer() + "/zalvomex/billing/user/payment/" + paymentId;
                if (hostServerPositionInServerList != -1) {
                    url = ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns() + "/zalvomex/billing/user/payment/" + paymentId;
                    ConnectionHelper.coreServers.get(hostServerPositionInServerList).getServerDns();
                }
                Logger.log(" url " + url);

                // Sends an empty JSON body; the payment id travels only in the URL path.
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                        Request.Method.POST, url, new JSONObject(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Logger.log("sendPostToBuyPayment onResponse " + response);
                                try {
                                    // The meta code decides the outcome. OK refreshes the user's
                                    // services; the auth codes request a new token, passing the
                                    // method name and paymentId; the account status codes show the
                                    // user-not-active dialog; 710 shows nothing; any other code
                                    // shows an alert with the server message. Exceptions are only
                                    // logged.
                                    ErrorCodesModel metaMessage = Helper.getMetaMessage(response, context);
                                    if (metaMessage.code == ErrorCodes.OK.intValue()) {
                                        VolleyTasks.refreshServicesForUser(context);
                                    } else if (metaMessage.code == ErrorCodes.UNAUTHORIZED_401.intValue() || metaMessage.code == ErrorCodes.TOKEN_EXPIRED_700.intValue()
                                            || metaMessage.code == ErrorCodes.NO_VALID_AUTH_RECIVED_701.intValue()
                                            || metaMessage.code == ErrorCodes.INVALID_AUTHENTICATION_712.intValue()) {
                                        //my token expired - get a new one

                                        TokenRefresher.getNewToken(-1, context, "sendPostToBuyPayment", paymentId);

                                    } else if (metaMessage.code == ErrorCodes.USER_STATUS_SUSPENDED_OR_TERMINATED_600.intValue()
                                            || metaMessage.code == ErrorCodes.USER_NOT_FOUND_606.intValue()
                                            || metaMessage.code == ErrorCodes.INVALID_USERNAME_OR_PASSWORD_601.intValue()
                                            || metaMessage.code == ErrorCodes.USER_SERVICES_EXPIRED_626.intValue()
                                            || metaMessage.code == ErrorCodes.WRONG_PASSWORD_705.intValue()
                                            || metaMessage.code == ErrorCodes.WRONG_USERNAME_706.intValue()) {
                                        VolleyTasks.showUserNotActiveDialog(context);
                                    } else if (metaMessage.code == ErrorCodes.INVALID_TIMESTAMP_710.intValue()) {
                                        // invalid timestamp: no alert is shown
                                    } else {
                                        Alerts.showAlert(context, context.getString(R.string.error), metaMessage.message, context.getString(R.string.ok));
                                    }
                                } catch (Exception e) {
                                    Logger.logError("error in getVideoOnDemands 1 ", e);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Moves on to the next server. For example, a failure at -1
                                // retries at index 0.
                                int newHostServerPositionInServerList = hostServerPositionInServerList + 1;
                                Logger.log("getServers error  " + newHostServerPositionInServerList);
                                sendPostToBuyPayment(newHostServerPositionInServerList, context, paymentId);
                                Logger.logError("sendPostForRecordingTvProgram33 onErrorResponse.put ", error);
                            }
                        }) {
                    // Each attempt, retries included, sends auth headers built from the currently
                    // stored token.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return Helper.generateTokenAuthParams(context, SharedPreferencesHelper.getToken());
                    }
                };

                //set timeout in case of wrong server
                int socketTimeout = 140000;//140 seconds
                // Uses a 140000 ms timeout, one Volley retry and a backoff multiplier of 1 before
                // the error listener moves to the next server.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);

                jsObjRequest.setRetryPolicy(policy);

                // Access the RequestQueue through your singleton class.
                AppController.getInstance().addToRequestQueue(jsObjRequest);
            }
        } else {
            // Without a payment id no purchase is sent, and the network check helper runs instead.
            Helper.pingGoogleToCheckNetwork(context, "OTH", true, null);
        }
    }
}
