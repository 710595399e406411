/*
 * Drives an OTP payment popup as one LinearLayout whose content is swapped between inflated
 * layouts: transaction options, waiting for the SMS, auto-read, manual entry with resend,
 * submitting, password entry and the final result. Each show method clears the children and
 * inflates its own layout, so fields such as otpEditText, resendButton and confirmOtpButton point
 * at views from the latest layout only. Requesting an OTP starts a ProgressTracker on the request
 * button; its completion callback picks auto-read or manual mode and shows the waiting view. User
 * actions go out through PaymentEventListener, which, like bankJsConfig and flashConfig, must be
 * set before the screens that use it, since none of them is null-checked.
 */
package com.fenrorio.citrusbrowser.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrorio.citrusbrowser.R;
import com.fenrorio.citrusbrowser.core.CitrusBrowserConfig;
import com.fenrorio.citrusbrowser.core.CardConfigManager;
import com.fenrorio.citrusbrowser.core.PaymentConfig;
import com.fenrorio.citrusbrowser.core.PaymentStatus;
import com.fenrorio.citrusbrowser.listener.PaymentEventListener;

public class OTPPopupView extends LinearLayout implements View.OnClickListener, ProgressTracker.Callback {
    /**
     * Used for inflation and cast to Activity whenever the keyboard is hidden, so the click
     * handlers only work when this is an Activity.
     */
    private final Context context;
    private TextView passwordText = null;
    /**
     * Read only by showPasswordEntry to build the password hint, so it must be set before that
     * screen is shown.
     */
    private CardConfigManager flashConfig;
    private EditText otpEditText = null;
    private Button resendButton = null;
    private EditText passwordEditText = null;
    private Animation fadeInAnimation = null;
    private PaymentEventListener listener;
    /**
     * Read by both manual-entry screens to decide whether to hide the resend button, without a
     * null check.
     */
    private PaymentConfig bankJsConfig;
    /**
     * Shared by every progress button; getTrackedButton tells onProgressComplete which one
     * finished.
     */
    private ProgressTracker progressTracker = null;
    /**
     * Stays None until setSmsPermission, setOtpAutoReadState or decideAutoReadMode sets it;
     * showWaitingView branches on it.
     */
    private AutoReadState autoReadState = AutoReadState.None;
    private ActionProcessButton requestOtpButton = null;
    private ActionProcessButton confirmOtpButton = null;
    private ActionProcessButton submitPasswordButton = null;
    /**
     * When true, the manual-entry screens lock the resend button behind a 30 second countdown.
     */
    private boolean manualOtpEntry = false; // this is NOT same as autoreadstate
    /**
     * Refreshed from CitrusBrowserConfig in showAutoReadOtp; showAutoReadTimeout reads it to hide
     * resend and pre-fill lastOtp.
     */
    private boolean autoSubmitOtp = true; // if false need to submit otp manually
    /**
     * Only decideAutoReadMode reads this, and only on Android M and above.
     */
    private boolean smsPermitted = false;
    /**
     * Set by resendOtp and never cleared in this class; it only changes the wording of the
     * manual-entry message.
     */
    private boolean otpResent = false;
    private String enteredOtp = null;
    private String enteredPassword = null;
    /**
     * Holds the last auto-read OTP when auto-submit is off, so the manual screen can pre-fill it.
     */
    private String lastOtp = "";

    public OTPPopupView(Context context) {
        super(context);
        this.context = context;
        init(null, 0);
    }

