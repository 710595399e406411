/*
 * Runs the native OTP popup shown over a card-payment page: it slides up a "Processing..." panel,
 * learns the card's bank from a BIN or card-token lookup, then lets the user request, auto-read,
 * enter and submit an OTP or password. Every user action becomes a script or web-view command sent
 * through EventDispatcher, while payment results and page-timer events come back through the
 * OtpPopupListener and PaymentEventListener callbacks. A short countdown, started by the page
 * timer, decides when the OTP screen replaces the processing view. SMS auto-read uses two
 * receivers, registered only when READ_SMS is granted and bank config is loaded. Flags such as
 * dismissed, paymentCompleted and otpReceived guard the many delayed runnables that can fire after
 * the popup has closed.
 */
package com.fenrorio.citrusbrowser;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenrorio.citrusbrowser.core.Amount;
import com.fenrorio.citrusbrowser.core.CardConfigManager;
import com.fenrorio.citrusbrowser.core.CardDetails;
import com.fenrorio.citrusbrowser.core.CitrusBrowserConfig;
import com.fenrorio.citrusbrowser.core.FlashPaymentTracker;
import com.fenrorio.citrusbrowser.core.NativeScreenType;
import com.fenrorio.citrusbrowser.core.PaymentConfig;
import com.fenrorio.citrusbrowser.core.PaymentStatus;
import com.fenrorio.citrusbrowser.core.PaymentType;
import com.fenrorio.citrusbrowser.core.ResultCallback;
import com.fenrorio.citrusbrowser.core.TxnDetails;
import com.fenrorio.citrusbrowser.listener.EventDispatcher;
import com.fenrorio.citrusbrowser.listener.OtpPopupListener;
import com.fenrorio.citrusbrowser.listener.OtpSmsReceiver;
import com.fenrorio.citrusbrowser.listener.PaymentEventListener;
import com.fenrorio.citrusbrowser.request.JsonRequestTask;
import com.fenrorio.citrusbrowser.util.CardNumberUtils;
import com.fenrorio.citrusbrowser.util.FlashConfigStore;
import com.fenrorio.citrusbrowser.views.OTPPopupView;
import com.fenrorio.citrusbrowser.views.TypeWriterTextView;
import com.fenrorio.graphics.AssetDownloadManager;
import com.fenrorio.graphics.BitmapCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so that OTPPopupView button actions, the EventDispatcher
 * page timer and FlashPaymentTracker payment events all call back into this one fragment.
 */
public class OtpPopupFragment extends DialogFragment implements OtpPopupListener, PaymentEventListener {

    private View rootView = null;
    /**
     * Static and assigned only in newInstance, so newInstance must run before onCreate, which
     * passes this context to EventDispatcher.getInstance; the value is shared by every instance of
     * the fragment.
     */
    private static Context activityContext = null;
    private CitrusBrowserConfig config = null;
    private OTPPopupView otpPopupView = null;
    /**
     * Both fetchFlashConfig and fetchBinDetails assign this field, so it refers to whichever
     * request was started last.
     */
    private JsonRequestTask configTask = null;
    private PaymentConfig bankConfig = null;
    private Amount amount = null;
    private OtpSmsReceiver smsReceiver = null;
    private CountDownTimer countDownTimer = null;
    private BroadcastReceiver autoReadReceiver = null;
    /**
     * Read from the auto-read broadcast and captured by the delayed auto-submit runnable in
     * onAutoOtpReceived.
     */
    private String autoOtp = null;
    private String cardNumber = null;
    private TextView cancelTextView = null;
    private int screenWidth = 0;
    /**
     * The countdown lasts 300 ms; its 100 ms ticks do nothing, so only onFinish matters.
     */
    private final int countDownDuration = 300;
    private boolean otpSubmitted = false;
    private boolean smsPermissionGranted = false;
    /**
     * Prevents double registration: registerSmsReceivers sets it before registering, and
     * unregisterSmsReceivers clears it.
     */
    private boolean receiversRegistered = false;
    /**
     * Checked by the 30-second detection runnable; when true, no timeout message is shown.
     */
    private boolean otpReceived = false;
    private boolean dismissed = false; // Flag set true when Otp popup dismissed
    /**
     * When true, the countdown's onFinish does nothing, so the OTP screen never replaces the
     * processing view.
     */
    private boolean timerBlocked = false;
    /**
     * Set by onCardUnregistered; when the countdown finishes, it switches to the register-card
     * screen instead of the OTP view.
     */
    private boolean cardUnregistered = false;
    /**
     * Stops the 20-second timeout in startTimeoutTimer from closing the popup after a result or a
     * cancel has already arrived.
     */
    private boolean paymentCompleted = false;
    private boolean cardUnsupported = false;
    /**
     * Defaults to true and is replaced by config.isAutoSubmitOTP() in onCreateView; it decides
     * whether an auto-read OTP is submitted without a tap.
     */
    private boolean autoSubmitOtp = true;
    /**
     * Both fields are non-null only while a 30-second OTP detection is pending, and
     * onEnterOtpManually uses the handler to cancel it.
     */
    private Handler otpDetectionHandler = null;
    private Runnable otpDetectionRunnable = null;
    private NativeScreenType screenType = null;
    private PaymentType txnType = null;
    private EventDispatcher eventDispatcher = null;
    private CardConfigManager flashConfig = null;

