package se.brisatra.quizkampen.dialogs.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.IntDef;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

/**
 * Provides a generic dialog that is added directly to the window manager.
 */
@SuppressWarnings({"ClassWithTooManyFields", "ClassWithTooManyMethods", "OverloadedMethodsWithSameNumberOfParameters"})
public class CustomDialog {
	// Upper bound for the dialog width in pixels; see the width calculation in initOverlay.
	public static final int MAX_CUSTOM_DIALOG_WIDTH_PIXELS = 850;
	public static final float WIDTH_ON_SCREEN_PER_1_OF_DEVICE_WIDTH = 0.76f;
	private static final float DIM_AMOUNT_PER_1 = 0.8f;
	private static final long ANIMATION_IN_DURATION_MILLIS = 300;
	private static final long ANIMATION_OUT_DURATION_MILLIS = 150;
	private static final float ANIMATION_HIGHLIGHT_DEGREES = 0.5f;
	private static final long ANIMATION_HIGHLIGHT_DURATION_MILLIS = 100;
	private static final double MAX_BUTTON_WIDTH_RATIO = 0.41d;
	private static final double BUTTON_ASPECT_RATIO = 0.33d;
	private final boolean isCancelable;
	private final boolean isShowClose;
	private final boolean isCloseRunDismiss;
	private final boolean isCenterTitleInHeader;
	private final Context mContext;
	private final View mBody;
	private final CharSequence mTitle;
	private final View.OnClickListener mCloseListener;
	private final Runnable mDismissListener;
	private final List<CustomDialogButton> mButtons;
	private final List<DismissAction> mDismissActions;
	private boolean isRunDismissListener;
	private boolean mIsDismissed;
	private boolean isHighlightPlaying;
	private int mPopupWidth;
	private ViewGroup mDialog;
	private ViewGroup mContainer;
	private Animation mInAnimation;
	private Animation mOutAnimation;
	private Animation mHighlightAnimation;
	private long mDismissAfterMillis;
	private long mShowTimestamp;

	// Lists are kept by reference. Index i of buttons pairs with index i of dismissActions, and
	// addButtons relies on that pairing when a button is clicked.
	private CustomDialog(
			@NonNull final Context context,
			final boolean isCancelable,
			final boolean isCloseRunDismiss,
			final boolean isShowClose,
			final boolean isCenterTitleInHeader,
			@NonNull final CharSequence title,
			@NonNull final View body,
			@Nullable final View.OnClickListener closeListener,
			@Nullable final Runnable dismissListener,
			@NonNull final List<CustomDialogButton> buttons,
			@NonNull final List<DismissAction> dismissActions
	) {
		mContext = context;
		mDismissListener = dismissListener;
		this.isCancelable = isCancelable;
		this.isShowClose = isShowClose;
		this.isCloseRunDismiss = isCloseRunDismiss;
		mCloseListener = closeListener;
		mTitle = title;
		this.isCenterTitleInHeader = isCenterTitleInHeader;
		mBody = body;
		mButtons = buttons;
		mDismissActions = dismissActions;
		
		init();
	}

	// Order matters. initOverlay creates mDialog and mContainer and computes mPopupWidth, which
	// the later steps read. Header, body and buttons are then appended to a vertical LinearLayout,
	// so call order is the top-to-bottom order on screen.
	private void init() {
		initOverlay();
		initAnimations();
		inflateHeader();
		addBody();
		addButtons();
	}