    public OTPPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs, 0);
    }

    /**
     * Maps the flag straight onto the auto-read state; decideAutoReadMode later recomputes the
     * same choice from smsPermitted after each OTP request.
     */
    public void setSmsPermission(boolean permission) {
        smsPermitted = permission;
        if (smsPermitted) {
            setOtpAutoReadState(AutoReadState.AutoReadEnabled);
        } else {
            setOtpAutoReadState(AutoReadState.AutoReadDisabled);
        }
    }

    public void setFlashConfig(CardConfigManager flashConfig) {
        this.flashConfig = flashConfig;
    }

    public void setBankJsConfig(PaymentConfig bankJsConfig) {
        this.bankJsConfig = bankJsConfig;
    }

    /**
     * Builds the initial options screen; attrs and defStyle are not read.
     */
    private void init(AttributeSet attrs, int defStyle) {
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        inflate(context, R.layout.otppopup_txn_options, this);

        // The tracker calls back into onProgressComplete on this view.
        progressTracker = new ProgressTracker(this);
        requestOtpButton = (ActionProcessButton) findViewById(R.id.requestOTPBtnId);
        requestOtpButton.setMode(ActionProcessButton.Mode.PROGRESS);
        // Click flow: hide the keyboard, run a 500 ms progress on the button, ask the listener for
        // an OTP, then block further taps; decideAutoReadMode makes the button clickable again
        // once the progress completes.
        requestOtpButton.attachClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideSoftKeyboard((Activity) context);
                progressTracker.setDuration(500);
                progressTracker.track(requestOtpButton);
                listener.onRequestOtp();
                requestOtpButton.setClickable(false);
            }
        }).apply();

        // Taps on the password link go through onClick, which swaps to the password screen.
        passwordText = (TextView) findViewById(R.id.continuePasswordTextViewId);
        passwordText.setOnClickListener(this);

        CheckBox rememberCheckBox = (CheckBox) findViewById(R.id.rememberMeCheckBoxId);
        rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });
    }

    /**
     * The reference comes from init, so once another layout replaces the options screen this
     * updates a view that is no longer attached.
     */
    public void setPasswordText(String text) {
        if (passwordText != null) {
            passwordText.setText(text);
        }
    }

    /**
     * Has no effect until showPasswordEntry has looked up the password field; before that the
     * field is null and the hint is dropped.
     */
    public void setPasswordHintext(String hint) {
        if (passwordEditText != null) {
            passwordEditText.setHint(hint);
        }
    }

    /**
     * Manual-entry screen reached when auto-read gives up or auto-submit is off: inflates the
     * timeout layout, wires resend and confirm, and focuses the OTP field.
     */
    public void showAutoReadTimeout() {
        Log.d("OTP READ", "Timeout");
        removeAllViewsInLayout();
        inflate(context, R.layout.otp_autoread_timeout, this);

        if (findViewById(R.id.otpWaitingLayoutId) != null) {
            findViewById(R.id.otpWaitingLayoutId).setVisibility(View.INVISIBLE);
        }
        if (findViewById(R.id.otpTimeoutLayoutId) != null) {
            // Resend goes to this view's onClick, which routes it to resendOtp.
            resendButton = (Button) findViewById(R.id.otpResendBtnId);
            resendButton.setOnClickListener(this);
            findViewById(R.id.otpTimeoutLayoutId).setVisibility(View.VISIBLE);
            resendButton.setEnabled(true);
            resendButton.setClickable(true);
            otpEditText = (EditText) findViewById(R.id.enterOtpEditTextId);
            otpEditText.requestFocus();
            confirmOtpButton = (ActionProcessButton) findViewById(R.id.otpConfirmBtnId);
            confirmOtpButton.setMode(ActionProcessButton.Mode.PROGRESS);
            // Confirm validates before sending: empty input asks for the OTP or a resend, fewer
            // than six characters asks for six digits, anything else starts a 900 ms progress,
            // blocks the button and hands the text to the listener. Only a lower length bound is
            // checked, so "1234567" is sent as typed.
            confirmOtpButton.attachClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    KeyboardUtils.hideSoftKeyboard((Activity) context);
                    enteredOtp = otpEditText.getText().toString();
                    if (TextUtils.isEmpty(enteredOtp)) {
                        otpEditText.requestFocus();
                        otpEditText.setError("Please enter OTP or click Resend");
                    } else if (enteredOtp.length() < 6) {
                        otpEditText.requestFocus();
                        otpEditText.setError("Please enter a 6 digit OTP");
                    } else {
                        progressTracker.setDuration(900);
                        progressTracker.track(confirmOtpButton);
                        confirmOtpButton.setClickable(false);
                        listener.onSubmitOtp(enteredOtp);
                    }
                }
            }).apply();
            // In manual mode resend stays disabled for 30 s; each tick shows whole seconds left by
            // integer division, e.g. 12400 ms shows "12", and onFinish restores "Resend".
            if (manualOtpEntry) {
                resendButton.setEnabled(false);
                resendButton.setClickable(false);
                new CountDownTimer(30000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        resendButton.setText("" + millisUntilFinished / 1000);
                    }

                    public void onFinish() {
                        if (resendButton != null) {
                            resendButton.setText("Resend");
                            resendButton.setEnabled(true);
                            resendButton.setClickable(true);
                        }
                    }
                }.start();
            }


            if (!autoSubmitOtp) { //user has disabled auto submit otp
                resendButton.setVisibility(View.GONE);
                // showAutoReadOtp stores lastOtp just before calling here, so the read OTP is
                // shown for the user to confirm.
                otpEditText.setText(lastOtp);
            }
            // Checked after the auto-submit branch, so the bank config hides resend whatever that
            // branch did.
            if (bankJsConfig.isHideResendBtn()) {
                resendButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the password link and the orTextId view only when flag is false; true leaves both as
     * they are.
     */
    public void hideOtherOptions(boolean flag) {
        if (findViewById(R.id.continuePasswordTextViewId) != null && !flag) {
            findViewById(R.id.continuePasswordTextViewId).setVisibility(View.GONE);
        }
        if (findViewById(R.id.orTextId) != null && !flag) {
            findViewById(R.id.orTextId).setVisibility(View.GONE);
        }
    }

    /**
     * The confirm handler reads passwordEditText, which is looked up only after the handler is
     * attached; that works because the handler runs on a later tap.
     */
    public void showPasswordEntry() {
        removeAllViewsInLayout();
        inflate(context, R.layout.otppopup_enter_password, this);


        submitPasswordButton = (ActionProcessButton) findViewById(R.id.submitPasswordBtnId);
        submitPasswordButton.setMode(ActionProcessButton.Mode.PROGRESS);
        submitPasswordButton.attachClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                KeyboardUtils.hideSoftKeyboard((Activity) context);
                enteredPassword = passwordEditText.getText().toString();
                // An empty password shows the field's own hint as the error text.
                if (TextUtils.isEmpty(enteredPassword)) {
                    passwordEditText.requestFocus();
                    passwordEditText.setError(passwordEditText.getHint());
                } else {
                    // Unlike the OTP path, the listener is told before the 850 ms progress starts,
                    // and onProgressComplete does not re-enable this button.
                    listener.onSubmitPassword(enteredPassword);
                    progressTracker.setDuration(850);
                    progressTracker.track(submitPasswordButton);
                    submitPasswordButton.setClickable(false);
                }
            }
        }).apply();
        passwordEditText = (EditText) findViewById(R.id.enterPasswordEditTextId);
        passwordEditText.requestFocus();
        // Must follow the lookup above, since setPasswordHintext ignores a null field; the hint is
        // "Enter your " plus the issuer display name from flashConfig.
        setPasswordHintext("Enter your " + flashConfig.getCardIssuerIds().getDisplayName());
    }

    /**
     * Switches to the auto-read layout and types out its header; showAutoReadOtp looks up its OTP
     * text view in this layout.
     */
    public void showAutoRead() {
        if (findViewById(R.id.otpWaitingLayoutId) != null) {
            findViewById(R.id.otpWaitingLayoutId).setVisibility(View.GONE);
        }
        removeAllViewsInLayout();
        inflate(context, R.layout.otp_autoread, this);
        if (findViewById(R.id.otpWaitingLayoutId) != null) {
            findViewById(R.id.otpWaitingLayoutId).setVisibility(View.GONE);
        }
        if (findViewById(R.id.otpAutoReadLayoutId) != null) {
            findViewById(R.id.otpAutoReadLayoutId).setVisibility(View.VISIBLE);
            ((TypeWriterTextView) findViewById(R.id.otpAutoReadHeaderTxtId)).animateText("Auto Reading OTP", 0);
        }
    }

    /**
     * Animates the read OTP, then either schedules the submitting screen or falls back to manual
     * entry, depending on the auto-submit setting read at this moment.
     */
    public void showAutoReadOtp(final String otp) {
        if (findViewById(R.id.otpWaitingLayoutId) != null) {
            findViewById(R.id.otpWaitingLayoutId).setVisibility(View.GONE);
        }
        TypeWriterTextView otpTextView = (TypeWriterTextView) findViewById(R.id.otpAutoReadTxtId);
        if (otpTextView != null) {
            otpTextView.setCharacterDelay(500);
            otpTextView.animateText(otp, 200);
        }
        autoSubmitOtp = CitrusBrowserConfig.getInstance(context).isAutoSubmitOTP();
        if (autoSubmitOtp) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the UI thread; after 2500 ms the submitting screen replaces
            // the view.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A result shown meanwhile stays on screen.
                    if (findViewById(R.id.otpTxnSuccessfulLayoutId) == null) {
                        showOtpSubmitting(otp);
                    }
                }
            }, 2500);
        } else {
            // Saved for showAutoReadTimeout, which pre-fills it because autoSubmitOtp is now
            // false.
            lastOtp = otp;
            showAutoReadTimeout();
        }

    }

    /**
     * Display only: swaps to the submitting layout and animates the OTP and a dots progress bar;
     * no submission is sent from here.
     */
    public void showOtpSubmitting(String otp) {
        if (findViewById(R.id.otpWaitingLayoutId) != null) {
            findViewById(R.id.otpWaitingLayoutId).setVisibility(View.GONE);
        }
        removeAllViewsInLayout();
        inflate(context, R.layout.otp_submit, this);

        if (findViewById(R.id.otpAutoReadLayoutId) != null) {
            findViewById(R.id.otpAutoReadLayoutId).setVisibility(View.GONE);
        }
        if (findViewById(R.id.otpSubmitLayoutId) != null) {
            findViewById(R.id.otpSubmitLayoutId).setVisibility(View.VISIBLE);
            ((TypeWriterTextView) findViewById(R.id.otpSubmittingHeaderTxtId)).animateText("Submitting OTP", 0);
            TypeWriterTextView otpTextView = (TypeWriterTextView) findViewById(R.id.otpSubmitTxtId);
            otpTextView.setCharacterDelay(500);
            otpTextView.animateText(otp, 200);

            DilatingDotsProgressBar progress = (DilatingDotsProgressBar) findViewById(R.id.submitProgress);
            progress.show(1000);
        }
        if (findViewById(R.id.otpWaitingLayoutId) != null) {
            findViewById(R.id.otpWaitingLayoutId).setVisibility(View.GONE);
        }

    }

    /**
     * Called right after the result layout is inflated to hide whichever of these sections it
     * contains; ids absent from it are skipped.
     */
    private void hideAllLayouts() {
        if (findViewById(R.id.otpSubmitLayoutId) != null) {
            findViewById(R.id.otpSubmitLayoutId).setVisibility(View.GONE);
        }

        if (findViewById(R.id.enterPasswordLayoutId) != null) {
            findViewById(R.id.enterPasswordLayoutId).setVisibility(View.GONE);
        }
        if (findViewById(R.id.otpTxnOptionsLayoutId) != null) {
            findViewById(R.id.otpTxnOptionsLayoutId).setVisibility(View.GONE);
        }

        if (findViewById(R.id.otpAutoReadLayoutId) != null) {
            findViewById(R.id.otpAutoReadLayoutId).setVisibility(View.GONE);
        }
        if (findViewById(R.id.otpWaitingLayoutId) != null) {
            findViewById(R.id.otpWaitingLayoutId).setVisibility(View.GONE);
        }
        if (findViewById(R.id.otpTimeoutLayoutId) != null) {
            findViewById(R.id.otpTimeoutLayoutId).setVisibility(View.GONE);
        }
        if (findViewById(R.id.otpRegisterCardTxtId) != null) {
            findViewById(R.id.otpRegisterCardTxtId).setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the result layout, shows its success section and fills the icon and text according
     * to status.
     */
    public void showTransactionResult(PaymentStatus status) {
        removeAllViewsInLayout();
        inflate(context, R.layout.otppopup_transaction_successfull, this);
        hideAllLayouts();
        if (findViewById(R.id.otpTxnCancelLayoutId) != null) {
            findViewById(R.id.otpTxnCancelLayoutId).setVisibility(View.GONE);
        }
        if (findViewById(R.id.otpTxnSuccessfulLayoutId) != null) {
            findViewById(R.id.otpTxnSuccessfulLayoutId).setVisibility(View.VISIBLE);
        }
        if (status == PaymentStatus.SUCCESS) {
            String drawableName = "img_checkmark_green";
            Drawable drawable = null;
            // Resolved by name through getIdentifier, which returns 0 if the package has no
            // drawable of that name.
            int drawableResourceId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            // Lollipop added the theme-aware getDrawable overload; passing null means no theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = context.getResources().getDrawable(drawableResourceId, null);

            } else {
                drawable = context.getResources().getDrawable(drawableResourceId);
            }
            ((ImageView) findViewById(R.id.otpTxnDoneImgViewId)).setImageDrawable(drawable);
            findViewById(R.id.otpTxnDoneImgViewId).startAnimation(fadeInAnimation);
            ((TypeWriterTextView) findViewById(R.id.otpTxnSuccessTxtId)).animateText("Transaction Successful", 20);
        } else if (status == PaymentStatus.FAILED || status == PaymentStatus.CANCELLED || status == PaymentStatus.OTHERS) {
            // FAILED, CANCELLED and OTHERS share the red cross; any other status leaves the result
            // layout's icon and text as inflated.
            String drawableName = "img_cross_red";
            Drawable drawable = null;
            int drawableResourceId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = context.getResources().getDrawable(drawableResourceId, null);
            } else {
                drawable = context.getResources().getDrawable(drawableResourceId);
            }
            ((ImageView) findViewById(R.id.otpTxnDoneImgViewId)).setImageDrawable(drawable);
            findViewById(R.id.otpTxnDoneImgViewId).startAnimation(fadeInAnimation);
            // OTHERS gets the same text as FAILED.
            String statusText = null;
            if (status == PaymentStatus.CANCELLED) {
                statusText = "Transaction Cancelled";
            } else if (status == PaymentStatus.FAILED) {
                statusText = "Transaction Failed";
            } else if (status == PaymentStatus.OTHERS) {
                statusText = "Transaction Failed";
            }

            ((TypeWriterTextView) findViewById(R.id.otpTxnSuccessTxtId)).animateText(statusText, 20);
        }
    }

    /**
     * Picks the screen from autoReadState: enabled shows the waiting spinner and enter-yourself
     * link, disabled tells the user through the listener and goes straight to manual entry, and
     * None leaves just the inflated waiting layout.
     */
    public void showWaitingView() {
        removeAllViewsInLayout();
        inflate(context, R.layout.otppopup_waiting, this);

        if (autoReadState == AutoReadState.AutoReadEnabled) {
            manualOtpEntry = false;
            showOtpWaiting();
        } else if (autoReadState == AutoReadState.AutoReadDisabled) {
            // Set before showTimeoutWithResend so its 30 s resend lock applies.
            manualOtpEntry = true;
            if (otpResent) {
                listener.onShowMessage("OTP Resent! SMS Read Permission not Granted. Enter OTP manually.");
            } else {
                listener.onShowMessage("SMS Read Permission not Granted. Enter OTP manually.");
            }
            showTimeoutWithResend();
        }
    }

    @Override
    public void onClick(View view) {
        // One handler serves the password link, the enter-yourself link and the resend button;
        // each id is checked independently.
        int id = view.getId();
        if (id == R.id.continuePasswordTextViewId) {
            showPasswordEntry();
            listener.onPasswordOptionSelected();
        }
        if (id == R.id.enterOTPYourselfTextViewId) {
            manualOtpEntry = true;
            // Only flags manual mode and notifies the listener; the screen is not changed here.
            listener.onEnterOtpManually();
        }
        if (id == R.id.otpResendBtnId) {
            // Cleared so a later showAutoReadTimeout shows resend without the 30 s lock;
            // showWaitingView sets it again from autoReadState.
            manualOtpEntry = false;
            KeyboardUtils.hideSoftKeyboard((Activity) context);
            resendOtp();
        }
    }

    /**
     * Called by the ProgressTracker; the tracked button tells which action finished. The request
     * button leads on to mode selection, and the confirm button becomes tappable again.
     */
    @Override
    public void onProgressComplete() {
        if (findViewById(R.id.otpWaitingLayoutId) != null) {
            findViewById(R.id.otpWaitingLayoutId).setVisibility(View.GONE);
        }
        if (progressTracker.getTrackedButton() == requestOtpButton) {
            decideAutoReadMode();
        }
        if (progressTracker.getTrackedButton() == confirmOtpButton) {
            confirmOtpButton.setClickable(true);
        }
    }

    /**
     * Re-enables the request button, then picks the mode: from Android M the runtime SMS
     * permission decides, while older versions grant permissions at install, so auto-read is
     * assumed there.
     */
    private void decideAutoReadMode() {
        requestOtpButton.setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (smsPermitted) {
                Log.d("SMSPermitted,autoread", "");
                autoReadState = AutoReadState.AutoReadEnabled;
            } else {
                Log.d("SMSnotPermitted,manual", "");
                manualOtpEntry = true;
                autoReadState = AutoReadState.AutoReadDisabled;
            }
        } else {
            autoReadState = AutoReadState.AutoReadEnabled;
        }
        showWaitingView();
    }

    private void resendOtp() {
        otpResent = true;
        // otpEditText was set by the same timeout layout that holds the resend button;
        // clearComposingText drops only the keyboard's composing span, not the typed text.
        otpEditText.clearComposingText();
        listener.onResendOtp();
    }

    /**
     * Manual-entry screen used when auto-read is disabled; it mirrors showAutoReadTimeout, but
     * confirm only rejects empty input and nothing is pre-filled.
     */
    private void showTimeoutWithResend() {
        removeAllViewsInLayout();
        inflate(context, R.layout.otp_autoread_timeout, this);
        resendButton = (Button) findViewById(R.id.otpResendBtnId);
        resendButton.setOnClickListener(this);

        confirmOtpButton = (ActionProcessButton) findViewById(R.id.otpConfirmBtnId);
        confirmOtpButton.setMode(ActionProcessButton.Mode.PROGRESS);
        confirmOtpButton.attachClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideSoftKeyboard((Activity) context);
                enteredOtp = otpEditText.getText().toString();
                if (TextUtils.isEmpty(enteredOtp)) {
                    otpEditText.requestFocus();
                    otpEditText.setError("Please enter OTP or click Resend");
                } else {
                    progressTracker.setDuration(900);
                    progressTracker.track(confirmOtpButton);
                    confirmOtpButton.setClickable(false);
                    listener.onSubmitOtp(enteredOtp);
                }
            }
        }).apply();
        // Looked up after the confirm handler is attached; the handler reads it only on a tap, by
        // which time it is set.
        otpEditText = (EditText) findViewById(R.id.enterOtpEditTextId);
        otpEditText.requestFocus();
        if (findViewById(R.id.otpTimeoutLayoutId) != null) {
            findViewById(R.id.otpTimeoutLayoutId).setVisibility(View.VISIBLE);
            resendButton.setEnabled(true);
            resendButton.setClickable(true);
            if (findViewById(R.id.otpWaitingLayoutId) != null) {
                findViewById(R.id.otpWaitingLayoutId).setVisibility(View.INVISIBLE);
            }
            // showWaitingView, the only caller, sets manualOtpEntry to true first, so the 30 s
            // countdown runs on this path.
            if (manualOtpEntry) {
                resendButton.setEnabled(false);
                resendButton.setClickable(false);
                new CountDownTimer(30000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        resendButton.setText("" + millisUntilFinished / 1000);
                    }

                    public void onFinish() {
                        resendButton.setText("Resend");
                        resendButton.setEnabled(true);
                        resendButton.setClickable(true);
                    }
                }.start();
            }
        }

        if (bankJsConfig.isHideResendBtn()) {
            resendButton.setVisibility(View.GONE);
        }
    }

    /**
     * Relies on showWaitingView having just inflated the waiting layout; none of these lookups are
     * null-checked.
     */
    private void showOtpWaiting() {
        findViewById(R.id.otpWaitingLayoutId).setVisibility(VISIBLE);
        // The enter-yourself link is routed through onClick.
        findViewById(R.id.enterOTPYourselfTextViewId).setOnClickListener(this);
        DilatingDotsProgressBar progress = (DilatingDotsProgressBar) findViewById(R.id.progress);
        progress.show(100);
    }

    /**
     * Changes the options layout in place without inflating: shows the register prompt, hides the
     * request button, the orTextId view and the password link, types the prompt, then notifies the
     * listener.
     */
    public void showRegisterCard() {
        if (findViewById(R.id.otpPopupView1Id) != null) {
            findViewById(R.id.otpPopupView1Id).setVisibility(VISIBLE);
        }

        if (findViewById(R.id.otpRegisterCardTxtId) != null) {
            findViewById(R.id.otpRegisterCardTxtId).setVisibility(VISIBLE);
        }
        if (findViewById(R.id.requestOTPBtnId) != null) {
            findViewById(R.id.requestOTPBtnId).setVisibility(View.GONE);
        }
        if (findViewById(R.id.orTextId) != null) {
            findViewById(R.id.orTextId).setVisibility(View.GONE);
        }
        if (findViewById(R.id.continuePasswordTextViewId) != null) {
            findViewById(R.id.continuePasswordTextViewId).setVisibility(View.GONE);
        }
        if (findViewById(R.id.otpRegisterCardTxtId) != null) {
            ((TypeWriterTextView) findViewById(R.id.otpRegisterCardTxtId)).animateText("Please register your Card!", 5);
        }
        listener.onRegisterCardShown();
    }

    /**
     * Same view changes as showRegisterCard without typing the prompt, and it reports the same
     * onRegisterCardShown event.
     */
    public void showPopupWithoutRegister() {
        if (findViewById(R.id.otpPopupView1Id) != null) {
            findViewById(R.id.otpPopupView1Id).setVisibility(VISIBLE);
        }
        if (findViewById(R.id.otpRegisterCardTxtId) != null) {
            findViewById(R.id.otpRegisterCardTxtId).setVisibility(VISIBLE);
        }
        if (findViewById(R.id.requestOTPBtnId) != null) {
            findViewById(R.id.requestOTPBtnId).setVisibility(View.GONE);
        }
        if (findViewById(R.id.orTextId) != null) {
            findViewById(R.id.orTextId).setVisibility(View.GONE);
        }
        if (findViewById(R.id.continuePasswordTextViewId) != null) {
            findViewById(R.id.continuePasswordTextViewId).setVisibility(View.GONE);
        }
        listener.onRegisterCardShown();
    }

    /**
     * Read by showWaitingView; decideAutoReadMode overwrites it after each OTP request.
     */
    public void setOtpAutoReadState(AutoReadState autoReadState) {
        this.autoReadState = autoReadState;
    }

    public void setListener(PaymentEventListener listener) {
        this.listener = listener;
    }

    /**
     * None means no mode has been chosen yet; showWaitingView then takes neither branch.
     */
    public enum AutoReadState {
        AutoReadEnabled, AutoReadDisabled, None
    }

}