    /**
     * Set by onRequestOtp so that the send-OTP script goes out only after the permission check or
     * permission result, letting auto-read be set up first.
     */
    private boolean sendOtpPending = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventDispatcher = EventDispatcher.getInstance(activityContext);
        eventDispatcher.setTimerListener(this);

        if (getArguments() != null) {
            config = getArguments().getParcelable("key_citrus_browser_config");
        }
    }

    /**
     * Stores the context statically, then passes the config as an argument so the fragment system
     * can restore it with the fragment.
     */
    public static OtpPopupFragment newInstance(Context context, CitrusBrowserConfig config) {
        activityContext = context;
        OtpPopupFragment fragment = new OtpPopupFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_citrus_browser_config", config);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_citrus_browser, container, false);
        FlashPaymentTracker.getInstance(activityContext).flashListener(this);

        loadFlashConfig();
        bindViews();
        setupWindowWidth();
        adjustScrollHeight();
        setupCountDownTimer();

        if (config != null) {
            CardDetails cardDetails = config.getCardDetails();
            TxnDetails txnDetails = config.getTxnDetails();
            // txnType decides later whether a cancel finishes the activity or goes back in the web
            // view, and whether the lifecycle methods manage the SMS receivers.
            txnType = txnDetails.getTxnType();
            if (cardDetails != null) {
                //Fetch BIN config for the card
                fetchBinDetails(cardDetails);
            }

            amount = txnDetails.getAmount();
            autoSubmitOtp = config.isAutoSubmitOTP();
        }

        //Animation to make Otp popup slide up
        showPopupAnimation();

        checkSmsPermission();
        return rootView;
    }

    private void loadFlashConfig() {
        // A stored config is parsed at once. Otherwise it is fetched in the background, and
        // flashConfig is only loaded when that request returns. If the stored JSON fails to parse,
        // the error is only printed and the manager keeps its existing state.
        if(!FlashConfigStore.hasConfig(activityContext)) {
            fetchFlashConfig();
        }
        else {
            flashConfig = CardConfigManager.getInstance(activityContext);
            String flashConfigStr = FlashConfigStore.readConfig(activityContext);
            try {
                flashConfig.loadConfig(new JSONObject(flashConfigStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void bindViews() {
        // Both success and failure of the branding bitmap fill the footer image, using the default
        // bitmap on failure. The null check on the view is for callbacks that arrive after the
        // layout has changed.
        otpPopupView = (OTPPopupView) rootView.findViewById(R.id.otpPopupView1Id);
        otpPopupView.setListener(this);

        cancelTextView = (TextView) rootView.findViewById(R.id.otpPopupCancelTextViewId);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel();
            }
        });

        AssetDownloadManager.getInstance().getBrandingBitmap("trust-footer-v1", new BitmapCallBack() {
            @Override
            public void onBitmapReceived(Bitmap bitmap) {
                if(rootView.findViewById(R.id.bottomTrustsImgViewId) != null) {
                    ((ImageView)rootView.findViewById(R.id.bottomTrustsImgViewId)).setImageBitmap(bitmap);
                }
            }

            @Override
            public void onBitmapFailed(Bitmap defaultBitmap) {
                if(rootView.findViewById(R.id.bottomTrustsImgViewId) != null) {
                    ((ImageView)rootView.findViewById(R.id.bottomTrustsImgViewId)).setImageBitmap(defaultBitmap);
                }
            }
        });
    }

    private void adjustScrollHeight()
    {
        final ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.otpPopupScrollViewId);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;

        screenType = config.getNativeScreenType();
        if(screenType != null) {
            layoutParams.height = (int) (screenHeight / screenType.getViewHeightFactor());
        }
        else {
            layoutParams.height = (int) (screenHeight / 1.5);
        }
        scrollView.setLayoutParams(layoutParams);
    }

    private void setupCountDownTimer() {
        // The timer is only created here; onPageTimerStart starts it. In onFinish the field is set
        // to null first, so later start, stop and cancel calls skip it and the timer fires at most
        // once. On a registered card the OTP view appears about 300 ms plus 1500 ms, or 1.8 s,
        // after the page timer starts.
        countDownTimer = new CountDownTimer(countDownDuration, 100) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                if (!timerBlocked && !dismissed) {
                    if (!cardUnregistered) {
                        Log.d("Card Registered", "");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showOtpView();
                            }
                        }, 1500);
                    }
                    else {
                        Log.d("Card is Unregistered.", "");
                        otpPopupView.showRegisterCard();
                    }
                }
            }
        };
    }

    private void fetchFlashConfig() {
        // On success the JSON is loaded into the shared manager and also written to
        // FlashConfigStore, so the next loadFlashConfig reads it from the store without a request.
        // On error the failure is only logged.
        flashConfig = CardConfigManager.getInstance(activityContext);
        ResultCallback<JSONObject> resultCallback = new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                if (flashConfig != null && result != null) {
                    flashConfig.loadConfig(result);
                    FlashConfigStore.writeConfig(activityContext, result.toString());
                }
            }

            @Override
            public void onError() {
                Log.v("Flash Config JS error", "error");
            }
        };
        configTask = new JsonRequestTask(resultCallback);
        configTask.execute("https://static.paygateway.example/mobilestatic/flashconfig.json", null, null);
    }

    //Hit BIN service and get the template files.
    private void fetchBinDetails(CardDetails cardDetails) {
        // Looks up card metadata in the background; the callback fills bankConfig, which every OTP
        // and password script later comes from.
        bankConfig = PaymentConfig.getInstance(activityContext);
        String binOrCardToken;
        String url;
        cardNumber = cardDetails.getCardNumber();

        // A stored card token takes priority over the card number and is sent to the card-metadata
        // endpoint.
        if (!TextUtils.isEmpty(cardDetails.getCardToken())) {
            binOrCardToken = cardDetails.getCardToken();
            url = "https://admin.paygateway.example/cards/metadata/######";
        } else {
            // For a 16-digit card number this sends its first six digits; a number of six digits
            // or fewer sends an empty string.
            binOrCardToken = cardNumber.length() > 6? cardNumber.substring(0, 6) : "";
            url = "https://api.paygateway.example/binservice/v2/bin/######";
        }

        ResultCallback<JSONObject> resultCallback = new ResultCallback<JSONObject>() {
            // registerSmsReceivers runs even when the result is null, but it only registers once
            // bankConfig is set. Payment details are skipped when screenType is null or
            // ONE_QUARTER.
            @Override
            public void onResult(JSONObject result) {
                if (bankConfig != null && result != null) {
                    bankConfig.parseCardInfo(result);
                    if(flashConfig != null) {
                        // The issuing bank is lower-cased before it is passed to handleCardPayment
                        // along with the card type and scheme.
                        flashConfig.handleCardPayment(bankConfig.getIssuingBank().toLowerCase(), bankConfig.getCardType(), bankConfig.getCardScheme());
                    }
                    otpPopupView.setFlashConfig(flashConfig);
                    otpPopupView.setBankJsConfig(bankConfig);
                }
                // This is the first point where registration can succeed if permission was granted
                // before the BIN result arrived, because registerSmsReceivers needs a non-null
                // bankConfig.
                registerSmsReceivers();
                if(screenType != null && screenType != NativeScreenType.ONE_QUARTER) {
                    showPaymentDetails();
                }
            }

            @Override
            public void onError() {
                Log.v("Bin service error", "error");
            }
        };
        configTask = new JsonRequestTask(resultCallback);
        configTask.execute(url, binOrCardToken, null);
    }

    private void setupWindowWidth() {
        // Makes the host activity's window as wide as the display. The width comes from the
        // fragment's own resources, and the window is only changed when the fragment is attached.
        Settings.System.putInt(activityContext.getContentResolver(), Settings.System.WINDOW_ANIMATION_SCALE, 0); //disable animation of activity elements
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        if(getActivity() != null) {
            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
            params.width = screenWidth;
            getActivity().getWindow().setAttributes(params);
        }
    }

    /**
     * Show OTP popup view depending on screen type.
     */
    private void showOtpView() { //OTP popup screen
        // Checks dismissed again because this method runs from a delayed runnable, and the popup
        // may have closed during the 1.5 s delay.
        if(!dismissed) {
            if (getActivity() != null) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            rootView.findViewById(R.id.otpPopupProcessingTxtId).setVisibility(View.GONE);
            rootView.findViewById(R.id.otpPopupProgressBarID).setVisibility(View.GONE);
            rootView.findViewById(R.id.otpPopupView1Id).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.otpPopupHeaderLayoutId).setVisibility(View.VISIBLE);

            // In ONE_QUARTER mode the header block is hidden, and a touch listener that consumes
            // every event stops the user from scrolling. The scroll to the bottom is posted so
            // that it runs after layout.
            if (screenType == NativeScreenType.ONE_QUARTER) {
                rootView.findViewById(R.id.linearLayout).setVisibility(View.GONE);

                rootView.findViewById(R.id.otpPopupScrollViewId).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                rootView.findViewById(R.id.otpPopupScrollViewId).post(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrollView) rootView.findViewById(R.id.otpPopupScrollViewId)).fullScroll(View.FOCUS_DOWN);
                    }
                });
            }

            // A card counts as supported only when bankConfig has a non-empty OTP transaction
            // script; any other card gets the popup without registration.
            if (bankConfig != null && !TextUtils.isEmpty(bankConfig.getOtpTxnJs())) {
                if (bankConfig.isBypassEnterPasswordBtn() == true) {
                    otpPopupView.hideOtherOptions(false);
                }
                // The password option's label is built from the issuer display name found in
                // flashConfig.
                otpPopupView.setPasswordText("Continue with " + flashConfig.getCardIssuerIds().getDisplayName());
                // When the bank's send-OTP button is bypassed, the popup goes straight to the
                // waiting view, and the 30-second auto-read detection starts only if READ_SMS is
                // granted.
                if (bankConfig.isBypassSendOtpBtn() == true) {
                    if (smsPermissionGranted) {
                        otpPopupView.setOtpAutoReadState(OTPPopupView.AutoReadState.AutoReadEnabled);
                        startOtpDetection();
                    } else {
                        otpPopupView.setOtpAutoReadState(OTPPopupView.AutoReadState.AutoReadDisabled);
                    }
                    otpPopupView.showWaitingView();
                } else if (bankConfig.isShowEnterPassword() == true) {
                    otpPopupView.showPasswordEntry();
                }
            } else {
                cardUnsupported = true;
                Log.d("Display OTP", "Card is Unsupported.");
                otpPopupView.showPopupWithoutRegister();
            }
        }
    }

    /**
     * Slide Otp popup look like closing
     */
    private void dismissPopup(){
        // dismissed is set first so that the guarded delayed work (showOtpView, countdown
        // onFinish, detection timeout, onPaymentFailed) stops acting. With a context, the views
        // are hidden and otpPopupView is set to null when the slide-down ends; without one, this
        // happens at once.
        dismissed = true;
        if(getContext() != null) {
            Animation slideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(rootView.findViewById(R.id.otpPopupCancelTextViewId) != null) {
                        rootView.findViewById(R.id.otpPopupCancelTextViewId).setVisibility(View.GONE);
                    }
                    rootView.findViewById(R.id.otpPopupBottomBarLayoutId).setVisibility(View.GONE);
                    rootView.findViewById(R.id.otpPopupOverlayId).setVisibility(View.GONE);
                    otpPopupView = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            rootView.findViewById(R.id.otpPopupScrollViewId).startAnimation(slideDown);
        }
        else {
            if(rootView.findViewById(R.id.otpPopupCancelTextViewId) != null) {
                rootView.findViewById(R.id.otpPopupCancelTextViewId).setVisibility(View.GONE);
            }
            rootView.findViewById(R.id.otpPopupBottomBarLayoutId).setVisibility(View.GONE);
            rootView.findViewById(R.id.otpPopupOverlayId).setVisibility(View.GONE);
            otpPopupView = null;
        }
        rootView.findViewById(R.id.otpPopupScrollViewId).setVisibility(View.GONE);
        rootView.findViewById(R.id.otpPopupCancelTextViewId).setVisibility(View.GONE);

        // Clears the local references and resets the shared PaymentConfig, CardConfigManager and
        // FlashPaymentTracker singletons, so the next payment starts from empty state.
        bankConfig = null;
        flashConfig = null;
        PaymentConfig.getInstance(activityContext).clearInstance();
        CardConfigManager.getInstance(activityContext).reset();
        FlashPaymentTracker.getInstance(activityContext).clear();
    }

    /**
     *Animate Otp popup sliding up animation
     */
    private void showPopupAnimation() {
        // When the slide-up ends, the cancel link, the typewriter "Processing..." text, the
        // progress bar and the bottom bar appear, and the progress animation starts.
        Animation anim = AnimationUtils.loadAnimation(activityContext, R.anim.slide_up);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootView.findViewById(R.id.otpPopupCancelTextViewId).setVisibility(View.VISIBLE);
                ((TypeWriterTextView) rootView.findViewById(R.id.otpPopupProcessingTxtId)).animateText("Processing...", 15);

                rootView.findViewById(R.id.otpPopupProgressBarID).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.otpPopupBottomBarLayoutId).setVisibility(View.VISIBLE);
                startProgressAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootView.findViewById(R.id.otpPopupScrollViewId).startAnimation(anim);
        rootView.findViewById(R.id.otpPopupScrollViewId).setVisibility(View.VISIBLE);
    }

    private void startProgressAnimation() {
        // Tints only the progress layer with colorPrimary, then animates progress from 0 to 100
        // linearly over 6500 ms. Below HONEYCOMB the bar is shown without animation.
        final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.otpPopupProgressBarID);
        LayerDrawable drawable = (LayerDrawable) progress.getProgressDrawable();
        drawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator anim = ObjectAnimator.ofInt(progress, "progress", 0, 100);
            anim.setDuration(6500);
            anim.setInterpolator(new LinearInterpolator());
            anim.start();
        }
    }

    private void showPaymentDetails() {
        // Needs bankConfig and amount to be non-null; it is only called from the BIN callback once
        // bankConfig has been parsed. Bank and card-scheme images load asynchronously, and each
        // falls back to its default bitmap.
        AssetDownloadManager.getInstance().getLargeBankBitmap(bankConfig.getBankId(), new BitmapCallBack() {
            @Override
            public void onBitmapReceived(Bitmap bitmap) {
                if(rootView.findViewById(R.id.otpPopupBankImgId) != null) {
                    ((ImageView)rootView.findViewById(R.id.otpPopupBankImgId)).setImageBitmap(bitmap);
                }
            }

            @Override
            public void onBitmapFailed(Bitmap defaultBitmap) {
                if(rootView.findViewById(R.id.otpPopupBankImgId) != null) {
                    ((ImageView)rootView.findViewById(R.id.otpPopupBankImgId)).setImageBitmap(defaultBitmap);
                }
            }
        });

        AssetDownloadManager.getInstance().getLargeCardBitmap(bankConfig.getCardImage(bankConfig.getCardScheme()), new BitmapCallBack() {
            @Override
            public void onBitmapReceived(Bitmap bitmap) {
                if(rootView.findViewById(R.id.otpPopupCardSchemeImgId) != null) {
                    ((ImageView)rootView.findViewById(R.id.otpPopupCardSchemeImgId)).setImageBitmap(bitmap);
                }
            }

            @Override
            public void onBitmapFailed(Bitmap defaultBitmap) {
                if(rootView.findViewById(R.id.otpPopupCardSchemeImgId) != null) {
                    ((ImageView)rootView.findViewById(R.id.otpPopupCardSchemeImgId)).setImageBitmap(defaultBitmap);
                }
            }
        });


        final StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
        String amt = amount.getValue();

        if(!TextUtils.isEmpty(amt)) {
            SpannableStringBuilder builder = new SpannableStringBuilder("Paying  "+getResources().getString(R.string.Rs)+" "+ amt);
            // The bold span starts at index 10. "Paying  " has 8 characters, so with a
            // one-character currency string plus a space the amount begins at index 10, and for
            // "500.00" the span covers indices 10 to 16.
            builder.setSpan(boldStyle, 10, 10 + amt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ((TextView) rootView.findViewById(R.id.payAmountTextId)).setText(builder);
        }

        String numStr = CardNumberUtils.maskCardNumber(cardNumber);
        SpannableStringBuilder cardNumberStr = new SpannableStringBuilder(numStr);
        // Bolds the last four characters of the masked number.
        cardNumberStr.setSpan(boldStyle, numStr.length() - 4, numStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView) rootView.findViewById(R.id.cardTextId)).setText(cardNumberStr);
    }

    private void checkSmsPermission() {
        // On API 23 and later without READ_SMS, the permission is requested with code 101 and the
        // result arrives in onRequestPermissionsResult. Otherwise the permission counts as
        // granted, the receivers are registered, and any pending send-OTP script is sent. The view
        // is told the current state either way, which is still false while a request is open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED ) {
            //request Permission
            Log.d("Check SMS Permission", "Requesting SMS permission");
            requestPermissions(new String[] {Manifest.permission.READ_SMS}, 101 /* user-defined permission code */);
        } else {
            Log.d("Check SMS Permission", "SMS permission already granted");
            smsPermissionGranted = true;
            registerSmsReceivers();
            if (sendOtpPending == true) {
                sendCommand(EventDispatcher.WebViewAction.LOAD_URL, bankConfig.getSendOtpJs());
                if (smsPermissionGranted) {
                    startOtpDetection();
                }
                otpPopupView.showWaitingView();
            }
        }

        otpPopupView.setSmsPermission(smsPermissionGranted);
    }

    //Handle Sms Permission
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only request code 101 is handled. An empty grantResults, as when the dialog is
        // interrupted, leaves the flag unchanged, but the state is still reported and the pending
        // send still runs.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("Check SMS Permission", "SMS permission granted");
            smsPermissionGranted = true;
            registerSmsReceivers();
        } else if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Log.d("Check SMS Permission", "SMS permission denied");
            smsPermissionGranted = false;
            if (autoReadReceiver != null) {
                unregisterSmsReceivers();
            }
        }

        otpPopupView.setSmsPermission(smsPermissionGranted);

        // The pending send-OTP script is sent whether the permission was granted or denied; a
        // denial only means the waiting view runs without auto-read.
        if (sendOtpPending == true) {
            sendCommand(EventDispatcher.WebViewAction.LOAD_URL, bankConfig.getSendOtpJs());

            if (smsPermissionGranted) {
                startOtpDetection();
            }

            otpPopupView.showWaitingView();
        }
    }

    private void registerSmsReceivers() {
        // Three conditions must hold: permission granted, bankConfig loaded, and receivers not
        // already registered. OtpSmsReceiver, built with bankConfig, listens for incoming SMS on
        // the activity. The local receiver listens for the auto-read action and passes its intent
        // to onAutoOtpReceived. Existing receiver objects are reused.
        if(smsPermissionGranted && bankConfig != null && !receiversRegistered)
        {
            Log.d("Register SMS Receiver", "Registering SMS receivers");
            receiversRegistered = true;

            if(smsReceiver == null) {
                smsReceiver = new OtpSmsReceiver(bankConfig);
            }

            if(autoReadReceiver == null) {
                autoReadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onAutoOtpReceived(intent);
                    }
                };
            }

            // Priority 999 asks for this receiver to run early among SMS_RECEIVED receivers.
            final IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            filter.setPriority(999);

            if (getActivity() != null) {
                getActivity().registerReceiver(smsReceiver, filter);
            }

            LocalBroadcastManager.getInstance(activityContext).registerReceiver(autoReadReceiver, new IntentFilter("com.fenrorio.flash.otp.AUTO_READ_OTP"));
        }
    }

    private void unregisterSmsReceivers() {
        // Both receiver fields are set to null here, so the next registerSmsReceivers call builds
        // fresh instances. receiversRegistered is cleared only in the SMS-receiver branch.
        if(receiversRegistered == true) {
            Log.d("Unregister SMS Receiver", "Unregistering SMS receivers");

            if (smsReceiver != null) {
                if (getActivity() != null) {
                    getActivity().unregisterReceiver(smsReceiver);
                }
                receiversRegistered = false;
                smsReceiver = null;
            }

            if (autoReadReceiver != null) {
                LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(autoReadReceiver);
                autoReadReceiver = null;
            }
        }
    }

    private void onAutoOtpReceived(Intent intent) {
        // An empty or missing OTP extra is ignored. Otherwise the receivers are removed so later
        // messages cannot overwrite the code, and otpReceived stops the detection timeout. With
        // auto-submit on, the OTP is submitted after 3000 ms so the user can see the filled code.
        autoOtp = intent.getStringExtra("INTENT_EXTRA_AUTO_OTP");
        if(!TextUtils.isEmpty(autoOtp)) {
            otpPopupView.showAutoRead();
            unregisterSmsReceivers();
            otpReceived = true;
            if (!dismissed) {
                otpPopupView.showAutoReadOtp(autoOtp);
                if(autoSubmitOtp) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onSubmitOtp(autoOtp);
                        }
                    }, 3000);
                }
            }
        }
    }

    public void onPaymentStatus(final PaymentStatus paymentStatus) {
        // UI work is moved to the main thread with runOnUiThread. paymentCompleted is set first so
        // that a pending 20-second timeout cannot close the popup again. The result stays visible
        // for 4000 ms, then the timer and receivers are stopped, the popup is dismissed and the
        // activity is finished. With no attached activity, nothing is shown.
        paymentCompleted = true;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    otpPopupView.showTransactionResult(paymentStatus);
                    if(!dismissed) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                                unregisterSmsReceivers();
                                dismissPopup();
                                if(getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        }, 4000);
                    }
                }
            });
        }
    }

    private void startTimeoutTimer() {
        // If no payment status has arrived 20000 ms after a submission, the web view is shown
        // again and the popup and activity close. Each submission starts its own timer.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!paymentCompleted) {
                    sendCommand(EventDispatcher.WebViewAction.SHOW_WEBVIEW, null);
                    dismissPopup();
                    if(getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }
        }, 20000);
    }

    @Override
    public void onPasswordOptionSelected() {
        sendCommand(EventDispatcher.WebViewAction.LOAD_URL, bankConfig.getEnterPasswordJs());
        if (smsPermissionGranted) {
            startOtpDetection();
        }
    }

    @Override
    public void onResendOtp() {
        sendCommand(EventDispatcher.WebViewAction.LOAD_URL, bankConfig.getResendOtpJs());
    }

    @Override
    public void onSubmitOtp(final String otp) {
        otpSubmitted = true;
        sendCommand(EventDispatcher.WebViewAction.LOAD_URL, bankConfig.getSetOtpJs(otp));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCommand(EventDispatcher.WebViewAction.LOAD_URL, bankConfig.getOtpTxnJs());
            }
        }, 1500);

        startTimeoutTimer();
        cancelTextView.setVisibility(View.GONE);
    }

    /**
     * Marks the send-OTP script as pending, then re-checks the SMS permission, which sends it.
     */
    @Override
    public void onRequestOtp() {
        sendOtpPending = true;
        checkSmsPermission();
        // The detection runnable reads otpReceived only when it fires 30 s later, so clearing it
        // after checkSmsPermission still reaches any detection started there.
        otpReceived = false;
    }

    @Override
    public void onSubmitPassword(final String password) {
        otpSubmitted = true;
        sendCommand(EventDispatcher.WebViewAction.LOAD_URL, bankConfig.getSetPasswordJs(password));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCommand(EventDispatcher.WebViewAction.LOAD_URL, bankConfig.getPasswordTxnJs());
            }
        }, 1500);

        startTimeoutTimer();
        cancelTextView.setVisibility(View.GONE);
    }

    /**
     * Starts a timeout for OTP auto-detection; when it fires without an OTP,
     * the receivers are unregistered and the resend option is shown.
     */
    public void startOtpDetection() {
        // Posts the runnable 30 × 1000 = 30000 ms ahead. When it fires, it always unregisters the
        // receivers, but it shows the failure message and the timeout state only if no OTP arrived
        // and the popup is still open.
        if(smsPermissionGranted) {
            otpDetectionHandler = new Handler();
            otpDetectionRunnable = new Runnable() {
                public void run() {
                    unregisterSmsReceivers();
                    if ((otpReceived == false) && (dismissed == false) && (otpDetectionHandler != null || otpDetectionRunnable != null)) {
                        onShowMessage(getResources().getString(R.string.otp_detection_failed_text1));
                        otpPopupView.showAutoReadTimeout();
                        otpDetectionHandler = null;
                        otpDetectionRunnable = null;
                    }
                }
            };

            otpDetectionHandler.postDelayed(otpDetectionRunnable, 30 * 1000);// This will be fire off a runnable after 30s
        }
    }

    @Override
    public void onEnterOtpManually() {
        Log.d("OTP Read", "Stop Timer");
        if(otpDetectionHandler != null) {
            unregisterSmsReceivers();
            otpDetectionHandler.removeCallbacksAndMessages(null);
            otpDetectionHandler = null;
            otpDetectionRunnable = null;
            otpPopupView.showAutoReadTimeout();
        }
    }

    @Override
    public void onShowMessage(String message) {
        rootView.findViewById(R.id.otpErrorTextViewId).setVisibility(View.VISIBLE);
        ((TextView)rootView.findViewById(R.id.otpErrorTextViewId)).setText(message);

        final View v = rootView.findViewById(R.id.otpErrorTextViewId);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.GONE);
            }
        }, 3000);
    }

    //To confirm user that he wants to cancel his payment
    private void confirmCancel() {
        // "Yes" on a card payment reports CANCELLED to the tracker, marks the payment complete so
        // the submission timeout stays idle, and tears everything down before finishing the
        // activity. For other payment types it only sends the web view back. "No" makes the cancel
        // link clickable again. Touching outside the dialog does not close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (txnType == PaymentType.CREDIT_CARD || txnType == PaymentType.DEBIT_CARD) {
                    paymentCompleted = true;
                    FlashPaymentTracker.getInstance(activityContext).notifyListeners(PaymentStatus.CANCELLED);

                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    unregisterSmsReceivers();
                    dismissPopup();
                    if(getActivity() == null) {
                        return;
                    }
                    getActivity().finish();
                } else {
                    sendCommand(EventDispatcher.WebViewAction.GO_BACK, null);
                }
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cancelTextView != null) {
                    cancelTextView.setClickable(true);
                    cancelTextView.setEnabled(true);
                }
            }
        });

        builder.setMessage("Do you want to close Flash?").setTitle("Close Flash?");
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    @Override
    public void onRegisterCardShown() { //When processing is cancelled
        rootView.findViewById(R.id.otpPopupProcessingTxtId).setVisibility(View.GONE);
        rootView.findViewById(R.id.otpPopupProgressBarID).setVisibility(View.GONE);

        new Handler().postDelayed(new Runnable() { //Cancelling after 3.5 seconds
            @Override
            public void run() {
                sendCommand(EventDispatcher.WebViewAction.SHOW_WEBVIEW, null);
                rootView.findViewById(R.id.otpPopupOverlayId).setVisibility(View.GONE);
                dismissPopup();
                if(getActivity() == null) {
                    return;
                }
                getActivity().finish();
            }
        }, 3500);
    }

    /**
     * Called by the host. For card payments it asks for confirmation only before an OTP or
     * password is submitted and ignores back presses afterwards; for other payment types it sends
     * the web view back.
     */
    public void onBackPressed() {
        if (txnType == PaymentType.CREDIT_CARD || txnType == PaymentType.DEBIT_CARD) {
            if (!otpSubmitted) {
                confirmCancel();
            }
        } else {
            sendCommand(EventDispatcher.WebViewAction.GO_BACK, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if((txnType == PaymentType.CREDIT_CARD || txnType == PaymentType.DEBIT_CARD) && autoReadReceiver != null) {
            unregisterSmsReceivers();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if((txnType == PaymentType.CREDIT_CARD || txnType == PaymentType.DEBIT_CARD) && autoReadReceiver != null) {
            unregisterSmsReceivers();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if((txnType == PaymentType.CREDIT_CARD || txnType == PaymentType.DEBIT_CARD) && autoReadReceiver != null) {
            unregisterSmsReceivers();
        }

        if(txnType == PaymentType.CREDIT_CARD || txnType == PaymentType.DEBIT_CARD) {
            dismissPopup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(txnType == PaymentType.CREDIT_CARD || txnType == PaymentType.DEBIT_CARD) {
            registerSmsReceivers();
        }
    }

    @Override
    public void onPageTimerStart() {
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }

    @Override
    public void onPageTimerStop() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onCardUnregistered() { //set flag cardUnregistered to true
        cardUnregistered = true;
    }

    @Override
    public void onPaymentFailed() {
        if (!dismissed) {
            onPaymentStatus(PaymentStatus.FAILED);
        }
    }

    private void sendCommand(EventDispatcher.WebViewAction action, String webData) {
        // Commands are dropped when there is no dispatcher; otherwise the action and its script or
        // null go to the web view.
        if (eventDispatcher != null) {
            eventDispatcher.dispatchWebViewAction(action, webData);
        }
    }
}