	@SuppressWarnings("deprecation")
	private void initOverlay() {
		final Point size = new Point();
		final Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final ViewGroup.LayoutParams containerLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				PixelFormat.TRANSLUCENT
		);
		// Always consumes key events, so nothing behind the dialog receives them. Only the release
		// of Back acts: it cancels, or highlights if the dialog is not cancelable.
		mContainer = new FrameLayout(mContext) {
			@Override
			public boolean dispatchKeyEvent(
					@NonNull final KeyEvent event
			) {
				if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					CustomDialog.this.cancel(true);
				}

				return true;
			}

		};
		// Consumes every touch. A release outside mDialog's hit rect counts as an exterior tap.
		// The hit rect is in the container's coordinates, the same ones the touch event uses here.
		mContainer.setOnTouchListener(
				new View.OnTouchListener() {
					@SuppressWarnings("all")
					@Override
					public boolean onTouch(final View v, final MotionEvent event) {
						final Rect outRect = new Rect();
						mDialog.getHitRect(outRect);
						if (!outRect.contains((int) event.getX(), (int) event.getY()) && event.getAction() == MotionEvent.ACTION_UP) {
							CustomDialog.this.cancel(true);
						}

						return true;
					}
				}
		);
		mDialog = new LinearLayout(mContext);
		// Starts hidden; show() makes it visible after a delay.
		mContainer.setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		// Width is the shorter screen side times 0.76, capped at 850 px. For example 1080x1920
		// gives 820 px, while 1440x2560 gives 1094.4 and is capped to 850. Header and button sizes
		// are derived from this value.
		final ViewGroup.LayoutParams dialogLayoutParams = new FrameLayout.LayoutParams(
				(mPopupWidth = (int) Math.min(Math.min(size.x, size.y) * WIDTH_ON_SCREEN_PER_1_OF_DEVICE_WIDTH, MAX_CUSTOM_DIALOG_WIDTH_PIXELS)),
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		((FrameLayout.LayoutParams) dialogLayoutParams).gravity = Gravity.CENTER;
		mContainer.addView(
				mDialog,
				dialogLayoutParams
		);
		((WindowManager.LayoutParams) containerLayoutParams).dimAmount = DIM_AMOUNT_PER_1;
		((LinearLayout) mDialog).setOrientation(LinearLayout.VERTICAL);
		// A finishing activity gets no window. A dismiss is requested instead.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			dismiss(true);
		} else {
			// If the window token is gone, the failure is only logged and construction continues,
			// so the dialog never appears.
			try {
				((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).addView(
						mContainer,
						containerLayoutParams
				);
			} catch (WindowManager.BadTokenException e) {
				Log.e(CustomDialog.class.getCanonicalName(), "A callback in the background has triggered showing a dialog, but the app is not in foreground so it can't be shown.");
			}
		}
	}

	private void initAnimations() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Hardware layer for the animations; it is dropped again when the out animation ends.
			mContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		mInAnimation = new ScaleAnimation(0, 1, 0, 1,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f
		);
		mInAnimation.setInterpolator(new OvershootInterpolator());
		mInAnimation.setDuration(ANIMATION_IN_DURATION_MILLIS);
		mOutAnimation = new ScaleAnimation(1, 0, 1, 0,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f
		);
		mOutAnimation.setInterpolator(new AnticipateInterpolator());
		mOutAnimation.setDuration(ANIMATION_OUT_DURATION_MILLIS);
		mOutAnimation.setAnimationListener(
				new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(final Animation animation) {
					}

					@Override
					public void onAnimationEnd(@NonNull final Animation animation) {
						((WindowManager) mDialog.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(mContainer);
						if (isRunDismissListener && mDismissListener != null) {
							mDismissListener.run();
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							mContainer.setLayerType(View.LAYER_TYPE_NONE, null);
						}
						mIsDismissed = true;
					}

					@Override
					public void onAnimationRepeat(final Animation animation) {
					}
				}
		);
		// Highlight is a slight wiggle. Two rotations of 0.5 degrees around the view centre (pivot
		// type 1 is relative to self) each play forward then reverse.
		mHighlightAnimation = new AnimationSet(false);
		mHighlightAnimation.setRepeatCount(1);
		final Animation leftHighlightAnimation = new RotateAnimation(-ANIMATION_HIGHLIGHT_DEGREES, 0, 1, 0.5f, 1, 0.5f);
		final Animation rightHighlightAnimation = new RotateAnimation(0, ANIMATION_HIGHLIGHT_DEGREES, 1, 0.5f, 1, 0.5f);
		leftHighlightAnimation.setInterpolator(new AnticipateOvershootInterpolator());
		rightHighlightAnimation.setInterpolator(new AnticipateOvershootInterpolator());
		leftHighlightAnimation.setDuration(ANIMATION_HIGHLIGHT_DURATION_MILLIS);
		rightHighlightAnimation.setDuration(ANIMATION_HIGHLIGHT_DURATION_MILLIS);
		leftHighlightAnimation.setRepeatCount(1);
		rightHighlightAnimation.setRepeatCount(1);
		leftHighlightAnimation.setRepeatMode(Animation.REVERSE);
		rightHighlightAnimation.setRepeatMode(Animation.REVERSE);
		((AnimationSet) mHighlightAnimation).addAnimation(leftHighlightAnimation);
		((AnimationSet) mHighlightAnimation).addAnimation(rightHighlightAnimation);
		// Tracks playback so animateHighlight does not restart a wiggle that is already running.
		mHighlightAnimation.setAnimationListener(
				new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(@NonNull final Animation animation) {
						isHighlightPlaying = true;
					}

					@Override
					public void onAnimationEnd(@NonNull final Animation animation) {
						isHighlightPlaying = false;
					}

					@Override
					public void onAnimationRepeat(@NonNull final Animation animation) {
					}
				}
		);
	}

	private void inflateHeader() {
		final ViewGroup container = new LinearLayout(mContext);
		((LinearLayout) container).setOrientation(LinearLayout.HORIZONTAL);

		Drawable source = FeoGraphicsHelper.getMaskDrawable(
				mContext,
				R.drawable.popup_title_alpha,
				R.drawable.popup_title,
				QkBackgroundActivity.getActionbarBackgroundColorInt(mContext)
		);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			container.setBackground(source);
		} else {
			//noinspection deprecation
			container.setBackgroundDrawable(source);
		}
		final View separator = new View(mContext);
		final LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				1
		);
		addTitle(container);
		if (isShowClose) {
			addCloseButton(container);
		}
		separator.setBackgroundColor(Color.WHITE);
		separatorLayoutParams.gravity = Gravity.BOTTOM;
		container.addView(separator, separatorLayoutParams);
		mDialog.addView(
				container,
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int) (mPopupWidth / FeoGraphicsHelper.getAspectRatio(mContext, R.drawable.popup_title))
				)
		);
	}

	@SuppressWarnings("deprecation")
	private void addCloseButton(
			@NonNull final ViewGroup container
	) {
		final ImageView closeButton = new ImageView(mContext);
		// Height starts at 0. It is set once the header has a layout height.
		final LinearLayout.LayoutParams closeButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		final ViewTreeObserver observer = container.getViewTreeObserver();
		// Runs its body once. The observer captured here may no longer be alive by then, so a
		// fresh one is taken from the container before the listener removes itself.
		observer.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					private boolean isExecuted = false;

					@Override
					public void onGlobalLayout() {
						if (!isExecuted) {
							isExecuted = true;
							final ViewTreeObserver innerObserver = observer.isAlive() ? observer : container.getViewTreeObserver();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								innerObserver.removeOnGlobalLayoutListener(this);
							} else {
								innerObserver.removeGlobalOnLayoutListener(this);
							}
							// The close button is a square as high as the header
							closeButtonLayoutParams.height = closeButtonLayoutParams.width = container.getLayoutParams().height;
						}
					}
				}
		);
		closeButtonLayoutParams.gravity = Gravity.END;
		final Drawable source = ContextCompat.getDrawable(mContext, R.drawable.popup_close_selector);
		closeButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(@NonNull final View v) {
						// The close listener runs before dismissal. The dismiss listener runs only
						// if the Builder's close setting allows it, which is true by default.
						if (mCloseListener != null) {
							mCloseListener.onClick(v);
						}
						CustomDialog.this.dismiss(isCloseRunDismiss);
					}
				}
		);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		closeButton.setImageDrawable(source);
		closeButton.setClickable(true);
		container.addView(closeButton, closeButtonLayoutParams);
	}

	@SuppressWarnings("deprecation")
	private void addTitle(
			@NonNull final ViewGroup container
	) {
		final TextView titleView = new FeoAutoFitTextView2(mContext);
		final LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		);
		final Resources resources = mContext.getResources();
		final TypedValue outValue = new TypedValue();
		titleView.setText(mTitle);
		// When the title is not centred, a close button shares the header. The title width is then
		// limited after layout to the dialog width minus the square close button, which is as wide
		// as the header is high, minus the title's side margins.
		if (!isCenterTitleInHeader) {
			final ViewTreeObserver observer = container.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						private boolean isExecuted = false;

						@Override
						public void onGlobalLayout() {
							if (!isExecuted) {
								isExecuted = true;
								final ViewTreeObserver innerObserver = observer.isAlive() ? observer : container.getViewTreeObserver();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									innerObserver.removeOnGlobalLayoutListener(this);
								} else {
									innerObserver.removeGlobalOnLayoutListener(this);
								}

								titleView.getLayoutParams().width =
										mDialog.getLayoutParams().width - container.getLayoutParams().height - ((LinearLayout.LayoutParams) titleView.getLayoutParams()).leftMargin * 2;
							}
						}
					}
			);
		} else {
			// A centred title uses padding of half the side margin instead of margins.
			final int margin = (int) mContext.getResources().getDimension(R.dimen.qk_side_margin) / 2;
			titleView.setPadding(
					margin,
					titleView.getPaddingTop(),
					margin,
					titleView.getPaddingBottom()
			);
		}
		titleView.setMaxLines(1);
		if (!isCenterTitleInHeader) {
			// Side margins only apply to a left-aligned title. On API 17+ the start/end variants
			// follow layout direction.
			if (Build.VERSION.SDK_INT >= 17) {
				titleLayoutParams.setMarginStart(
						(int) resources.getDimension(R.dimen.qk_side_margin) + titleLayoutParams.getMarginStart()
				);
				titleLayoutParams.setMarginEnd(
						(int) resources.getDimension(R.dimen.qk_side_margin) + titleLayoutParams.getMarginEnd()
				);
			} else {
				titleLayoutParams.setMargins(
						(int) resources.getDimension(R.dimen.qk_side_margin) + titleLayoutParams.leftMargin,
						titleLayoutParams.topMargin,
						(int) resources.getDimension(R.dimen.qk_side_margin) + titleLayoutParams.rightMargin,
						titleLayoutParams.bottomMargin
				);
			}
		}
		// Half the top margin is added both above and below the title.
		final int topMargin = (int) resources.getDimension(R.dimen.qk_top_margin) / 2;
		titleLayoutParams.setMargins(
				titleLayoutParams.leftMargin,
				titleLayoutParams.topMargin + topMargin,
				titleLayoutParams.rightMargin,
				titleLayoutParams.bottomMargin + topMargin
		);
		titleView.setTextColor(ContextCompat.getColor(mContext, R.color.popup_title));
		final int shadowColor = ContextCompat.getColor(mContext, R.color.popup_title_shadow);
		// The resource must hold a float alpha in 0..1. It is scaled to 0..255, so 0.5 gives 127.
		resources.getValue(R.dimen.on_login_facebook_popup_title_shadow_alpha, outValue, true);
		titleView.setShadowLayer(
				1,
				2,
				2,
				Color.argb(
						(int) (outValue.getFloat() * 255),
						Color.red(shadowColor),
						Color.green(shadowColor),
						Color.blue(shadowColor)
				)
		);
		titleView.setGravity(Gravity.CENTER_VERTICAL | (isCenterTitleInHeader ? Gravity.CENTER_HORIZONTAL : Gravity.START));
		titleLayoutParams.gravity = (isCenterTitleInHeader ? Gravity.CENTER_HORIZONTAL : Gravity.START) | Gravity.CENTER_VERTICAL;
		container.addView(titleView, titleLayoutParams);
	}

	private void addBody() {
		mDialog.addView(
				mBody,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		);
	}

	@SuppressLint ({"InlinedApi"})
	@SuppressWarnings("deprecation")
	//we have checks for version support
	private void addButtons() {
		// With buttons, the body background must be a PaintDrawable; checkConfiguration enforces
		// this. Its colour is reused for the whole dialog card, so the cast below holds for
		// Builder-made dialogs.
		if (mBody.getBackground() != null && (mBody.getBackground() instanceof PaintDrawable || !mButtons.isEmpty())) {
			final int dialogBackground = ((PaintDrawable) mBody.getBackground()).getPaint().getColor();
			// RoundRectShape radii come in x/y pairs for top-left, top-right, bottom-right and
			// bottom-left: 50 px for the top corners and 5 px for the bottom ones.
			final float[] borders = new float[]{50, 50, 50, 50, 5, 5, 5, 5};
			final Drawable shapeBackground = new ShapeDrawable(new RoundRectShape(borders, null, null));
			((ShapeDrawable) shapeBackground).getPaint().setColor(dialogBackground);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mDialog.setBackground(shapeBackground);
			} else {
				mDialog.setBackgroundDrawable(shapeBackground);
			}
			if (mButtons.isEmpty()) {
				// Without buttons, the body is made transparent so the rounded card drawn on
				// mDialog shows through.
				mBody.setBackgroundColor(Color.TRANSPARENT);
			} else {
				final ViewGroup container = new LinearLayout(mContext);
				final int maxButtonWidth = (int) (mPopupWidth * MAX_BUTTON_WIDTH_RATIO);
				// One or two buttons each get the full maximum width. More buttons share twice
				// that width. For a popup width of 820, the maximum is 336 px and the height is
				// 110 px; three buttons get 224 px each.
				final int actualButtonWidth = Math.min(maxButtonWidth * 2 / mButtons.size(), maxButtonWidth);
				final LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				);
				final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
						actualButtonWidth,
						(int) (maxButtonWidth * BUTTON_ASPECT_RATIO)
				);
				final int topMargin = (int) mContext.getResources().getDimension(R.dimen.qk_top_margin);
				final int sideMargin = (int) mContext.getResources().getDimension(R.dimen.qk_side_margin);
				buttonLayoutParams.setMargins(
						containerLayoutParams.leftMargin + sideMargin,
						containerLayoutParams.topMargin,
						containerLayoutParams.rightMargin + sideMargin,
						containerLayoutParams.bottomMargin
				);
				final int amount = mButtons.size();
				for (int i = 0; i < amount; i++) {
					final View button = mButtons.get(i);
					final int finalI = i;
					button.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(@NonNull final View v) {
									// The dialog's own click listener replaces the button's. The
									// caller's listener is kept in the button and runs first.
									final View.OnClickListener onClickListener = ((CustomDialogButton) button).mClickListener;
									if (onClickListener != null) {
										onClickListener.onClick(v);
									}
									// finalI picks the DismissAction added together with this
									// button: first means dismiss, second means run the dismiss
									// listener.
									final DismissAction action = mDismissActions.get(finalI);
									if (action.first) {
										CustomDialog.this.dismiss(action.second);
									}
								}
							}
					);
					container.addView(button, buttonLayoutParams);
				}
				container.setPadding(
						container.getPaddingLeft(),
						container.getPaddingTop() + topMargin,
						container.getPaddingRight(),
						container.getPaddingBottom() + topMargin
				);
				((LinearLayout) container).setGravity(mButtons.size() == 1 ? Gravity.END : Gravity.CENTER);
				mDialog.addView(container, containerLayoutParams);
			}
		}
	}

	/**
	 * Cancels the dialog.  This method is intended to be called when a user performs an "exterior touch", touches outside the area of the commonDialog.  E.g. pressing the back button
	 * or tapping once on the black area around the dialog.
	 *
	 * @param runsDismissListener if {@code true} runs the dismiss listener, if available.
	 */
	private void cancel(final boolean runsDismissListener) {
		if (isCancelable) {
			dismiss(runsDismissListener);
		} else {
			animateHighlight();
		}
	}

	/**
	 * Runs a visual highlight on the commonDialog, only if one is not playing currently, to instruct the user to act on the commonDialog.
	 */
	private void animateHighlight() {
		if (!isHighlightPlaying) {
			mDialog.startAnimation(mHighlightAnimation);
		}
	}

	/**
	 * Dismisses the commonDialog, but not before the minimum time given to {@link #show(long)} has passed since it was shown.
	 *
	 * @param runsDismissListener if {@code true} runs the dismiss listener, if available.
	 */
	public void dismiss(final boolean runsDismissListener) {
		// Negative minimum times turn dismiss into a no-op. Otherwise the out animation is delayed
		// until the minimum time since show(long) has passed. For example, with 2000 ms and a
		// dismiss 500 ms after showing, the delay is 1500 ms. With plain show() the minimum is 0,
		// so the delay is 0.
		if (mDismissAfterMillis >= 0) {
			// The last dismiss call decides whether the listener runs when the animation ends.
			isRunDismissListener = runsDismissListener;
			mContainer.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							mDialog.startAnimation(mOutAnimation);
						}
					},
					Math.max(0, mDismissAfterMillis - (System.currentTimeMillis() - mShowTimestamp))
			);
		}
	}

	/**
	 * Shows the dialog window.  Be sure to run this from the ui thread.
	 */
	public void show() {
		// Reset before the thread check, so a call from the wrong thread still clears the flag.
		mIsDismissed = false;
		//noinspection ConstantConditions
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new IllegalArgumentException("This method must be run on the UI thread");
		}
		final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides any soft keyboard tied to the dialog's window token.
		imm.hideSoftInputFromWindow(mDialog.getWindowToken(), 0);
		// The overlay stays hidden for one in-animation duration before it appears and scales in.
		mContainer.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						mContainer.setVisibility(View.VISIBLE);
						mDialog.startAnimation(mInAnimation);
					}
				},
				ANIMATION_IN_DURATION_MILLIS
		);
	}

	/**
	 * @return {@code true} if this commonDialog is dismissed.
	 */
	public boolean isDismissed() {
		return mIsDismissed;
	}

	/**
	 * Shows the commonDialog and prevents it from being dismissed before a certain time period.
	 *
	 * @param minTimeMillis the minimum time before this commonDialog can be dismissed.
	 */
	public void show(final long minTimeMillis) {
		// Must be set before show(); dismiss() measures the elapsed time from this timestamp.
		mDismissAfterMillis = minTimeMillis;
		mShowTimestamp = System.currentTimeMillis();
		show();
	}

	// first: whether a click dismisses the dialog; second: whether that dismissal runs the dismiss
	// listener.
	private static class DismissAction
			extends Pair<Boolean, Boolean> {
		/**
		 * Constructor for a Pair.
		 *
		 * @param dismissSelf       The first object in the Pair.
		 * @param runDismissListener The second object in the pair.
		 */
		private DismissAction(final boolean dismissSelf, final boolean runDismissListener) {
			super(dismissSelf, runDismissListener);
		}
	}

	@SuppressLint ("ViewConstructor")
	private static class CustomDialogButton
			extends FeoAutoFitTextView2
			implements Comparable<CustomDialogButton> {
		@Nullable
		private final View.OnClickListener mClickListener;
		@Builder.ButtonAction
		private final int mButtonAction;

		private CustomDialogButton(
				@NonNull final Context context,
				@NonNull final CharSequence text,
				@Nullable final View.OnClickListener onClickListener,
				@Builder.ButtonAction final int buttonAction
		) {
			super(context);
			mButtonAction = buttonAction;
			mClickListener = onClickListener;
			initText(text);
			initBackground(mButtonAction);
		}

		private void initText(
				@NonNull final CharSequence text
		) {
			final Context context = getContext();
			final Resources resources = context.getResources();
			final TypedValue outValue = new TypedValue();
			final int horizontalPadding = (int) (context.getResources().getDimension(R.dimen.qk_side_margin) * 2 / 3);
			final int verticalPadding = (int) (context.getResources().getDimension(R.dimen.qk_top_margin) * 2 / 3);
			final int shadowColor = ContextCompat.getColor(getContext(), R.color.popup_title_shadow);
			// Button text is upper-cased with the device configuration locale.
			setText(text.toString().toUpperCase(context.getResources().getConfiguration().locale));
			setTextColor(Color.WHITE);
			setGravity(Gravity.CENTER);
			setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			//noinspection ResourceType
			resources.getValue(R.dimen.popup_button_text_shadow_alpha, outValue, true);
			setShadowLayer(
					1,
					2,
					2,
					Color.argb(
							(int) (outValue.getFloat() * 255),
							Color.red(shadowColor),
							Color.green(shadowColor),
							Color.blue(shadowColor)
					)
			);
		}

		private void initBackground(
				@Builder.ButtonAction final int buttonAction
		) {
			@SuppressWarnings("all")
			final Context context = getContext();
			final Drawable background;
			// Only the two ButtonAction values are accepted; any other value throws at
			// construction.
			switch (buttonAction) {
				case Builder.ACTION_POSITIVE:
					background = ContextCompat.getDrawable(context, R.drawable.popup_green_button_selector);
					break;
				case Builder.ACTION_NEGATIVE:
					background = ContextCompat.getDrawable(context, R.drawable.popup_red_button_selector);
					break;
				default:
					throw new IllegalArgumentException(String.format(
							Locale.ENGLISH,
							"Unrecognized button action: %d",
							buttonAction
					));
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				setBackground(background);
			} else {
				//noinspection deprecation
				setBackgroundDrawable(background);
			}
		}

		@Override
		public int compareTo(
				@Nullable final CustomDialogButton another
		) {
			final int result;
			if (another == null) {
				result = -1;
			} else {
				switch (mButtonAction) {
					case Builder.ACTION_POSITIVE:
						result = another.mButtonAction == Builder.ACTION_NEGATIVE ? 1 : -1;
						break;
					case Builder.ACTION_NEGATIVE:
						result = -1;
						break;
					default:
						throw new IllegalArgumentException(String.format(
								Locale.ENGLISH,
								"Unrecognized button action: %d",
								mButtonAction
						));
				}
			}

			return result;
		}
	}

	/**
	 * Util class for creating CustomDialog objects.
	 */
	public static class Builder {
		public static final int ACTION_POSITIVE = 0;
		public static final int ACTION_NEGATIVE = 1;
		@NonNull
		private final Context mContext;
		private final List<CustomDialogButton> mButtons = new ArrayList<>(2);
		private final List<DismissAction> mDismissActions = new ArrayList<>(2);
		private boolean isCancelable;
		private boolean isShowClose;
		/**
		 * Defaults to true, so a close button runs the dismiss listener unless setCloseListener
		 * says otherwise.
		 */
		private boolean isCloseRunDismiss = true;
		private CharSequence mTitle;
		private View.OnClickListener mCloseListener;
		private View mBody;
		private Runnable mDismissListener;

		/**
		 * Constructs a new commonDialog builder using the given {@link Context}.
		 *
		 * @param context The Context the commonDialog is to run in.
		 */
		public Builder(@NonNull final Context context) {
			mContext = context;
		}

		/**
		 * Sets a flag specifying whether the dialog is cancelable.
		 *
		 * @param isCancelable A flag specifying whether the dialog is cancelable.
		 *
		 * @return This Builder object.
		 */
		public Builder setCancelable(final boolean isCancelable) {
			this.isCancelable = isCancelable;

			return this;
		}

		/**
		 * Sets the flag specifying whether a close button should be visible in the topmost section of the dialog (only possible when not cancelable).
		 *
		 * @param isShow flag specifying whether a close button is to be displayed.
		 *
		 * @return This Builder object.
		 */
		public Builder setShowClose(final boolean isShow) {
			// Showing the close button also sets cancelable to its inverse. A later setCancelable
			// call overrides that, so call order matters.
			isShowClose = isShow;
			this.isCancelable = !isShowClose;

			return this;
		}

		/**
		 * Sets the listener that should be run on close (only run when showsClose).
		 *
		 * @param closeListener  the listener to run.
		 * @param runsDismisser if {@code true} the dismiss listener will be run on close, if there is one.
		 *
		 * @return This Builder object.
		 */
		public Builder setCloseListener(
				@NonNull final View.OnClickListener closeListener,
				final boolean runsDismisser
		) {
			mCloseListener = closeListener;
			isCloseRunDismiss = runsDismisser;

			return this;
		}

		/**
		 * Sets the listener that will be run when the dialog is dismissed (when the "out" animation is complete).
		 *
		 * @param dismissListener the listener to run.
		 *
		 * @return This Builder object.
		 */
		public Builder setDismissListener(
				@NonNull final Runnable dismissListener
		) {
			mDismissListener = dismissListener;
			return this;
		}

		/**
		 * Uses the given string as text in the body of the dialog (excluding the generic dialog "card").
		 *
		 * @param bodyStringResId resource id to a string.
		 *
		 * @return This Builder object.
		 */
		public Builder withText(@StringRes final int bodyStringResId) {
			return withText(mContext.getString(bodyStringResId));
		}

		/**
		 * Uses the given string as text in the body of the dialog (excluding the generic dialog "card").
		 *
		 * @param bodyText The {@link CharSequence} to use.
		 *
		 * @return This Builder object.
		 */
		@SuppressWarnings ("deprecation")
		public Builder withText(@NonNull final CharSequence bodyText) {
			final TextView body = new TextView(mContext);
			// A PaintDrawable background satisfies the rule that bodies used with buttons have a
			// PaintDrawable background.
			final Drawable background = new PaintDrawable(ContextCompat.getColor(mContext, R.color.custom_popup_default_background));
			final int sidePadding = (int) mContext.getResources().getDimension(R.dimen.qk_side_margin);
			final int verticalPadding = (int) mContext.getResources().getDimension(R.dimen.qk_top_margin);
			body.setPadding(
					sidePadding,
					verticalPadding,
					sidePadding,
					verticalPadding
			);
			body.setText(bodyText);
			body.setTypeface(FeoGraphicsHelper.getDefaultFont(mContext));
			body.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.qk_small_text_size));
			body.setTextColor(ContextCompat.getColor(mContext, R.color.custom_popup_text));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				body.setBackground(background);
			} else {
				body.setBackgroundDrawable(background);
			}
			body.setGravity(Gravity.CENTER);

			return withBody(body);
		}

		/**
		 * Uses the given view as the body of the dialog.
		 *
		 * @param bodyLayoutResId the id of the layout for the body of the commonDialog.
		 *
		 * @return This Builder object.
		 */
		public Builder withBody(@LayoutRes int bodyLayoutResId) {
			final ViewGroup root = new FrameLayout(mContext);
			final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			);
			root.setLayoutParams(layoutParams);
			final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Root is passed only so the inflated view gets layout params. attachToRoot is false,
			// so the view is returned unattached.
			return withBody(inflater.inflate(bodyLayoutResId, root, false));
		}

		/**
		 * Uses the given view as the body of the dialog.
		 *
		 * @param body the view to display in the body of the dialog.
		 *
		 * @return This Builder object.
		 */
		public Builder withBody(@NonNull final View body) {
			mBody = body;
			return this;
		}

		/**
		 * Uses the given string as the title of the dialog.
		 *
		 * @param title the string to use as a title.
		 *
		 * @return This Builder object.
		 */
		public Builder withTitle(@NonNull final CharSequence title) {
			mTitle = title;
			return this;
		}

		/**
		 * Uses the given string resource as the title of the dialog.
		 *
		 * @param titleStringResId the string resource id of the title.
		 *
		 * @return This Builder object.
		 */
		public Builder withTitle(@StringRes final int titleStringResId) {
			return withTitle(mContext.getResources().getString(titleStringResId));
		}

		/**
		 * Adds a button to the dialog.  Whether or not the button "dismisses" the commonDialog is defined by the parameter {@code dismisses}.  When adding several buttons in one dialog,
		 * be aware that a suitable interaction model should be chosen for the dialog, such as e.g. always having the weakest button the left one.
		 *
		 * @param buttonAction        See {@link Builder#ACTION_POSITIVE} and {@link Builder#ACTION_NEGATIVE}.
		 * @param buttonText          The text to display on the button.
		 * @param onClickListener     The listener to run on clicks.
		 * @param dismissesWhenClicked whether or not this button will dismiss the commonDialog when clicked.
		 *
		 * @return This Builder object.
		 */
		public Builder addButton(
				@ButtonAction final int buttonAction,
				@NonNull final CharSequence buttonText,
				@Nullable final View.OnClickListener onClickListener,
				final boolean dismissesWhenClicked,
				final boolean runsDismissListener
		) {
			// The dismiss listener only runs through dismiss(), so asking for it without
			// dismissing is rejected.
			if (!dismissesWhenClicked && runsDismissListener) {
				configurationError();
			}
			// Button and its DismissAction are appended at the same index. checkConfiguration
			// verifies the two lists stay the same length.
			final int index = mButtons.size();
			mButtons.add(index, new CustomDialogButton(mContext, buttonText, onClickListener, buttonAction));
			mDismissActions.add(index, new DismissAction(dismissesWhenClicked, runsDismissListener));

			return this;
		}

		/**
		 * Checks the configuration of this Builder and throws an {@link IllegalStateException} if something is wrong.
		 */
		private void checkConfiguration() {
			// Title and body are required. configurationError always throws, so the body check
			// below runs only with a non-null body.
			if (mTitle == null) {
				configurationError();
			}
			if (mBody == null) {
				configurationError();
			}
			if (mButtons.size() != mDismissActions.size()) {
				configurationError();
			}
			//noinspection ConstantConditions
			if (!(mBody.getBackground() instanceof PaintDrawable) && !mButtons.isEmpty()) {
				configurationError();
			}
		}

		/**
		 * Throws an {@link IllegalStateException} with the message "Illegal dialog configuration".
		 */
		@Contract("-> fail")
		@SuppressWarnings ("ThrowableInstanceNeverThrown")
		private void configurationError() {
			throw new IllegalStateException("Illegal dialog configuration");
		}

		/**
		 * Creates a new {@link CustomDialog} instance using the information supplied to this Builder.
		 *
		 * @return A new {@link CustomDialog} instance.
		 */
		@NonNull
		public CustomDialog build() {
			checkConfiguration();

			// The title is centred only when there is no close button to share the header with.
			return new CustomDialog(
					mContext,
					isCancelable,
					isCloseRunDismiss,
					isShowClose,
					!isShowClose,
					mTitle,
					mBody,
					mCloseListener,
					mDismissListener,
					mButtons,
					mDismissActions
			);
		}

		/**
		 * {@link IntDef} with the values that the "button type" in commonDialog construction can take: {@link #ACTION_POSITIVE} and {@link #ACTION_NEGATIVE}.
		 */
		@IntDef ({ACTION_POSITIVE, ACTION_NEGATIVE})
		@Retention (RetentionPolicy.SOURCE)
		@Target ({ElementType.LOCAL_VARIABLE, ElementType.PARAMETER, ElementType.FIELD})
		public @interface ButtonAction {
		}
	}
}
