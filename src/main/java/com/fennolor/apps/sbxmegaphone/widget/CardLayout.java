/*
 * Custom FrameLayout card that polls the app's current megaphone voice effect or voice profile and
 * redraws its icon, texts and infographic dials when that state changes. startAutoRefresh must run
 * first: it binds the child views into the ViewHolder, records the state already shown and arms
 * polling. A Handler message then fires on a timer and compares the stored index or name with the
 * current one. On a change it calls refreshAnimate, which ends old card animations, starts
 * staggered new ones and reschedules. Attach, window and ancestor visibility callbacks keep flags
 * that gate every reschedule, and each send is preceded by removing pending polls, so at most one
 * poll waits at a time.
 */
package com.fennolor.apps.sbxmegaphone.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.sbxmegaphone.AppLog;
import com.fennolor.apps.sbxmegaphone.MegaphoneFxList;
import com.fennolor.apps.sbxmegaphone.MegaphonePresetList;
import com.fennolor.apps.sbxmegaphone.R;
import com.fennolor.apps.sbxmegaphone.Utils;

public class CardLayout extends FrameLayout {

	private static final String TAG = "SbxMegaphone.CardLayout";

	/**
	 * Holds ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE once updateOrientation has run; it is -1
	 * only before that, and the constructor calls it at once.
	 */
	protected int mOrientation = -1;
	
	protected static final int ORIENTATION_PORTRAIT = 1;
	protected static final int ORIENTATION_LANDSCAPE = 2;
	
	/**
	 * Screen size in pixels as last stored by updateOrientation, taken from the configuration's dp
	 * size when available; the screen-percentage methods read these and compute a fresh size when
	 * they are zero or less.
	 */
	public int mScreenWidth;
	public int mScreenHeight;
	
	private final ViewHolder mViewHolder = new ViewHolder();
	
	/**
	 * Gates checked before any poll is scheduled: attached to a window, window visible, every
	 * ancestor visible and polling started, plus this view's own visibility. The parent flag
	 * starts true and is only changed by onVisibilityChanged.
	 */
	boolean mIsAttachedToWindow = false;
	boolean mIsWindowVisible = false;
	boolean mIsParentVisible = true;
	boolean mIsAutoRefreshRunning = false;
	
	private boolean mIsMiniApp = false;
	
	/**
	 * Card type given to startAutoRefresh; it chooses, case-insensitively, which state the poll
	 * reads, and null stops polling on the next tick. mCurrentValue keeps the last profile name
	 * and mCurrentIndex the last effect index, so a redraw happens only when the value read
	 * differs.
	 */
	String mCardType = null;
	String mCurrentValue = null;
	int mCurrentIndex = -1;
	
	/**
	 * mCardAnim1, mCardAnim2 and mCardAnim3 hold the icon, text and description animations while
	 * they run; each end listener resets its field to null, so refreshAnimate's cleanup skips
	 * finished ones.
	 */
	AnimatorSet mCardAnim1 = null;
	AnimatorSet mCardAnim2 = null;
	AnimatorSet mCardAnim3 = null;
	private AnimatorSet mCardAnim4 = null;
	private AnimatorSet mCardAnim5 = null;
	private AnimatorSet mCardAnim6 = null;
	private AnimatorSet mCardAnim7 = null;
	private AnimatorSet mCardAnim8 = null;
	private AnimatorSet mCardAnim9 = null;
	private AnimatorSet mCardAnim10 = null;
	private AnimatorSet mProStudioAnim1 = null;
	
