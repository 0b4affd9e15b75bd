/*
 * Builds and drives a two-step phone sign-up or login screen entirely in code for a LoginActivity.
 * getView creates the toolbar, step progress bar, content box and bottom action text, and must run
 * before setView. setView swaps the box contents for each step with a fade. The action text
 * carries the step name as its tag, so onClick sends step one to sendRequest, which validates the
 * fields and calls signUser or logUser, and step two to verifyUser. Server responses move the step
 * forward, ProgressView shows waiting, error and offline states with retry, and a shared Handler
 * counts down before the resend and support links activate.
 */
package ir.telritec.badpa.init;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.BackUpActivity;
import ir.telritec.badpa.activity.LoginActivity;
import ir.telritec.badpa.activity.PreLoginActivity;
import ir.telritec.badpa.model.CallCenterModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.CallUtil;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.LogUtils;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

public class InitLogin implements View.OnClickListener {
	/**
	 * Step names double as toolbar title, action text, click tag and the key that setView,
	 * setProgress, items and onClick compare against.
	 */
	public static final String STEP_1_SIGN = "ثبت نام";
	public static final String STEP_1_LOGIN = "ورود";
	public static final String STEP_2 = "تایید شماره";
	/**
	 * View ids set in editText and later looked up through context.findViewById; each wrapping
	 * TextInputLayout takes the id minus one.
	 */
	private static final int STEP_1_NAME_ID = 281745;
	private static final int STEP_1_NUMBER_ID = 241746;
	private static final int STEP_1_EMAIL_ID = 5555588;
	private static final int STEP_1_REFER_ID = 78487;
	private static final int STEP_2_ID = 542202;
	/**
	 * Id of the bottom action bar, used by the content column's ABOVE rule.
	 */
	private static final int FUNCTION_BUTTON = 78178720;
	/**
	 * Duration in milliseconds of each fade, and also the delay before the old step's views are
	 * removed.
	 */
	private static final long ANIM_TIME = 250;
	/**
	 * Shared by startCounter and task, so a restart can cancel the pending tick before posting a
	 * new one.
	 */
	private Handler handler = new Handler();
	/**
	 * Ticks left before the links activate; startCounter resets it to 60 and task decrements it
	 * once a second.
	 */
	private int counter;
	private AppButton button;
	private ProgressBar bar;
	private Text function;
	private int toolbar_size;
	private int function_size;
	private Text title;
	private int margin;
	private LoginActivity context;
	/**
	 * Last step passed to setView; null until the first call. task, callBackup and the request
	 * methods read it to tell whether verification is showing.
	 */
	public String current_step;
	/**
	 * Content box whose children are replaced on each step change; the local variable of the same
	 * name in getView is a different view.
	 */
	private LinearLayout layout;
	private float[] dimen;
	public ProgressView progressView;
	private Text back_up;
	private Text resend;

	/**
	 * Only precomputes pixel sizes from the activity; no views exist until getView runs.
	 */
	public InitLogin(LoginActivity loginActivity) {
		context = loginActivity;
		dimen = Utils.getDimen(context);
		margin = ViewUtil.toPx(15, context);
		toolbar_size = ViewUtil.toolbarSize(context);
		function_size = ViewUtil.toPx(50, context);
	}

