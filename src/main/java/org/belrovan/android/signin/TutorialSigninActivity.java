/*
 * Plays a scripted sign-in tutorial that moves hand icons to each text field, types placeholder
 * characters into the fields, shows a tip dialog, points at the next button and ends with a dialog
 * that either opens RegistrationActivity or restarts this activity. On Lollipop and later the run
 * starts when a card elevation animation ends; on older releases it starts from a 200 ms post and
 * uses different timings and dash-grouped text. Each step is started from the previous step's
 * animator end listener, Handler runnable or CountDownTimer onFinish, so the order is fixed by
 * this chain of callbacks. Every animator goes through track, every delayed step goes through
 * tutorialHandler and the running timer is kept in typingTimer, so onDestroy can stop the whole
 * chain from those three places.
 */
package org.belrovan.android.signin;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.belrovan.android.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialSigninActivity extends FragmentActivity {
	
	private EditText edit1,edit2;
	private Button next,skip;
	private TextInputLayout txt_lay1,txt_lay2;
	private RelativeLayout base_lay,card_lay,inner_lay;
	private ValueAnimator elevationAnimator,alphaAnimator;
    private ImageView touch1,touch2,touch3;
    private TextView tutorial_title;
    /**
     * All delayed tutorial steps are posted here, so onDestroy can drop every pending one with one
     * call.
     */
    private final Handler tutorialHandler = new Handler();
    /**
     * Holds every animator created through track, including ones that already ended, so onDestroy
     * can cancel any still running.
     */
    private final List<Animator> animators = new ArrayList<>();
    /**
     * Only the latest timer is kept; each new timer is created inside the previous timer's chain
     * after that timer has finished, so this field always holds the one that may still be ticking.
     */
    private CountDownTimer typingTimer;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_signin);
		
	     card_lay= (RelativeLayout)findViewById(R.id.card_lay);
		 inner_lay = (RelativeLayout)findViewById(R.id.inner_lay);
		 base_lay= (RelativeLayout)findViewById(R.id.base_lay);
		 
		 touch1=(ImageView)findViewById(R.id.touch1);
		 touch2=(ImageView)findViewById(R.id.touch2);
		 touch3=(ImageView)findViewById(R.id.touch3);
		 
		 edit1=(EditText)findViewById(R.id.tutorial1_edit);
		 edit2=(EditText)findViewById(R.id.tutorial2_edit);
		 txt_lay1=(TextInputLayout)findViewById(R.id.tutorial1_txt_lay);
		 txt_lay2=(TextInputLayout)findViewById(R.id.tutorial2_txt_lay);
		 next=(Button)findViewById(R.id.next_signin_btn);
		 skip=(Button)findViewById(R.id.skip_btn);
		 tutorial_title=(TextView)findViewById(R.id.tutorial_title);
		 
		 // The same asset font is loaded again for each view, so the title, both input layouts and
		 // both buttons share one typeface.
		 tutorial_title.setTypeface(Typeface.createFromAsset(getAssets(),"font/Bariol.ttf"));
         txt_lay1.setTypeface(Typeface.createFromAsset(getAssets(),"font/Bariol.ttf"));
         txt_lay2.setTypeface(Typeface.createFromAsset(getAssets(),"font/Bariol.ttf"));
         next.setTypeface(Typeface.createFromAsset(getAssets(),"font/Bariol.ttf"));
         skip.setTypeface(Typeface.createFromAsset(getAssets(),"font/Bariol.ttf"));

		 // Skip opens RegistrationActivity without calling finish, unlike the completion dialog's
		 // buttons, so this activity stays on the back stack behind it.
		 skip.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
				 startActivity(intent);
			 }
		 });

		// getElevation and setElevation need API 21, so only this branch animates the card; the
		// else branch runs the same tutorial without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Raises elevation from its current value to 100 over 2000 ms; both card layouts get
			// the same value on every frame.
			elevationAnimator = track(ValueAnimator.ofFloat(card_lay.getElevation(), 100f));
			elevationAnimator.setDuration(2000);
			elevationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						card_lay.setElevation((Float) animation.getAnimatedValue());
						inner_lay.setElevation((Float) animation.getAnimatedValue());
					}
				}
			});

			// Fades base_lay from its current alpha to fully opaque over the same 2000 ms; only
			// the elevation animator's end listener continues the tutorial, so this fade only runs
			// alongside it.
			alphaAnimator = track(ValueAnimator.ofFloat(base_lay.getAlpha(), 1f));
			alphaAnimator.setDuration(2000);
			alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					base_lay.setAlpha((Float) animation.getAnimatedValue());
				}
			});

			elevationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			elevationAnimator.addListener(new ValueAnimator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {


					 // here the animation for first finger-touch-animation
					int[] location1=new int[2];
					touch1.getLocationOnScreen(location1);
					final int y1=location1[1];
					
					edit1.getLocationOnScreen(location1);
					final int eyl=location1[1];
					
					touch1.setVisibility(View.VISIBLE);
					
					// Moves the icon up by the vertical gap minus 20 px, so it stops 20 px below
					// the field's top. Example: icon at y=900 and field at y=500 give
					// -(900-500-20) = -380.
					ObjectAnimator translation1=track(ObjectAnimator.ofFloat(touch1, "translationY",0,-(y1-eyl-20)));
					translation1.setDuration(800);
					translation1.setInterpolator(new AccelerateDecelerateInterpolator());
					translation1.addListener(new ValueAnimator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							// getDrawable(int, Theme) needs API 21; swapping to the pressed icon
							// and back 100 ms later makes the hand look like it taps.
							if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP)
							touch1.setImageDrawable(getResources().getDrawable(R.drawable.ic_touch_app_white_24dp,getTheme()));

							Handler handler=tutorialHandler;
					    	handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP)
									touch1.setImageDrawable(getResources().getDrawable(R.drawable.ic_not_touch,getTheme()));

								}
							}, 100);
							// 200 ms after the move ends, the icon fades out over 1000 ms while
							// the first field is filled at the same time.
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									ValueAnimator fadeAnimator1= track(ValueAnimator.ofFloat(1f,0f));
									fadeAnimator1.setDuration(1000);
									fadeAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
										
										@Override
										public void onAnimationUpdate(ValueAnimator animation) {
											touch1.setAlpha((Float)animation.getAnimatedValue());
										}
									});
									fadeAnimator1.start();
									// Appends one X about every 200 ms for 2 s; its onFinish
									// starts the second hand, so the second field's step never
									// starts before this typing ends.
									typingTimer=new CountDownTimer(2000,200) {
										
										@Override
										public void onTick(long millisUntilFinished) {
											
											edit1.append("X");
																					
										}
										
										@Override
										public void onFinish() {
											// here animation for 2nd finger-touch animation
											int[] location1=new int[2];
											// Same measuring as for the first field: the icon's y
											// is read before the array is overwritten with edit2's
											// y, and the icon stops 20 px below that field's top.
											touch2.getLocationOnScreen(location1);
											final int y1=location1[1];
											
											edit2.getLocationOnScreen(location1);
											final int eyl=location1[1];
											
											touch2.setVisibility(View.VISIBLE);
											
											ObjectAnimator translation1=track(ObjectAnimator.ofFloat(touch2, "translationY",0,-(y1-eyl-20)));
											translation1.setDuration(800);
											translation1.setInterpolator(new AccelerateDecelerateInterpolator());
											translation1.addListener(new ValueAnimator.AnimatorListener() {
												
												@Override
												public void onAnimationStart(Animator animation) {
													
												}
												
												@Override
												public void onAnimationRepeat(Animator animation) {
													
												}
												
												@Override
												public void onAnimationEnd(Animator animation) {
													// Pressed drawable is set but not reset here; the
													// icon fades out later instead.
													if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP)
														touch2.setImageDrawable(getResources().getDrawable(R.drawable.ic_touch_app_white_24dp,getTheme()));

													Handler handler=tutorialHandler;
											    	// One second after the tap, a non-cancelable tip
											    	// dialog appears; it is closed by code 4000 ms
											    	// later, not by the user.
											    	handler.postDelayed(new Runnable() {
														
														@Override
														public void run() {
															//--show alertdialog for instruction
															
																AlertDialog.Builder builder=new AlertDialog.Builder(TutorialSigninActivity.this,R.style.internet_dialog);
																builder.setTitle(getString(R.string.tips_txt));
																builder.setMessage(getString(R.string.hold_down));
																builder.setCancelable(false);
																AlertDialog dialog=builder.create();
																// Any exception from show is swallowed so the
																// runnable still posts the next step below.
																try {
																	dialog.show();
																} catch (Exception e) {
																}
																
															
														//afterall the instructions received animate the second finger touch ripple
															handler.postDelayed(new Runnable() {
																
																@Override
																public void run() {
																	// Fades the second hand out over 1000 ms; only when
																	// this fade ends does the second field start
																	// filling.
																	ValueAnimator fadeAnimator1= track(ValueAnimator.ofFloat(1f,0f));
																	fadeAnimator1.setDuration(1000);
																	fadeAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
																		
																		@Override
																		public void onAnimationUpdate(ValueAnimator animation) {
																		
																			touch2.setAlpha((Float)animation.getAnimatedValue());
																		}
																	});
																	fadeAnimator1.addListener(new ValueAnimator.AnimatorListener() {
																		
																		@Override
																		public void onAnimationStart(Animator animation) {
																			
																		}
																		
																		@Override
																		public void onAnimationRepeat(Animator animation) {
																			
																		}
																		
																		@Override
																		public void onAnimationEnd(Animator animation) {
																			// Second typing run: one X about every 200 ms for 2
																			// s, then the next button step.
																			typingTimer=new CountDownTimer(2000,200)
																			{

																				@Override
																				public void onTick(long millisUntilFinished) {
																					
																					edit2.append("X");
																					
																				}

																				@Override
																				public void onFinish() {
																				
																				// Restores the next button to full opacity and
																				// applies the button background and text color.
																				next.setAlpha(1f);
																				next.setBackgroundResource(R.drawable.login_buttonstyle);

																				next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
																				
																				//here nxt button animation
																				int[] location1=new int[2];
																				// Measures touch3 and the next button the same way
																				// as the fields, but the offset is not negated.
																				// Example: icon at y=1200 and button at y=1000 give
																				// 1200-1000-20 = 180.
																				touch3.getLocationOnScreen(location1);
																				final int y1=location1[1];
																				
																				next.getLocationOnScreen(location1);
																				final int ny1=location1[1];
																				
																				touch3.setVisibility(View.VISIBLE);
																				
																				ObjectAnimator tr=track(ObjectAnimator.ofFloat(touch3, "translationY",0,y1-ny1-20));
																				tr.setDuration(800);
																				// Two repeats with REVERSE play forward, back,
																				// forward: three runs of 800 ms, about 2400 ms, and
																				// the icon ends at the offset.
																				tr.setRepeatCount(2);
																				tr.setRepeatMode(ValueAnimator.REVERSE);
																				tr.setInterpolator(new AccelerateDecelerateInterpolator());
																				tr.addListener(new ValueAnimator.AnimatorListener() {
																					
																					@Override
																					public void onAnimationStart(Animator animation) {
																						
																					}
																					
																					@Override
																					public void onAnimationRepeat(Animator animation) {
																						
																					}

																					@Override
																					public void onAnimationEnd(Animator animation) {

																						// Completion dialog; non-cancelable, so back or an
																						// outside tap cannot dismiss it and one of the two
																						// buttons must be chosen.
																						AlertDialog.Builder builder1=new AlertDialog.Builder(TutorialSigninActivity.this,R.style.internet_dialog);
																						builder1.setTitle(getString(R.string.tutorial_done));
																						builder1.setMessage(getString(R.string.tutorial_completed_message));
																						// Start opens RegistrationActivity and finishes this
																						// activity, so back from there does not return to
																						// the tutorial.
																						builder1.setPositiveButton(getString(R.string.start_txt), new DialogInterface.OnClickListener() {
																							
																							@Override
																							public void onClick(DialogInterface dialog, int which) {
																								Intent intent=new Intent(getApplicationContext(),RegistrationActivity.class);
																								startActivity(intent);
																								finish();
																							}
																						});
																						// Repeat opens a new TutorialSigninActivity and
																						// finishes this one, so repeats do not pile up
																						// on the back stack.
																						builder1.setNegativeButton(getString(R.string.repeat_txt), new DialogInterface.OnClickListener() {
																							
																							@Override
																							public void onClick(DialogInterface dialogInterface, int which) {
																								Intent intent=new Intent(getApplicationContext(),TutorialSigninActivity.class);
																								startActivity(intent);
																								finish();
																								
																							}
																						});
																						builder1.setCancelable(false);
																						AlertDialog dialog1=builder1.create();
																						try {
																							dialog1.show();
																						} catch (Exception e) {

																						}
																					}

																					@Override
																					public void onAnimationCancel(Animator animation) {

																					}

																				});
																				tr.start();

																				}
																			}.start();
																		}
																	
																		@Override
																		public void onAnimationCancel(Animator animation) {
																			
																		}
																	});
																	// The fade starts and the tip dialog closes in the
																	// same runnable, 4000 ms after the dialog was shown.
																	fadeAnimator1.start();
																	try {
																		dialog.cancel();
																	} catch (Exception e) {
																	}
																}
															}, 4000);
															
													    	}
													    }, 1000);
														
												}
												
												@Override
												public void onAnimationCancel(Animator animation) {
													
												}
											});
											translation1.start();
											
										}
									}.start();
								}
							}, 200);
					    	
						
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
							
						}
					});
					translation1.start();
				
			}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
		elevationAnimator.start();
		alphaAnimator.start();

		}
		else {
			// Without the elevation animation there is no end listener to start the chain, so the
			// first step runs from a 200 ms post; base_lay is not faded in on this branch.
			Handler handler = tutorialHandler;
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					// setTextSize(float) takes scaled pixels, so the first field is set to 13 sp
					// before text is typed into it.
					edit1.setTextSize(13);

					// here the animation for first finger-touch-animation
					int[] location1 = new int[2];
					touch1.getLocationOnScreen(location1);
					final int y1 = location1[1];

					edit1.getLocationOnScreen(location1);
					final int eyl = location1[1];

					touch1.setVisibility(View.VISIBLE);

					// Same offset rule as the Lollipop branch: the hand stops 20 px below the top
					// of the first field.
					ObjectAnimator translation1 = track(ObjectAnimator.ofFloat(touch1, "translationY", 0, -(y1 - eyl - 20)));
					translation1.setDuration(800);
					translation1.setInterpolator(new AccelerateDecelerateInterpolator());
					translation1.addListener(new ValueAnimator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// setImageResource needs no theme argument, so the pressed and
							// released icons are swapped here without a version check.
							touch1.setImageResource(R.drawable.ic_touch_app_white_24dp);

							Handler handler = tutorialHandler;
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {

									touch1.setImageResource(R.drawable.ic_not_touch);

								}
							}, 100);
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									ValueAnimator fadeAnimator1 = track(ValueAnimator.ofFloat(1f, 0f));
									fadeAnimator1.setDuration(1000);
									fadeAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

										@Override
										public void onAnimationUpdate(ValueAnimator animation) {
											touch1.setAlpha((Float) animation.getAnimatedValue());
										}
									});
									fadeAnimator1.start();
									// Runs for 3800 ms at 200 ms per tick instead of 2000 ms, to
									// fill a longer grouped value.
									typingTimer = new CountDownTimer(3800, 200) {

										@Override
										public void onTick(long millisUntilFinished) {

											// A dash is appended when the field already holds 4, 9
											// or 14 characters, otherwise an X. Starting from
											// empty: XXXX (length 4) gets a dash, five more
											// appends reach length 9 and get a dash, and so on;
											// about 19 ticks give XXXX-XXXX-XXXX-XXXX.
											if (edit1.length() == 4 || edit1.length() == 9 || edit1.length() == 14)
												edit1.append("-");
											else
												edit1.append("X");

										}

										@Override
										public void onFinish() {

											// here animation for 2nd finger-touch animation
											int[] location1 = new int[2];
											// Second hand measured and moved exactly as in the
											// Lollipop branch, stopping 20 px below the second
											// field's top.
											touch2.getLocationOnScreen(location1);
											final int y1 = location1[1];

											edit2.getLocationOnScreen(location1);
											final int eyl = location1[1];

											touch2.setVisibility(View.VISIBLE);

											ObjectAnimator translation1 = track(ObjectAnimator.ofFloat(touch2, "translationY", 0, -(y1 - eyl - 20)));
											translation1.setDuration(800);
											translation1.setInterpolator(new AccelerateDecelerateInterpolator());
											translation1.addListener(new ValueAnimator.AnimatorListener() {

												@Override
												public void onAnimationStart(Animator animation) {

												}

												@Override
												public void onAnimationRepeat(Animator animation) {

												}

												@Override
												public void onAnimationEnd(Animator animation) {

													touch2.setImageResource(R.drawable.ic_touch_app_white_24dp);

													Handler handler = tutorialHandler;
													// One second after the tap the tip dialog is shown,
													// and its message view gets the asset font, looked
													// up through the dialog window after show.
													handler.postDelayed(new Runnable() {

														@Override
														public void run() {
															//--show alertdialog for instruction

															AlertDialog.Builder builder = new AlertDialog.Builder(TutorialSigninActivity.this, R.style.internet_dialog);
															builder.setTitle(getString(R.string.tips_txt));
															builder.setMessage(getString(R.string.hold_down));
															builder.setCancelable(false);
															AlertDialog dialog = builder.create();
															try {
																dialog.show();
															} catch (Exception e) {
															}
															((TextView) dialog.getWindow().findViewById(android.R.id.message)).setTypeface(Typeface.createFromAsset(getAssets(), "font/Bariol.ttf"));

															//afterall the instructions received animate the second finger touch ripple
															handler.postDelayed(new Runnable() {

																@Override
																public void run() {
																	// Posted 6000 ms after the tip dialog is shown, 2 s
																	// longer than on the Lollipop branch; the fade and
																	// the dialog close start together here.
																	ValueAnimator fadeAnimator1 = track(ValueAnimator.ofFloat(1f, 0f));
																	fadeAnimator1.setDuration(1000);
																	fadeAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

																		@Override
																		public void onAnimationUpdate(ValueAnimator animation) {

																			touch2.setAlpha((Float) animation.getAnimatedValue());
																		}
																	});
																	fadeAnimator1.addListener(new ValueAnimator.AnimatorListener() {

																		@Override
																		public void onAnimationStart(Animator animation) {

																		}

																		@Override
																		public void onAnimationRepeat(Animator animation) {

																		}

																		@Override
																		public void onAnimationEnd(Animator animation) {
																			// Shorter second typing run: 800 ms at 200 ms per
																			// tick, so only a few X characters are appended
																			// before the next button step.
																			typingTimer = new CountDownTimer(800, 200) {

																				@Override
																				public void onTick(long millisUntilFinished) {

																					edit2.append("X");

																				}

																				@Override
																				public void onFinish() {

																					// Same next button restyling as in the Lollipop
																					// branch before the hand points at it.
																					next.setAlpha(1f);
																					next.setBackgroundResource(R.drawable.login_buttonstyle);

																					next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

																					//here nxt button animation
																					int[] location1 = new int[2];
																					touch3.getLocationOnScreen(location1);
																					final int y1 = location1[1];

																					next.getLocationOnScreen(location1);
																					final int ny1 = location1[1];

																					touch3.setVisibility(View.VISIBLE);

																					ObjectAnimator tr = track(ObjectAnimator.ofFloat(touch3, "translationY", 0, y1 - ny1 - 20));
																					tr.setDuration(800);
																					// Three repeats with REVERSE give four 800 ms runs,
																					// about 3200 ms, and the icon ends back at its start
																					// because the last run goes in reverse.
																					tr.setRepeatCount(3);
																					tr.setRepeatMode(ValueAnimator.REVERSE);
																					tr.setInterpolator(new AccelerateDecelerateInterpolator());
																					tr.addListener(new ValueAnimator.AnimatorListener() {

																						@Override
																						public void onAnimationStart(Animator animation) {

																						}

																						@Override
																						public void onAnimationRepeat(Animator animation) {

																						}

																						@Override
																						public void onAnimationEnd(Animator animation) {

																							// Same completion dialog as the Lollipop branch:
																							// start opens RegistrationActivity, repeat restarts
																							// the tutorial, and both finish this activity.
																							AlertDialog.Builder builder1 = new AlertDialog.Builder(TutorialSigninActivity.this, R.style.internet_dialog);
																							builder1.setTitle(getString(R.string.tutorial_done));
																							builder1.setMessage(getString(R.string.tutorial_completed_message));
																							builder1.setPositiveButton(getString(R.string.start_txt), new DialogInterface.OnClickListener() {

																								@Override
																								public void onClick(DialogInterface dialog, int which) {
																									Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
																									startActivity(intent);
																									finish();
																								}
																							});
																							builder1.setNegativeButton(getString(R.string.repeat_txt), new DialogInterface.OnClickListener() {

																								@Override
																								public void onClick(DialogInterface dialogInterface, int which) {
																									Intent intent = new Intent(getApplicationContext(), TutorialSigninActivity.class);
																									startActivity(intent);
																									finish();

																								}
																							});
																							builder1.setCancelable(false);
																							// After show, the message view gets the asset font
																							// the same way as the tip dialog.
																							AlertDialog dialog1 = builder1.create();

																							try {
																								dialog1.show();
																							} catch (Exception e) {
																							}

																							((TextView) dialog1.getWindow().findViewById(android.R.id.message)).setTypeface(Typeface.createFromAsset(getAssets(), "font/Bariol.ttf"));

																						}

																						@Override
																						public void onAnimationCancel(Animator animation) {

																						}

																					});
																					tr.start();

																				}
																			}.start();
																		}

																		@Override
																		public void onAnimationCancel(Animator animation) {

																		}
																	});
																	fadeAnimator1.start();

																		// Closes the tip dialog that was shown 6000 ms
																		// earlier in the outer runnable.
																		dialog.cancel();

																}
															}, 6000);

														}
													}, 1000);

												}

												@Override
												public void onAnimationCancel(Animator animation) {

												}
											});
											translation1.start();

										}
									}.start();
								}
							}, 200);

						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}
					});
					translation1.start();

				}
			}, 200);


		}



	}
	 
     /**
      * Stops the tutorial chain so no step runs on a destroyed activity: pending runnables, the
      * current timer and every tracked animator.
      */
     @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A null token removes every runnable and message still queued on this handler, including
    	// steps that would show dialogs.
    	tutorialHandler.removeCallbacksAndMessages(null);
    	// Cancelling the timer prevents any further onTick append and the onFinish that would
    	// start the next hand.
    	if (typingTimer != null)
    		typingTimer.cancel();
    	// cancel on a running animator calls onAnimationCancel and then onAnimationEnd; listeners
    	// are removed first so no end listener starts the next step while cancelling.
    	for (Animator animator : animators) {
    		animator.removeAllListeners();
    		animator.cancel();
    	}
    

    }

    /**
     * Registers the animator in animators and returns the same instance with its own type, so
     * calls can be wrapped inline as in track(ObjectAnimator.ofFloat(...)). Entries are never
     * removed, so the list grows by one per animator for the activity's life.
     */
    private <T extends Animator> T track(T animator) {
        animators.add(animator);
        return animator;
    }

    /**
     * Back leaves the tutorial; when the activity is destroyed, onDestroy stops any steps still
     * pending.
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	
		finish();
    }
}
