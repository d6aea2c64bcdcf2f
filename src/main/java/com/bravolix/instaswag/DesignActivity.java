/*
 * Runs an image editor screen that puts the user's message on a theme picture, lets the user place
 * a photo under it, and shares the result. Theme categories and themes are read from XML resources
 * into string maps, and each theme map drives changeThemeView. changeThemeView draws the message
 * into the theme's text box and composites a default or gallery photo beneath the theme image.
 * Touch gestures change the shared bottom_img_* fields and then re-render with the theme kept in
 * m_lastTheme. Previews are drawn at half resolution and the shared image at full resolution, so
 * font sizes, box corners and offsets are halved or doubled between the two. Locked categories add
 * a watermark and buy button and route taps to a purchase request; a purchase callback rebuilds
 * the category list.
 */
package com.bravolix.instaswag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.bravolix.instaswag.billing.BillingConsts;
import com.bravolix.instaswag.billing.BillingService;
import com.bravolix.instaswag.billing.PurchaseDatabase;
import com.bravolix.instaswag.billing.PurchaseObserver;
import com.bravolix.instaswag.billing.ResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DesignActivity extends Activity {
	/**
	 * Preview view that receives every touch gesture. Its click listener, reached only through
	 * performClick, requests a purchase.
	 */
	private ImageView designViewer;
	private ImageButton ibtn_back2library;
	private ImageButton ibtn_reflect_horizontal;
	private LinearLayout categoryList;
	/**
	 * Highlighted category button. It is also the view whose first layout triggers the startup
	 * category click.
	 */
	private ImageButton currentButton;
	/**
	 * True while a render or the startup click runs. It suppresses seek bar re-renders and the
	 * highlight swap in setupCategoryButtonClick.
	 */
	private boolean creatingNew;
	private VerticalSeekBar fontSizer;
	/**
	 * Plain, unhighlighted background of currentButton, restored when another category is picked.
	 */
	private Drawable curButDrawable;
	/**
	 * Guards sendImage so one send finishes before another starts.
	 */
	private boolean isSending;
	/**
	 * True when the selected category is not purchased. It controls the watermark, the buy button,
	 * what a single tap does, and whether sending is allowed.
	 */
	private boolean curLockStatus;
	private String curLockPurchaseName; // Display name of the locked product
	/**
	 * Product id of the last clicked category, passed to every purchase request.
	 */
	private String curLockId;
	/**
	 * Text from the launching intent's "textMessage" extra, laid out in each theme's text box.
	 */
	private String message;
	/**
	 * Theme background of the latest render, with the text drawn on it. Renders with bottomOnly
	 * set reuse it as is.
	 */
	private Bitmap themeImage;
	private Bitmap currentImage;
	/**
	 * Category resource name whose button is highlighted and clicked at startup.
	 */
	private final String START_CATEGORY = "category_00";
	private final int ACTIVITY_SELECT_IMAGE = 100;
	/**
	 * Source of the photo under the theme. Null means the next render falls back to the theme's
	 * "bottom image" drawable.
	 */
	private Uri m_bottom_image_uri;
	/**
	 * Decoded photo cached between previews. Setting it to null forces the next render to decode
	 * it again.
	 */
	private Bitmap m_bottom_image;
	private GestureDetector m_doubletap_detector;
	private ScaleGestureDetector m_scale_detector;
	private RotationGestureDetector m_rotation_detector;

	private Handler handler;
	private DesignPurchaseObserver purchaseObserver;
	private BillingService billingService;
	private PurchaseDatabase purchaseDatabase;
	private ArrayList<String> purchasedItems;
	/**
	 * XML resource id of the selected category; used to re-highlight the right button after a
	 * purchase.
	 */
	private int curCategoryId;
	/**
	 * One-shot flag that makes setupCategoryButton highlight the button for curCategoryId while
	 * the list is rebuilt after a purchase.
	 */
	private boolean justPurchased;
	/**
	 * Counts onScale callbacks so that only every second one changes the zoom.
	 */
	private int scaleCount;
	/**
	 * Set by a final render. It makes the next onResume refresh the preview, and makes
	 * changeThemeView keep the seek bar size instead of resetting to the theme default.
	 */
	private boolean justSent;
	/**
	 * Sample size of the last preview photo decode. The final decode uses half of it, rounded up.
	 */
	private int curSampleSize;
	/**
	 * Photo offset in preview pixels; doubled for the final render.
	 */
	private int bottom_img_y_pos;
	private int bottom_img_x_pos;
	/**
	 * Photo rotation in whole degrees, kept within -359..359 by the % 360 steps.
	 */
	private int bottom_img_rotation;
	/**
	 * Horizontal mirror factor, 1 or -1, used as the x scale of the mirror matrix.
	 */
	private float bottom_img_reflection;
	private float bottom_img_scale;
	/**
	 * Pivot of the rotation matrix, set by the rotation gesture or fixed at 120,120 by a single
	 * tap.
	 */
	private float focalX;
	private float focalY;
	/**
	 * Theme map that gestures, gallery picks and sends re-render with.
	 */
	private TreeMap<String, String> m_lastTheme;
	/**
	 * Set once the user picks a gallery photo. While it is set, theme changes keep the photo
	 * instead of resetting it.
	 */
	private boolean hasChanged;

	private static final String TAG = "DesignActivity";

	/**
	 * Restores the photo and its transform to defaults: no uri, zero offset and rotation, scale 1
	 * and no mirroring. The cached bitmap is recycled before its reference is dropped.
	 */
	private void resetBottomImage() {
		m_bottom_image_uri = null;

		if (m_bottom_image != null)
			m_bottom_image.recycle();
		m_bottom_image = null;
		bottom_img_y_pos = 0;
		bottom_img_x_pos = 0;
		bottom_img_rotation = 0;
		bottom_img_scale = 1;
		bottom_img_reflection = 1;
	}

	/**
	 * Handles the gallery pick started by ibtn_back2library. On RESULT_OK the old photo and
	 * transform are cleared before the new uri is stored, so the render decodes the new photo
	 * instead of reusing the cached bitmap. Other results leave everything unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		case ACTIVITY_SELECT_IMAGE:
			if (resultCode == RESULT_OK) {
				resetBottomImage();
				m_bottom_image_uri = imageReturnedIntent.getData();
				changeThemeView(m_lastTheme, false, false);
				hasChanged = true;
			}
		}
	}

	/**
	 * Builds a built-in promotional theme map for the first render. When billing is enabled it
	 * loads purchased product ids before any category buttons exist. It then wires the UI and
	 * defers the first category click until after layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.design);
		message = getIntent().getStringExtra("textMessage");
		designViewer = findViewById(R.id.designPreview);
		categoryList = findViewById(R.id.categoryList);

		purchasedItems = new ArrayList<String>();
		curLockStatus = false;
		// Uses the same keys that theme XML supplies. With default size 32 and range 13,45, the
		// seek bar later gets maximum 45-13=32 and progress 32-13=19.
		final TreeMap<String, String> themeInfo = new TreeMap<String, String>();
		themeInfo.put("alignment", "center");
		themeInfo.put("default font size", "32");
		themeInfo.put("font color", "255,255,255");
		themeInfo.put("font name", "gunplay");
		themeInfo.put("image", "promotheme.jpg");
		themeInfo.put("photo enabled", "YES");
		themeInfo.put("bottom image", "card_doubletap.jpg");
		themeInfo.put("thumb image", "thumb_promotheme.jpg");
		themeInfo.put("min-max font size", "13,45");
		themeInfo.put("text box corners", "297,377,592,522");
		m_lastTheme = themeInfo;
		// When isVerizonApp is set, billingService, purchaseDatabase and handler stay null; every
		// later billing call is guarded by the same flag.
		if (!App_configurations.isVerizonApp) {
			billingService = new BillingService();
			billingService.setContext(this);
			purchaseDatabase = new PurchaseDatabase(this);

			// Initialize Observer
			handler = new Handler();
			this.purchaseObserver = new DesignPurchaseObserver(handler);
			ResponseHandler.register(purchaseObserver);

			// Get all of the products that the user has purchased from the
			// local
			// database
			Cursor purchasedItemsDb = purchaseDatabase
					.queryAllPurchasedItems();
			// Copies column 0 of each row into purchasedItems. setupCategoryButton compares
			// product ids against this list to decide whether a category is locked.
			purchasedItemsDb.moveToFirst();
			while (!purchasedItemsDb.isAfterLast()) {
				purchasedItems.add(purchasedItemsDb.getString(0));
				purchasedItemsDb.moveToNext();
			}
			purchasedItemsDb.close();
		}
		isSending = false;
		setupButtons();
		// Waits for the first layout because setupCategoryButtonClick sizes theme buttons from
		// categoryList's height, which is 0 before layout. Relies on setupCategoryButton having
		// set currentButton for START_CATEGORY.
		ViewTreeObserver vto = currentButton.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				// creatingNew makes the click skip the highlight swap, because the start button is
				// already drawn highlighted.
				creatingNew = true;
				currentButton.performClick();
				ViewTreeObserver obs = currentButton.getViewTreeObserver();
				resetBottomImage(); // Forget photo on category change
				changeThemeView(themeInfo, false, false);
				// Removing the listener makes this a one-shot; otherwise every relayout would
				// reset the photo and the theme.
				obs.removeGlobalOnLayoutListener(this);
				creatingNew = false;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The database is null when billing is disabled.
		if (purchaseDatabase != null) {
			purchaseDatabase.close();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A send recycles the preview bitmaps and leaves the full-size image on screen, so the
		// preview is redrawn here. Because justSent is still true during this call, the seek bar
		// size is kept.
		if (justSent == true) {
			changeThemeView(m_lastTheme, false, false);
			justSent = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Wires the share, gallery and mirror buttons, the three gesture detectors on the preview, the
	 * purchase click and the category list. Errors while parsing category XML are printed and
	 * leave any buttons already added.
	 */
	private void setupButtons() {
		ImageButton shareButton = findViewById(R.id.shareButton);
		fontSizer = findViewById(R.id.fontSizeBar);

		shareButton.setBackgroundResource(R.drawable.btn_share);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sendImage();
			}
		});

		ibtn_back2library = findViewById(R.id.btn_back2library);
		ibtn_back2library.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {

				Log.d(TAG, "btn_back2library pressed");
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_GET_CONTENT);
				i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				startActivityForResult(
						Intent.createChooser(i, "Select Picture"),
						ACTIVITY_SELECT_IMAGE);

			}
		});
		// Starts unclickable; changeThemeViewInternal enables the gallery and mirror buttons only
		// for themes with "photo enabled" set to yes.
		ibtn_back2library.setClickable(false);

		ibtn_reflect_horizontal = findViewById(R.id.btn_reflect_horizontal);
		ibtn_reflect_horizontal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d(TAG, "btn_reflect_horizontal pressed");
				// Toggles between 1 and -1, then recomposites only the photo layer.
				bottom_img_reflection = -bottom_img_reflection;
				changeThemeView(m_lastTheme, false, true);
			}
		});
		ibtn_reflect_horizontal.setClickable(false);

		// Of this listener's callbacks only onScroll consumes events; it pans the photo.
		m_doubletap_detector = new GestureDetector(this,
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {

					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// distanceX is the previous minus the current position, so subtracting
						// moves the photo with the finger. A drag 10 px to the right gives
						// distanceX -10 and adds 10 to x_pos.
						bottom_img_x_pos -= distanceX;
						bottom_img_y_pos -= distanceY;
						Log.d("TAG", "scroll event (x,y): ("
								+ bottom_img_x_pos + ","
								+ bottom_img_y_pos + ")");
						// bottomOnly true reuses themeImage, so the text and theme image are not
						// decoded again.
						changeThemeView(m_lastTheme, false, true);
						return true;
					}

					@Override
					public void onShowPress(MotionEvent e) {

					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						return false;
					}
				});

		m_doubletap_detector
				.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// The uri is set for any rendered photo theme, even when showing the
						// default photo, so a double tap opens the gallery on every photo theme.
						if (m_bottom_image_uri != null) {
							ibtn_back2library.performClick(); // Pick another
																// photo from
																// the gallery
						}
						return false;
					}

					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						return false;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						// On a locked theme a tap forwards to designViewer's click listener, which
						// requests the purchase.
						if (curLockStatus) {
							designViewer.performClick();
						} else {
							// Rotate bottom image 90 degrees
							bottom_img_rotation = (bottom_img_rotation + 90) % 360;
							focalX = 120;
							focalY = 120;
							Log.d("TAG", "rotation event angle: "
									+ bottom_img_rotation);
							changeThemeView(m_lastTheme, false, true);
						}
						return true;
					}
				});

		m_scale_detector = new ScaleGestureDetector(this,
				new ScaleGestureDetector.OnScaleGestureListener() {

					@Override
					public boolean onScale(ScaleGestureDetector s) {
						// Only every second callback applies, and scaleCount resets after it. A
						// zoom is accepted when both scaled sides stay under 700 at angles other
						// than 0 and ±180, or under 900 otherwise, or when the zoom shrinks.
						// Example: a 300x400 photo at scale 2 with factor 1.2 gives 2.4, so
						// 400*2.4=960 exceeds 900 and the zoom is refused.
						boolean status = false;
						if (scaleCount == 1) {
							if (m_bottom_image_uri != null) {
								float temp_scale = bottom_img_scale
										* s.getScaleFactor();
								if (bottom_img_rotation != 0
										&& bottom_img_rotation != 180
										&& bottom_img_rotation != -180) {
									if (((m_bottom_image.getHeight() * temp_scale < 700) && (m_bottom_image
											.getWidth() * temp_scale < 700))
											|| (temp_scale < bottom_img_scale)) {
										bottom_img_scale *= s.getScaleFactor();
										changeThemeView(m_lastTheme, false,
												true);
										Log.d(TAG, "zoom scale: "
												+ bottom_img_scale);
									}
								} else {
									if (((m_bottom_image.getHeight() * temp_scale < 900) && (m_bottom_image
											.getWidth() * temp_scale < 900))
											|| (temp_scale < bottom_img_scale)) {
										bottom_img_scale *= s.getScaleFactor();
										changeThemeView(m_lastTheme, false,
												true);
										Log.d(TAG, "zoom scale: "
												+ bottom_img_scale);
									}
								}
							}
							scaleCount = 0;
							status = true;
						} else {
							scaleCount++;
						}

						return status;
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector s) {
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector s) {

					}
				});

		m_rotation_detector = new RotationGestureDetector(
				new RotationGestureDetector.OnRotationGestureListener() {

					@Override
					public boolean OnRotation(
							RotationGestureDetector rotationDetector) {
						boolean status = false;
						try {
							// The compound assignment truncates the float angle into the int
							// field. The sign is inverted before adding, and % 360 keeps the value
							// within -359..359.
							bottom_img_rotation += (rotationDetector.getAngle() * -1.0f);
							bottom_img_rotation %= 360;
							focalX = rotationDetector.getFocalX();
							focalY = rotationDetector.getFocalY();
							Log.d("TAG", "rotation event angle: "
									+ bottom_img_rotation);
							changeThemeView(m_lastTheme, false, true);
							status = true;
						} catch (Exception e) {
						}
						return status;
					}

				});

		// Every event goes to all three detectors and is consumed. Because the listener returns
		// true, the view's own click handling never runs from touches.
		designViewer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_scale_detector.onTouchEvent(event);
				m_doubletap_detector.onTouchEvent(event);
				m_rotation_detector.onTouchEvent(event);
				return true;
			}
		});

		designViewer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!App_configurations.isVerizonApp) {
					// Requests the product of the selected category. The view is clickable only
					// while a locked theme is shown.
					billingService.requestPurchase(curLockId, "inapp", null);
				}
			}
		});
		designViewer.setClickable(false);

		// Placeholder listener; each changeThemeView call installs one bound to that render's
		// theme.
		fontSizer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		try {
			setupCategoryScroller();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Shares the current design, or offers a purchase when the category is locked.
	 */
	private void sendImage() {
		if (curLockStatus) {
			AlertDialog alertbuilder = new AlertDialog.Builder(this).create();
			alertbuilder.setTitle("Purchase Theme Package");
			alertbuilder
					.setMessage("This theme is in a locked theme package that you haven't purchased yet, so it is not available for sending. Would you like to purchase it now?");
			// The positive slot is labelled No and does nothing. The Yes button sits in the
			// negative slot and is the one that requests the purchase.
			alertbuilder.setButton(DialogInterface.BUTTON_POSITIVE, "No",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertbuilder.setButton(DialogInterface.BUTTON_NEGATIVE, "Yes",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							if (!App_configurations.isVerizonApp) {
								billingService.requestPurchase(
										curLockId, "inapp", null);
							}
						}
					});
			alertbuilder.show();
		} else if (isSending == false) {
			isSending = true;

			designViewer.setImageBitmap(null);
			if (m_bottom_image != null) {
				m_bottom_image.recycle();
			}
			m_bottom_image = null;

			if (currentImage != null)
				currentImage.recycle();
			currentImage = null;
			if (themeImage != null)
				themeImage.recycle();
			themeImage = null;

			// isFinal renders at full resolution, sets justSent, and drops the m_bottom_image
			// reference.
			Bitmap sendingImage = changeThemeView(m_lastTheme, true, false);

			String root = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES).toString()
					+ "/InstaSwag/";
			File myDir = new File(root);

			myDir.mkdirs();
			String fname = "instaswagnbd";
			File file = new File(myDir, fname + ".jpg");
			int count = 1;
			boolean successful = false;
			try {
				// createNewFile returns false while the name exists. The names tried are
				// instaswagnbd.jpg, then instaswagnbd1.jpg, instaswagnbd2.jpg, and so on.
				while (!file.createNewFile()) {
					file = new File(myDir, fname + (count++) + ".jpg");
				}

				FileOutputStream out = new FileOutputStream(file);
				try {
					// successful stays false if file creation, stream opening or JPEG compression
					// fails. This choice selects the error dialog below.
					successful = sendingImage.compress(
							Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				} finally {
					out.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			// Asks the media scanner to index the file so gallery apps list it. The broadcast is
			// sent whether or not saving succeeded.
			sendBroadcast((new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
							+ file.getPath()))));

			if (!successful) {
				AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this);
				alertbuilder.setTitle("Can't Make Image");
				alertbuilder
						.setMessage("The image failed to create, this is most likely caused by your Storage device not being recognized by your system or it being full. There needs to be space available for it to store a temporary image on your storage device. If you feel this isn't the reason try sending again.");
				alertbuilder.setNeutralButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				alertbuilder.setIcon(R.drawable.warning);
				alertbuilder.show();
			} else {// Here share the photo
				Uri tempUri = Uri.parse("file://" + file.getPath());
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(
						Intent.EXTRA_TEXT,
						getResources().getString(R.string.instagram_message));
				sendIntent.putExtra(Intent.EXTRA_STREAM, tempUri);
				sendIntent.setType("image/*");

				// Alternative send action offered next to the regular one
				Intent htcIntent = new Intent("android.intent.action.SEND_MSG");
				htcIntent.setType("image/*");
				htcIntent.putExtra(Intent.EXTRA_STREAM, tempUri);
				htcIntent.putExtra(
						Intent.EXTRA_TEXT,
						getResources().getString(R.string.instagram_message));

				Intent chooser = Intent.createChooser(sendIntent,
						"Send Method");
				// EXTRA_INITIAL_INTENTS lists the extra intent in the chooser alongside the
				// ACTION_SEND targets.
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						new Intent[] { htcIntent });

				startActivity(chooser);
			}
			isSending = false;
		}
	}

	/**
	 * Walks the theme_categories XML. For each <category> start tag, the following text is an
	 * R.xml field name, which is resolved by reflection to a resource id. Names that do not
	 * resolve leave resId at 0 and are skipped. Buttons are added in document order.
	 */
	private void setupCategoryScroller() throws XmlPullParserException,
			IOException {
		XmlPullParser categories = getResources().getXml(R.xml.theme_categories);
		// Set to START_TAG only so the loop is entered; real event types come from next() at the
		// end of each pass.
		int eventType = XmlPullParser.START_TAG;
		String tag = "category";
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = categories.getName();
			if (null != name && name.equals(tag)
					&& categories.getEventType() == XmlPullParser.START_TAG) {
				categories.next();
				String tempR_Name = categories.getText();
				int resId = 0;
				try {
					Class<?> res = R.xml.class;
					Field field = res.getField(tempR_Name);
					resId = field.getInt(null);
				} catch (Exception e) {
					Log.e("MyTag", "Failure to get xml id.", e);
				}
				if (resId != 0) {
					ImageButton button = setupCategoryButton(tempR_Name, resId);
					LinearLayout tempLayout = findViewById(R.id.categoryList);
					tempLayout.addView(button);
				}
			}
			eventType = categories.next();
		}
	}

	/**
	 * Reads the category's key/value pairs from its first <dict> up to the key "theme items". From
	 * the pairs it derives lock state and the button image, highlights the start or just-purchased
	 * category, and returns a button whose click shows this category's themes.
	 */
	private ImageButton setupCategoryButton(String name, int categoryId)
			throws XmlPullParserException, IOException {
		XmlPullParser categoryInfo = getResources().getXml(categoryId);
		TreeMap<String, String> catInfoMap = new TreeMap<String, String>();
		int eventType = XmlPullParser.START_TAG;
		boolean notFinished = true;
		String currentName = categoryInfo.getName();
		while (notFinished) {
			eventType = categoryInfo.next();
			currentName = categoryInfo.getName();
			if ((null != currentName) && currentName.equals("dict")
					&& categoryInfo.getEventType() == XmlPullParser.START_TAG) {
				eventType = categoryInfo.getEventType();
				currentName = categoryInfo.getName();
				String finishTester = "start";
				while (!finishTester.equals("theme items")) {

					eventType = categoryInfo.next();
					currentName = categoryInfo.getName();
					if ((null != currentName) && currentName.equals("key")
							&& categoryInfo.getEventType() == XmlPullParser.START_TAG) {
						// Each value's text is read three events after the key's text, after the
						// key's end tag and the value's start tag.
						eventType = categoryInfo.next();
						// The category info ends where the theme list begins
						if (categoryInfo.getText().equals("theme items")) {
							notFinished = false;
						} else {
							String key = categoryInfo.getText();
							eventType = categoryInfo.next();
							eventType = categoryInfo.next();
							eventType = categoryInfo.next();
							String info = categoryInfo.getText();
							catInfoMap.put(key, info);
						}
					}
					// When the key "theme items" is read, its text ends the inner loop, and
					// notFinished ends the outer one.
					if (eventType == XmlPullParser.TEXT) {
						finishTester = categoryInfo.getText();
					}
				}
			}
		}
		ImageButton button = new ImageButton(this);
		
		// "free" means always unlocked. Any other id is unlocked only if purchasedItems contains
		// it.
		final String productSkuId = catInfoMap
				.get("IAP product identifier");
		final String productPurchaseName = catInfoMap
				.get("purchase button text");
		boolean isLocked2 = true;
		if (productSkuId.equals("free")) {
			isLocked2 = false;
		} else {
			for (int i = 0; i < purchasedItems.size(); i++) {
				if (purchasedItems.get(i).equals(
						catInfoMap.get("IAP product identifier"))) {
					isLocked2 = false;
				}
			}
		}

		// Only the part of the file name before the first dot is used as the drawable field name,
		// so "cat.png" resolves R.drawable.cat.
		Scanner buttonImageName = new Scanner(
				catInfoMap.get("category button image"));
		buttonImageName.useDelimiter("\\.");
		String buttonName = buttonImageName.next();
		buttonImageName.close();
		try {
			Class<?> res = R.drawable.class;
			Field field = res.getField(buttonName);
			int resId = field.getInt(null);
			// The first button for START_CATEGORY becomes current. Its plain image is kept for
			// restoring, and it shows the highlight image with the icon drawn at 0,0.
			if (name.equals(START_CATEGORY) && currentButton == null) {
				currentButton = button;
				curCategoryId = categoryId;
				curButDrawable = new BitmapDrawable(getResources(),	BitmapFactory.decodeResource(getResources(), resId));
				try
				{
					Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.highlighted_state);
					if(!background.isMutable())
					{
						background = createMutableBitmap(background);
					}
					Canvas canvas = new Canvas(background);
					canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), resId), 0, 0, null);
					
					button.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			} else if (justPurchased && curCategoryId == categoryId) {
				currentButton = button;
				curButDrawable = new BitmapDrawable(getResources(),	BitmapFactory.decodeResource(getResources(), resId));
				try
				{
					Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.highlighted_state);

					if(!background.isMutable())
					{
						background = createMutableBitmap(background);
					}
					Canvas canvas = new Canvas(background);
					canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), resId), 0, 0, null);
					
					button.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				justPurchased = false;
			} else if (isLocked2) {
				try
				{
					// Locked buttons show the lock icon drawn at 0,0 over the category image.
					Bitmap background = BitmapFactory.decodeResource(getResources(), resId);
					if(!background.isMutable())
					{
						background = createMutableBitmap(background);
					}
					Canvas canvas = new Canvas(background);
					canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.locked_icon), 0, 0, null);
					
					button.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			} else {
				button.setBackgroundResource(resId);
			}
		} catch (Exception e) {
			Log.e("MyTag", "Failure to get xml id.", e);
		}
		// Lock state is fixed when the button is built. Only a rebuild of the list, as after a
		// purchase, changes it.
		final boolean isLockedFinal = isLocked2;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores this category's product before handling the click, so purchase requests
				// target it.
				curLockId = productSkuId;
				curLockPurchaseName = productPurchaseName;
				setupCategoryButtonClick(v, categoryId, isLockedFinal);
			}
		});
		return button;
	}

	/**
	 * Unless creatingNew is set, restores the old button's plain background and draws the newly
	 * clicked button's background onto the highlight image. It then records the lock state,
	 * scrolls themes to the start, and rebuilds one theme button per <dict> in the category's
	 * <array>.
	 */
	private void setupCategoryButtonClick(View v, int categoryId,
			boolean isLocked) {
		if (creatingNew != true) {
			currentButton.setBackgroundDrawable(curButDrawable);
			curButDrawable = v.getBackground();
			currentButton = (ImageButton) v;
			curCategoryId = categoryId;
			try
			{
				Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.highlighted_state);

				if(! background.isMutable())
				{
					background = createMutableBitmap(background);
				}
				Canvas canvas = new Canvas(background);
				curButDrawable.draw(canvas);
				currentButton.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		curLockStatus = isLocked;
		HorizontalScrollView themeScroller = findViewById(R.id.themeScroller);
		themeScroller.scrollTo(0, 0);
		XmlPullParser categoryInfo = getResources().getXml(categoryId);
		int eventType = 0;
		String currentName;
		LinearLayout themeLayout = findViewById(R.id.themeList);
		themeLayout.removeAllViews();
		// A single map is filled for every theme in the category and never cleared. A key missing
		// from a later theme keeps the earlier theme's value, and makeThemeButton clones the map
		// so each button keeps its own snapshot.
		TreeMap<String, String> infoMap = new TreeMap<String, String>();
		try {
			while (eventType != XmlPullParser.END_DOCUMENT) {
				currentName = categoryInfo.getName();
				if ((null != currentName) && currentName.equals("array")
						&& categoryInfo.getEventType() == XmlPullParser.START_TAG) {
					boolean notFinished = true;
					while (notFinished) {
						// The array loop ends at </array>, and each theme loop ends at its
						// </dict>.
						if ((currentName != null) && currentName.equals("array")
								&& categoryInfo.getEventType() == XmlPullParser.END_TAG) {
							notFinished = false;
						} else {
							eventType = categoryInfo.next();
							currentName = categoryInfo.getName();
							if ((currentName != null)
									&& currentName.equals("dict")
									&& categoryInfo.getEventType() == XmlPullParser.START_TAG) {
								boolean themeNotFinished = true;
								while (themeNotFinished) {
									if ((currentName != null)
											&& currentName.equals("dict")
											&& categoryInfo.getEventType() == XmlPullParser.END_TAG) {
										themeNotFinished = false;
									} else {
										eventType = categoryInfo.next();
										currentName = categoryInfo.getName();
										if ((currentName != null)
												&& currentName.equals("key")
												&& categoryInfo
														.getEventType() == XmlPullParser.START_TAG) {
											eventType = categoryInfo.next();
											String key = categoryInfo.getText();
											eventType = categoryInfo.next();
											eventType = categoryInfo.next();
											eventType = categoryInfo.next();
											String info = categoryInfo.getText();
											infoMap.put(key, info);
										}
									}
								}

								ImageButton themeButton = makeThemeButton(infoMap);
								themeLayout.addView(themeButton);
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) themeButton
										.getLayoutParams();
								int margin = 3;
								// Theme buttons are square, 2.5 times the category list height,
								// with 3 px margins. A list 80 px high gives 200x200 buttons.
								int height = (int) (categoryList.getHeight() * 2.5);
								int width = (int) (categoryList.getHeight() * 2.5);
								params.width = width;
								params.height = height;
								params.setMargins(margin, margin, margin,
										margin);
								themeButton.setLayoutParams(params);
							}
						}
					}
				}
				eventType = categoryInfo.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one theme thumbnail button from the drawable named by "thumb image" before its dot. A
	 * click stores a further copy as m_lastTheme and renders it. The photo is reset first unless
	 * the user has picked one from the gallery.
	 */
	private ImageButton makeThemeButton(TreeMap<String, String> themeInfoMap) {
		ImageButton themeButton = new ImageButton(this);
		final TreeMap<String, String> themeMap = (TreeMap<String, String>) themeInfoMap
				.clone();
		int imageResId;
		Scanner scanName = new Scanner(themeInfoMap.get("thumb image"));
		scanName.useDelimiter("\\.");
		try {
			Class<?> res = R.drawable.class;
			String tempName = scanName.next();
			scanName.close();
			Field field = res.getField(tempName);
			imageResId = field.getInt(null);
			themeButton.setBackgroundResource(imageResId);
		} catch (Exception e) {
			Log.e("MyTag", "Failure to get xml id.", e);
		}
		themeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_lastTheme = (TreeMap<String, String>) themeMap.clone();
				if (hasChanged == false) {
					resetBottomImage(); // Forget any image
				}
				changeThemeView(themeMap, false, false);
			}
		});
		return themeButton;
	}

	/**
	 * Parses the theme's font sizes, renders through changeThemeViewInternal, and resets the seek
	 * bar range on full theme changes. It then rebinds the seek bar to this theme. creatingNew
	 * stays true throughout, so progress changes made here do not trigger extra renders.
	 */
	private Bitmap changeThemeView(TreeMap<String, String> themeInfoMap,
			boolean isFinal, boolean bottomOnly) {
		creatingNew = true;
		int defaultFontSize = Integer.parseInt(themeInfoMap
				.get("default font size"));

		Scanner sizeScan = new Scanner(themeInfoMap.get("min-max font size"));
		sizeScan.useDelimiter(",");
		int minFontSize = sizeScan.nextInt();
		int maxFontSize = sizeScan.nextInt();
		sizeScan.close();
		// This placeholder is replaced by the result of either branch below.
		Bitmap newView = Bitmap.createBitmap(612, 612, Bitmap.Config.ARGB_8888);
		// Seek bar progress is an offset from the minimum size. Progress 19 with minimum 13 later
		// renders as size 32.
		if ((isFinal == false) && (justSent == false)) { // Force reset to
															// default because
															// just changed
			// themes and an invalid font size may be set.
			newView = changeThemeViewInternal(themeInfoMap, defaultFontSize,
					true, isFinal, bottomOnly);
		} else {
			int size = fontSizer.getProgress();
			newView = changeThemeViewInternal(themeInfoMap, size, false,
					isFinal, bottomOnly);
		}

		// Gesture re-renders (bottomOnly) and final renders leave the range and progress alone, so
		// the user's chosen size survives. With range 13,45 and default 32, the maximum becomes 32
		// and the progress 19.
		if (!bottomOnly && (isFinal == false) && (justSent == false)) {
			fontSizer.setMaximum(maxFontSize - minFontSize);
			fontSizer.setProgressAndThumb(defaultFontSize - minFontSize);
		}
		// Copy so the listener keeps this theme's values
		final TreeMap<String, String> themeMap = (TreeMap<String, String>) themeInfoMap
				.clone();
		fontSizer
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Redraws with progress plus minimum as the size. Because bottomOnly is
						// false, the theme image is decoded and the text drawn again.
						if (!creatingNew) {
							int size = fontSizer.getProgress();
							changeThemeViewInternal(themeMap,
									size, false, false, false);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
		creatingNew = false;
		return newView;
	}

	/**
	 * Unless bottomOnly is set, decodes the theme image, draws the message in its text box, and
	 * adds the watermark and buy button when locked. For photo themes it decodes the photo (reused
	 * across previews), transforms and crops it to the frame, and draws it beneath the theme
	 * image. The result is shown in designViewer and kept in currentImage.
	 */
	@SuppressLint("FloatMath")
	private Bitmap changeThemeViewInternal(TreeMap<String, String> themeInfoMap,
			int fontSize, boolean defaultFontSize, boolean isFinal,
			boolean bottomOnly) {

		Bitmap newView = null;

		if (bottomOnly == false) {

			themeImage = null;
			int imageResId;
			try {
				Scanner scanName = new Scanner(themeInfoMap.get("image"));
				scanName.useDelimiter("\\.");
				Class<?> res = R.drawable.class;
				String tempName = scanName.next();
				scanName.close();
				Field field = res.getField(tempName);
				imageResId = field.getInt(null);

				BitmapFactory.Options options = new BitmapFactory.Options();
				if (isFinal == false)
					options.inSampleSize = 2;
				themeImage = BitmapFactory.decodeResource(getResources(),
						imageResId, options);
			} catch (Exception e) {
				Log.e("MyTag", "Failure to get xml id.", e);
			}

			try
			{
				if(!themeImage.isMutable())
				{
					themeImage = createMutableBitmap(themeImage);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			Canvas themeCanvas = new Canvas(themeImage);
			// Alignment stuff
			Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
			TextPaint textPaint = new TextPaint();
			if (themeInfoMap.get("alignment").equals("left")) {
				textPaint.setTextAlign(Paint.Align.LEFT);
				alignment = Layout.Alignment.ALIGN_NORMAL;
			} else if (themeInfoMap.get("alignment").equals("center")) {
				// The paint stays left-aligned in every case; StaticLayout positions each line
				// within the box width. Any other alignment value keeps ALIGN_NORMAL.
				textPaint.setTextAlign(Paint.Align.LEFT);
				alignment = Layout.Alignment.ALIGN_CENTER;
			} else if (themeInfoMap.get("alignment").equals("right")) {
				textPaint.setTextAlign(Paint.Align.LEFT);
				alignment = Layout.Alignment.ALIGN_OPPOSITE;
			}

			// Text size
			Scanner sizeScan = new Scanner(
					themeInfoMap.get("min-max font size"));
			sizeScan.useDelimiter(",");
			int minFontSize = sizeScan.nextInt();
			sizeScan.close();
			// Sizes are scaled by 2.2 and halved for previews. Default 32 gives 35.2 in the
			// preview and 70.4 in the final render; progress 19 plus minimum 13 gives the same
			// values.
			if (defaultFontSize == true) {
				if (isFinal == false)
					textPaint.setTextSize((fontSize * 2.2f) / 2);
				else
					textPaint.setTextSize(fontSize * 2.2f);
			} else {
				if (isFinal == false)
					textPaint.setTextSize(((fontSize + minFontSize) * 2.2f) / 2); // For
																					// the
																					// preview
				else
					textPaint.setTextSize((fontSize + minFontSize) * 2.2f); // For
																			// end
																			// view
			}
			// Font color
			Scanner colorScan = new Scanner(themeInfoMap.get("font color"));
			colorScan.useDelimiter(",");
			int red = colorScan.nextInt();
			int green = colorScan.nextInt();
			int blue = colorScan.nextInt();
			colorScan.close();
			textPaint.setColor(Color.rgb(red, green, blue));
			// The font file is the asset named "font name" plus ".ttf".
			textPaint.setTypeface(Typeface.createFromAsset(getAssets(),
					themeInfoMap.get("font name") + ".ttf"));

			// Text box stuff
			Scanner boxSizeScan = new Scanner(
					themeInfoMap.get("text box corners"));
			boxSizeScan.useDelimiter(",");
			int topX;
			int topY;
			int bottomX;

			// Only the first three corner values are read: left, top and right. For 297,377,592
			// the preview gets 148,188,296, giving a box 148 wide; the final box is 295 wide.
			if (isFinal == false) {
				topX = boxSizeScan.nextInt() / 2;
				topY = boxSizeScan.nextInt() / 2;
				bottomX = boxSizeScan.nextInt() / 2;
			} else {
				topX = boxSizeScan.nextInt();
				topY = boxSizeScan.nextInt();
				bottomX = boxSizeScan.nextInt();
			}
			boxSizeScan.close();

			// Wraps the message to the box width. Height is not limited, so long text can run
			// below the box.
			StaticLayout textLayout = new StaticLayout(message, textPaint,
					(bottomX - topX), alignment, 1.0F, 0.0F, true);

			// Moves the origin to the box's top-left, where the layout draws.
			themeCanvas.translate(topX, topY);
			textLayout.draw(themeCanvas);

			if (curLockStatus) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				// Undoes the box translation so the watermark is drawn from the image origin.
				themeCanvas.translate(-topX, -topY);// returns to original
													// position.
				themeCanvas.drawBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.watermark, options), 0, 0,
						null);

				Bitmap buyBtn = BitmapFactory.decodeResource(getResources(),
						R.drawable.btn_buy, options);
				// Centers the buy button horizontally at three quarters of the height. On a 306 px
				// preview with a 100 px button, it lands at x 306-153-50=103 and y 306-76=230.
				themeCanvas
						.translate(
								(themeCanvas.getWidth() - themeCanvas.getWidth()
										/ 2 - buyBtn.getWidth() / 2),
								(themeCanvas.getHeight() - themeCanvas
										.getHeight() / 4));
				themeCanvas.drawBitmap(buyBtn, 0, 0, null);

				// Makes the preview clickable only for locked themes.
				designViewer.setClickable(true);
			} else {
				designViewer.setClickable(false);
			}
		}

		String s = themeInfoMap.get("photo enabled");
		// "photo enabled" matches yes in any letter case.
		if ((s != null) && (s.equalsIgnoreCase("yes"))) {
			ibtn_back2library.setClickable(true);
			ibtn_reflect_horizontal.setClickable(true);

			if (m_bottom_image_uri == null) { // If photo not specified, use
												// default bottom photo
				int imageResId;
				Scanner scanbottomName = new Scanner(
						themeInfoMap.get("bottom image"));
				scanbottomName.useDelimiter("\\.");
				try {
					Class<?> res = R.drawable.class;

					String bottom = scanbottomName.next();
					scanbottomName.close();
					Field field = res.getField(bottom);

					imageResId = field.getInt(null);
					// The default photo is addressed as an android.resource uri, so the same
					// ContentResolver path below decodes it.
					m_bottom_image_uri = Uri.parse("android.resource://"
							+ getPackageName() + "/" + imageResId);

				} catch (Exception e) {
					Log.e(TAG, "failed to find 'bottom image'");
				}
			}

			// Decode the photo so it fits within 612x612 pixels
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes when no photo is cached or for the final render. The first pass reads only
			// the bounds.
			if (m_bottom_image == null || isFinal == true) {

				options.inJustDecodeBounds = true;
				if (isFinal == false)
					options.inSampleSize = 2;
				try {
					InputStream in = getContentResolver().openInputStream(
							m_bottom_image_uri);
					BitmapFactory.decodeStream(in, null, options);
					in.close();

					if (isFinal == false) {

						// Raises the sample size from 2 until twice the sampled size fits in 612
						// px. For a 1000x800 photo, 3 gives 666 and 4 gives 500, so 4 is used.
						while (((((options.outHeight * 2) / options.inSampleSize) > 612) || (((options.outWidth * 2) / options.inSampleSize) > 612))) {
							options.inSampleSize++;
						}
						curSampleSize = options.inSampleSize;
					} else
						options.inSampleSize = (int) Math
								.ceil(curSampleSize / 2.0);

					options.inJustDecodeBounds = false;
					in = getContentResolver().openInputStream(m_bottom_image_uri);
					m_bottom_image = BitmapFactory.decodeStream(in, null, options);
					in.close();
				} catch (Exception e) {
					// On failure m_bottom_image keeps its previous value, which is null after a
					// reset or a send.
					Log.e(TAG,
							"failed to decode at 1/" + options.inSampleSize
									+ " original size "
									+ m_bottom_image_uri.toString());
				}

			}
			// For previews these are replaced by the decoded bitmap's size; final renders keep the
			// values left in options.
			int width = options.outWidth;
			int height = options.outHeight;
			if ((m_bottom_image != null) || isFinal == true) {

				// Scales, rotates about the focal point, then mirrors with the x factor.
				// createBitmap with a matrix repositions the transformed pixels to start at 0,0.
				Matrix mat = new Matrix();
				mat.postScale(bottom_img_scale, bottom_img_scale);
				mat.postRotate(bottom_img_rotation, focalX, focalY);
				Matrix mirror = new Matrix();
				float[] val = { bottom_img_reflection, 0, 0, 0, 1, 0, 0, 0, 1 };
				mirror.setValues(val);
				mat.postConcat(mirror);
				Log.i(TAG, "Bottom img matrix values:" + mat.toShortString());

				Bitmap framedImage;
				if (isFinal == false) {
					width = m_bottom_image.getWidth();
					height = m_bottom_image.getHeight();
				}
				Log.i("TAG", "Placing bottom image at (x,y): ("
						+ bottom_img_x_pos + ","
						+ bottom_img_y_pos + ")");
				// Same size and config as the theme image. The photo is drawn first and the theme
				// on top, so the theme's transparent areas reveal the photo.
				framedImage = Bitmap.createBitmap(themeImage.getWidth(), themeImage.getHeight(), themeImage.getConfig());
				
				// Angles that are not multiples of 90, which a free rotation gesture can leave,
				// skip both offset branches below. The crop then stays full size and the position
				// unchanged.
				int x = bottom_img_x_pos;
				int y = bottom_img_y_pos;
				
				int xf = 0;
				int yf = 0;

				if (isFinal == true) {
					// Offsets are stored in preview pixels, and the final theme image is twice as
					// large.
					x = x * 2;
					y = y * 2;
				}

				// Offset the bottom image
				if (bottom_img_rotation == 0 || bottom_img_rotation == 180
						|| bottom_img_rotation == -180) {
					// no rotation switching lengths needed, but using rotation
					// for offsetting saves time
					if (x < 0) {
						// A negative x places the photo's left edge off-canvas, so the crop starts
						// -x/scale source pixels in and drawing starts at 0. For x -50 at scale 2,
						// xf is 25.
						xf += -1 * x / bottom_img_scale;
						// If the photo also overflows the right edge, only the source width that
						// fills the frame is kept. For a 306 px frame at scale 2, that is 153.
						if ((width * bottom_img_scale + x + 1) > themeImage
								.getWidth()) {
							width = (int) (themeImage.getWidth() / bottom_img_scale);

							// When mirrored upright or unmirrored at 180 degrees, the source's
							// left edge ends up on the right, so the crop is taken from the other
							// side.
							if ((bottom_img_reflection != 1.0 && bottom_img_rotation == 0)
									|| ((bottom_img_rotation == 180 || bottom_img_rotation == -180) && bottom_img_reflection == 1.0))
								xf = m_bottom_image.getWidth() - width - xf;
						} else {
							width -= xf;
							if ((bottom_img_reflection != 1.0 && bottom_img_rotation == 0)
									|| ((bottom_img_rotation == 180 || bottom_img_rotation == -180) && bottom_img_reflection == 1.0))
								xf = 0;
						}

						x = 0;
					} else if ((width * bottom_img_scale + x) > themeImage
							.getWidth()) {

						// For a positive x that overflows the right edge, (frameWidth - x)/scale
						// source pixels fit. The flipped cases move xf to that value instead of
						// shrinking width, and the clamp below then keeps the crop inside the
						// bitmap.
						if ((bottom_img_reflection != 1.0 && bottom_img_rotation == 0)
								|| ((bottom_img_rotation == 180 || bottom_img_rotation == -180) && bottom_img_reflection == 1.0)) {
							xf = (int) (themeImage.getWidth() / bottom_img_scale - x
									/ bottom_img_scale);
						} else {
							width = (int) (themeImage.getWidth() / bottom_img_scale - x
									/ bottom_img_scale);
						}
					}

					// Vertical handling mirrors the horizontal one. Only 180-degree turns flip it,
					// since reflection is horizontal only.
					if (y < 0) {
						yf += -1 * y / bottom_img_scale;
						if ((height * bottom_img_scale + y + 1) > themeImage
								.getHeight()) {
							height = (int) (themeImage.getHeight() / bottom_img_scale);
							if (bottom_img_rotation == 180 || bottom_img_rotation == -180)
								yf = m_bottom_image.getHeight() - height - yf;
						} else {
							height -= yf;
							if (bottom_img_rotation == 180 || bottom_img_rotation == -180)
								yf = 0;
						}

						y = 0;
					} else if ((height * bottom_img_scale + y) > themeImage
							.getHeight()) {
						if (bottom_img_rotation == 180 || bottom_img_rotation == -180)
							yf = (int) (themeImage.getHeight()
									/ bottom_img_scale - y
									/ bottom_img_scale);
						else
							height = (int) (themeImage.getHeight()
									/ bottom_img_scale - y
									/ bottom_img_scale);
					}
				} else if (bottom_img_rotation == 90
						|| bottom_img_rotation == -90
						|| bottom_img_rotation == 270
						|| bottom_img_rotation == -270) {

					// At 90 or 270 degrees the photo's height spans the frame width, so x offsets
					// crop yf and height, and y offsets crop xf and width.
					if (x < 0) {
						yf = (int) (height - x * -1 / bottom_img_scale
								- themeImage.getWidth() / bottom_img_scale);
						if ((height * bottom_img_scale + x + 1) > themeImage
								.getWidth()) {
							height = (int) (themeImage.getWidth() / bottom_img_scale);
							if ((bottom_img_rotation == 270 || bottom_img_rotation == -90))
								yf = (int) (x / bottom_img_scale * -1.0f);
						} else {
							height = (int) (height - x * -1 / bottom_img_scale);
							yf = 0;
							if ((bottom_img_rotation == 270 || bottom_img_rotation == -90))
								yf = (int) (x / bottom_img_scale * -1.0f);
						}

						x = 0;
					} else if ((height * bottom_img_scale + x) > themeImage
							.getWidth()) {
						if ((bottom_img_rotation == 270 || bottom_img_rotation == -90)
								&& (bottom_img_reflection == 1.0))
							height = (int) (themeImage.getWidth()
									/ bottom_img_scale - x / bottom_img_scale);
						else
							yf = (int) (themeImage.getWidth()
									/ bottom_img_scale - x / bottom_img_scale);
					}

					if (y < 0) {
						// Here a negative y crops the source's x axis by -y/scale pixels.
						xf += -1 * y / bottom_img_scale;
						if ((width * bottom_img_scale + y + 1) > themeImage
								.getHeight()) {
							width = (int) (themeImage.getHeight() / bottom_img_scale);
							if (((bottom_img_rotation == 270 || bottom_img_rotation == -90) && (bottom_img_reflection == 1.0))
									|| ((bottom_img_rotation == 90 || bottom_img_rotation == -270) && (bottom_img_reflection != 1.0)))
								xf = (int) (m_bottom_image.getWidth() - y * -1
										/ bottom_img_scale - themeImage
										.getHeight() / bottom_img_scale);
						} else {
							width = (int) (width - y * -1 / bottom_img_scale);
							xf = (int) (y / bottom_img_scale * -1.0f);
							if (((bottom_img_rotation == 270 || bottom_img_rotation == -90) && (bottom_img_reflection == 1.0))
									|| ((bottom_img_rotation == 90 || bottom_img_rotation == -270) && (bottom_img_reflection != 1.0)))
								xf = 0;
						}

						y = 0;
					} else if ((width * bottom_img_scale + y) > themeImage
							.getHeight()) {
						if (((bottom_img_rotation == 270 || bottom_img_rotation == -90) && (bottom_img_reflection == 1.0))
								|| ((bottom_img_rotation == 90 || bottom_img_rotation == -270) && (bottom_img_reflection != 1.0)))
							xf = (int) (themeImage.getHeight()
									/ bottom_img_scale - y
									/ bottom_img_scale);
						else
							width = (int) (themeImage.getHeight()
									/ bottom_img_scale - y
									/ bottom_img_scale);
					}
				}

				// Pulls the crop start back until it ends inside the bitmap. If the crop is larger
				// than the bitmap the start goes negative, and createBitmap throws the exception
				// caught below.
				while ((xf + width) > m_bottom_image.getWidth())
					xf--;
				while ((yf + height) > m_bottom_image.getHeight())
					yf--;

				Canvas canvas = new Canvas(framedImage);
				try{
					canvas.drawBitmap(Bitmap.createBitmap(m_bottom_image, xf, yf,
							width, height, mat, false), x, y, null);
				}
				catch(IllegalArgumentException e)
				{
					Log.e(TAG,"Caught ERROR about making bitmap!!!!!");
					// Returns the photo bitmap itself; designViewer, currentImage and justSent are
					// left as they were.
					return m_bottom_image;
				}
				// Draws the theme image, with the text and any watermark, over the photo.
				canvas.drawBitmap(themeImage, 0, 0, null);

				newView = framedImage;
				Log.e(TAG,"Successfully added image to frame");
			}
		} else {
			// Themes without a photo disable the photo buttons and show the theme image alone.
			ibtn_back2library.setClickable(false);
			ibtn_reflect_horizontal.setClickable(false);
			if (hasChanged == false) {
				resetBottomImage(); // Forget photo because the selected theme
									// has no photo
			}
			newView = themeImage;
		}
		// Every path that reaches here shows the result and keeps it for sendImage to recycle.
		designViewer.setImageBitmap(newView);
		currentImage = newView;
		if (isFinal == true) {
			// Drops the full-size photo reference so the next preview decodes again at preview
			// size. justSent then controls the font size and the refresh in onResume.
			m_bottom_image = null;
			justSent = true;
		}

		return newView;
	}
	
	/**
	 * Bitmap.copy with mutable set to true gives a bitmap a Canvas can draw on, in the same
	 * config. Decoded resources may be immutable.
	 */
	private Bitmap createMutableBitmap(Bitmap bitmap) throws Exception
	{
		return bitmap.copy(bitmap.getConfig(), true);
	}

	/**
	 * Billing callbacks delivered through the handler registered in onCreate. Only
	 * onPurchaseStateChange acts.
	 */
	private class DesignPurchaseObserver extends PurchaseObserver {
		public DesignPurchaseObserver(Handler handler) {
			super(DesignActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
		}

		@Override
		public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			// A purchased id is added so the rebuild treats its category as unlocked. Clearing
			// curLockStatus removes the watermark from the re-render, and justPurchased makes the
			// rebuild highlight the current category's button. Exceptions are printed and leave
			// the list partially rebuilt.
			if (purchaseState == BillingConsts.PurchaseState.PURCHASED) {
				purchasedItems.add(itemId);
				try {
					curLockStatus = false;
					justPurchased = true;
					categoryList.removeAllViews();
					setupCategoryScroller(); // Redisplay all the categories so
												// that the unlocked thumbnail
												// is reloaded.
					setupCategoryButton("purchased", curCategoryId); // Carries
																		// over
																		// the
																		// just
																		// purchased
																		// state
																		// for
																		// the
																		// current
																		// category.
					changeThemeView(m_lastTheme, false, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onRequestPurchaseResponse(
				BillingService.RequestPurchase request, BillingConsts.ResponseCode responseCode) {
		}

		@Override
		public void onRestoreTransactionsResponse(
				BillingService.RestoreTransactions request, BillingConsts.ResponseCode responseCode) {
		}
	}
}