	public View getView() {
		RelativeLayout all = new RelativeLayout(context);
		all.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		// Overlay height is the toolbar height minus a twentieth, e.g. 56 px gives 56 - 2.8 =
		// 53.2, truncated to 53.
		progressView = new ProgressView(context, all, dimen, (int) (toolbar_size - 1f * toolbar_size / 20));
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundResource(R.color.white);
		layout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, -1);
		// Keeps the content column above the bottom action bar instead of behind it.
		p.addRule(RelativeLayout.ABOVE, FUNCTION_BUTTON);
		layout.setLayoutParams(p);
		layout.addView(toolbar());
		layout.addView(progress());
		layout.addView(box());
		all.addView(button());
		all.addView(layout);
		return all;
	}

	private View box() {
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Weight 1 gives the box whatever height is left under the toolbar and progress bar.
		layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1f));
		return layout;
	}

	private View button() {
		RelativeLayout layout = new RelativeLayout(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			layout.setElevation(20);
		}
		layout.setId(FUNCTION_BUTTON);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, function_size);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.setLayoutParams(p);
		layout.setBackgroundResource(AppmodeUtil.getColor1());
		function = new Text(context);
		function.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
		function.setTextColor(Color.WHITE);
		function.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		function.setGravity(Gravity.CENTER);
		ViewUtil.setBackground(function, context);
		// Clicks on the action text reach onClick, which dispatches on the tag set by setButton.
		function.setOnClickListener(this);
		// The first step label depends on whether the activity was opened for login or sign-up.
		if (context.action == PreLoginActivity.LOGIN) {
			setButton(STEP_1_LOGIN);
		} else {
			setButton(STEP_1_SIGN);
		}
		layout.addView(function);
		return layout;
	}

	private ColorStateList getTint() {
		// The enabled state comes first because a ColorStateList uses the first matching entry;
		// the empty set matches every other state, such as disabled.
		int[][] states = new int[][]{new int[]{android.R.attr.state_enabled},
				new int[]{}};
		int[] colors = new int[]{context.getResources().getColor(R.color.gray_background), Color.GRAY};
		return new ColorStateList(states, colors);
	}

	private View progress() {
		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		if (Build.VERSION.SDK_INT >= 21)
			bar.setElevation(4);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, ViewUtil.toPx(3, context));
		bar.setLayoutParams(p);
		// Rotation makes the fill grow from the opposite edge.
		bar.setRotation(180);
		bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar));
		// A maximum of 2 matches the two steps: setProgress fills half for step one and all of it
		// for step two.
		bar.setMax(2);
		bar.setVisibility(View.GONE);
		return bar;
	}

	private View toolbar() {
		Toolbar toolbar = new Toolbar(context);
		toolbar.setContentInsetsAbsolute(0, 0);
		toolbar.setContentInsetsRelative(0, 0);
		toolbar.setBackgroundResource(AppmodeUtil.getColor1());
		if (Build.VERSION.SDK_INT >= 21)
			toolbar.setElevation(8);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(-1, toolbar_size));
		toolbar.addView(navigation());
		toolbar.addView(title());
		return toolbar;
	}

	private View title() {
		title = new Text(context);
		Toolbar.LayoutParams p = new Toolbar.LayoutParams(-2, -2);
		p.gravity = Gravity.CENTER;
		title.setLayoutParams(p);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		title.setTextColor(Color.WHITE);
		title.setSingleLine();
		if (context.action == PreLoginActivity.LOGIN) {
			title.setText(STEP_1_LOGIN);
		} else {
			title.setText(STEP_1_SIGN);
		}
		return title;
	}

	private View navigation() {
		button = new AppButton(context, true);
		Toolbar.LayoutParams p = new Toolbar.LayoutParams(toolbar_size, toolbar_size);
		// Right-aligned and rotated 180 degrees, so the backspace icon points the other way; a tap
		// delegates to the activity's back handling.
		p.gravity = Gravity.RIGHT;
		button.setLayoutParams(p);
		button.setRotation(180);
		button.setResource(R.mipmap.backspace_black);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.onBackPressed();
			}
		});
		return button;
	}

	/**
	 * Only a real change of step rebuilds the screen. A repeated call with the current step, as
	 * after a resend on step two, leaves the fields and countdown untouched.
	 */
	public void setView(final String mode) {
		if (current_step == null || !current_step.equals(mode)) {
			current_step = mode;
			setProgress(mode);
			setButton(mode);
			removeViews(mode);
		}
	}

	/**
	 * onClick switches on the tag, so text and tag are always set together; title is null-checked
	 * in case it does not exist yet.
	 */
	private void setButton(String mode) {
		function.setText(mode);
		function.setTag(mode);
		if (title != null)
			title.setText(mode);
	}

	/**
	 * With an empty box the first step appears at once. Otherwise the box fades out over ANIM_TIME
	 * and a delayed runnable clears and rebuilds it, so new views never show during the fade-out.
	 */
	private void removeViews(final String mode) {
		if (layout.getChildCount() == 0) { // No Animation Condition
			addViews(mode);
		} else try {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setFillAfter(true);
			animation.setDuration(ANIM_TIME);
			animation.setRepeatCount(0);
			layout.startAnimation(animation);
			// The delay matches the fade, so removal happens once the box is fully transparent;
			// setFillAfter keeps it transparent until addViews fades it back in.
			new android.os.Handler().postDelayed(new Runnable() {
				public void run() {
					layout.removeAllViews();
					addViews(mode);
				}
			}, ANIM_TIME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addViews(String mode) {
		// Weighted spaces position the items vertically: step two uses 9 above and 8 below,
		// sitting just under centre, while step one uses 4 above and 8 below, sitting higher.
		if (mode.equals(STEP_2)) {
			layout.addView(space(9));
		} else {
			layout.addView(space(4));
		}
		layout.addView(items(mode));
		layout.addView(space(8));
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setFillAfter(true);
		animation.setDuration(ANIM_TIME);
		animation.setRepeatCount(0);
		layout.startAnimation(animation);
	}

	private void setProgress(String mode) {
		// Modes other than the three step names leave the bar unchanged.
		switch (mode) {
			case STEP_1_SIGN:
			case STEP_1_LOGIN:
				bar.setProgress(1);
				break;
			case STEP_2:
				bar.setProgress(2);
				break;
		}
	}


	private View items(String mode) {
		// Login matches no case and keeps -1, so it falls to default and shows only the phone
		// field. Sign-up shows name, phone, email and referral; step two shows the notice, code
		// field and links.
		int i = -1;
		switch (mode) {
			case STEP_1_SIGN:
				i = 0;
				break;
			case STEP_2:
				i = 1;
				break;
		}
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
		switch (i) {
			case 0:
				// Sign-up fills the box height so the weighted spaces between its fields spread
				// them out.
				p.height = -1;
				layout.addView(space(4));
				layout.addView(editText(STEP_1_NAME_ID));
				layout.addView(space(2));
				layout.addView(editText(STEP_1_NUMBER_ID));
				layout.addView(space(4));
				layout.addView(editText(STEP_1_EMAIL_ID));
				layout.addView(space(2));
				layout.addView(editText(STEP_1_REFER_ID));
				layout.addView(space(8));
				break;
			case 1:
				layout.addView(text());
				layout.addView(editText(STEP_2_ID));
				layout.addView(tryAgain());
				break;
			default:
				layout.addView(editText(STEP_1_NUMBER_ID));
				break;
		}
		layout.setLayoutParams(p);
		return layout;
	}


	private View text() {
		Text text = new Text(context);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
		p.setMargins(margin, margin, margin, margin);
		text.setLayoutParams(p);
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		text.setTextColor(Color.DKGRAY);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		// Reads the number that sendRequest stores, so the number must be set before step two is
		// built.
		text.setText("همینک یک پیامک به شماره تلفن " + context.userModel.getCellphone_no() + " ارسال میشود.");
		return text;
	}

	private View tryAgain() {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(-1, ViewUtil.toPx(40, context)));
		resend = new Text(context);
		resend.setLayoutParams(new LinearLayout.LayoutParams(-2, -1, 1f));
		resend.setTextColor(Color.GRAY);
		resend.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		resend.setSingleLine();
		resend.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		resend.setText("ارسال مجدد کد");
		ViewUtil.setBackground(resend, context);
		// Alpha 0.5 marks the link as inactive: the click handlers act only when alpha is exactly
		// 1, which task sets when the countdown ends.
		resend.setAlpha(0.5f);
		resend.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getAlpha() == 1)
					resendCode();
			}
		});
		back_up = new Text(context);
		back_up.setLayoutParams(new LinearLayout.LayoutParams(-2, -1, 1f));
		back_up.setTextColor(Color.GRAY);
		back_up.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		back_up.setSingleLine();
		back_up.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		back_up.setText("تماس با پشتیبانی");
		ViewUtil.setBackground(back_up, context);
		back_up.setAlpha(0.5f);
		back_up.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		back_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getAlpha() == 1)
					callBackup();
			}
		});
		layout.addView(back_up);
		layout.addView(resend);
		// Step two starts its countdown as it is built, so both links unlock about 60 seconds
		// after the step appears.
		startCounter();
		resend.setPadding(0, 0, margin, 0);
		back_up.setPadding(margin, 0, 0, 0);
		return layout;
	}

	/**
	 * Removing any pending task first keeps a single countdown running rather than two
	 * decrementing the same counter. Only resend is dimmed here, so the support link stays active
	 * after the first countdown ends.
	 */
	private void startCounter() {
		try {
			counter = 60;
			resend.setAlpha(0.5f);
			handler.removeCallbacks(task);
			handler.postDelayed(task, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A resend repeats the step-one request for the current action, using the stored user model.
	 */
	private void resendCode() {
		if (context.action == PreLoginActivity.LOGIN) {
			logUser();
		} else {
			signUser();
		}
	}

	/**
	 * Runs once a second while the activity is open. Each tick decrements counter; while step two
	 * shows and time remains, it re-posts itself and appends the remaining time. When counter
	 * reaches 0 on the 60th tick, or the step changes, it stops and activates both links.
	 */
	private Runnable task = new Runnable() {
		public void run() {
			try {
				if (!context.isClosed) {
					counter--;
					if (current_step.equals(STEP_2) && counter > 0) {
						handler.postDelayed(this, 1000);
						resend.setText("ارسال مجدد کد");
						// counter * 1000 converts ticks to the milliseconds formatMinutesSeconds
						// expects, so 45 shows as 0:45.
						resend.append("  " + formatMinutesSeconds(counter * 1000));
					} else {
						resend.setAlpha(1f);
						back_up.setAlpha(1f);
						resend.setText("ارسال مجدد کد");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Uses the number cached in a static field on BackUpActivity when present. Otherwise it
	 * fetches the number, caches it and dials.
	 */
	private void callBackup() {
		if (BackUpActivity.CALL_CENTER_PHONE != null) {
			call(BackUpActivity.CALL_CENTER_PHONE);
		} else
			new Rest(context).getCallCenter(new UserModel(), new RestInterface() {
				@Override
				public void onResponse(String response) {
					// Both checks matter because the response may arrive after the user has left
					// step two or closed the screen.
					if (current_step.equals(STEP_2) && !context.isClosed)
						if (response != null) {
							BackUpActivity.CALL_CENTER_PHONE = new Gson().fromJson(response, CallCenterModel.class).getCENTER_PHONE();
							call(BackUpActivity.CALL_CENTER_PHONE);
						}
				}

				@Override
				public void onError(String error) {
					ErrorUtil.classify(error, progressView);
				}

				@Override
				public void onInternet() {

				}
			});
	}

	private void call(String response) {
		if (response != null) {
			CallUtil.call(context, response);
		}
	}

	/**
	 * Splits milliseconds into minutes and zero-padded seconds: 65000 gives 65 % 60 = 5 seconds
	 * and 1 minute, so 1:05. Minutes wrap at 60 and hours are dropped.
	 */
	private String formatMinutesSeconds(long milliseconds) {
		int seconds = (int) (milliseconds / 1000) % 60;
		int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
		String mMinutes = String.valueOf(minutes);
		String mSeconds = String.valueOf(seconds);
		if (seconds < 10)
			mSeconds = "0" + mSeconds;
		return mMinutes + ":" + mSeconds;
	}


	/**
	 * Builds one input field keyed by a view id. The field carries the id itself and its wrapper
	 * gets id minus one, so the two never share an id in findViewById lookups.
	 */
	private View editText(int mode) {
		TextInputLayout layout = new TextInputLayout(context);
		layout.setId(mode - 1);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
		p.setMargins(margin, 0, margin, 0);
		layout.setLayoutParams(p);
		AppCompatEditText text = new AppCompatEditText(context);
		View result = text;
		text.setSupportBackgroundTintList(getTint());
		text.setId(mode);
		text.setHintTextColor(Color.LTGRAY);
		LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
		// Referral is returned unwrapped and takes here the side margin that wrapped fields get
		// from their TextInputLayout; email is wrapped, so it ends up with both margins.
		if (mode == STEP_1_REFER_ID || mode == STEP_1_EMAIL_ID) {
			pp.setMargins(margin, 0, margin, 0);
		}
		pp.gravity = Gravity.CENTER;
		text.setLayoutParams(pp);
		text.setTextColor(Color.GRAY);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		text.setSingleLine();
		text.setEllipsize(TextUtils.TruncateAt.END);
		ViewUtil.set(text, context);
		switch (mode) {
			case STEP_1_NAME_ID:
				text.setHint("نام و نام خانوادگی");
				if (context.userModel.getName() != null)
					text.setText(context.userModel.getName());
				break;
			case STEP_1_NUMBER_ID:
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				text.setHint("شماره موبایل");
				// Eleven characters matches the length sendRequest requires.
				text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
				text.setInputType(InputType.TYPE_CLASS_NUMBER);
				if (context.userModel.getCellphone_no() != null)
					text.setText(context.userModel.getCellphone_no());
				break;
			case STEP_1_REFER_ID:
				text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				text.setHint("کد معرف (اختیاری)");
				text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
				break;
			case STEP_2_ID:
				// Caps the code at four characters, and verifyUser rejects fewer, so only
				// four-character codes are sent.
				text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
				text.setGravity(Gravity.CENTER);
				text.setHint("کد دریافتی");
				text.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case STEP_1_EMAIL_ID:
				text.setGravity(Gravity.CENTER);
				text.setHint("پست الکترونیکی (اختیاری)");
				text.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
		}
		// On the phone, code and referral fields, the keyboard Done action acts like tapping the
		// action text and reuses its tag dispatch.
		if (mode == STEP_2_ID || mode == STEP_1_NUMBER_ID || mode == STEP_1_REFER_ID) {
			text.setImeOptions(EditorInfo.IME_ACTION_DONE);
			text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						onClick(function);
						handled = true;
					}
					return handled;
				}
			});
		}
		// result starts as the bare field, so the referral field is returned without a
		// TextInputLayout and its floating hint.
		if (mode != STEP_1_REFER_ID) {
			layout.addView(text);
			ViewUtil.set(layout, context);
			result = layout;
		}
		return result;
	}


	/**
	 * Invisible filler whose weight sets its share of the parent's spare height.
	 */
	private View space(float size) {
		Space space = new Space(context);
		space.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, size));
		return space;
	}


	/**
	 * Needs both a tag and a clickable view, so an untagged or unclickable view does nothing; any
	 * tag other than a step name is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view.getTag() != null && view.isClickable())
			switch ((String) view.getTag()) {
				case STEP_1_SIGN:
				case STEP_1_LOGIN:
					sendRequest();
					break;
				case STEP_2:
					verifyUser();
					break;
			}
	}

	/**
	 * Does nothing once the activity is closed. Fewer than four characters puts an error on the
	 * field, and a missing field does nothing at all.
	 */
	private void verifyUser() {
		if (!context.isClosed) {
			AppCompatEditText text = context.findViewById(STEP_2_ID);
			if (text != null && text.getText() != null && text.getText().length() < 4)
				text.setError("کد وارد شده صحیح نیست.");
			else if (text != null) {
				progressView.setInterface(new ProgressView.RetryInterface() {
					@Override
					public void onRetry() {
						verifyUser();
					}
				});
				// Registers the inputs and buttons with progressView before showing the wait
				// state.
				setViews();
				progressView.showProgress(ProgressView.TYPE_WAITING);
				new Rest(context).smsVerify(context.userModel, new RestInterface() {
					@Override
					public void onResponse(String response) {
						// The response goes to context.launch; if that throws, the message and
						// response are logged and onError(null) shows the error state.
						try {
							progressView.hideProgress();
							context.launch(response);
						} catch (Exception e) {
							e.printStackTrace();
							LogUtils.log("Login", e.getMessage(), context);
							LogUtils.log("Login", response, context);
							onError(null);
						}
					}

					@Override
					public void onError(String error) {
						progressView.showProgress(ProgressView.TYPE_ERROR);
						ErrorUtil.classify(error, progressView);
					}

					@Override
					public void onInternet() {
						progressView.showProgress(ProgressView.TYPE_INTERNET);
					}
				}, text.getText().toString());
			}
		}
	}

	/**
	 * Passes every field id even when the current step lacks that field, in which case
	 * findViewById returns null for that entry.
	 */
	private void setViews() {
		progressView.setViews(function, resend, button,
				context.findViewById(STEP_1_NUMBER_ID),
				context.findViewById(STEP_1_REFER_ID),
				context.findViewById(STEP_1_EMAIL_ID),
				context.findViewById(STEP_1_NAME_ID),
				context.findViewById(STEP_2_ID));
	}

	/**
	 * The phone must be 11 characters and start with 09; a 10-character entry, or one starting
	 * with 08, gets the same error and nothing is sent. Login sends right away; sign-up also needs
	 * a name of at least 3 characters.
	 */
	private void sendRequest() {
		AppCompatEditText number = context.findViewById(STEP_1_NUMBER_ID);
		if (number.getText().length() != 11)
			number.setError("شماره تلفن وارد شده معتبر نیست.");
		else if (!number.getText().toString().startsWith("09"))
			number.setError("شماره تلفن وارد شده معتبر نیست.");
		else {
			number.setError(null);
			context.userModel.setCellphone_no(number.getText().toString());
			if (context.action == PreLoginActivity.LOGIN) {
				logUser();
			} else {
				AppCompatEditText name = context.findViewById(STEP_1_NAME_ID);
				if (name.getText().length() < 3)
					name.setError("نام و نام خانوادگی حداقل باید 3 کاراکتر باشد.");
				else {
					name.setError(null);
					context.userModel.setName(name.getText().toString());
					AppCompatEditText refer = context.findViewById(STEP_1_REFER_ID);
					AppCompatEditText email = context.findViewById(STEP_1_EMAIL_ID);
					// Referral and email are optional and are copied only when their fields exist.
					if (refer != null)
						context.userModel.setRef_mobile_no(refer.getText().toString());
					if (email != null)
						context.userModel.setUser_email(email.getText().toString());
					signUser();
				}
			}
		}
	}

	/**
	 * Sets a retry that calls this method again, registers views with progressView, then shows the
	 * wait state. When called from step two as a resend, it restarts the countdown before the
	 * request.
	 */
	private void signUser() {
		if (!context.isClosed) {
			progressView.setInterface(new ProgressView.RetryInterface() {
				@Override
				public void onRetry() {
					signUser();
				}
			});
			setViews();
			progressView.showProgress(ProgressView.TYPE_WAITING);
			if (current_step.equals(STEP_2)) {
				startCounter();
			}
			new Rest(context).signUser(context.userModel, new RestInterface() {
				@Override
				public void onResponse(String response) {
					// On the first success this moves to verification; on a resend it does
					// nothing, because the step is unchanged.
					setView(STEP_2);
					progressView.hideProgress();
				}

				@Override
				public void onError(String error) {
					// Shows the error state, then lets ErrorUtil choose how to present this error.
					progressView.showProgress(ProgressView.TYPE_ERROR);
					ErrorUtil.classify(error, progressView);
				}

				@Override
				public void onInternet() {
					progressView.showProgress(ProgressView.TYPE_INTERNET);
				}
			});
		}
	}

	/**
	 * Same flow as signUser but with the login request; a resend from step two also restarts the
	 * countdown first.
	 */
	private void logUser() {
		if (!context.isClosed) {
			progressView.setInterface(new ProgressView.RetryInterface() {
				@Override
				public void onRetry() {
					logUser();
				}
			});
			setViews();
			progressView.showProgress(ProgressView.TYPE_WAITING);
			if (current_step.equals(STEP_2)) {
				startCounter();
			}
			new Rest(context).logUser(context.userModel, new RestInterface() {
				@Override
				public void onResponse(String response) {
					setView(STEP_2);
					progressView.hideProgress();
				}

				@Override
				public void onError(String error) {
					progressView.showProgress(ProgressView.TYPE_ERROR);
					ErrorUtil.classify(error, progressView);
				}

				@Override
				public void onInternet() {
					progressView.showProgress(ProgressView.TYPE_INTERNET);
				}
			});
		}
	}
}