	/**
	 * Handle user interface(UI) refresh.
	 */
	public static final int MSG_POST = 0;
	public static final int MSG_REFRESH = 1;
	public static final int MSG_EXIT_PROSTUDIO = 2;
	public static final int MESSAGE_COUNT = 3;
	/**
	 * Delay in milliseconds between polls: attach and visibility callbacks use half (400),
	 * ordinary polls and startAutoRefresh the full 800, and refreshAnimate twice (1600).
	 */
	public static final int POLL_INTERVAL = 800;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so polling
	 * and all view updates run on that thread. Only MSG_REFRESH is handled; other what values are
	 * ignored.
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REFRESH:
					// A null type ends polling: stopAutoRefresh clears the running flag and the
					// break leaves the switch before the reschedule below.
					if (mCardType == null) {
						stopAutoRefresh();
						break;
					} else if (mCardType.equalsIgnoreCase("card_MegaphoneVoiceEffectCards")) {
						try {
							// check if the status is consistent to currently status.
							final int index = MegaphoneFxList.getCurrentEffect(getContext());
							final int index_old = mCurrentIndex;
							// The stored index is replaced before the lookups below, so if they
							// throw, the same effect will not trigger a redraw again until it
							// changes.
							mCurrentIndex = index;
							if (index != index_old) {
								// The list position comes from a separate lookup; the icon, title,
								// color and description lists are all read at that same position.
								final int currentIndex = MegaphoneFxList.findCurrentIndex(getContext(), 0);
								final int iconId = MegaphoneFxList.smallThumbIdList.get(currentIndex).intValue();
								final String title = MegaphoneFxList.titleList.get(currentIndex);
								final int dialRes = MegaphoneFxList.colorList.get(currentIndex).intValue();
								final String subtitle = MegaphoneFxList.descriptionList.get(currentIndex);
								// The effect card carries no tone settings, so these fixed zeros
								// drive any bound surround and dialog dials to 0 degrees and their
								// labels to "0".
								final String eq = null;
								final int eq_dial = 0;
								final float bass = 0.0f;
								final float treble = 0.0f;
								final float surround = 0.0f;
								final float dialogplus = 0f;
								final float atwm = 0.0f;
								final float atwm_loudness = 0.0f;
								refreshAnimate(iconId,
										getResources().getString(R.string.megaphone_fx),
										title, dialRes, subtitle,
										eq, eq_dial, 
										bass, treble, 
										atwm, surround, atwm_loudness, dialogplus);
								// refreshAnimate schedules the next poll itself.
								break;
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					} else if (mCardType.equalsIgnoreCase("card_MegaphoneVoiceProfileCards")) {
						try {
							// check if the status is consistent to currently status.
							final String name = MegaphonePresetList.getCurrentName(getContext());
							final String name_old = mCurrentValue;
							mCurrentValue = name;
							// A null name never redraws but still overwrites the stored name, so
							// the next non-null name counts as a change. Names are compared
							// ignoring case, so "Robot" after "robot" is no change.
							if (name != null && !name.equalsIgnoreCase(name_old)) {
								final int currentIndex = MegaphonePresetList.findIndex(getContext(), 0);
								final int iconId = MegaphonePresetList.smallThumbIds.get(currentIndex).intValue();
								final String title = MegaphonePresetList.titles.get(currentIndex);
								final int dialRes = MegaphonePresetList.colors.get(currentIndex).intValue();
								final String subtitle = MegaphonePresetList.descriptions.get(currentIndex);
								final String eq = null;
								final int eq_dial = 0;
								final float bass = 0.0f;
								final float treble = 0.0f;
								final float surround = 0.0f;
								final float dialogplus = 0f;
								final float atwm = 0.0f;
								final float atwm_loudness = 0.0f;
								refreshAnimate(iconId, 
										getResources().getString(R.string.megaphone_profile), 
										title, dialRes, subtitle,
										eq, eq_dial, 
										bass, treble, 
										atwm, surround, atwm_loudness, dialogplus);
								// refreshAnimate schedules the next poll itself.
								break;
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
				}
				
				// Reached when nothing changed, the type is unknown or a lookup threw: any pending
				// poll is dropped and the next one is sent only if all gates are open; otherwise a
				// later lifecycle callback restarts it.
				if (mHandler != null) {
					mHandler.removeMessages(MSG_REFRESH);
					if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && getVisibility() == View.VISIBLE) {
						mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL);
					}
				}
				break;
			}
		}
	};
	
	Runnable mExpandRunnable = null;

	public CardLayout(Context context) {
		this(context, null);
	}

	public CardLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateOrientation();
	}
	
	/**
	 * Sets every bound view at once without animation, skipping views that were not found; unlike
	 * refreshAnimate it reschedules the poll at the normal 800 ms.
	 */
	private void refresh(int iconId,
			final String title, 
			final String text, 
			final int dialRes, 
			final String subtitle,
			final String eq, 
			final int eq_dial, 
			final float bass, final float treble, 
			final float atwm, final float surround, final float atwm_loudness,
			final float dialogplus) {
		try {
			if (mViewHolder != null) {
				if (mViewHolder.icon != null) {
					mViewHolder.icon.setImageResource(iconId);
				}
				if (mViewHolder.title != null) {
					mViewHolder.title.setText(title);
				}
				if (mViewHolder.text != null) {
					mViewHolder.text.setText(text);
				}
				if (mViewHolder.description != null) {
					mViewHolder.description.setText(subtitle);
					// A null or empty subtitle hides the description with GONE, so it takes no
					// space in the layout.
					if (subtitle == null || subtitle.isEmpty()) {
						mViewHolder.description.setVisibility(View.GONE);
					} else {
						mViewHolder.description.setVisibility(View.VISIBLE);
					}
				}
				
				if (mViewHolder.eq_dial != null) {
					mViewHolder.eq_dial.setImageResource(eq_dial);
				}
				if (mViewHolder.surround_dial != null) {
					final float range = 360.f;
					final float maxAngle = surround * range / 166.f;
					final float minAngle = 0.f;
					final float angle_percentage = 360.0f / 2.0f;
					float newAngle = maxAngle;
					// Surround is snapped to three dial positions: below 33 gives 0 degrees, below
					// 66 gives 180 and anything else 360; for example 50 turns the dial to 180.
					if (surround < 33) {
						newAngle = minAngle + 0 * angle_percentage;
					} else if (surround < 66) {
						newAngle = minAngle + 1 * angle_percentage;
					} else {
						newAngle = minAngle + 2 * angle_percentage;
					}
					mViewHolder.surround_dial.setDialValue(Utils.round(newAngle), -1, false);
				}
				if (mViewHolder.dialogplus_dial != null) {
					final float range = 360.f;
					final float maxAngle = dialogplus * range / 100.f;
					final float minAngle = 0.f;
					final float angle_percentage = 360.0f / 2.0f;
					float newAngle = maxAngle;
					// Dialog is snapped with its own bounds: below 50 gives 0 degrees, below 100
					// gives 180, and 100 or more gives 360.
					if (dialogplus < 50) {
						newAngle = minAngle + 0 * angle_percentage;
					} else if (dialogplus < 100) {
						newAngle = minAngle + 1 * angle_percentage;
					} else {
						newAngle = minAngle + 2 * angle_percentage;
					}
					mViewHolder.dialogplus_dial.setDialValue(Utils.round(newAngle), -1, false);
				}
				if (mViewHolder.eq_value != null) {
					mViewHolder.eq_value.setText(eq);
				}
				if (mViewHolder.bass_value != null) {
					mViewHolder.bass_value.setText(Utils.toSignedRounded(bass));
				}
				if (mViewHolder.treble_value != null) {
					mViewHolder.treble_value.setText(Utils.toSignedRounded(treble));
				}
				if (mViewHolder.surround_value != null) {
					final String value = String.valueOf(surround);
					// The surround label uses four steps with a cut at 120 that the dial does not
					// have: 100 shows "2" while the dial stands at 360 degrees.
					if (surround < 33) {
						mViewHolder.surround_value.setText("0");
					} else if (surround < 66) {
						mViewHolder.surround_value.setText("1");
					} else if (surround < 120) {
						mViewHolder.surround_value.setText("2");
					} else {
						mViewHolder.surround_value.setText("3");
					}
				}
				if (mViewHolder.dialogplus_value != null) {
					final String value = String.valueOf(dialogplus);
					// The label cuts differ from the dial's: 45 shows "1" here while the dial
					// stays at 0 degrees because 45 is under 50.
					if (dialogplus < 40) {
						mViewHolder.dialogplus_value.setText("0");
					} else if (dialogplus < 80) {
						mViewHolder.dialogplus_value.setText("1");
					} else {
						mViewHolder.dialogplus_value.setText("2");
					}
				}
				if (mViewHolder.text != null) {
					// A TextView set to marquee scrolls only while selected; setting this after
					// the new text keeps long text moving.
					mViewHolder.text.setSelected(true);
				}
				
				try {
					// The expand callback runs after all texts are set, so it sees the final
					// content; its exceptions are caught so they cannot skip the reschedule below.
					if (mExpandRunnable != null) {
						mExpandRunnable.run();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		if (mHandler != null) {
			mHandler.removeMessages(MSG_REFRESH);
			if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && getVisibility() == View.VISIBLE) {
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL);
			}
		}
	}
	
	/**
	 * Animated redraw used by the poll: ends any animations still going, sets the title at once,
	 * fades in icon, text and description after 0, 100 and 300 ms, and sets the infographics
	 * without animation.
	 */
	final void refreshAnimate(final int iconId,
			final String title, 
			final String text, 
			final int dialRes, 
			final String subtitle,
			final String eq, 
			final int eq_dial, 
			final float bass, final float treble, 
			final float atwm, final float surround, final float atwm_loudness,
			final float dialogplus) {
		try {
			// end any running card animations
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (mCardAnim1 != null && mCardAnim1.isStarted()) {
					mCardAnim1.end();
				}
				if (mCardAnim2 != null && mCardAnim2.isStarted()) {
					mCardAnim2.end();
				}
				if (mCardAnim3 != null && mCardAnim3.isStarted()) {
					mCardAnim3.end();
				}
				if (mCardAnim4 != null && mCardAnim4.isStarted()) {
					mCardAnim4.end();
				}
				if (mCardAnim5 != null && mCardAnim5.isStarted()) {
					mCardAnim5.end();
				}
				if (mCardAnim6 != null && mCardAnim6.isStarted()) {
					mCardAnim6.end();
				}
				if (mCardAnim7 != null && mCardAnim7.isStarted()) {
					mCardAnim7.end();
				}
				if (mCardAnim8 != null && mCardAnim8.isStarted()) {
					mCardAnim8.end();
				}
				if (mCardAnim9 != null && mCardAnim9.isStarted()) {
					mCardAnim9.end();
				}
				if (mCardAnim10 != null && mCardAnim10.isStarted()) {
					mCardAnim10.end();
				}
			} else {
				if (mCardAnim1 != null && mCardAnim1.isRunning()) {
					mCardAnim1.end();
				}
				if (mCardAnim2 != null && mCardAnim2.isRunning()) {
					mCardAnim2.end();
				}
				if (mCardAnim3 != null && mCardAnim3.isRunning()) {
					mCardAnim3.end();
				}
				if (mCardAnim4 != null && mCardAnim4.isRunning()) {
					mCardAnim4.end();
				}
				if (mCardAnim5 != null && mCardAnim5.isRunning()) {
					mCardAnim5.end();
				}
				if (mCardAnim6 != null && mCardAnim6.isRunning()) {
					mCardAnim6.end();
				}
				if (mCardAnim7 != null && mCardAnim7.isRunning()) {
					mCardAnim7.end();
				}
				if (mCardAnim8 != null && mCardAnim8.isRunning()) {
					mCardAnim8.end();
				}
				if (mCardAnim9 != null && mCardAnim9.isRunning()) {
					mCardAnim9.end();
				}
				if (mCardAnim10 != null && mCardAnim10.isRunning()) {
					mCardAnim10.end();
				}
			}
			
			final ViewHolder mViewHolderRef = mViewHolder;
			// The title is not animated and changes before the new content fades in.
			if (mViewHolderRef.title != null) {
				mViewHolderRef.title.setText(title);
			}
			if (mViewHolderRef.icon != null) {
				final ImageView icon = mViewHolderRef.icon;
				mCardAnim1 = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.card_slidedown_fadein);
				mCardAnim1.setStartDelay(0);
				mCardAnim1.setTarget(icon);
				mCardAnim1.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						// The new image is set only when the fade begins, with alpha forced to 0,
						// so the old picture stays until its slot animates.
						icon.setVisibility(View.VISIBLE);
						icon.setAlpha(0f);
						if (mViewHolderRef.icon != null) {
							mViewHolderRef.icon.setImageResource(iconId);
						}
					}
					@Override
					public void onAnimationEnd(Animator animation) {
						icon.setVisibility(View.VISIBLE);
						mCardAnim1 = null;
					}
				});
				mCardAnim1.start();
			}
			if (mViewHolderRef.text != null) {
				final TextView textview = mViewHolderRef.text;
				mCardAnim2 = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.card_slideright_fadein);
				mCardAnim2.setStartDelay(100);
				mCardAnim2.setTarget(textview);
				mCardAnim2.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						textview.setVisibility(View.VISIBLE);
						textview.setAlpha(0f);
						if (mViewHolderRef.text != null) {
							mViewHolderRef.text.setText(text);
						}
						if (mViewHolderRef.text != null) {
							mViewHolderRef.text.setSelected(true);
						}
					}
					@Override
					public void onAnimationEnd(Animator animation) {
						textview.setVisibility(View.VISIBLE);
						mCardAnim2 = null;
					}
				});
				mCardAnim2.start();
			}
			if (mViewHolderRef.description != null) {
				final View description = mViewHolderRef.description;
				// With no subtitle the description is hidden without animation and the expand
				// callback runs at once; otherwise it runs when the description animation ends.
				if (subtitle == null || subtitle.isEmpty()) {
					if (mViewHolderRef.description != null) {
						mViewHolderRef.description.setText(subtitle);
					}
					description.setVisibility(View.GONE);
					try {
						if (mExpandRunnable != null) {
							mExpandRunnable.run();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else {
					mCardAnim3 = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.card_slideright_fadein);
					mCardAnim3.setStartDelay(300);
					mCardAnim3.setTarget(description);
					mCardAnim3.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							description.setVisibility(View.VISIBLE);
							description.setAlpha(0f);
							if (mViewHolderRef.description != null) {
								mViewHolderRef.description.setText(subtitle);
							}
						}
						@Override
						public void onAnimationEnd(Animator animation) {
							description.setVisibility(View.VISIBLE);
							mCardAnim3 = null;
							try {
								if (mExpandRunnable != null) {
									mExpandRunnable.run();
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					});
					mCardAnim3.start();
				}
			}
			// The infographic values below follow the same rules as in refresh and are applied at
			// once, not animated.
			if (mViewHolderRef.eq_dial != null) {
				mViewHolderRef.eq_dial.setImageResource(eq_dial);
			}
			if (mViewHolderRef.surround_dial != null) {
				final float range = 360.f;
				final float maxAngle = surround * range / 166.f;
				final float minAngle = 0.f;
				final float angle_percentage = 360.0f / 2.0f;
				float newAngle = maxAngle;
				if (surround < 33) {
					newAngle = minAngle + 0 * angle_percentage;
				} else if (surround < 66) {
					newAngle = minAngle + 1 * angle_percentage;
				} else {
					newAngle = minAngle + 2 * angle_percentage;
				}
				mViewHolderRef.surround_dial.setDialValue(Utils.round(newAngle), -1, false);
			}
			if (mViewHolderRef.dialogplus_dial != null) {
				final float range = 360.f;
				final float maxAngle = dialogplus * range / 100.f;
				final float minAngle = 0.f;
				final float angle_percentage = 360.0f / 2.0f;
				float newAngle = maxAngle;
				if (dialogplus < 50) {
					newAngle = minAngle + 0 * angle_percentage;
				} else if (dialogplus < 100) {
					newAngle = minAngle + 1 * angle_percentage;
				} else {
					newAngle = minAngle + 2 * angle_percentage;
				}
				mViewHolderRef.dialogplus_dial.setDialValue(Utils.round(newAngle), -1, false);
			}
			if (mViewHolderRef.eq_value != null) {
				mViewHolderRef.eq_value.setText(eq);
			}
			if (mViewHolderRef.bass_value != null) {
				mViewHolderRef.bass_value.setText(Utils.toSignedRounded(bass));
			}
			if (mViewHolderRef.treble_value != null) {
				mViewHolderRef.treble_value.setText(Utils.toSignedRounded(treble));
			}
			if (mViewHolderRef.surround_value != null) {
				final String value = String.valueOf(surround);
				if (surround < 33) {
					mViewHolderRef.surround_value.setText("0");
				} else if (surround < 66) {
					mViewHolderRef.surround_value.setText("1");
				} else if (surround < 120) {
					mViewHolderRef.surround_value.setText("2");
				} else {
					mViewHolderRef.surround_value.setText("3");
				}
			}
			if (mViewHolderRef.dialogplus_value != null) {
				final String value = String.valueOf(dialogplus);
				if (dialogplus < 40) {
					mViewHolderRef.dialogplus_value.setText("0");
				} else if (dialogplus < 80) {
					mViewHolderRef.dialogplus_value.setText("1");
				} else {
					mViewHolderRef.dialogplus_value.setText("2");
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The next poll waits twice the normal interval, 1600 ms, and is skipped unless every gate
		// is open.
		if (mHandler != null) {
			mHandler.removeMessages(MSG_REFRESH);
			if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && getVisibility() == View.VISIBLE) {
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL * 2);
			}
		}
	}

	/**
	 * Returns the horizontal translation in dips, pixels divided by density: 300 px at density 2.0
	 * gives 150.
	 */
	public float getDipX() {
		float density = getResources().getDisplayMetrics().density;
		return getTranslationX() / density;
	}

	public float getDipY() {
		float density = getResources().getDisplayMetrics().density;
		return getTranslationY() / density;
	}

	/**
	 * Returns the translation as a fraction of the view's width: 320 px on a 1280 px wide view
	 * gives 0.25. Before layout, when the width is 0, 1280 is used.
	 */
	public float getPercentageX() {
		int mCurrentWidth = getWidth();
		if (mCurrentWidth <= 0) {
			mCurrentWidth = 1280;
		}
		return getTranslationX() / mCurrentWidth;
	}

	/**
	 * Vertical counterpart of getPercentageX, with 720 used as the height before layout.
	 */
	public float getPercentageY() {
		int mCurrentHeight = getHeight();
		if (mCurrentHeight <= 0) {
			mCurrentHeight = 720;
		}
		return getTranslationY() / mCurrentHeight;
	}

	/**
	 * Returns the screen height in pixels from the display metrics, replaced on API 13 and later
	 * by the configuration's height in dp times the density, rounded by adding 0.5 before
	 * truncating; 360 dp at density 3.0 gives 1080.
	 */
	public int getScreenHeight() {
		Configuration config = getResources().getConfiguration();
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		int rawW = metrics.widthPixels;
		int rawH = metrics.heightPixels;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
				rawW = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, metrics) + 0.5f);
				rawH = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, metrics) + 0.5f);
			}
		}
		return rawH;
	}

	/**
	 * Uses the size cached by updateOrientation and computes it only when that is zero or less;
	 * the result is a fraction of the screen width.
	 */
	public float getScreenPercentageX() {
		int mCurrentWidth = mScreenWidth;
		if (mCurrentWidth <= 0) {
			mCurrentWidth = getScreenWidth();
		}
		return getTranslationX() / mCurrentWidth;
	}

	public float getScreenPercentageY() {
		int mCurrentHeight = mScreenHeight;
		if (mCurrentHeight <= 0) {
			mCurrentHeight = getScreenHeight();
		}
		return getTranslationY() / mCurrentHeight;
	}

	public int getScreenWidth() {
		Configuration config = getResources().getConfiguration();
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		int rawW = metrics.widthPixels;
		int rawH = metrics.heightPixels;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
				rawW = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, metrics) + 0.5f);
				rawH = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, metrics) + 0.5f);
			}
		}
		return rawW;
	}

	/**
	 * Attaching opens one gate; the first poll after it comes sooner, at 400 ms, if the other
	 * gates are open too.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mIsAttachedToWindow = true;
		if (mHandler != null) {
			mHandler.removeMessages(MSG_REFRESH);
			if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && getVisibility() == View.VISIBLE) {
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL / 2);
			}
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		AppLog.logInfo(TAG, "[onConfigurationChanged]");
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }

	/**
	 * Detaching drops any pending poll, so the handler does not update a detached view; polling
	 * resumes on the next attach.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mIsAttachedToWindow = false;
		if (mHandler != null) {
			mHandler.removeMessages(MSG_REFRESH);
		}
	}

	/**
	 * Called when this view or an ancestor changes visibility. A VISIBLE report is checked by
	 * walking up the parent chain: the first ancestor that is not VISIBLE turns it into INVISIBLE,
	 * and the walk stops at the first parent that is not a View.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE) {
			try {
				View mView = this;
				int count = 0;
				while (true) {
					if (mView != null) {
						if (mView.getParent() instanceof View) {
							mView = (View) mView.getParent();
							count ++;
							if (mView != null) {
								if (mView.getVisibility() == View.VISIBLE) {
									;
								} else {
									visibility = View.INVISIBLE;
									AppLog.logDebug(TAG, "[onVisibilityChanged] parent "+count+" is not visible.");
									break;
								}
							} else {
								break;
							}
						} else {
							break;
						}
					} else {
						break;
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		// The result only sets the parent gate; the schedule check still reads this view's own
		// visibility, so polling resumes at 400 ms once everything is visible.
		if (visibility == View.VISIBLE) {
			mIsParentVisible = true;
			if (mHandler != null) {
				mHandler.removeMessages(MSG_REFRESH);
				if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && getVisibility() == View.VISIBLE) {
					mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL / 2);
				}
			}
		} else {
			mIsParentVisible = false;
			if (mHandler != null) {
				mHandler.removeMessages(MSG_REFRESH);
			}
		}
	}

	/**
	 * Window visibility is a separate gate: hiding the window cancels the pending poll and showing
	 * it schedules one at 400 ms.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			mIsWindowVisible = true;
			if (mHandler != null) {
				mHandler.removeMessages(MSG_REFRESH);
				if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && getVisibility() == View.VISIBLE) {
					mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL / 2);
				}
			}
		} else {
			mIsWindowVisible = false;
			if (mHandler != null) {
				mHandler.removeMessages(MSG_REFRESH);
			}
		}
	}

	/**
	 * Sets the translation from dips: 150 at density 2.0 moves 300 px.
	 */
	public void setDipX(float value) {
		float density = getResources().getDisplayMetrics().density;
		setTranslationX(value * density);
	}

	public void setDipY(float value) {
		float density = getResources().getDisplayMetrics().density;
		setTranslationY(value * density);
	}
	
	/**
	 * refresh and refreshAnimate call this runnable after the description changes; null turns it
	 * off.
	 */
	public void setExpandRunnable(Runnable runnable) {
		mExpandRunnable = runnable;
	}

	/**
	 * Takes a percentage, not a fraction: 25 on a 1280 px wide view sets a translation of 320 px.
	 * An unmeasured view is treated as 1280 wide.
	 */
	public void setPercentageX(float percentage) {
		int mCurrentWidth = getWidth();
		if (mCurrentWidth <= 0) {
			mCurrentWidth = 1280;
		}
		setTranslationX(mCurrentWidth * percentage / 100.f);
	}

	/**
	 * Vertical counterpart: 50 on a 720 px high view moves 360 px, and 720 is assumed before
	 * layout.
	 */
	public void setPercentageY(float percentage) {
		int mCurrentHeight = getHeight();
		if (mCurrentHeight <= 0) {
			mCurrentHeight = 720;
		}
		setTranslationY(mCurrentHeight * percentage / 100.f);
	}
	
	/**
	 * Like setPercentageX but measured against the cached screen width, computed again only when
	 * the cache is zero or less.
	 */
	public void setScreenPercentageX(float percentage) {
		int mCurrentWidth = mScreenWidth;
		if (mCurrentWidth <= 0) {
			mCurrentWidth = getScreenWidth();
		}
		setTranslationX(mCurrentWidth * percentage / 100.f);
	}

	public void setScreenPercentageY(float percentage) {
		int mCurrentHeight = mScreenHeight;
		if (mCurrentHeight <= 0) {
			mCurrentHeight = getScreenHeight();
		}
		setTranslationY(mCurrentHeight * percentage / 100.f);
	}
	
	/**
	 * Binds the card views and starts polling the current state for the given card type.
	 * 
	 * @param type card type
	 * @param name current value shown on the card
	 * @param index current index shown on the card
	 * @param isMiniApp
	 */
	public void startAutoRefresh(String type, String name, int index, boolean isMiniApp) {
		// Views are looked up by id among this layout's children on each call, so it must run
		// after they are inflated; an id not found leaves a null field that every update skips.
		// The given name and index become the baseline, so the first poll redraws only if the
		// state has already moved on.
		AppLog.logInfo(TAG, "[startAutoRefresh]");
		mCardType = type;
		mCurrentValue = name;
		mCurrentIndex = index;
		mViewHolder.icon = (ImageView) findViewById(R.id.item_icon);
		mViewHolder.title = (TextView) findViewById(R.id.item_title);
		mViewHolder.text = (TextView) findViewById(R.id.item_text);
		mViewHolder.description = (TextView) findViewById(R.id.item_description);
		mViewHolder.eq_frame = (View) findViewById(R.id.infographic_eq_frame);
		mViewHolder.bass_frame = (View) findViewById(R.id.infographic_bass_frame);
		mViewHolder.treble_frame = (View) findViewById(R.id.infographic_treble_frame);
		mViewHolder.surround_frame = (View) findViewById(R.id.infographic_surround_frame);
		mViewHolder.dialogplus_frame = (View) findViewById(R.id.infographic_dialogplus_frame);
		mViewHolder.eq_dial = (ImageView) findViewById(R.id.infographic_eq_dial);
		mViewHolder.bass_dial = (DialIndicatorView) findViewById(R.id.infographic_bass_dial);
		mViewHolder.treble_dial = (DialIndicatorView) findViewById(R.id.infographic_treble_dial);
		mViewHolder.surround_dial = (DialIndicatorView) findViewById(R.id.infographic_surround_dial);
		mViewHolder.dialogplus_dial = (DialIndicatorView) findViewById(R.id.infographic_dialogplus_dial);
		mViewHolder.eq_value = (TextView) findViewById(R.id.infographic_eq_value);
		mViewHolder.bass_value = (TextView) findViewById(R.id.infographic_bass_value);
		mViewHolder.treble_value = (TextView) findViewById(R.id.infographic_treble_value);
		mViewHolder.surround_value = (TextView) findViewById(R.id.infographic_surround_value);
		mViewHolder.dialogplus_value = (TextView) findViewById(R.id.infographic_dialogplus_value);
		mViewHolder.expandbutton = (ImageButton) findViewById(R.id.item_expand);
		// The first poll comes after 800 ms only if all gates are open; otherwise the next attach
		// or visibility callback schedules it.
		mIsAutoRefreshRunning = true;
		mIsMiniApp = isMiniApp;
		if (mHandler != null) {
			mHandler.removeMessages(MSG_REFRESH);
			if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && getVisibility() == View.VISIBLE) {
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL);
			}
		}
	}
	
	/**
	 * Clearing the flag stops every later callback from scheduling again until startAutoRefresh
	 * runs; the card keeps what it last showed.
	 */
	public void stopAutoRefresh() {
		AppLog.logInfo(TAG, "[stopAutoRefresh]");
		mIsAutoRefreshRunning = false;
		if (mHandler != null) {
			mHandler.removeMessages(MSG_REFRESH);
		}
	}
	
	/**
	 * Runs from the constructor and on each configuration change. Both branches cache the metrics
	 * size; on API 13 and later the configuration's dp size then replaces it, so 640x360 dp at
	 * density 2.0 gives 1280x720.
	 */
	protected void updateOrientation() {
		Configuration config = getResources().getConfiguration();
		if (mOrientation == config.orientation) {
			AppLog.logDebug(TAG, "[updateOrientation] unchanged.");
		}
		
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		int rawW = dm.widthPixels;
		int rawH = dm.heightPixels;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			AppLog.logInfo(TAG, "[updateOrientation] LANDSCAPE.");
			mOrientation = ORIENTATION_LANDSCAPE;
			mScreenWidth = rawW;
			mScreenHeight = rawH;
		} else {
			AppLog.logInfo(TAG, "[updateOrientation] PORTRAIT.");
			mOrientation = ORIENTATION_PORTRAIT;
			mScreenWidth = rawW;
			mScreenHeight = rawH;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
				rawW = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, dm) + 0.5f);
				rawH = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, dm) + 0.5f);
				mScreenWidth = rawW;
				mScreenHeight = rawH;
				AppLog.logDebug(TAG, "[updateOrientation] sw"+config.smallestScreenWidthDp+" "+config.screenWidthDp+"x"+config.screenHeightDp);
			}
		}
	}

	/**
	 * Caches the card's child views; every field stays null until startAutoRefresh looks them up,
	 * and any that a layout lacks stay null.
	 */
	class ViewHolder {
		
		TextView title;
		
		ImageView icon;
		
		TextView text;

		TextView description;

		View eq_frame;
		
		View bass_frame;
		
		View treble_frame;
		
		View surround_frame;
		
		View dialogplus_frame;
		
		ImageView eq_dial;
		
		DialIndicatorView bass_dial;
		
		DialIndicatorView treble_dial;
		
		DialIndicatorView surround_dial;

		DialIndicatorView dialogplus_dial;

		TextView eq_value;

		TextView bass_value;
		
		TextView treble_value;
		
		TextView surround_value;

		TextView dialogplus_value;
		
		ImageButton expandbutton;
		
		ViewHolder() {
			title = null;
			icon = null;
			text = null;
			description = null;
			eq_frame = null;
			bass_frame = null;
			treble_frame = null;
			surround_frame = null;
			dialogplus_frame = null;
			eq_dial = null;
			bass_dial = null;
			treble_dial = null;
			surround_dial = null;
			dialogplus_dial = null;
			eq_value = null;
			bass_value = null;
			treble_value = null;
			surround_value = null;
			dialogplus_value = null;
			expandbutton = null;
		}

	}
}
